/*
 * Base callback whose hooks all do nothing, so a subclass overrides only the connection events it
 * needs.
 */
package com.jd.video.sdk.msginterface;

import de.tavendo.autobahn.WebSocket;

import org.json.JSONObject;

public class MsgCallback {
	public void onConnected(WebSocket connection) {
	}

	public void onMessage(JSONObject msg) {
	}

	public void onClose(int code, String reason) {
	}
}
