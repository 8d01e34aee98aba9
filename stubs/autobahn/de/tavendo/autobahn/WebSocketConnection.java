/*
 * Stand-in for the de.tavendo.autobahn WebSocket library, which no registry here serves:
 * a client that hands on to org.java-websocket and reports each event to the handler on the
 * main looper, so always after connect() has returned.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private WebSocketClient mClient;

	public void connect(String wsUri, final WebSocketConnectionHandler handler) throws WebSocketException {
		if (isConnected()) {
			throw new WebSocketException("already connected");
		}
		try {
			mClient = new WebSocketClient(new URI(wsUri)) {
				public void onOpen(ServerHandshake handshake) {
					mMainHandler.post(() -> handler.onOpen());
				}

				public void onMessage(String payload) {
					mMainHandler.post(() -> handler.onTextMessage(payload));
				}

				public void onClose(int code, String reason, boolean remote) {
					// Only our own disconnect() ends with a normal close that this side began.
					int closeCode = !remote && code == CloseFrame.NORMAL ? 1 : 2;
					// Every close not begun by disconnect() gives 2 here. Autobahn reports a
					// dropped open connection as 3 and keeps 2 for a failed connect.
					mMainHandler.post(() -> handler.onClose(closeCode, reason));
				}

				public void onError(Exception e) {
				}
			};
		} catch (URISyntaxException e) {
			throw new WebSocketException(e.getMessage());
		}
		mClient.connect();
	}

	public void disconnect() {
		if (mClient != null) {
			mClient.close();
		}
	}

	public boolean isConnected() {
		return mClient != null && mClient.isOpen();
	}

	public void sendTextMessage(String payload) {
		mClient.send(payload);
	}

	public void sendBinaryMessage(byte[] payload) {
		mClient.send(payload);
	}
}
