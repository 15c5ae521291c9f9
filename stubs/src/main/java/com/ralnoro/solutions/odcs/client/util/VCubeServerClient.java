/*
 * Stand-in for the ODCS client's HTTP service proxies (the FM and ODCS servers can't be had here).
 * The server answers at the URL of a <vcubeServer url="..."> element of the stand-in data file,
 * whose <vcube id="..." code="..."/> children are its vcubes; cached="true" marks a vcube that is
 * loaded into the server's cache.
 */
package com.ralnoro.solutions.odcs.client.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.ralnoro.solutions.odcs.client.interfaces.CacheManagerInterfaceRemote;
import com.ralnoro.solutions.odcs.client.interfaces.VCubeFinderInterfaceRemote;
import com.ralnoro.solutions.odcs.client.interfaces.VCubeManagerInterfaceRemote;
import com.ralnoro.solutions.odcs.client.model.Locator;
import com.ralnoro.solutions.odcs.client.model.VCubeDTO;
import com.ralnoro.solutions.odcs.client.model.VCubeID;
import com.ralnoro.standin.StandInData;
import com.ralnoro.standin.StandInServers;

/**
 * The vcube services of the server at one URL.
 */
class VCubeServerClient implements VCubeFinderInterfaceRemote, VCubeManagerInterfaceRemote,
		CacheManagerInterfaceRemote {

	private final String _url;

	VCubeServerClient(String url) {
		_url = url;
	}

	@Override
	public VCubeDTO[] getVCubes(Locator locator) {
		Element server = StandInServers.find("vcubeServer", "url", _url);
		List<VCubeDTO> cubes = new ArrayList<VCubeDTO>();
		synchronized (server.getOwnerDocument()) {
			for (Element cube : StandInData.children(server, "vcube")) {
				cubes.add(new VCubeDTO(new VCubeID(Integer.parseInt(cube.getAttribute("id"))), cube.getAttribute("code")));
			}
		}
		return cubes.toArray(new VCubeDTO[cubes.size()]);
	}

	@Override
	public VCubeDTO findVCube(VCubeID id) {
		for (VCubeDTO cube : getVCubes(Locator.CURRENT_TIME_NO_NLS)) {
			if (cube.getID().equals(id)) {
				return cube;
			}
		}
		return null;
	}

	@Override
	public VCubeDTO findVCubeByCode(String code, Locator locator) {
		for (VCubeDTO cube : getVCubes(locator)) {
			if (cube.getCode().equals(code)) {
				return cube;
			}
		}
		return null;
	}

	@Override
	public void loadVCube(VCubeID id) {
		Element server = StandInServers.find("vcubeServer", "url", _url);
		synchronized (server.getOwnerDocument()) {
			for (Element cube : StandInData.children(server, "vcube")) {
				if (cube.getAttribute("id").equals(id.toString())) {
					cube.setAttribute("cached", "true");
					StandInData.save();
					return;
				}
			}
		}
		throw new IllegalArgumentException("No vcube " + id + " on " + _url);
	}

	@Override
	public void clearCaches() {
		Element server = StandInServers.find("vcubeServer", "url", _url);
		synchronized (server.getOwnerDocument()) {
			for (Element cube : StandInData.children(server, "vcube")) {
				cube.removeAttribute("cached");
			}
			StandInData.save();
		}
	}
}
