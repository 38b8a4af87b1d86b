/*
 * Central singleton of an analytics SDK that records events in a local database and hands them to
 * an uploader. initialize opens the event store, starts a background handler thread and posts
 * doInit onto it. doInit restores persisted state (customer id, privacy flag, user id, check-in
 * time, per-key config) into the shared static SdkConfig, starts user-id fetching and a check-in,
 * then replays events buffered while no store existed. saveEvent turns an EventRecord into an
 * INSERT on EventTable2, and the store's insert callback makes the SessionListener query and send.
 * SdkCore also acts as that listener's DbSession, routing its database callbacks, network checks
 * and user-id status.
 */
package com.zaltavik.analysis.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.db.listener.DbInsertListener;
import com.zaltavik.analysis.db.message.DbCallback;
import com.zaltavik.analysis.db.message.DbManager;
import com.zaltavik.analysis.db.message.DbMessage;
import com.zaltavik.analysis.db.message.DbOrderType;
import com.zaltavik.analysis.db.store.DbStore;
import com.zaltavik.analysis.db.store.DefaultDbStore;
import com.zaltavik.analysis.event.DbSession;
import com.zaltavik.analysis.event.SessionListener;
import com.zaltavik.analysis.event.store.EventUploader;
import com.zaltavik.analysis.event.EventRecord;
import com.zaltavik.analysis.module.manager.ModuleManager;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitCallback;
import com.zaltavik.analysis.userid.UserIdFetcher;
import com.zaltavik.analysis.utils.ALYSDCardUtil;
import com.zaltavik.analysis.utils.AppInfo;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the store as the insert listener for EventTable2, and given to the uploader as
 * its DbSession in initController.
 */
public class SdkCore implements DbSession, DbInsertListener {
    /**
     * Application context taken in initController; it stays null until initialize has run.
     */
    private static Context mContext;
    private static volatile SdkCore instance;
    /**
     * Shared config filled by doInit, setUserId, setCustomerId and saveConfig, and read by
     * isEventAllowed and shouldCheckIn.
     */
    private static SdkConfig config = new SdkConfig();
    /**
     * Created lazily in registGetUserIdListener; every access to its contents locks on the list
     * itself.
     */
    private List<GetUerIdListener> userIdListeners;
    private static DbStore dbStore = new DefaultDbStore();
    private static SessionListener sessionListener = new EventUploader();
    /**
     * Set only after initialize finished without throwing, so a failed attempt leaves it false and
     * a later call tries again.
     */
    private boolean initialized;
    private Handler mHandler;
    private static final int MAX_PENDING_EVENTS = 256;
    /**
     * Holds records from saveEvent while dbStore is null; doInit drains it.
     */
    private Vector<EventRecord> pendingRecords = new Vector<EventRecord>(10);
    /**
     * Time of the last insert notification passed on to the uploader, used by onDbInserted to drop
     * bursts.
     */
    private long lastInsertNotifyTime;
    private InitCallback initCallback;
    /**
     * Customer id given before or after init; doInit reconciles it with the persisted one.
     */
    private String customerId;
    private UserIdFetcher idFetcher;
    /**
     * Can be set by disableAccessPrivacyInformation before doInit runs; doInit then persists it
     * rather than reading it back.
     */
    private boolean disableAccessPrivacy;


    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully built
     * instance.
     */
    public static SdkCore getInstance() {
        if (instance == null) {
            synchronized (SdkCore.class) {
                if (instance == null) {
                    instance = new SdkCore();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the dedicated looper thread that runs doInit and the delayed setUserId work. Every
     * Throwable is swallowed, so on failure mHandler stays null.
     */
    private void initController(Context context) {
        try {
            mContext = context.getApplicationContext();

            HandlerThread handlerThread = new HandlerThread("avidlyanalysis_controller");
            handlerThread.start();
            // Handler bound to the new thread's looper, so posted runnables run off the caller's
            // thread.
            mHandler = new Handler(handlerThread.getLooper());
            sessionListener.setDbSession(this);
            if (!PrefsHelper.isInitialized()) {
                PrefsHelper.init(mContext);
            }

        } catch (Throwable e) {}
    }

    /**
     * Recreates the config if it has been cleared, so callers never get null from here.
     */
    public SdkConfig getConfig() {
        if (config == null) {
            config = new SdkConfig();
        }
        return config;
    }

    /**
     * Does its work only on the first successful call. Setup that must exist before any event is
     * saved (context, store, listener) runs synchronously; the heavier restoration in doInit is
     * posted with delay 0 onto the handler thread.
     */
    public void initialize(Context context, final String productId, String channelId, boolean enableSending, InitCallback initCallback) {
        if (initialized) {
            return;
        }
        try {
            initController(context);
            this.initCallback = initCallback;
            ALYSDKConstant.enableSending = enableSending;

            config.productId = productId;
            config.channelId = channelId;

            // The database file name carries the app-specific suffix, and 4 is the schema version
            // passed to the store.
            dbStore.open(mContext, "channelTable" + AppInfo.getFileSuffix(mContext) + ".db", 4);
            // Without this registration onDbInserted would never fire, and new rows would only be
            // sent when something else schedules a query.
            dbStore.registerInsertListener("EventTable2", this);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reads the field rather than the parameter; both hold the same callback
                        // at this point.
                        doInit(SdkCore.this.initCallback);
                    } catch (Throwable th) {

                    }
                }
            }, 0);
            this.initialized = true;
        } catch (Throwable th) {

        }
    }

