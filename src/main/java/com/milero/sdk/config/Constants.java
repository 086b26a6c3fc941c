/*
 * Holds fixed values used across the SDK: a debug switch, a log tag and a device id key.
 */
package com.milero.sdk.config;

public class Constants {
	public static final boolean DEBUG = false;
	public static final String TAG = "ZRSdk";
	
	public static final String DEVICEID_KEY = "zryxsystemid";
}
