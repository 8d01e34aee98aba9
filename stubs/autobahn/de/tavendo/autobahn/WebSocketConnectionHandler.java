/*
 * Stand-in for the de.tavendo.autobahn WebSocket library, which no registry here serves:
 * the events that WebSocketInter listens to, each heard on the main looper.
 */
package de.tavendo.autobahn;

public interface WebSocketConnectionHandler {
	void onOpen();

	void onTextMessage(String payload);

	/** code 1: closed by disconnect(); 2: any other close (refused, lost or ended by the server). */
	void onClose(int code, String reason);
}
