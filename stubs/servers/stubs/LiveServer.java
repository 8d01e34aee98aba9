/*
 * Stand-in for SpeedMonitor's live server, on loopback: getParam answers from this server's own
 * settings (open, time) with the url of a file that it serves itself, and monitorUp prints the
 * fields of each report and keeps them in reports.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LiveServer implements HttpHandler {
	public final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();
	public final HttpServer http;
	public volatile int open = 1;
	public volatile int time = 5;
	private final byte[] file = new byte[4 << 20];

	public LiveServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
		http.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer = file;
		if (path.endsWith("/getParam")) {
			answer = ("{\"url\":\"" + url("/file") + "\",\"android_open\":" + open + ",\"time\":" + time + "}").getBytes("UTF-8");
		} else if (path.endsWith("/monitorUp")) {
			Map<String, String> report = new LinkedHashMap<>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				String[] pair = field.split("=", 2);
				report.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
			System.out.println("live server report: " + report);
			reports.add(report);
			answer = "{\"code\":0}".getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
