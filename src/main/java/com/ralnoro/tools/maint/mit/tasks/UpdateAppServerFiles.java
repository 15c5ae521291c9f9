/*
 * Keeps the variant files that belong to the one installed application server and deletes the
 * variants for the other servers, both in the ProductHome property's directory and in its
 * configuration subdirectory. execute asks the SAS controller for the server type, builds a
 * file-name prefix from it, and changes files only when the registry reports exactly one server.
 * retry, rollback and postExecute do nothing.
 */
package com.ralnoro.tools.maint.mit.tasks;

import com.ralnoro.tools.maint.mit.InstallException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UpdateAppServerFiles extends InstallationTask {

	public void execute() throws InstallException {

		String appsrv = null;
		try {
			appsrv = this.getController().getSASController().getAppServerType(
					true);
		} catch (IOException e) {
			// An I/O failure while finding the server type stops the task with error code 1, and
			// the cause is kept.
			throw new InstallException(
					1,
					this,
					getBundle().messageString("UpdateAppServerFiles.UnknownAppServer"),
					"Error getting app server type.", e);
		}
		
		// Both websphere and webspherend use the files prefixed "websphere.".
		if (appsrv.equals("webspherend"))
			appsrv = new String("websphere");
		String appsrvFilePrefix = appsrv.concat(".");

		boolean multipleAppServers = this.getController().getSASController()
				.getMultipleAppServersFoundInRegistry();
		boolean noAppServer = this.getController().getSASController()
				.getNoAppServerFoundInRegistry();

		File prodHome = new File(getController().getProperty("ProductHome"));
		File configurationDir = new File(prodHome, "configuration");
		
		// When no server or several servers are found, every file is left as it was.
		if(!noAppServer && !multipleAppServers) {
		
			// With prefix "weblogic.", the file "weblogic.server.xml" becomes "server.xml" and
			// "jboss.server.xml" is deleted. Files without any of the three prefixes are left
			// alone.
			for (File files : prodHome.listFiles()) {
				if (files.getName().startsWith("jboss.")
						|| files.getName().startsWith("websphere.")
						|| files.getName().startsWith("weblogic.")) {
					if (files.getName().startsWith(appsrvFilePrefix)) {
						String reName = files.getName().replaceFirst(
								appsrvFilePrefix, "");
						File origFile = new File(prodHome, reName);
						// Any existing target is deleted first because File.renameTo may fail when
						// the target exists.
						origFile.delete();
						if (!files.renameTo(origFile))
							throw new InstallException(1, this, getBundle().messageString(
									"SASController.FileCreationFailure", origFile), "Error renaming " + files, null);
					} else
						files.delete();
				}
			}

			// The configuration subdirectory is optional.
			if(configurationDir.exists()) {
			
				for (File cFiles : configurationDir.listFiles()) {
					if (cFiles.getName().startsWith("jboss.")
							|| cFiles.getName().startsWith("websphere.")
							|| cFiles.getName().startsWith("weblogic.")) {
						if (cFiles.getName().startsWith(appsrvFilePrefix)) {
							String cRename = cFiles.getName().replaceFirst(
									appsrvFilePrefix, "");
							File origConfigFile = new File(configurationDir,
									cRename);
							origConfigFile.delete();
							if (!cFiles.renameTo(origConfigFile))
								throw new InstallException(1, this, getBundle().messageString(
										"SASController.FileCreationFailure", origConfigFile), "Error renaming " + cFiles, null);
						} else
							cFiles.delete();
					}
				}
				
			}
		
		}
		
	}

	/*
	 * Required by the task interface; nothing to do for this task.
	 */
	public void postExecute() throws Exception {
	}

	public void retry() throws InstallException {
	}

	public void rollback() throws InstallException {
	}

	/**
	 * Called to get a log description of this task. It returns a description of
	 * this task for use in the final log document.
	 * 
	 * @return Description of this task.
	 */
	public String descriptionForLog() {
		Map<String, String> params = new HashMap<String, String>();
		return TaskHelper.getDescriptionForLog("UpdateAppServerFiles", params);
	}

}
