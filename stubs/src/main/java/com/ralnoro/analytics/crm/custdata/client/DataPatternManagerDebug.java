/*
 * Stand-in for the campaign server's client API (outside code, not available here): the result of
 * a debug command. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.custdata.client;

/**
 * Whether a debug command ran.
 */
public class DataPatternManagerDebug {

	private final boolean _success;

	public DataPatternManagerDebug(boolean success) {
		_success = success;
	}

	public boolean isSuccess() {
		return _success;
	}

	/**
	 * Code for the server to run, with the key that allows it. Null code only tests the key.
	 */
	public static class DebugRunCode {

		private final String _code;
		private final String _magicKey;

		public DebugRunCode(String code, String magicKey) {
			_code = code;
			_magicKey = magicKey;
		}

		public String getCode() {
			return _code;
		}

		public String getMagicKey() {
			return _magicKey;
		}
	}
}
