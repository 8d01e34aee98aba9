/*
 * Keeps one WebSocket connection to a chat server open and relays its traffic to a MsgCallback.
 * WebSockRegister creates a retry Handler on the calling thread and posts a retry message. While
 * host or port is empty, that message starts a background GET of the locate address, whose JSON
 * reply supplies host and port; any failure falls back to the default host and port. Later retry
 * messages call startConn, up to ten attempts, and a close with a code other than 1 queues one
 * retry five seconds later. Incoming text frames are parsed as JSON for the callback, and outgoing
 * frames are sent only while connected.
 */
package com.jd.video.sdk.msginterface;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketInter {
	protected static final String TAG = WebSocketInter.class.getSimpleName();
	/**
	 * Locate service queried for host and port; the danmu.locate system property overrides the
	 * built-in default.
	 */
	private static final  String WEBSOCKET_ADDRESS=System.getProperty("danmu.locate", "https://chat.videosdk.example/locate?clientType=WS_LIVE");
	
	private String mPort = "";		//webSocket服务器port
	private String mHost = "";		//webSocket服务器ip
	private MsgCallback mCallback = null;
	
	private final WebSocket mConnection = new WebSocketConnection();
	private String resultData = "";
	private String wskey;
	private String clientVersion;
	private String loginappid;
	private final int RETRY_MESSAGE_TYPE = 0XFE;
	/**
	 * Gates onClose so only one delayed retry is queued per connect attempt; onClose clears it and
	 * each handler-driven startConn sets it again.
	 */
	private boolean is_retry_status = true;
	/**
	 * Counts handler-driven connect attempts; reset to 0 on open, on unregister, and when the cap
	 * of 10 is reached or the connection is already up.
	 */
	private int retry_cnt =0;
	private String mDefaultHost = System.getProperty("danmu.wshost", "ws.videosdk.example");
	private String mDefaultPort= System.getProperty("danmu.wsport", "80");
	/**
	 * True from a connect() call that did not throw until open, the first non-blank text frame,
	 * close or a connect exception; it blocks startConn from starting a second connect meanwhile.
	 */
	private boolean mConnecting = false;
	Handler handler;
	
	/**
	 * The Handler binds to the calling thread, so that thread needs a Looper; the first retry
	 * message then starts either the address lookup or a connect.
	 */
	public void WebSockRegister(String WsKey, String AppId, String clientver, MsgCallback callback) {
		wskey = WsKey;
		clientVersion = clientver;
		createRetryHanlder();
		handler.sendEmptyMessage(RETRY_MESSAGE_TYPE);
		mCallback = callback;
		loginappid = AppId;
	}
	
	/**
	 * Clears the callback first so no later event reaches it, then disconnects and cancels pending
	 * retries; host and port stay set, so a later register connects directly without a new lookup.
	 */
	public void WebSockUnRegister() {
		mCallback = null;
		if (mConnection != null && mConnection.isConnected()) {
			mConnection.disconnect();
		}
		if (handler != null) {
			handler.removeMessages(RETRY_MESSAGE_TYPE);
		}
		retry_cnt = 0;
		mConnecting = false;
	}

	/**
	 * Frames are dropped while not connected; nothing is queued for later.
	 */
	public void WebSocksendTxtMsg(String msg) {
		if (mConnection != null && mConnection.isConnected()) {
			mConnection.sendTextMessage(msg);
		}
	}

	public void WebSocksendBinaryMsg(byte[] msg) {
		if (mConnection != null && mConnection.isConnected()) {
			mConnection.sendBinaryMessage(msg);
		}
	}

	private void startConn() {
		// Key, version and app id go into the query string as given, without encoding.
		final String wsuri = "ws://" + mHost + ":" + mPort+"?client=android&clientVersion="+clientVersion+"&wskey="+wskey+"&loginappid="+loginappid;
		Log.i(TAG, "Connecting to ws://" + mHost + ":" + mPort);

		// Connects only when all three identifiers pass isNotBlank and no attempt is pending;
		// otherwise the call does nothing.
		if(isNotBlank(wskey)&&isNotBlank(clientVersion)&&isNotBlank(loginappid)&&!mConnecting){
		try {
			mConnection.connect(wsuri, new WebSocketConnectionHandler() {

				@Override
				public void onOpen() {
					Log.i(TAG, "websocket connected");
					if (handler != null) {
						handler.removeMessages(RETRY_MESSAGE_TYPE);
					}

					if (mCallback != null) {
						mCallback.onConnected(mConnection);
					}
					retry_cnt = 0;
					mConnecting = false;
				}

				@Override
				public void onTextMessage(String payload) {
					if(isNotBlank(payload)){
						if (mCallback != null) {
							try {
								mCallback.onMessage(new JSONObject(payload));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
						mConnecting = false;
					}
				}

				@Override
				public void onClose(int code, String reason) {
					Log.i(TAG, "Connection lost. code=" + code + "reason="
							+ reason);
					
					// Code 1 clears pending retries and only notifies the callback; any other code
					// queues one retry 5000 ms later, unless one was already queued since the last
					// handler-driven attempt.
					if(1!=code){
						if(is_retry_status == true){
							is_retry_status = false;
							if (handler != null) {
								handler.removeMessages(RETRY_MESSAGE_TYPE);
								handler.sendEmptyMessageDelayed(RETRY_MESSAGE_TYPE,1000*5);
							}
						}
						
				}
					else{
					if (handler != null) {
						handler.removeMessages(RETRY_MESSAGE_TYPE);
					}
					}
					mConnecting = false;
					if (mCallback != null) {
						mCallback.onClose(code, reason);
					}
				}
			});
			mConnecting = true;
		} catch (WebSocketException e) {
			mConnecting = false;
			Log.d(TAG, "exception" + e.toString());
		}
		}
	}

	
	private boolean isNotBlank(String str){
	// The literal text "null" in any case counts as blank, so "NULL" returns false just as null
	// does.
	if(str!=null&&!"".equals(str)&&!"null".equalsIgnoreCase(str)){
		return true;
	}else{
		return false;
	}
	}
	/**
	 * Runs on a new thread; a 200 reply is read whole and passed to getwebsocketAddr, while any
	 * other status or exception sets the default host and port and posts a retry, which then
	 * connects directly because both are non-empty.
	 */
	private void getURLResponse(final String urlString) {
		Thread mrequestGet = new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				Log.i(TAG, "getwebsocketAddr address=" + urlString);
				try {
					URL url = new URL(urlString);
					conn = (HttpURLConnection)url.openConnection();
					
					conn.setDoInput(true);
					conn.setDoOutput(false);
					
					conn.setUseCaches(false);
					conn.setRequestMethod("GET");
					conn.setInstanceFollowRedirects(true);
					conn.setConnectTimeout(5000); 
					conn.connect();
					
					if(conn.getResponseCode() == 200) {
						is = conn.getInputStream();

						InputStreamReader isr = new InputStreamReader(is, "utf-8");    
						BufferedReader bufferReader=  new BufferedReader(isr);    
						String inputLine  = "";
						resultData = "";
						while((inputLine = bufferReader.readLine()) != null){    
							resultData = resultData+inputLine;    
						}    
						getwebsocketAddr(resultData);
						return;
					} 
					else {
						mHost = mDefaultHost;
						mPort = mDefaultPort;
						reConnect();
					}
				}catch(MalformedURLException e) {
					mHost = mDefaultHost;
					mPort = mDefaultPort;
					reConnect();
					e.printStackTrace();
				}catch(IOException e) {
					mHost = mDefaultHost;
					mPort = mDefaultPort;
					reConnect();
					e.printStackTrace();
				}catch(Exception e) {	
					mHost = mDefaultHost;
					mPort = mDefaultPort;
					reConnect();
					e.printStackTrace();
				}finally {	
					if(is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(conn != null) {
						conn.disconnect();
					}
				}
				
			}
		};
		mrequestGet.start();
	}

	/**
	 * Takes port from the first entry of the tcp array and host from that entry's first ips value;
	 * a missing key or a non-JSON body throws and falls back to the defaults.
	 */
	private void getwebsocketAddr(String res) {
		try {
			JSONObject obj = new JSONObject(res);
			JSONArray webSoketajs = obj.getJSONArray("tcp");
			if (webSoketajs != null) {
				mPort = webSoketajs.getJSONObject(0).getString("port");
				mHost = webSoketajs.getJSONObject(0).getJSONArray("ips").getString(0);
				// This runs on the lookup thread, not on the handler thread.
				if (!mConnection.isConnected()) {
					Log.i(TAG, "begin to connect websocket");
					startConn();
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Problem JSONException", e);
			e.printStackTrace();
			mHost = mDefaultHost;
			mPort = mDefaultPort;
			reConnect();
		}
	}

	//websocket 重拨
	private void createRetryHanlder() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == RETRY_MESSAGE_TYPE) {
					// Empty host or port means no address is known yet, so this message triggers
					// the lookup instead of a connect.
					if ((mPort.isEmpty()) || (mHost.isEmpty())) {
						Log.i(TAG, "retry get url address(" + retry_cnt + ")" + WEBSOCKET_ADDRESS);
						getURLResponse(WEBSOCKET_ADDRESS);
					}
					else {
						//restart webSocket
						Log.i(TAG,"retry(" + retry_cnt + ")" + "host="+mHost+" port="+ mPort);
						// With a cap of 10, counts 0 through 9 each start a connect; the next
						// message with the count at 10 clears the queue and resets it to 0, so
						// nothing retries until another message is posted.
						if (!mConnection.isConnected() && retry_cnt <10) {
							startConn();
							retry_cnt++;
							is_retry_status = true;
							} else {
							handler.removeMessages(RETRY_MESSAGE_TYPE);
							retry_cnt = 0;
						}
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Replaces any pending retry with one that runs at once; does nothing before WebSockRegister
	 * has created the handler.
	 */
	public void reConnect() {
		if (handler != null) {
			handler.removeMessages(RETRY_MESSAGE_TYPE);
			handler.sendEmptyMessage(RETRY_MESSAGE_TYPE);
		}
	}
	public boolean isConnect(){
		return mConnection.isConnected();
	}
}
