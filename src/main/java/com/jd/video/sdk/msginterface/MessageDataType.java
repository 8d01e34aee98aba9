/*
 * Groups string constants for network types under nested classes; only WIFI is defined.
 */
package com.jd.video.sdk.msginterface;

public class MessageDataType {
	public static class NetType {
		public static final String WIFI = "wifi";
	}
}
