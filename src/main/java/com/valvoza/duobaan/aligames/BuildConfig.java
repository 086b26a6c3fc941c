package com.valvoza.duobaan.aligames;

public final class BuildConfig {
	public static final String APPLICATION_ID = "com.dban.valvoza.yofun.mumu";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "mumu";
	public static final int VERSION_CODE = 1086;
	public static final String VERSION_NAME = "0.1.86";
	public static final boolean DEBUG = false;
}
