/*
 * Constants and static switches shared by the SDK: version and platform tags sent by HttpUploader,
 * event type codes stored by ALYAnalysisApi, and mutable debug and sending flags.
 */
package com.zaltavik.analysis.sdk.api;

public class ALYSDKConstant {
	/**
	 * 项目调试开关
	 */
	public final static boolean DEBUG = false;
	/**
	 * 版本
	 */
	public final static int SDK_VERSION_CODE = 3200;
	/**
	 * 版本
	 */
	public final static String SDK_VERSION_NAME = "3.2.0.0";
	
	/**
     * 调试模式
     */
    public static boolean debugMode = false;
    /**
     * 标示码
     */
    public final static int PLATFORM_TYPE = 1;
    /**
     * 是否允许发送开关
     */
    public static boolean enableSending = true;
	
	/**
	 * Package-private codes written into each EventRecord; the four values must stay distinct.
	 */
	static final int EVENT_TYPE_KEY = 3;
	static final int EVENT_TYPE_KEY_VALUE = 4;
	static final int EVENT_TYPE_LIST = 5;
	static final int EVENT_TYPE_COUNT = 6;
	
	public final static String BROADCAST_ACTION = "com.statistics.channel.SDK_BROADCAST";
	public final static String EXTRA_KEY = "KEY";
	public final static String CONFIG_VER_KEY = "config_ver";
	public final static String KEYS_KEY = "keys";
	public final static String OPEN_KEY = "open";
	
	public static boolean sDebugLog = false;
}
