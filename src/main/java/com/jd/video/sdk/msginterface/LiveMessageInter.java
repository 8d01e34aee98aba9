/*
 * Wraps a websocket chat connection for a live-broadcast room. The constructor registers an
 * internal MsgCallback with WebSocketInter, and that callback forwards connect, message and close
 * events to the caller's MsgCallback. Each public send method builds a JSON envelope with a fresh
 * UUID id, the current auth id and a "from" block of app, pin and client type, then adds a body,
 * logs the text and hands it to the socket. An "auth_result" reply stores its "aid" and starts a
 * Handler loop that sends a heartbeat every 50 seconds until leaveRoom removes it. Room messages
 * carry mGroupId, so setGroupId must run before them, or they go out with an empty groupid.
 */
package com.jd.video.sdk.msginterface;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.tavendo.autobahn.WebSocket;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveMessageInter {
	/**
	 * Message code that the heartbeat Handler both schedules and matches; removeMessages with this
	 * code cancels the pending beat.
	 */
	private final int heart_beat_type = 255;
	/**
	 * Delay in milliseconds between heartbeats: 50000 ms gives one beat every 50 seconds after
	 * auth.
	 */
	private final int heart_beat_timer_length = 50000;
	private final static String MESSAGE_TYPE_AUTH = "auth";
	private final static String MESSAGE_TYPE_CHAT_GROUP = "chat_group_message";
	private final static String MESSAGE_TYPE_HEARBEAT = "client_heartbeat";
	private final static String MESSAGE_TYPE_CREATE_CHAT_GROUP = "create_chat_group";    	
	private final String mClientType = "android";
	private final String mVersion = "1.0";
	/**
	 * Sent as "aid" in every envelope built by WrapperBasicJson and in heartbeats; it is filled
	 * from an auth_result reply or setAuthId and is empty until then.
	 */
	private String mAuth = "";
	private String mPin = "";
	private String mNickName = "";
	private final String mAppId = "YOUR_APP_ID";
	/**
	 * Sent as "groupid" by every room message; it stays empty until setGroupId receives a
	 * non-empty value.
	 */
	private String mGroupId = "";
	
	WebSocketInter mSocket;
	/**
	 * mCallback is the internal wrapper handed to the socket; mUserCallback is the caller's, and
	 * leaveRoom clears it so no further events reach it.
	 */
	MsgCallback mCallback,mUserCallback;
	Handler handler;
	
	public LiveMessageInter(String pin,String nickname,String wsKey,String LoginId,String clientVersion,MsgCallback msgcb){
		// Each override forwards to mUserCallback when it is non-null and then runs the base
		// MsgCallback behaviour, so the caller sees each event first.
		mCallback = new MsgCallback(){

			@Override
			public void onConnected(WebSocket connection) {
				if(mUserCallback!=null)mUserCallback.onConnected(connection);
				super.onConnected(connection);
			}

			@Override
			public void onMessage(JSONObject msg) {
				String msgType = msg.optString("type");
				// "auth_result" is the only inbound type handled here; its "aid" becomes mAuth for
				// all later envelopes, and every other type is only passed through.
				if ("auth_result".equals(msgType)) {
					mAuth = msg.optString("aid");
					// Cancels any beat still pending on the previous Handler; without this, a
					// second auth_result would leave the old loop firing alongside the new one.
					if(handler!=null)handler.removeMessages(heart_beat_type);
					createHanlder();
					// The first heartbeat goes out 50000 ms after auth, not at once.
					handler.sendEmptyMessageDelayed(heart_beat_type, heart_beat_timer_length);
				}					
				if(mUserCallback!=null)mUserCallback.onMessage(msg);
				super.onMessage(msg);
			}

			@Override
			public void onClose(int code, String reason) {
				if(mUserCallback!=null)mUserCallback.onClose(code, reason);
				super.onClose(code, reason);
			}

		};
		mPin = pin;
		mNickName = nickname;
		mSocket = new WebSocketInter();
		// The socket receives the internal callback, not msgcb, so auth replies are handled here
		// before the caller sees them.
		mSocket.WebSockRegister(wsKey,LoginId,clientVersion,mCallback);
		// Any event delivered before this assignment finds mUserCallback null and is not
		// forwarded.
		mUserCallback = msgcb;
	}
	
	public void leaveRoom(){
		mUserCallback = null;
		// Stops the heartbeat loop but keeps the Handler; a later auth_result builds a fresh one
		// and starts a new loop.
		if(handler!=null)handler.removeMessages(heart_beat_type);
		if(mSocket!=null)mSocket.WebSockUnRegister();
	}
	
	public void reConnect(){
		if(mSocket!=null)mSocket.reConnect();
	}
	
	/**
	 * The auth frame differs from the other envelopes: it has no "aid", it sends "ver" as the
	 * number 4.1 rather than mVersion, and its body declares clientType "websocket" while "from"
	 * still says "android".
	 */
	public void sendAuthInfo(String clientver,String nettype) {
		JSONObject objData = new JSONObject();
		String msgid = getMsgId().toString();
		JSONObject objBody = new JSONObject();
		
		try {
			objData.put("id", msgid);
			objData.put("type", MESSAGE_TYPE_AUTH);
			objData.put("ver", 4.1);
			objData.put("from", WrapperFromJson());
			
			objBody.put("clientVersion", clientver);
			objBody.put("clientType", "websocket");
			objBody.put("clientKind", "customer");
			objBody.put("presence", "chat");
			objBody.put("os", "android");
			objBody.put("netType",nettype);
			objData.put("body", objBody);
			
			Log.i(TAG, "sendAuthInfo str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null or empty values are ignored, so this setter cannot clear mAuth.
	 */
	public void setAuthId(String auth){
		if(auth!=null && !auth.isEmpty())mAuth = auth;
	}
	
	public void setGroupId(String groupId){
		if(groupId!=null && !groupId.isEmpty())mGroupId = groupId;
	}
	
	/**
	 * A heartbeat carries id, type, aid and from but no "ver" and no body; before auth, "aid" is
	 * the empty string.
	 */
	public void sendHeartBeat() {
		JSONObject objData = new JSONObject();
		String msgid = getMsgId().toString();
		
		try {
			objData.put("id", msgid);
			objData.put("type", MESSAGE_TYPE_HEARBEAT);
			objData.put("aid", mAuth);
			objData.put("from", WrapperFromJson());
			
			Log.i(TAG, "sendHeartBeat str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendLiveRoomInfo(String roomname,String roomdesc,String owner,String kind,String groupId){
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();

		try {
			// Replaces the object created above; id, type, aid and the string version "1.0" come
			// from WrapperBasicJson, and "from" and "body" are added after it.
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CREATE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());
			
			objBody.put("name", roomname);
			objBody.put("intro", roomdesc);
			objBody.put("owner", owner);
			objBody.put("kind", kind);
			objBody.put("groupid", groupId);
			objData.put("body", objBody);
			
			Log.i(TAG, "sendLiveRoomInfo str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * msgid 发送消息id，uuid
	 * type 消息类型，本次调用是suspend_live_broadcast，暂停直播
	 */
	public void pauseLiveStream(){
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();

		try {
			// Pause, resume, stop, join, leave and the chat, thumbs, follow and product methods
			// all share this chat_group_message envelope; they differ only in the body's "type"
			// and extra fields.
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());

			objBody.put("groupid", mGroupId);
			objBody.put("type", "suspend_live_broadcast");
			objData.put("body", objBody);
			
			Log.i(TAG, "pauseLiveStream str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void resumeLiveStream() {
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();

		try {
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());

			objBody.put("groupid", mGroupId);
			objBody.put("type", "resume_live_broadcast");
			objData.put("body", objBody);
			
			Log.i(TAG, "resumeLiveStream str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void stopLiveStream() {
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();

		try {
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());

			objBody.put("groupid", mGroupId);
			objBody.put("type", "stop_live_broadcast");
			objData.put("body", objBody);
			
			Log.i(TAG, "stopLiveStream str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
		/*
		 * JOIN_LIVE_BROADCAST 观众加入频道
		 * groupid 聊天室ID
		 * nickname 观众呢称
		 * type 消息类型，本次调用是join_live_broadcast,加入直播间
		 */
	public void joinLiveStream(){
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();

		try {
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());

			objBody.put("groupid", mGroupId);
			objBody.put("nickName", mNickName);
			objBody.put("type", "join_live_broadcast");
			objData.put("body", objBody);
			
			Log.i(TAG, "joinLiveStream str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void leaveLiveStream(){
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();

		try {
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());

			objBody.put("groupid", mGroupId);
			objBody.put("type", "leave_live_broadcast");
			objData.put("body", objBody);
			
			Log.i(TAG, "leaveLiveStream str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * groupid 聊天室ID
	 * nickname 观众呢称
	 * content 聊天消息
	 * type 消息类型，本次调用是viewer_send_message，用户聊天发消息
	 */

	public void sendMsg(String content) {
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();

		try {
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());
			
			objBody.put("groupid", mGroupId);
			objBody.put("content", content);
			objBody.put("nickName", mNickName);
			objBody.put("type", "viewer_send_message");
			objData.put("body", objBody);
			
			Log.i(TAG, "sendMsg str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/*
	 * groupid 聊天室ID
	 * content 商品消息
	 * type 消息类型，本次调用是viewer_add_product_to_cart，观众加商品
	 */

	public void viewerAddProduct(String content) {
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();

		try {
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());
			
			objBody.put("groupid", mGroupId);
			objBody.put("content", content);
			objBody.put("nickName", mNickName);
			objBody.put("type", "viewer_add_product_to_cart");
			objData.put("body", objBody);
			
			Log.i(TAG, "viewerAddProduct str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * GROUP_ID 聊天室ID
	 * type 消息类型，本次调用是thumbs_up，点赞
	 * number 点赞次数
	 */
	
	public void sendThumbCnt(int cnt) {
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();

		try {
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());

			objBody.put("groupid", mGroupId);
			objBody.put("type", "thumbs_up");
			// The count is sent as a JSON number, e.g. sendThumbCnt(3) yields "number":3 in the
			// body.
			objBody.put("number", cnt);
			objData.put("body", objBody);

			Log.i(TAG, "sendThumbCnt str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * type 消息类型，本次调用是viewer_follow_anchor，加关注
	 * GROUP_ID 聊天室ID
	 */
	
	public void favoriteOwner() {
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();
		
		try {
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());
			
			objBody.put("groupid", mGroupId);
			objBody.put("nickName", mNickName);
			objBody.put("type", "viewer_follow_anchor");
			objData.put("body", objBody);
			
			Log.i(TAG, "favoriteOwner str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/*
	 * type 消息类型，本次调用是anchor_send_message，主播发消息
	 * GROUP_ID 聊天室ID
	 * content 聊天消息
	 */

	public void ownerSendMsg(String content) {
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();
		
		try {
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());
			
			objBody.put("groupid", mGroupId);
			objBody.put("nickName", mNickName);
			objBody.put("type", "anchor_send_message");
			objBody.put("content", content);
			objData.put("body", objBody);
			
			Log.i(TAG, "ownerSendMsg str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * type 消息类型，本次调用是anchor_add_product_to_cart，主播加商品
	 * GROUP_ID 聊天室ID
	 * product_name 商品呢称
	 * product_id 商品ID
	 * product_number 商品数量
	 * product_url 商品url
	 */

	public void ownerAddGoods(String productid,String productname,int productnum,String producturl) {
		JSONObject objData = new JSONObject();
		JSONObject objBody = new JSONObject();
		String msgid = getMsgId().toString();
		
		try {
			objData = WrapperBasicJson(msgid,MESSAGE_TYPE_CHAT_GROUP,mAuth,mVersion);
			objData.put("from", WrapperFromJson());
			
			objBody.put("groupid", mGroupId);
			// product_number is sent as a JSON number; the other product fields are sent as
			// strings.
			objBody.put("type", "anchor_add_product_to_cart");
			objBody.put("product_id", productid);
			objBody.put("product_name", productname);
			objBody.put("product_number", productnum);
			objBody.put("product_url", producturl);

			objData.put("body", objBody);
			
			Log.i(TAG, "ownerAddGoods str ="+objData.toString());
			sendMessage(objData.toString());
			} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**********************************************************************************************************************************/
	private void sendMessage(String msg){
		// Drops the text without error when mSocket is null; nothing is queued or retried here.
		if(mSocket!=null)mSocket.WebSocksendTxtMsg(msg);	
	}
    
    private UUID getMsgId() {
    	// Returns a new random UUID on every call, so each frame carries a distinct id even when
    	// the same method runs twice.
    	return UUID.randomUUID();
    }
    
    private JSONObject WrapperBasicJson(String  msgid, String type, String aid, String version) {
    	JSONObject objBasic = new JSONObject();
		try {
				objBasic.put("id", msgid);
				objBasic.put("type", type);
				objBasic.put("aid", aid);
				objBasic.put("ver", version);
			}  catch (JSONException e) {
				e.printStackTrace();
		}
		return objBasic;
    }    
    
    /**
     * Rebuilt on each call from mAppId, the pin given to the constructor and the fixed client type
     * "android".
     */
    private JSONObject WrapperFromJson() {
    	JSONObject objFrom = new JSONObject();
		try {
			objFrom.put("app", mAppId);
			objFrom.put("pin", mPin);
			objFrom.put("clientType", mClientType);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
    	return objFrom;
    }
    
	private void createHanlder() {
		// The no-argument Handler binds to the Looper of the thread that delivers auth_result, so
		// heartbeats run on that thread, and that thread needs a Looper.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// process incoming messages here
				if (msg.what == heart_beat_type ) {
					sendHeartBeat();
					// Each beat schedules the next through the current handler field, making a
					// self-repeating 50-second loop that only removeMessages ends.
					handler.sendEmptyMessageDelayed(heart_beat_type, heart_beat_timer_length);
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Log tag used by every send method; it resolves to "LiveMessageInter".
	 */
	protected static final String TAG = LiveMessageInter.class.getSimpleName();

}
