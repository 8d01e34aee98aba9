/*
 * Drives MainActivity's buttons and its callback, and checks the JSON each sends through the chat
 * server's received queue. Each test starts with a fresh activity that has already connected.
 * next(type) discards earlier messages of other types, so reads must follow the order of the taps.
 * The room's group id starts as 1737 and changes only when a create_chat_group_result carries a
 * groupid. Tests may also call mCallback directly to feed in a reply without the server.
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

import android.content.Intent;
import android.widget.Button;

import com.jd.video.sdk.danmu.R;

import org.json.JSONObject;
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
		// Waits for the first connection, so each test starts with messages able to reach the
		// server.
		idleUntil(() -> logged("WebSocketInter", "websocket connected"));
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
		// The activity was built from the launcher intent, so its component shows MainActivity is
		// the launcher entry.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		int[] ids = {R.id.Auth, R.id.createroom, R.id.pauseLive, R.id.resumeLive, R.id.stopLive, R.id.joinLive,
				R.id.leaveLive, R.id.sendMsg, R.id.thumbup, R.id.favorite, R.id.ownersend};
		for (int id : ids) {
			Button button = app.get().findViewById(id);
			// Each label must equal its resource entry name; for example, the Auth button reads
			// Auth.
			assertEquals(app.get().getResources().getResourceEntryName(id), button.getText().toString());
		}
	}

	@Test
	public void authResultAidIsCarriedByLaterMessages() throws Exception {
		tap(R.id.Auth);
		assertEquals("wifi", next("auth").getJSONObject("body").getString("netType"));
		idleUntil(() -> logged("MainActivity", "auth_result"));
		tap(R.id.joinLive);
		// joinLive is sent after auth_result was handled, so it must carry the aid the server just
		// issued.
		assertEquals(chat.lastAid, next("chat_group_message").getString("aid"));
	}

	@Test
	public void createroomReplyGroupIdIsUsedLaterAndAReplyWithoutOneKeeps1737() throws Exception {
		// A result with an empty body must leave the group id alone, as the pauseLive below proves
		// by still sending 1737.
		app.get().mCallback.onMessage(new JSONObject("{\"type\":\"create_chat_group_result\",\"body\":{}}"));
		tap(R.id.pauseLive);
		assertEquals("1737", next("chat_group_message").getJSONObject("body").getString("groupid"));
		tap(R.id.createroom);
		// The request still carries the old id; only the server's answer sets a new one.
		assertEquals("1737", next("create_chat_group").getJSONObject("body").getString("groupid"));
		// The reply is handled on the main looper, so the test idles until mGroupId changes.
		idleUntil(() -> !"1737".equals(app.get().mGroupId));
		tap(R.id.resumeLive);
		assertEquals(app.get().mGroupId, next("chat_group_message").getJSONObject("body").getString("groupid"));
	}

	@Test
	public void eachRoomButtonSendsItsOwnMessage() throws Exception {
		int[] ids = {R.id.pauseLive, R.id.resumeLive, R.id.stopLive, R.id.joinLive, R.id.leaveLive, R.id.thumbup,
				R.id.favorite, R.id.ownersend};
		for (int id : ids) {
			tap(id);
		}
		// Eight taps give nine bodies, so one button sends two messages. Bodies are compared as
		// strings, so keys must keep the order the app put them in, as Android's insertion-ordered
		// JSONObject does.
		String[] bodies = {
				"{\"groupid\":\"1737\",\"type\":\"suspend_live_broadcast\"}",
				"{\"groupid\":\"1737\",\"type\":\"resume_live_broadcast\"}",
				"{\"groupid\":\"1737\",\"type\":\"stop_live_broadcast\"}",
				"{\"groupid\":\"1737\",\"nickName\":\"nickname\",\"type\":\"join_live_broadcast\"}",
				"{\"groupid\":\"1737\",\"type\":\"leave_live_broadcast\"}",
				"{\"groupid\":\"1737\",\"type\":\"thumbs_up\",\"number\":5}",
				"{\"groupid\":\"1737\",\"nickName\":\"nickname\",\"type\":\"viewer_follow_anchor\"}",
				"{\"groupid\":\"1737\",\"nickName\":\"nickname\",\"type\":\"anchor_send_message\",\"content\":\"3333333333333333333333\"}",
				"{\"groupid\":\"1737\",\"content\":\"观众商品加入购物车\",\"nickName\":\"nickname\",\"type\":\"viewer_add_product_to_cart\"}"};
		for (String body : bodies) {
			assertEquals(body, next("chat_group_message").getJSONObject("body").toString());
		}
	}

	@Test
	public void sendLoopSendsAHundredATickAndASecondTapEndsIt() throws Exception {
		tap(R.id.sendMsg);
		for (int i = 1; i <= 200; i++) {
			// next() runs only work already due, so messages 1 to 100 come from the first tick.
			// Before message 101, the clock must move one second to reach the second tick.
			if (i == 101) {
				idleFor(1);
			}
			JSONObject body = next("chat_group_message").getJSONObject("body");
			assertEquals("viewer_send_message message=" + i, body.getString("type") + " " + body.getString("content"));
		}
		tap(R.id.sendMsg);
		// After the second tap, five more idle seconds and a short real wait must add nothing to
		// the queue.
		idleFor(5);
		Thread.sleep(300);
		assertTrue(chat.received.isEmpty());
	}

	@Test
	public void roomMessagesAreLoggedAndStatisticsSkipped() throws Exception {
		tap(R.id.joinLive);
		tap(R.id.favorite);
		// joinLive put this connection in the room, and the server echoes other room messages to
		// members, so favorite comes back and is logged.
		idleUntil(() -> logged("MainActivity", "viewer_follow_anchor"));
		// Fed straight into the callback, so the result doesn't wait on the network.
		app.get().mCallback.onMessage(new JSONObject("{\"type\":\"get_statistics_result\",\"body\":{\"groupid\":\"1737\"}}"));
		app.get().mCallback.onMessage(new JSONObject("{\"type\":\"chat_group_message\",\"body\":{\"groupid\":\"9\"}}"));
		// get_statistics_result is skipped, while any other room message is logged with its
		// groupid.
		assertFalse(logged("MainActivity", "get_statistics_result"));
		assertTrue(logged("MainActivity", "groupid:9"));
	}

	@Test
	public void ownerAddGoodsSendsTheProductFields() throws Exception {
		app.get().messsageInter.ownerAddGoods("p1", "tea", 3, "http://shop/p1");
		// The url's slashes appear as \/ because JSONObject.toString escapes them.
		assertEquals("{\"groupid\":\"1737\",\"type\":\"anchor_add_product_to_cart\",\"product_id\":\"p1\",\"product_name\":\"tea\",\"product_number\":3,\"product_url\":\"http:\\/\\/shop\\/p1\"}",
				next("chat_group_message").getJSONObject("body").toString());
	}
}
