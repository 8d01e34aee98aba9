package com.jd.danmu;

import static com.jd.danmu.StandIns.chat;
import static com.jd.danmu.StandIns.idleUntil;
import static com.jd.danmu.StandIns.logged;
import static com.jd.danmu.StandIns.next;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;

import com.jd.video.sdk.danmu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> app;

	@Before
	public void start() throws Exception {
		chat.received.clear();
		app = StandIns.launch();
		idleUntil(() -> logged("websocket connected"));
	}

	@After
	public void destroy() {
		app.pause().stop().destroy();
	}

	private void tap(int id) {
		app.get().findViewById(id).performClick();
	}

	@Test
	public void launcherStartsMainActivityWithItsElevenButtons() {
		Intent launch = app.get().getIntent();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		int[] ids = {R.id.Auth, R.id.createroom, R.id.pauseLive, R.id.resumeLive, R.id.stopLive, R.id.joinLive,
				R.id.leaveLive, R.id.sendMsg, R.id.thumbup, R.id.favorite, R.id.ownersend};
		for (int id : ids) {
			Button button = (Button) app.get().findViewById(id);
			assertEquals(app.get().getResources().getResourceEntryName(id), button.getText().toString());
		}
	}

	@Test
	public void authResultAidIsCarriedByLaterMessages() throws Exception {
		tap(R.id.Auth);
		assertEquals("wifi", next("auth").getJSONObject("body").getString("netType"));
		idleUntil(() -> logged("auth_result"));
		tap(R.id.joinLive);
		assertEquals(chat.lastAid, next("chat_group_message").getString("aid"));
	}
}