    /**
     * Turns debug logging on when a file named log.txt exists in the external data directory. The
     * check is skipped once debugMode is already true.
     */
    private void initDebugMode() {
        if (ALYSDKConstant.debugMode == false) {
            try {
                String dataDir = ALYSDCardUtil.getExternalSDPath(mContext);
                LogUtil.log("xxx ==> dataDir: " + dataDir);
                if (!TextUtils.isEmpty(dataDir)) {
                    File f = new File(dataDir);
                    if (f.exists()) {
                        ALYSDKConstant.debugMode = new File(f, "log.txt").exists();
                        LogUtil.log("xxx ==> dataDir exist: " + ALYSDKConstant.debugMode);
                    } else {
                        LogUtil.log("xxx ==> dataDir path not exist ");
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the handler thread. The order matters: send states are reset before the uploader is
     * scheduled, the config is filled before any listener or callback reads it, and the pending
     * buffer is drained last.
     */
    private void doInit(InitCallback initCallback) {
        initDebugMode();
        // Rows left in a half-sent or failed state by an earlier run are made eligible again
        // before sessionListener.scheduleQuery below reads the table.
        resetSendStates();
        if (!ModuleManager.getInstance().isInitialized()) {
            ModuleManager.getInstance().init(mContext);
        }
        // A disable request made before init is persisted as 1. Otherwise the persisted flag is
        // loaded, so once it has been disabled it stays disabled.
        if (!disableAccessPrivacy) {
            disableAccessPrivacy = PrefsHelper.getInt("key_disable_access_privacy_info") == 1;
        } else {
            PrefsHelper.putInt("key_disable_access_privacy_info", 1);
        }
        config.disableAccessPrivacy = disableAccessPrivacy;
        // Reconciliation example: stored "A" with no new id keeps "A"; stored "A" and
        // setCustomerId("B") before init stores and uses "B"; nothing stored and "B" given stores
        // "B".
        String customer_id = PrefsHelper.getString("key_customer_id");
        if (!TextUtils.isEmpty(customer_id)) {
            // localcustomer id null or equals new
            if (TextUtils.isEmpty(customerId) || customer_id.equals(customerId)) {
                customerId = customer_id;
            } else {
                // new customer id replace local
                customer_id = customerId;
                PrefsHelper.putString("key_customer_id", customer_id);
            }
        } else {
            // new
            if (!TextUtils.isEmpty(customerId)) {
                customer_id = customerId;
                PrefsHelper.putString("key_customer_id", customer_id);
            }

        }
        config.customerId = customer_id;
        if (ALYSDKConstant.debugMode) {
            LogUtil.log("===> xxx customerid: " + customer_id);
            LogUtil.log("===> xxx customerid: " + customer_id);
            LogUtil.log("===> xxx disableAccessPrivacyInfo: " + disableAccessPrivacy);
            LogUtil.log("===> xxx disableAccessPrivacyInfo: " + disableAccessPrivacy);
        }
        config.userId = PrefsHelper.getString("userId");
        config.versionName = AppInfo.getVersionName(mContext);
        // Both versionCode and appVersion come from the same getGameVersion value.
        config.versionCode = config.appVersion = AppInfo.getGameVersion(mContext);
        config.lastCheckInTime = PrefsHelper.getLong("sp_key_last_checkin_time");
        String old = PrefsHelper.getString("checkin_key");
        // Rewrites any existing value under checkin_key with "_CI".
        if (!TextUtils.isEmpty(old)) {
            PrefsHelper.save("checkin_key", "_CI");
        }
        sessionListener.scheduleQuery();

        if (idFetcher == null) {
            idFetcher = new UserIdFetcher();
        }
        // With no user id, one is requested. Otherwise the request is repeated on up to three
        // launches while the GAID is still empty: retry counts 0, 1 and 2 each request and
        // increment, and a found GAID jumps the count to 3.
        if (TextUtils.isEmpty(config.userId)) {
            idFetcher.requestUserId();
        } else {
            // retry the GAID lookup up to 3 times
            int retryTimes = PrefsHelper.getInt("key_gaid_retry_times");
            if (retryTimes < 3) {
                if (TextUtils.isEmpty(AppInfo.getGaid(mContext))) {
                    idFetcher.requestUserId();
                    PrefsHelper.putInt("key_gaid_retry_times", retryTimes + 1);
                } else {
                    PrefsHelper.putInt("key_gaid_retry_times", 3);// stop retry
                }
            }
        }

        // load the locally saved config
        File dir = mContext.getFilesDir();
        if (dir.exists()) {
            File file = new File(dir, "config_json_" + AppInfo.getFileSuffix(mContext) + ".txt");
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.log("read Config file: " + file.getName() + ",exist: " + file.exists());
            }
            String config = AppInfo.readFile(file);
            if (!TextUtils.isEmpty(config)) {
                saveConfig(config);
            }
        }

        idFetcher.start();
        // The init callback and check-in run only in the main process, so secondary processes
        // sharing the SDK do not repeat them.
        if (AppInfo.isMainProcess(mContext)) {
            if (initCallback != null) {
                String receiveReffer = PrefsHelper.getString("receive_reffer");
                String userId = config.userId;
                if (ALYSDKConstant.debugMode) {
                    LogUtil.log("===> SQL_KEY_RECEIVE_REFFER: " + receiveReffer);
                    LogUtil.log("===> userId: " + userId);
                }
                initCallback.doBackgroundOnInting(receiveReffer, userId);
            }

            // True on the first run (which also records the time) or when the last check-in is old
            // enough.
            if (shouldCheckIn()) {
                ALYAnalysisApi.checkInEvent();
            }
        }
        // By now dbStore is set, so each replayed record reaches the INSERT branch of saveEvent.
        if (pendingRecords.size() > 0) {
            try {
                // Works on a copy and clears the buffer first, with the count fixed up front. A
                // record that saveEvent buffers again is not drained again in this loop.
                Vector<EventRecord> _pendingRecords = new Vector<EventRecord>(pendingRecords);
                pendingRecords.clear();
                int count = _pendingRecords.size();
                while (count > 0) {
                    saveEvent(_pendingRecords.remove(0));
                    count--;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Persists the id and asks for a new user id only when it differs from the one in config.
     * Before doInit the config id is empty, so any non-empty id is persisted at once.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
        if (getInstance().getConfig() != null && !TextUtils.isEmpty(this.customerId)) {
            String _customer_id = getInstance().getConfig().customerId;
            if (!(!TextUtils.isEmpty(_customer_id) && _customer_id.equals(this.customerId))) {
                PrefsHelper.putString("key_customer_id", this.customerId);
                getInstance().getConfig().customerId = this.customerId;
                if (idFetcher != null) {
                    idFetcher.requestUserId();
                }
            }
        }
    }

    /**
     * Prefers the reconciled id in config and falls back to the raw field while config has none.
     */
    public String getCustomerId() {
        if (getInstance().getConfig() == null) {
            return customerId;
        }
        String _customer_id = getInstance().getConfig().customerId;
        if (TextUtils.isEmpty(_customer_id)) {
            return customerId;
        }
        return _customer_id;
    }

    /**
     * Persists the opt-out at once, so it also holds on the next launch before any call is made.
     */
    public void disableAccessPrivacyInformation() {
        disableAccessPrivacy = true;
        if (getInstance().getConfig() != null) {
            PrefsHelper.putInt("key_disable_access_privacy_info", 1);
            getInstance().getConfig().disableAccessPrivacy = disableAccessPrivacy;
        }
    }

    /**
     * Synchronized so two callers cannot both see a zero time and both record a first check-in.
     */
    public synchronized boolean shouldCheckIn() {
        if (config == null) {
            return false;
        } else if (config.lastCheckInTime == 0) {
            saveCheckInTime();
            return true;
        } else {
            // 21595000 ms is 5 h 59 min 55 s, five seconds short of six hours. This branch does
            // not record the time; saveCheckInTime does.
            return System.currentTimeMillis() - config.lastCheckInTime > 21595000L;
        }
    }


    public void saveCheckInTime() {
        if (config != null) {
            PrefsHelper.putLong("sp_key_last_checkin_time", System.currentTimeMillis());
            config.lastCheckInTime = System.currentTimeMillis();
        }
    }


    /**
     * Limiting the intent to the app's own package keeps the channel id from reaching other apps.
     */
    public void sendChannelBroadcast(String channelId) {
        Intent intent = new Intent(ALYSDKConstant.BROADCAST_ACTION);
        intent.putExtra(ALYSDKConstant.EXTRA_KEY, channelId);
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    /**
     * Removal happens under the list's lock, the same lock notifyUserIdListeners takes for its
     * snapshot.
     */
    public void unregistGetUserIdListener(GetUerIdListener listener) {
        if (listener != null && userIdListeners != null) {
            synchronized (userIdListeners) {
                if (!userIdListeners.contains(listener)) {
                    return;
                }
                userIdListeners.remove(listener);
            }
        }

    }

    /**
     * The list is created under this object's lock, then entries are added under the list's own
     * lock. Duplicates are ignored, and a listener added after the user id is known is called back
     * at once.
     */
    public void registGetUserIdListener(GetUerIdListener listener) {
        if (listener == null) {
            return;
        }

        if (userIdListeners == null) {
            synchronized (this) {
                if (userIdListeners == null) {
                    userIdListeners = new ArrayList<GetUerIdListener>();
                }
            }
        }

        synchronized (userIdListeners) {
            if (!userIdListeners.contains(listener)) {
                userIdListeners.add(listener);
            }
        }

        if (!TextUtils.isEmpty(config.userId)) {
            listener.onSuccess(config.userId);
        }
    }

    /**
     * Empty ids are ignored. A changed id is persisted, lets the uploader resume, and is sent to
     * listeners. The promotion follow-up below runs one second later on the handler thread whether
     * or not the id changed.
     */
    public void setUserId(String user_id) {
        if (TextUtils.isEmpty(user_id)) {
            return;
        }
        if (TextUtils.isEmpty(config.userId) || !config.userId.equals(user_id)) {
            getConfig().userId = user_id;
            PrefsHelper.save("userId", user_id);
            if (!TextUtils.isEmpty(user_id)) {
                sessionListener.resumeQuery();
                notifyUserIdListeners();
            }
        }

        // restart apkpromotion apk find runnable
        if (initCallback != null) {
            if (initCallback.isApkPromotion() || !TextUtils.isEmpty(PrefsHelper
                    .getString("receive_reffer"))) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ALYSDKConstant.sDebugLog) {
                            LogUtil.log("===> Reffer GetterTask will restart after userid ok.");
                        }
                        if (initCallback != null) {
                            initCallback.doSomethingAfterInit();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Calls listeners on a snapshot taken under the lock, so a listener that unregisters during
     * onSuccess does not disturb the iteration. Exceptions from listeners end the loop quietly.
     */
    private void notifyUserIdListeners() {
        if (userIdListeners != null && !TextUtils.isEmpty(config.userId)) {
            try {
                ArrayList<GetUerIdListener> listeners = new ArrayList<GetUerIdListener>();
                synchronized (userIdListeners) {
                    listeners.addAll(userIdListeners);
                }
                for (GetUerIdListener listener : listeners) {
                    listener.onSuccess(config.userId);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Accepts 1 to 128 characters, each printable ASCII (32 to 126). Example: "level_up" passes, a
     * 129-character key or one containing a tab or "é" fails.
     */
    private boolean isValidKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            int l = key.length();
            final int keyMaxLen = 128;
            if (l <= keyMaxLen) {
                for (char c : key.toCharArray()) {
                    if (c < 32 || c >= 127) {
                        if (ALYSDKConstant.debugMode) {
                            LogUtil.log("the key invalid char: " + c);
                        }
                        return false;
                    }
                }
                return true;
            } else if (ALYSDKConstant.debugMode) {
                LogUtil.log("the key's length: " + l);
            }
        }
        return false;
    }

    /**
     * 统计的自定义事件ID是否打开，SDK会先检查key是否合法，有效的key才有可能被config接口控制
     */
    public boolean isEventAllowed(String key) {
        // Invalid keys are always refused. With no config loaded every valid key is allowed, and
        // keys missing from the config are allowed too.
        if (!isValidKey(key)) {
            return false;
        }
        if (config == null || config.configMap == null) {
            return true;
        }
        Object keys;
        synchronized (config.configMap) {
            keys = config.configMap.get("sql_keys");
        }
        if (keys != null && keys instanceof Map) {
            Map<String, JSONObject> map = (Map<String, JSONObject>) keys;
            if (map.containsKey(key)) {
                Object valueObj = map.get(key);
                if (valueObj instanceof JSONObject) {
                    JSONObject json = (JSONObject) valueObj;
                    // optString gives an empty string, not null, when the open field is absent, so
                    // a listed key without it is refused; only "1" opens it.
                    String status = json.optString(ALYSDKConstant.OPEN_KEY);
                    if (status != null) {
                        return status.equals("1");
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }


    /**
     * The raw text is written to disk before it is parsed, so the file holds it even if parsing
     * then throws. Text that is empty or the literal "null" leaves both the file and the current
     * config untouched.
     */
    public void saveConfig(String data) {
        // {"config_ver":"20151118","keys":{"key_1":{"open":"1"},"key_2":{"open":"0"}}}
        if (!TextUtils.isEmpty(data) && !"null".equals(data)) {
            try {
                File dir = mContext.getFilesDir();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, "config_json_" + AppInfo.getFileSuffix(mContext) + ".txt");
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("setConfig saved file: " + file.getName() + ",exist: " + file.exists());
                }
                AppInfo.writeFile(data, file);
                JSONObject json = new JSONObject(data);
                String configVer = json.optString(ALYSDKConstant.CONFIG_VER_KEY);
                String keys = json.optString(ALYSDKConstant.KEYS_KEY);
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("ver:" + configVer);
                    LogUtil.log("keys:" + keys);
                }
                if (config.configMap == null) {
                    config.configMap = new ConcurrentHashMap<>();
                }
                // Parsed before taking the lock, so readers are blocked only for the clear and two
                // puts.
                Map<String, JSONObject> keysMap = parseKeys(keys);
                // The map is cleared and refilled under its own lock, which isEventAllowed reads under.
                synchronized (config.configMap) {
                    config.configMap.clear();
                    config.configMap.put("sql_config_ver", configVer);
                    config.configMap.put("sql_keys", keysMap);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns each entry of the keys object into its own JSONObject. Entries whose value is not an
     * object are skipped, and a top-level parse failure returns whatever was collected, possibly
     * an empty map.
     */
    private Map<String, JSONObject> parseKeys(String keysStr) {
        Map<String, JSONObject> keysMap = new ConcurrentHashMap<String, JSONObject>();
        if (TextUtils.isEmpty(keysStr)) {
            return keysMap;
        }
        try {
            JSONObject json = new JSONObject(keysStr);
            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = json.get(key).toString();
                JSONObject obj;
                try {
                    obj = new JSONObject(value);
                    keysMap.put(key, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keysMap;
    }

    public Context getContext() {
        return mContext;
    }

    public Handler getHandler() {
        return this.mHandler;
    }

    /**
     * Marks every row as sendState '1' with failtime 0 through the store's queue.
     */
    private void resetSendStates() {
        DbMessage msg = DbManager.buildMessage("UPDATE EventTable2 set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0",
                DbOrderType.ALYDBOrderTypeResetSendState);
        submitDbMessage(msg);
    }

    /**
     * Messages are dropped when either the message or the store is null.
     */
    public void submitDbMessage(DbMessage msg) {
        if (msg != null && dbStore != null) {
            dbStore.execute(msg);
        }
    }

    // doubles single quotes so a value cannot break out of its SQL literal
    private static String escapeSql(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Normalizes the record before building SQL: a null msgKey becomes "", sendState is forced to
     * 1, and a zero date becomes now. Text fields go through escapeSql; numbers are put in as they
     * are.
     */
    public void saveEvent(EventRecord record) {
        if (record != null && dbStore != null) {
            DbMessage msg = new DbMessage();
            msg.orderType = DbOrderType.ALYDBOrderTypeInsertData;
            if (record.msgKey == null) {
                record.msgKey = "";
            }
            if (record.sendState != 1) {
                record.sendState = 1;
            }

            if (record.date == 0) {
                record.date = System.currentTimeMillis();
            }
            msg.sql = "INSERT INTO EventTable2"
                    + "(key, sendState, value, msgKey, level, date) VALUES ('" +
                    escapeSql(record.key) + "'," +
                    record.sendState + "," +
                    "'" + escapeSql(record.value) + "'," +
                    "'" + escapeSql(record.msgKey) + "'," +
                    record.level + "," +
                    record.date + ")";
            msg.tableName = "EventTable2";
            // The store runs the insert and then calls onDbInserted for EventTable2.
            dbStore.execute(msg);
        } else if (record != null) {
            // Only once the buffer exceeds 256 entries, the loop runs while ++count < 8 and so
            // removes the 7 oldest: at 257 records it drops to 250, then the new record makes 251.
            if (pendingRecords.size() > MAX_PENDING_EVENTS) {
                int count = 0;
                while (++count < (MAX_PENDING_EVENTS / 32)) {
                    pendingRecords.remove(0);
                }
            }
            pendingRecords.add(record);
        }
    }

    /** Asks the uploader to look at the stored events and send what is due now. */
    public void flushEvents() {
        sessionListener.scheduleQuery();
    }

    /**
     * Called by the store after each insert. A notification within 12 ms of the last one passed on
     * is dropped, so a burst of inserts produces one upload query.
     */
    @Override
    public void onDbInserted(String tableName) {
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.log("onDBInserted call for tableName:" + tableName);
        }
        if (lastInsertNotifyTime > 0) {
            long dxtime = System.currentTimeMillis() - lastInsertNotifyTime;
            if (dxtime < 12) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.log("onDatabaseDidInsertData, 两次通知的时间太短，dxtime:" + dxtime);
                }
                return;
            }
        }
        lastInsertNotifyTime = System.currentTimeMillis();

        if (ALYSDKConstant.sDebugLog) {
            LogUtil.log("onDatabaseDidInsertData, will call notifyDatabaseDidInsertEvent");
        }
        if (sessionListener != null) {
            sessionListener.scheduleQuery();
        }
    }

    /**
     * Lets the uploader run its database work through the same store queue as every other message.
     */
    @Override
    public void executeDbCallback(DbCallback dbCallback, Object args) {
        if (dbStore != null) {
            DbMessage msg = DbManager.buildCallbackMessage(dbCallback, args);
            dbStore.execute(msg);
        }
    }

    /**
     * Reports available when no context exists yet, so the uploader is not held back before init.
     */
    @Override
    public boolean isNetworkAvailable() {
        if (mContext != null) {
            return AppInfo.isNetworkAvailable(mContext);
        }
        return true;
    }

    /**
     * The uploader uses this to tell whether a user id has been assigned yet.
     */
    @Override
    public boolean hasUserId() {

        return !TextUtils.isEmpty(getConfig().userId);
    }

}
