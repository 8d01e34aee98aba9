package com.jd.video.sdk.speed;

import android.net.TrafficStats;

/**
 * Turns device-wide TrafficStats byte totals into bytes-per-second rates between calls. start()
 * and stop() both reset the baseline, and each getter measures from the last baseline and then
 * moves it forward.
 */
public class TranfficSpeedDetector {

	private long lastRxByte;
	private long lastSndByte;
	private long lastSpeedTime;

	public void start() {
		lastRxByte = TrafficStats.getTotalRxBytes();
		lastSndByte = TrafficStats.getTotalTxBytes();
		lastSpeedTime = System.currentTimeMillis();
	}

	/**
	 * Shares lastSpeedTime with getSndSpeedBPS, so calling one shortens the other's time window.
	 * Example: 300,000 bytes in 1500 ms returns 200,000; a 0 ms gap counts as 1 ms.
	 */
	public long getRxSpeedBPS() {
		long ret = 0;
		try {
			long nowtime = System.currentTimeMillis();
			long nowRxbyte;
			nowRxbyte = TrafficStats.getTotalRxBytes();
			long rxbyte = nowRxbyte - lastRxByte;
			long time = nowtime - lastSpeedTime;
			if (time == 0)
				time = 1;

			lastRxByte = nowRxbyte;
			lastSpeedTime = nowtime;
			ret = 1000 * rxbyte / (time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public long getSndSpeedBPS() {
		long ret = 0;
		try {
			long nowtime = System.currentTimeMillis();
			long nowSndbyte;
			nowSndbyte = TrafficStats.getTotalTxBytes();

			long sndbyte = nowSndbyte - lastSndByte;
			long time = nowtime - lastSpeedTime;
			if (time == 0)
				time = 1;

			lastSndByte = nowSndbyte;
			lastSpeedTime = nowtime;
			ret = 1000 * sndbyte / (time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public void stop() {
		lastRxByte = TrafficStats.getTotalRxBytes();
		lastSndByte = TrafficStats.getTotalTxBytes();
		lastSpeedTime = System.currentTimeMillis();
	}
}
