/*
 * Stand-in for the de.tavendo.autobahn WebSocket library, which no registry here serves:
 * thrown by connect() for an address that it can't use.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
	public WebSocketException(String message) {
		super(message);
	}
}
