/*
 * Checks the chat connection over the activity's life: first connect, heartbeats, reconnect after
 * a dropped link, falling back to the default host and port when the locator fails, and a quiet
 * shutdown on destroy. Connections are counted from the log lines WebSocketInter writes. Time
 * moves only as the tests drive the main looper's clock through StandIns, so a timer in the app
 * fires only when a test idles that far. Every test shares the one chat server, so each clears its
 * received queue on launch and destroys the activity at the end.
 */
package com.jd.danmu;

import static com.jd.danmu.StandIns.chat;
import static com.jd.danmu.StandIns.idleFor;
import static com.jd.danmu.StandIns.idleUntil;
import static com.jd.danmu.StandIns.logged;
import static com.jd.danmu.StandIns.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jd.video.sdk.danmu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private static long connects() {
		// Counts every 'websocket connected' line since the log was last cleared, so later waits
		// compare against totals, not new arrivals.
		return ShadowLog.getLogsForTag("WebSocketInter").stream().filter(log -> log.msg.equals("websocket connected")).count();
	}

	private static ActivityController<MainActivity> launchAndConnect() throws Exception {
		chat.received.clear();
		ActivityController<MainActivity> app = StandIns.launch();
		idleUntil(() -> connects() == 1);
		return app;
	}

	@Test
	public void heartbeatsFromStartAndFromAuthResultEvery50Seconds() throws Exception {
		ActivityController<MainActivity> app = launchAndConnect();
		app.get().findViewById(R.id.Auth).performClick();
		idleUntil(() -> logged("MainActivity", "auth_result"));
		// Each 50-second step yields two heartbeats: i = 0 idles and reads one, i = 1 reads the
		// other without idling, and i = 2 and 3 repeat that. Both must carry the aid the server
		// last issued.
		for (int i = 0; i < 4; i++) {
			if (i % 2 == 0) {
				idleFor(50);
			}
			assertEquals(chat.lastAid, next("client_heartbeat").getString("aid"));
		}
		app.pause().stop().destroy();
	}

	@Test
	public void droppedConnectionIsOpenedAfter5SecondsOrOnReConnect() throws Exception {
		ActivityController<MainActivity> app = launchAndConnect();
		// Closing from the server side gives the client a close it did not begin.
		chat.getConnections().forEach(conn -> conn.close());
		idleUntil(() -> logged("WebSocketInter", "Connection lost"));
		// The reconnect delay runs on the looper clock, so it must be idled through before a
		// second connection can appear.
		idleFor(5);
		idleUntil(() -> connects() == 2);
		// Clearing the log resets connects() to zero, so the wait below looks for a single new
		// connection.
		ShadowLog.clear();
		chat.getConnections().forEach(conn -> conn.close());
		idleUntil(() -> logged("WebSocketInter", "Connection lost. code=2"));
		// Called without idling the 5 seconds, so the next connection comes from reConnect()
		// rather than from the timer.
		app.get().messsageInter.reConnect();
		idleUntil(() -> connects() == 1);
		app.pause().stop().destroy();
	}

	@Test
	public void failedLocateConnectsThroughTheDefaultHostAndPort() throws Exception {
		// With the locator's only context gone, its lookups fail and the connection must come from
		// the default host and port.
		chat.locator.removeContext("/");
		try {
			ActivityController<MainActivity> app = launchAndConnect();
			assertEquals(1, ShadowLog.getLogsForTag("WebSocketInter").stream()
					.filter(log -> log.msg.endsWith("host=127.0.0.1 port=" + chat.getPort())).count());
			app.pause().stop().destroy();
		} finally {
			// Restored in finally, since every later test in the run uses the same locator.
			chat.locator.createContext("/", chat);
		}
	}

	@Test
	public void destroyClosesNormallyWithNoReconnectNorHeartbeat() throws Exception {
		ActivityController<MainActivity> app = launchAndConnect();
		app.get().findViewById(R.id.Auth).performClick();
		idleUntil(() -> logged("MainActivity", "auth_result"));
		app.pause().stop().destroy();
		// code=1 shows the client began the close.
		idleUntil(() -> logged("WebSocketInter", "Connection lost. code=1"));
		assertTrue(logged("SpeedMonitor", "stopUploadStreamspeed"));
		ShadowLog.clear();
		// Idles well past the 50-second heartbeat and 5-second reconnect delays, then sleeps in
		// real time so work on other threads can show, before checking that nothing ran.
		idleFor(120);
		Thread.sleep(300);
		assertEquals(0, connects());
		assertFalse(logged("LiveMessageInter", "sendHeartBeat"));
	}
}
