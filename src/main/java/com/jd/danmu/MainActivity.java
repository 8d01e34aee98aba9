/*
 * An Activity that drives a live-room messaging client from a row of buttons, each of which makes
 * one LiveMessageInter call. A SpeedMonitor and a Handler heartbeat loop start in onCreate. The
 * shared Handler runs two self-rescheduling loops told apart by message code: a heartbeat every
 * 50000 ms and a send loop of 100 messages every 1000 ms. The callback reads server replies to
 * store the auth id and to replace the current group id. onDestroy clears both loops and leaves
 * the room.
 */
package com.jd.danmu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.jd.video.sdk.danmu.R;
import com.jd.video.sdk.msginterface.LiveMessageInter;
import com.jd.video.sdk.msginterface.MessageDataType;
import com.jd.video.sdk.msginterface.MsgCallback;
import com.jd.video.sdk.speed.SpeedMonitor;

import de.tavendo.autobahn.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	protected static final String TAG = MainActivity.class.getSimpleName();
	private Intent mIntent;
	Button mAuth;
	Button mThumbup;
	Button mCreateroom;
	Button mstopLive;
	Button mPauseLive;
	Button mResumeLive;
	Button mjoinLive;
	Button mleaveLive;
	Button msendMsg;
	Button ownerSendMsg;
	Button mFavoriteOwner;
	
	LiveMessageInter messsageInter;
	/**
	 * The starting group id, given to the client in onCreate. A create_chat_group_result reply
	 * replaces it, and onMessage compares each incoming body groupid against the current value.
	 */
	String mGroupId = "1737";
	SpeedMonitor speed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mAuth = findViewById(R.id.Auth);
		mThumbup = findViewById(R.id.thumbup);
		mCreateroom = findViewById(R.id.createroom);
		mPauseLive = findViewById(R.id.pauseLive);
		mResumeLive = findViewById(R.id.resumeLive);
		mstopLive = findViewById(R.id.stopLive);
		mjoinLive = findViewById(R.id.joinLive);
		mleaveLive = findViewById(R.id.leaveLive);
		msendMsg = findViewById(R.id.sendMsg);
		mFavoriteOwner = findViewById(R.id.favorite);
		ownerSendMsg = findViewById(R.id.ownersend);
		
		speed = new SpeedMonitor("YOUR_SPEED_MONITOR_TOKEN","1091","32","wifi","101","37","5.2.0");
		speed.start();
		// This must run before the next line, because it assigns the handler field that
		// sendEmptyMessageDelayed is called on.
		createHanlder();
		// Handler messages are delivered only after onCreate returns, so messsageInter, created
		// below, is already set when the first heartbeat calls sendHeartBeat.
		handler.sendEmptyMessageDelayed(REQUESTHEART, 50000);
		////初始化
		messsageInter = new LiveMessageInter("", "nickname", "YOUR_MESSAGE_TOKEN", "237", "1.0", mCallback);
		messsageInter.setGroupId(mGroupId);
		mAuth.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The reply arrives in onMessage as auth_result, and its aid is handed back to the
				// client through setAuthId.
				messsageInter.sendAuthInfo("4.0",MessageDataType.NetType.WIFI);
				
			}
		});
		
		mCreateroom.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				// This passes the current mGroupId. A create_chat_group_result reply may then
				// replace that id.
				messsageInter.sendLiveRoomInfo("roomname", "roomdesc", "roomowner", "live_broadcast", mGroupId);
			}
		});
		
		mPauseLive.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 messsageInter.pauseLiveStream();
			}
		});
		
		mResumeLive.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 messsageInter.resumeLiveStream();
			}
		});
		
		mstopLive.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 messsageInter.stopLiveStream();
			}
		});
		
		mjoinLive.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 messsageInter.joinLiveStream();
			}
		});
		
		mleaveLive.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 messsageInter.leaveLiveStream();
			}
		});
		
		msendMsg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Starts the 1000 ms send loop when none runs; while it runs, removes the pending
				// send tick, which ends it.
				if (!handler.hasMessages(SENDMSG)) {
					handler.sendEmptyMessage(SENDMSG);
				} else {
					handler.removeMessages(SENDMSG);
				}
			}
		});
		
		mThumbup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				messsageInter.sendThumbCnt(5);
			}
		});
		
		mFavoriteOwner.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				messsageInter.favoriteOwner();
			}
			
		});
		
		ownerSendMsg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// One click sends both the owner message and the viewer add-product message, in
				// that order.
				messsageInter.ownerSendMsg("3333333333333333333333");
				messsageInter.viewerAddProduct("观众商品加入购物车");
			}
		});
		
	}
	Handler handler;
	/**
	 * The two codes only need to differ so that handleMessage and hasMessages/removeMessages can
	 * tell the two loops apart.
	 */
	private static final int REQUESTHEART = 255;
	private static final 	int SENDMSG = 170;
	private void createHanlder() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == REQUESTHEART) {
					messsageInter.sendHeartBeat();
					// Re-queuing on each tick keeps the heartbeat running until onDestroy removes
					// all messages.
					handler.sendEmptyMessageDelayed(REQUESTHEART,50000);
				}else if (msg.what == SENDMSG) {
					sendMsg();
					// The batch is sent before the next tick is queued, so while a tick is
					// pending, the send button's removeMessages ends the loop.
					handler.sendEmptyMessageDelayed(SENDMSG,1000);
				}
				
				super.handleMessage(msg);
			}

		};
	}
	
	/**
	 * This counter is never reset, so the numbering continues across ticks: the first tick sends
	 * message=1 to message=100, and the second sends message=101 to message=200.
	 */
	private long count = 0;
	private void sendMsg(){
		for (int i = 0; i < 100; i++){
			 count++;
			 messsageInter.sendMsg("message=" + count);
		}
	}
	
	/**
	 * Starts five threads. Each calls sendMsg once, sending 100 messages and advancing the same
	 * count, then sleeps 1000 ms and ends.
	 */
	private void createTheads(){
		for (int i = 0; i < 5; i++) {
			new Thread(new Runnable() {
				public void run() {
					try {
                        sendMsg();
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	MsgCallback mCallback = new MsgCallback() {
		public void onConnected(WebSocket connection) {
			super.onConnected(connection);
			
		}
		
		public void onMessage(JSONObject payload) {
			// Statistics results and client heartbeats skip every branch below and go straight to
			// the super call.
			if (!"get_statistics_result".equals(payload.optString("type")) && 
				!"client_heartbeat".equals(payload.optString("type"))){
				if (payload != null && payload instanceof JSONObject) {
					if ("auth_result".equals(payload.optString("type"))) {
						Log.i(TAG, "1111111111111111 payload = " + payload );
						String authId = payload.optString("aid");
						messsageInter.setAuthId(authId);
					}else if("create_chat_group_result".equals(payload.optString("type"))){
						try {
							// If body or groupid is missing, getJSONObject or getString throws
							// before the assignment, so mGroupId and the client's group id stay
							// unchanged.
							mGroupId = payload.getJSONObject("body").getString("groupid");
							messsageInter.setGroupId(mGroupId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if (payload.optJSONObject("body") != null && payload.optJSONObject("body").optString("type").equals("thumbs_up")){
					}else if (payload.optJSONObject("body") != null && payload.optJSONObject("body").optString("groupid").equals(mGroupId)) {
						Log.i(TAG, "1111111111111111 payload = " + payload );
						if ("join_live_broadcase".equals(payload.optJSONObject("body").optString("type")) || 
								"viewer_follow_anchor".equals(payload.optJSONObject("body").optString("type")) ||
								"viewer_send_message".equals(payload.optJSONObject("body").optString("type")) ||
								"viewer_head_picture".equals(payload.optJSONObject("body").optString("type"))) {
						}else if ("stop_live_broadcast".equals(payload.optJSONObject("body").optString("type"))) {
							
						}
					}else if (payload.optJSONObject("body") != null && !payload.optJSONObject("body").optString("groupid").equals(mGroupId)) {
						Log.i(TAG, "1111111111111111 groupid:"+payload.optJSONObject("body").optString("groupid"));
						Log.i(TAG, "1111111111111111 payload = " + payload );
						if ("join_live_broadcase".equals(payload.optJSONObject("body").optString("type")) || 
								"viewer_follow_anchor".equals(payload.optJSONObject("body").optString("type")) ||
								"viewer_send_message".equals(payload.optJSONObject("body").optString("type")) ||
								"viewer_head_picture".equals(payload.optJSONObject("body").optString("type"))) {
							
						}else if ("stop_live_broadcast".equals(payload.optJSONObject("body").optString("type"))) {
						}
					}
					
				}
			}
			// This runs for every payload, including those filtered out above.
			super.onMessage(payload);
		}
		
		public void onClose(int code, String reason) {
			super.onClose(code, reason);
		}
	};
	
	
	
	protected void onDestroy() {
		super.onDestroy();
		// Ends the heartbeat and send loops, then leaves the room before the speed monitor started
		// in onCreate is stopped.
		handler.removeCallbacksAndMessages(null);
		messsageInter.leaveRoom();
		speed.stop();
	}
}
