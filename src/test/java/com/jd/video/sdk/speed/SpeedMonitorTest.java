/*
 * Checks SpeedMonitor's reports as the live server receives them. It covers those MainActivity
 * starts, none when getParam answers android_open 0, and an upstream monitor's bitrates until
 * stop(). Before each test the server's time is set to 1 so reports come about every second.
 * Afterwards open and time go back to 1 and 5, since later tests share the server. Reports are
 * told apart by liveId because other monitors may be reporting at the same time.
 */
package com.jd.video.sdk.speed;

import static com.jd.danmu.StandIns.idleUntil;
import static com.jd.danmu.StandIns.live;
import static com.jd.danmu.StandIns.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jd.danmu.MainActivity;
import com.jd.danmu.StandIns;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpeedMonitorTest {
	@Before
	public void reportEverySecond() {
		live.time = 1;
		live.reports.clear();
	}

	@After
	public void restore() {
		live.open = 1;
		live.time = 5;
	}

	/** The next report of that liveId, the main looper running meanwhile. */
	private static Map<String, String> nextReport(String liveId) throws InterruptedException {
		idleUntil(() -> {
			// Drops reports of other liveIds from the head but leaves the match in place, so the
			// poll below returns it.
			while (!live.reports.isEmpty() && !liveId.equals(live.reports.peek().get("liveId"))) {
				live.reports.poll();
			}
			return !live.reports.isEmpty();
		});
		return live.reports.poll();
	}

	/** Runs the main looper for that long in real time and tells whether a report of that liveId came. */
	private static boolean reportWithin(String liveId, long millis) throws InterruptedException {
		// Cleared first so only reports made during this window count.
		live.reports.clear();
		runFor(millis);
		return live.reports.stream().anyMatch(report -> liveId.equals(report.get("liveId")));
	}

	@Test
	public void mainActivityReportsItsFieldsAndTheMeasuredDownloadSpeed() throws Exception {
		ActivityController<MainActivity> app = StandIns.launch();
		Map<String, String> report = nextReport("1091");
		app.pause().stop().destroy();
		// Fields that vary are removed and checked by pattern, so the rest can be compared as one
		// string.
		assertTrue(Long.parseLong(report.remove("jdspeed")) > 0);
		assertTrue(report.remove("upTime").matches("\\d{14}"));
		assertTrue(report.remove("speed").matches("-?\\d+") && report.remove("playTimes").matches("\\d+"));
		// The server keeps fields in a LinkedHashMap, so toString shows them in the order the form
		// was sent.
		assertEquals("{appid=32, end=1, param=YOUR_SPEED_MONITOR_TOKEN, liveId=1091, type=1, source=1, netType=wifi, lon=101, "
				+ "lat=37, fixRate=, curRate=, clientVer=5.2.0}", report.toString());
	}

	@Test
	public void androidOpenZeroGivesNoReport() throws Exception {
		live.open = 0;
		ActivityController<MainActivity> app = StandIns.launch();
		// 2.5 s of real time covers more than two one-second intervals, so getting no report is
		// meaningful.
		boolean reported = reportWithin("1091", 2500);
		app.pause().stop().destroy();
		assertFalse(reported);
	}

	@Test
	public void upstreamReportsItsBitratesUntilStopped() throws Exception {
		SpeedMonitor monitor = new SpeedMonitor("key", "2", "32", "wifi", "101", "37", "5.2.0", "800", "600");
		monitor.start();
		Map<String, String> report = nextReport("2");
		// This monitor's reports carry liveId 2, type 0 and the rates 800 and 600 from its last
		// two arguments.
		assertEquals("0 800 600", report.get("type") + " " + report.get("fixRate") + " " + report.get("curRate"));
		// The bitrate is static, so the monitor's next report picks it up as curRate.
		SpeedMonitor.setCurBitrate(700);
		assertEquals("700", SpeedMonitor.getCurBitrate());
		report = nextReport("2");
		assertEquals("700", report.get("curRate"));
		assertEquals(report.get("speed"), String.valueOf(SpeedMonitor.getCurrentUpSpeed()));
		monitor.stop();
		// The first window may still catch a report already under way when stop() ran, so only the
		// second must be empty.
		reportWithin("2", 1500);
		assertFalse(reportWithin("2", 1500));
	}
}
