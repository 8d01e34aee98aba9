/*
 * Uses LiveMessageInter and WebSocketInter directly, with no activity, against the shared chat
 * server. A binary frame must arrive byte for byte. A register with a key must connect even after
 * an earlier register without one.
 */
package com.jd.video.sdk.msginterface;

import static com.jd.danmu.StandIns.chat;
import static com.jd.danmu.StandIns.idleUntil;
import static com.jd.danmu.StandIns.logged;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketInterTest {
	@Test
	public void binaryMessageReachesTheServerWhileConnected() throws Exception {
		chat.binary.clear();
		LiveMessageInter inter = new LiveMessageInter("", "nickname", "key", "237", "1.0", null);
		// Polled while the looper idles, since the socket's events are delivered on it.
		idleUntil(() -> inter.mSocket.isConnect());
		inter.mSocket.WebSocksendBinaryMsg(new byte[] {1, 2, 3});
		// ByteBuffer equality compares remaining bytes. poll waits up to 5 s because the server's
		// own thread fills the queue.
		assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), chat.binary.poll(5, TimeUnit.SECONDS));
		inter.leaveRoom();
	}

	@Test
	public void registeringWithAKeyAfterARegisterWithoutOneConnects() throws Exception {
		WebSocketInter socket = new WebSocketInter();
		socket.WebSockRegister("", "237", "1.0", null);
		// The second register starts only after the keyless one has begun connecting, so it must
		// cope with that state.
		idleUntil(() -> logged("WebSocketInter", "Connecting to"));
		socket.WebSockRegister("key", "237", "1.0", null);
		idleUntil(() -> socket.isConnect());
		socket.WebSockUnRegister();
	}
}
