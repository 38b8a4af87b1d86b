/*
 * Static facade over the SdkCore singleton. The initSdk overloads forward to SdkCore.initialize.
 * Each logEvent and count call runs the same sequence: an optional "_CI" record when
 * SdkCore.shouldCheckIn() says so, then an allow check on the event id, then any value encoding
 * through EventBuilder, then SdkCore.saveEvent. Type codes from ALYSDKConstant mark plain keys,
 * single values, map lists and counts, and every record built here uses the high priority level.
 * The other methods read or write shared SdkCore config such as customer id, user id and the extra
 * parameter map, or fetch device identifiers through AppInfo.
 */
package com.zaltavik.analysis.sdk.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zaltavik.analysis.core.SdkCore;
import com.zaltavik.analysis.db.cursor.CursorReader;
import com.zaltavik.analysis.db.message.DbCallback;
import com.zaltavik.analysis.db.message.DbManager;
import com.zaltavik.analysis.db.message.DbMessage;
import com.zaltavik.analysis.event.EventBuilder;
import com.zaltavik.analysis.event.EventLevel;
import com.zaltavik.analysis.event.EventRecord;
import com.zaltavik.analysis.utils.AppInfo;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ALYAnalysisApi {
	/**
	 * 初始化SDK
	 * 
	 * @param context
	 *            Context
	 * @param productId
	 *            产品id
	 * @param userId
	 *            可以是任意字符串，为空则不能使用sdk
	 * @param debug
	 *            打印log
	 * @param initCallback
	 *            初始化回调
	 */
	public static void initSdk(final Context context, final String productId,
			final String userId, final boolean debug, final InitCallback initCallback) {
		SdkCore.getInstance().initialize(context, productId, userId, debug, initCallback);
	}
	
	/**
	 * 初始化SDK
	 * 
	 * @param context
	 *            Context
	 * @param productId
	 *            产品id
	 * @param userId
	 *            可以是任意字符串，为空则不能使用sdk
	 * @param initCallback
	 *            初始化回调
	 */
	public static void initSdk(final Context context, final String productId,
			final String userId, final InitCallback initCallback) {
		// Overloads without a debug argument pass true, and those without a callback pass null.
		SdkCore.getInstance().initialize(context, productId, userId, true, initCallback);
	}
	
	/**
	 * 初始化SDK
	 * 
	 * @param context
	 *            Context
	 * @param productId
	 *            产品id
	 * @param userId
	 *            可以是任意字符串，为空则不能使用sdk
	 * @param debug
	 *            打印log
	 */
	public static void initSdk(final Context context, final String productId,
			final String userId, final boolean debug) {
		SdkCore.getInstance().initialize(context, productId, userId, debug, null);
	}
	
	/**
	 * 初始化SDK
	 * 
	 * @param context
	 *            Context
	 * @param productId
	 *            产品id
	 * @param userId
	 *            可以是任意字符串，为空则不能使用sdk
	 */
	public static void initSdk(final Context context, final String productId,
			final String userId) {
		SdkCore.getInstance().initialize(context, productId, userId, true, null);
	}
	
	/**
	 * 设置调试模式
	 * 
	 * @param enabled
	 *            是否打印调试信息
	 */
	public static void enalbeDebugMode(boolean enabled) {
		// Here this only gates the logEvent debug logging; countEvent and HttpUploader log on the
		// separate sDebugLog flag.
		ALYSDKConstant.debugMode = enabled;
	}
	
	/**
	 * 统计关键的用户行为
	 * 
	 * @param eventId 事件唯一Key
	 */
	public static void logEvent(String eventId) {
		// 先检查事件白名单
		if (SdkCore.getInstance().shouldCheckIn()) {
			// The "_CI" record is saved and flushed before the allow check, so it is written even
			// when the event below is then rejected.
			checkInEvent();
		}
		if (!SdkCore.getInstance().isEventAllowed(eventId)) {
			return;
		}
		
		if (ALYSDKConstant.debugMode) {
			LogUtil.log("logEvent key: " + eventId);
		}
		EventRecord eventRecord = EventBuilder.create(eventId,
				ALYSDKConstant.EVENT_TYPE_KEY, EventLevel.ALYEventLevel_High_Prority, null);
		
		SdkCore.getInstance().saveEvent(eventRecord);
	}
	
	/**
	 * 统计事件的属性，并记录该属性的数值
	 * 
	 * @param eventId 事件唯一Key
	 * @param eventValue 事件的值
	 */
	public static void logEvent(String eventId, String eventValue) {
		// 先检查事件白名单
		if (SdkCore.getInstance().shouldCheckIn()) {
			checkInEvent();
		}
		if (!SdkCore.getInstance().isEventAllowed(eventId)) {
			return;
		}
		
		String eventData = "";
		// An empty or null value is stored as an empty string, while a non-empty value whose
		// encoding comes back empty drops the whole event.
		if (TextUtils.isEmpty(eventValue)) {
			eventData = "";
		} else {
			eventData = EventBuilder.encodeValue(eventValue);
			if (TextUtils.isEmpty(eventData)) {
				return;
			}
		}
		
		if (ALYSDKConstant.debugMode) {
			LogUtil.log("logEvent key: " + eventId + ", value: " + eventValue);
		}
		EventRecord eventRecord = EventBuilder.create(eventId,
				ALYSDKConstant.EVENT_TYPE_KEY_VALUE, EventLevel.ALYEventLevel_High_Prority, eventData);
		
		SdkCore.getInstance().saveEvent(eventRecord);
	}
	
	/**
	 * 统计事件内部的详细信息，需要记录某事件的多组属性和数值<br>
	 * 
	 * @param eventId 事件唯一Key
	 * @param map 事件的多组属性和数值
	 */
	public static void logEvent(String eventId, Map<String, String> map) {
		// A null map still yields a one-element list, so it takes the non-null branch of the list
		// overload rather than the null-list path.
		List<Map<String, String>> mapList = new ArrayList<>();
		mapList.add(map);
		logEvent(eventId, mapList);
	}
	
	/**
	 * 统计事件内部的详细信息，需要记录某事件的多组属性和数值<br>
	 * 
	 * @param eventId 事件唯一Key
	 * @param mapList 事件的多组属性和数值
	 */
	public static void logEvent(String eventId, List<Map<String, String>> mapList) {
		// 先检查事件白名单
		if (SdkCore.getInstance().shouldCheckIn()) {
			checkInEvent();
		}
		if (!SdkCore.getInstance().isEventAllowed(eventId)) {
			return;
		}
		
		String listData = EventBuilder.encodeList(mapList);
		// A null list is still saved with whatever encodeList returned for it; only a non-null
		// list that fails to encode is dropped.
		if (mapList != null && TextUtils.isEmpty(listData)) {
			return;
		}
		
		if (ALYSDKConstant.debugMode) {
			LogUtil.log("logEvent key: " + eventId + ", value: " + mapList);
		}
		EventRecord eventRecord = EventBuilder.create(eventId,
				ALYSDKConstant.EVENT_TYPE_LIST, EventLevel.ALYEventLevel_High_Prority, listData);
		
		SdkCore.getInstance().saveEvent(eventRecord);
	}
	
	/**
	 * 统计为该事件相应对象的计数
	 * 
	 * @param eventId 事件唯一Key
	 */
	public static void count(String eventId) {
		// 先检查事件白名单
		if (SdkCore.getInstance().shouldCheckIn()) {
			checkInEvent();
		}
		if (!SdkCore.getInstance().isEventAllowed(eventId)) {
			return;
		}
		
		// Each call stores a value of "1"; unlike the other overloads this one tests the encoding
		// only for null, so an empty encoding is still saved.
		String eventData = EventBuilder.encodeValue(String.valueOf(1));
		if (eventData == null) {
			return;
		}
		EventRecord eventRecord = EventBuilder.create(eventId,
				ALYSDKConstant.EVENT_TYPE_COUNT, EventLevel.ALYEventLevel_High_Prority, eventData);
		// Only count records get an explicit date before saving: from AppInfo.getDate() here and
		// from the caller in countEvent.
		eventRecord.date = AppInfo.getDate();
		
		SdkCore.getInstance().saveEvent(eventRecord);
	}
	
	/**
	 * 手动打点，记录当前时间的签到事件
	 */
	public static void checkInEvent() {
		String eventData = EventBuilder.encodeValue(System.currentTimeMillis() + "");
		EventRecord eventRecord = EventBuilder.create("_CI",
				ALYSDKConstant.EVENT_TYPE_KEY_VALUE, EventLevel.ALYEventLevel_High_Prority, eventData);
		SdkCore.getInstance().saveEvent(eventRecord);
		// The flush follows every "_CI" save, so each logging call that triggers one also triggers
		// a flush.
		SdkCore.getInstance().flushEvents();
	}
	
	/**
	 * Submits a database callback that reads the stored value for this key and date, parses it as
	 * an int and adds one. It then either updates that row with the encoded result or saves a new
	 * count record carrying the given date. A row with an empty or unparsable value restarts at 0
	 * and is written as 1, while a stored "4" becomes 5.
	 */
	private static void countEvent(final String key, final long date) {
		DbMessage message = DbManager.buildCallbackMessage(new DbCallback() {
			@Override
			public void onExecute(DbMessage msg, SQLiteDatabase db) {
				String sql = "SELECT value FROM EventTable2"
						+ " WHERE date=" + date + " AND key=?";
				Cursor cursor = db.rawQuery(sql, new String[]{key});
				CursorReader cursorReader = new CursorReader();
				cursorReader.setCursor(cursor);
				int count = 0;
				boolean exist = false;
				if (cursorReader.hasNext()) {
					cursorReader.moveToNext();
					String value = cursorReader.getString(0);
					// The cursor is closed on both branches before any write, since only the first
					// row's value is used.
					cursorReader.close();
					exist = true;
					if (!TextUtils.isEmpty(value)) {
						try {
							count = Integer.parseInt(value);
							if (ALYSDKConstant.sDebugLog) {
								LogUtil.log("countEvent exist count: " + count);
							}
						} catch (NumberFormatException e) {
						}
					}
				} else {
					cursorReader.close();
				}
				count++;
				
				if (exist) {
					String eventData = EventBuilder.encodeValue(count + "");
					sql = "UPDATE  EventTable2 set value=? WHERE date=" + date + " AND key=?";
					db.execSQL(sql, new Object[]{eventData, key});
					if (ALYSDKConstant.sDebugLog) {
						LogUtil.log("countEvent update value for key: " + key + " at date: " + date);
					}
				} else {
					if (ALYSDKConstant.sDebugLog) {
						LogUtil.log("countEvent will insert new one for key: " + key + " at date: " + date);
					}
					String eventData = EventBuilder.encodeValue(count + "");
					EventRecord eventRecord = EventBuilder.create(key,
							ALYSDKConstant.EVENT_TYPE_COUNT, EventLevel.ALYEventLevel_High_Prority, eventData);
					eventRecord.date = date;
					SdkCore.getInstance().saveEvent(eventRecord);
				}
			}
			@Override
			public void onResult(DbMessage msg, boolean result) {
			}
			
			@Override
			public void onQueryResult(DbMessage msg, CursorReader cursorReader) {
				
			}
		}, null);
		// The counting happens in the callback's onExecute; onResult and onQueryResult are left
		// empty.
		SdkCore.getInstance().submitDbMessage(message);
	}
	
	/**
	 * 禁止访问隐私信息
	 */
	public static void disableAccessPrivacyInformation() {
		SdkCore.getInstance().disableAccessPrivacyInformation();
	}
	
	/**
	 * 设置客户id
	 * 
	 * @param customerId 客户id
	 */
	public static void setCustomerId(String customerId) {
		SdkCore.getInstance().setCustomerId(customerId);
	}
	
	/**
	 * 获取客户id
	 * 
	 * @return string 客户id
	 */
	public static String getCustomerId() {
		return SdkCore.getInstance().getCustomerId();
		
	}
	
	/**
	 * 获取aid，获取失败时返回空字符串
	 * 
	 * @param context
	 * @return String
	 */
	public static String getAid(final Context context) {
		
		// Any Throwable from AppInfo, including errors, is swallowed and the empty default is
		// returned.
		String aid = "";
		try {
			aid =AppInfo.getAid(context);
		} catch (Throwable error) {
		}
		return aid;
	}
	
	/**
	 * deviceId
	 * @param context
	 * @return String
	 */
	public static String getDid(final Context context) {
		// Same swallow-and-default pattern as getAid.
		String did = "";
		try {
			did = AppInfo.getDid(context);
		} catch (Throwable error) {
		}
		return did;
	}
	
	/**
	 * openId
	 * @return String
	 */
	public static String getOpenId(Context context) {
		// PrefsHelper is initialized from the given context on first use; with no prior
		// initialization and a null context the result is an empty string.
		if (PrefsHelper.isInitialized()) {
			return AppInfo.getOpenId();
		} else if (context != null) {
			PrefsHelper.init(context);
			return AppInfo.getOpenId();
		}
		return "";
	}
	
	/**
	 * Unlike the Context overload, this does not initialize PrefsHelper first.
	 */
	public static String getOpenId() {
		return AppInfo.getOpenId();
	}
	
	/**
	 * 获取设置的UserId
	 * @return String
	 */
	public static String getUserId() {
		return SdkCore.getInstance().getConfig().userId;
	}

	public static String getProductId() {
		return SdkCore.getInstance().getConfig().productId;
	}
	
	/**
	 * 注册获取userId的回调
	 *
	 * @param getUserIdListener
	 */
	public static void registGetUserIdListener(GetUerIdListener getUserIdListener) {
		SdkCore.getInstance().registGetUserIdListener(getUserIdListener);
	}
	
	/**
	 * 注销回调
	 *
	 * @param getUserIdListener
	 */
	public static void unregistGetUserIdListener(GetUerIdListener getUserIdListener) {
		SdkCore.getInstance().unregistGetUserIdListener(getUserIdListener);
	}
	
	/**
	 * 清除自定义参数
	 */
	public static void clearExtra() {
		if (SdkCore.getInstance().getConfig().extraParams != null) {
			SdkCore.getInstance().getConfig().extraParams.clear();
		}
	}
	
	/**
	 * 设置自定义参数
	 *
	 * @param params 参数
	 */
	public static void setExtra(Map<String, String> params) {
		if (params == null || params.size() == 0) {
			return;
		}
		// The map is created lazily as a ConcurrentHashMap, which accepts no null keys or values,
		// and putAll replaces the values of keys already present.
		if (SdkCore.getInstance().getConfig().extraParams == null) {
			SdkCore.getInstance().getConfig().extraParams = new ConcurrentHashMap<>();
		}
		SdkCore.getInstance().getConfig().extraParams.putAll(params);
	}
	
	/**
	 * 获取用户自定义参数
	 *
	 * @return 自定义参数
	 */
	public static Map<String, String> getExtraMap() {
		if (SdkCore.getInstance().getConfig().extraParams == null) {
			SdkCore.getInstance().getConfig().extraParams = new ConcurrentHashMap<>();
		}
		// Returns the live config map, not a copy, so changes the caller makes show up in later
		// config reads.
		return SdkCore.getInstance().getConfig().extraParams;
	}
}
