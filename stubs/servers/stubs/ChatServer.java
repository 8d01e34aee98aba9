/*
 * Stand-in for the chat servers that can't be had here, both on loopback: the locator, which
 * answers any request with this chat server's address, and the chat WebSocket server itself.
 * It prints each message that it receives and keeps them in received and binary.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServer extends WebSocketServer implements HttpHandler {
	public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	public final BlockingQueue<ByteBuffer> binary = new LinkedBlockingQueue<>();
	public final HttpServer locator;
	public volatile String lastAid;
	private final Map<String, Set<WebSocket>> rooms = new ConcurrentHashMap<>();
	private final CountDownLatch started = new CountDownLatch(1);
	private int lastId;

	public ChatServer() throws IOException, InterruptedException {
		super(new InetSocketAddress("127.0.0.1", 0));
		start();
		started.await();
		locator = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		locator.createContext("/", this);
		locator.start();
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer = ("{\"tcp\":[{\"port\":\"" + getPort() + "\",\"ips\":[\"127.0.0.1\"]}]}").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public void onStart() {
		started.countDown();
	}

	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		System.out.println("chat server: connection " + handshake.getResourceDescriptor());
	}

	public void onMessage(WebSocket conn, String text) {
		System.out.println("chat server received: " + text);
		try {
			JSONObject msg = new JSONObject(text);
			JSONObject body = msg.optJSONObject("body");
			String type = msg.optString("type");
			received.add(msg);
			if ("auth".equals(type)) {
				lastAid = "aid" + nextId();
				answer(conn, new JSONObject().put("type", "auth_result").put("id", msg.opt("id")).put("aid", lastAid));
			} else if ("create_chat_group".equals(type)) {
				String groupid = String.valueOf(nextId());
				rooms.put(groupid, ConcurrentHashMap.newKeySet());
				answer(conn, new JSONObject().put("type", "create_chat_group_result").put("id", msg.opt("id"))
						.put("body", new JSONObject().put("groupid", groupid)));
			} else if ("client_heartbeat".equals(type)) {
				answer(conn, new JSONObject().put("type", "client_heartbeat").put("id", msg.opt("id")));
			} else if ("chat_group_message".equals(type)) {
				Set<WebSocket> room = rooms.computeIfAbsent(body.optString("groupid"), g -> ConcurrentHashMap.newKeySet());
				if ("join_live_broadcast".equals(body.optString("type"))) {
					room.add(conn);
				} else if ("leave_live_broadcast".equals(body.optString("type"))) {
					room.remove(conn);
				} else {
					for (WebSocket member : room) {
						member.send(text);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onMessage(WebSocket conn, ByteBuffer message) {
		System.out.println("chat server received " + message.remaining() + " bytes");
		binary.add(message);
	}

	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		for (Set<WebSocket> room : rooms.values()) {
			room.remove(conn);
		}
	}

	public void onError(WebSocket conn, Exception e) {
		e.printStackTrace();
	}

	private void answer(WebSocket conn, JSONObject answer) {
		System.out.println("chat server answered: " + answer);
		conn.send(answer.toString());
	}

	private synchronized int nextId() {
		return 2000 + ++lastId;
	}
}
