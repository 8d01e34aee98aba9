/*
 * Prints captured logs as they happen while the activity runs in real time. Each tap is looked up
 * by its id resource name.
 */
package com.jd.danmu;

import static com.jd.danmu.StandIns.runFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README), left out of the tests: runs the app as a phone would against the
 * stand-in servers, taps the buttons named in -Dtaps in order, runs -Dseconds more, then destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> app = StandIns.launch();
		// Three seconds come first, so the connection can open before any tap.
		runFor(3000);
		// Names split on spaces or commas. An empty -Dtaps gives one empty name, which the check
		// below skips.
		for (String name : System.getProperty("taps", "").trim().split("[\\s,]+")) {
			if (!name.isEmpty()) {
				System.out.println("tap " + name);
				app.get().findViewById(app.get().getResources().getIdentifier(name, "id", app.get().getPackageName())).performClick();
				runFor(2000);
			}
		}
		runFor(1000 * Long.getLong("seconds", 5));
		app.pause().stop().destroy();
		// One more second of looper time lets the close after destroy run and print.
		runFor(1000);
	}
}
