/*
 * Measures network throughput during a live stream and reports it periodically to an upload
 * endpoint. start() takes a traffic baseline and fetches parameters on a worker thread; the reply
 * is posted to a Handler, which stores the test-download URL, the on/off flag and the report
 * interval. When the flag is 1, a download thread times up to five seconds of that URL to derive
 * Jd_speed, then posts back so the handler starts the upload thread. That thread POSTs the device
 * send or receive rate, Jd_speed and stream details every timeInterval seconds until stop() clears
 * its flag.
 */
package com.jd.video.sdk.speed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedMonitor {
	private static final String TAG = SpeedMonitor.class.getSimpleName();
	private final String GET_PARAMETER_URL = System.getProperty("danmu.getparam", "https://live.videosdk.example/l/getParam");
	private final String UPLOAD_SPEED_URL = System.getProperty("danmu.monitorup", "https://live.videosdk.example/l/monitorUp");
	/**
	 * Bytes per second from the last test download; 0 until one finishes, and set back to 0 when
	 * it fails.
	 */
	private long Jd_speed = 0;
	private double totalByte = 0;
	private final int GET_PARAMETER_MESSAGE_TYPE = 0X00;
	private final int DOWNLOAD_FILE_MESSAGE_TYPE = 0X01;
	private int isNeedUploadFlag = 0; //开关标志
	private int timeInterval =0; //获取流量时间间隔
	private String mFixRate = ""; //额定码流
	/**
	 * Static, so setCurBitrate and every instance share it; each constructor also resets it.
	 */
	private static String mCurRate = ""; //当前直播码流
	/**
	 * 0 reports the device send rate and 1 the receive rate; the constructor used decides which.
	 */
	private int mType = 1; //上行还是下行
	private final int ANDROID_SOURCE = 1; //上报默认值
	/**
	 * Static last reported rate, shared by all instances and overwritten by each upload round.
	 */
	private static long mCurSpeed;
	private String mWsKey; //直播鉴权key
	private String mLiveID; //liveID
	private String mAppId; //app标识
	private String mNetType; //上报网络类型
	private String mLng; //上报经度
	private String mLat;
	private String mClientVer;// 客户端版本
	private String downUrl;
	private long beginPlayTime; //开播时间戳
	private Handler mHandler;
	private final TranfficSpeedDetector detector = new TranfficSpeedDetector();
	private uploadStreamSpeed uploadStream = new uploadStreamSpeed();

	public SpeedMonitor(String wsKey, String liveID, String appId,String netType,String lng,String lat,String clientVer){
		mWsKey = wsKey;
		mLiveID = liveID;
		mAppId = appId;
		mNetType = netType;
		mLng = lng;
		mLat = lat;
		mClientVer = clientVer;
		mFixRate = "";
		mCurRate = "";
		mType = 1;
	}
	
	/**
	 * Takes rated and current bitrate and sets mType to 0, so uploads carry the send rate.
	 */
	public SpeedMonitor(String wsKey, String liveID, String appId,String netType,String lng,String lat,String clientVer,String fixRate,String CurRate){
		mWsKey = wsKey;
		mLiveID = liveID;
		mAppId = appId;
		mNetType = netType;
		mLng = lng;
		mLat = lat;
		mClientVer = clientVer;
		mFixRate = fixRate;
		mCurRate = CurRate;
		mType = 0; //上行类型
	}

	/**
	 * The Handler binds to the calling thread, which needs a Looper; beginPlayTime is set after
	 * the parameter thread starts, and playTimes counts seconds from it.
	 */
	public void start() {
		try{
			createHanlder();
			if (uploadStream == null) uploadStream = new uploadStreamSpeed();
			detector.start();
			new getParameterThread().start();
			beginPlayTime = System.currentTimeMillis();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static long getCurrentUpSpeed(){
		return mCurSpeed;
	}
	/**
	 * The upload thread exits only after its current request and sleep finish; uploadStream is
	 * nulled so a later start() builds a new thread object, since a finished Thread cannot be
	 * started again.
	 */
	public void stop() {
		try{
			mHandler.removeMessages(GET_PARAMETER_MESSAGE_TYPE);
			mHandler.removeMessages(DOWNLOAD_FILE_MESSAGE_TYPE);
			stopUploadStreamspeed();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void createHanlder() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case GET_PARAMETER_MESSAGE_TYPE:
						try{
							parseParaMsg((String) msg.obj);
							// Only android_open equal to 1 leads to a test download; any other
							// value, including 0 when the key is missing, ends the chain here.
							if (1 == isNeedUploadFlag) {
								//开始下载文件
								new DownloadThread().start();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						break;
					case DOWNLOAD_FILE_MESSAGE_TYPE:
						// A zero or missing time value keeps the upload loop from starting at all.
						if (1 == isNeedUploadFlag && timeInterval>0) {
							//开始上传接口
							uploadStream.isExec = true;							
							uploadStream.start();
						} 
						break;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					super.handleMessage(msg);
				}
			}
		};
	}

	//下载线程
	class DownloadThread extends Thread {
		@Override
		public void run() {
			try {
				URL url = new URL(downUrl);
				URLConnection connection= url.openConnection();
				InputStream iStream = connection.getInputStream();
				long start_time = System.currentTimeMillis();
				byte[] buffer = new byte[1024];
				totalByte = 0;
				iStream.read(buffer);
				while (true) {
					int lenth = iStream.read(buffer);
					if (lenth == -1) {
						break;
					}
					totalByte += lenth;
					// Reading ends at end of stream or once 5000 ms have passed, whichever comes
					// first.
					if (System.currentTimeMillis() - start_time >= 5000)
						break;
				}
				long timelen = System.currentTimeMillis() - start_time;

				// Example: 2,500,000 bytes over 5000 ms gives 2,500,000 * 1000 / 5000 = 500,000
				// bytes per second.
				if (timelen > 0) {
					Jd_speed = (long) ((totalByte * 1000) / timelen);
				} else {
					Jd_speed = 0;
				}
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					msg.what = DOWNLOAD_FILE_MESSAGE_TYPE;
					// The handler ignores this value; only the message type matters for starting
					// the upload.
					msg.obj = String.valueOf(Jd_speed);
					mHandler.sendMessage(msg);
				}
				iStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				Jd_speed = 0;
			}
		}
	}
	/*
	 * 下行码率上行流量检测参数获取
	 */
	class getParameterThread extends Thread {
		@Override
		public void run() {
			HttpURLConnection connection = null;
			try {
				URL url = new URL(GET_PARAMETER_URL);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// Only a 200 reply reaches the handler; otherwise no parameters arrive and nothing
				// further starts.
				if (connection.getResponseCode() == 200) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
					StringBuilder sbf = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sbf.append(line);
					}
					reader.close();
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = GET_PARAMETER_MESSAGE_TYPE;
						msg.obj = sbf.toString();
						mHandler.sendMessage(msg);
					}
					Log.i(TAG, "response= " + connection.getResponseCode()
							+ " Msg:" + connection.getResponseMessage()
							+ "response:" + sbf.toString());
				}
				connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				connection.disconnect();
			}
		}
	}

	/**
	 * optString and optInt give empty text and 0 for missing keys, so an absent android_open
	 * disables the test download.
	 */
	private void parseParaMsg(String outcome){
		if(!outcome.isEmpty()){
			try {
				JSONObject obj = new JSONObject(outcome); 
				if(obj!=null){
					downUrl = obj.optString("url");
					isNeedUploadFlag = obj.optInt("android_open");
					timeInterval = obj.optInt("time");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Changes curRate in all later upload requests from any instance.
	 */
	public static void setCurBitrate(long bitrate){
		mCurRate = String.valueOf(bitrate);
	}

	public static String getCurBitrate(){
		return mCurRate;
	}

	/*
	 * 上行流量循环上传
	 */
	class uploadStreamSpeed extends Thread {	
		public volatile boolean isExec = true;
		@Override
		public void run() {
			// isExec is volatile, so the stop() write from another thread is seen at the next loop
			// check.
			while (isExec) {
				try {
					URL url = new URL(UPLOAD_SPEED_URL);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					Log.i(TAG, "uploadStreamSpeed");
					// 发送POST请求必须设置如下两行
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setRequestMethod("POST");
					// Post 请求不能使用缓存
					conn.setUseCaches(false);
					conn.setInstanceFollowRedirects(true);
					conn.setConnectTimeout(5 * 1000); //连接超时5秒
					// 获取URLConnection对象对应的输出流
					OutputStream objOutputStrm = conn.getOutputStream();

					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					String time = sdf.format(System.currentTimeMillis());
					// Whole seconds since start(); 125,400 ms gives 125.
					long interval = (System.currentTimeMillis()-beginPlayTime)/1000;
					// Each read moves the detector's baseline, so the rate covers the time since
					// the previous round, about one interval.
					if(mType==0){
						mCurSpeed = detector.getSndSpeedBPS(); //上行流量
					}else{
						mCurSpeed = detector.getRxSpeedBPS(); //下行流量
					}
					// Form fields are joined without URL encoding, so values are sent exactly as
					// stored.
					String req_content = "appid=" + mAppId + "&end=1&param=" + mWsKey + "&liveId=" + mLiveID
							+ "&type=" + mType+ "&source=" + ANDROID_SOURCE + "&speed=" + mCurSpeed + "&jdspeed=" + Jd_speed
							+"&upTime="+time+"&netType="+mNetType+"&lon="+mLng+"&lat="+mLat+"&playTimes="+interval+"&fixRate="+mFixRate+"&curRate="+mCurRate
							+"&clientVer="+mClientVer;
					Log.i(TAG, "post request liveId=" + mLiveID + " speed=" + mCurSpeed + " jdspeed=" + Jd_speed);
					objOutputStrm.write(req_content.getBytes());
					objOutputStrm.flush();
					InputStream is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
					StringBuilder sbf = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sbf.append(line);
					}
					reader.close();
					Log.i(TAG, "upload response= " + conn.getResponseCode()+ "  Msg:"
							+ conn.getResponseMessage() + " response:"+ sbf.toString());
					conn.disconnect();
					// 关闭流
					objOutputStrm.close();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// timeInterval is in seconds; a value of 10 sleeps 10,000 ms between rounds.
					sleep(timeInterval*1000);
				} catch (InterruptedException e) {
				}
			} 
		}
	}
	
	/**
	 * Synchronized so concurrent stop calls do not interleave the null check and the clearing.
	 */
	private synchronized void stopUploadStreamspeed() {
		if (uploadStream != null) { 
			try{
				uploadStream.isExec = false;
				Log.i(TAG, "stopUploadStreamspeed");
			}catch(Exception e){
				e.printStackTrace();
			}
			uploadStream = null;
		}
	}

}
