/*
 * Creates the servers in a static block the first time a test touches this class, so every test in
 * a run shares them. It then points the danmu.* system properties at their loopback ports before
 * any activity launches. Time runs through the main looper: idleUntil polls in real time for
 * conditions set on other threads, idleFor jumps the clock to fire delayed work, and runFor does
 * both. next and logged read the chat server's queue and Robolectric's captured log.
 */
package com.jd.danmu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.ChatServer;
import stubs.LiveServer;

/** Starts the stand-in servers once a run, points the app's address settings at them, and helps tests wait. */
public final class StandIns {
	public static final ChatServer chat;
	public static final LiveServer live;

	static {
		try {
			chat = new ChatServer();
			live = new LiveServer();
		} catch (Exception e) {
			// Rethrown unchecked so the static block can fail, which makes the class fail to load
			// for every test.
			throw new IllegalStateException(e);
		}
		// Both servers bind port 0 and get a free port, so these properties can be set only after
		// the servers start.
		System.setProperty("danmu.locate", "http://127.0.0.1:" + chat.locator.getAddress().getPort() + "/locate?clientType=WS_LIVE");
		System.setProperty("danmu.wshost", "127.0.0.1");
		System.setProperty("danmu.wsport", String.valueOf(chat.getPort()));
		System.setProperty("danmu.getparam", live.url("/l/getParam"));
		System.setProperty("danmu.monitorup", live.url("/l/monitorUp"));
	}

	/** Starts MainActivity as the launcher does. */
	public static ActivityController<MainActivity> launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() runs create, start, resume and visible, so the activity is live on return.
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 1000 rounds of 10 ms make the 10 s limit. Each round runs looper tasks already due, so
		// callbacks posted from socket threads get their turn.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Rechecked after the loop, so a condition that never held fails here instead of returning
		// quietly.
		assertTrue(condition.getAsBoolean());
	}

	/** Moves the main looper's clock on by that many seconds, running what falls due. */
	public static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Keeps the main looper running in real time. */
	public static void runFor(long millis) throws InterruptedException {
		// Steps of 100 ms, rounding up: 2550 ms runs 26 steps, from t = 0 to t = 2500.
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The next message of that type that the chat server receives; those before it are dropped. */
	public static JSONObject next(String type) throws InterruptedException {
		// A one-element array, because the lambda can't assign a local variable.
		JSONObject[] found = new JSONObject[1];
		idleUntil(() -> {
			// Polling stops at the first match, so later messages stay queued for the next call.
			for (JSONObject msg; found[0] == null && (msg = chat.received.poll()) != null; ) {
				found[0] = type.equals(msg.optString("type")) ? msg : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	public static boolean logged(String tag, String part) {
		// Matches any substring, so 'Connection lost' also matches 'Connection lost. code=2'.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(part));
	}
}
