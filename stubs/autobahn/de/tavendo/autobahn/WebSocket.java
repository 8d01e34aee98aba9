/*
 * Stand-in for the de.tavendo.autobahn WebSocket library, which no registry here serves:
 * only what WebSocketInter calls. WebSocketConnection hands the work on to org.java-websocket.
 */
package de.tavendo.autobahn;

public interface WebSocket {
	void connect(String wsUri, WebSocketConnectionHandler handler) throws WebSocketException;

	void disconnect();

	boolean isConnected();

	void sendTextMessage(String payload);

	void sendBinaryMessage(byte[] payload);
}
