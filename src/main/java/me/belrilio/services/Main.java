package me.belrilio.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import io.liteglue.SQLitePlugin;

import java.io.File;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Cordova plugin "Main", created at start (res/xml/config.xml, onload). Its actions set and
 * cancel alarms, report wake-ups and reschedules to the JavaScript side, release the wake lock,
 * open the music picker and drive Bluetooth. The static fields are shared with Alarm, the two
 * receivers, MediaActivity and SCBlueToothManager.
 */
public class Main extends CordovaPlugin {
    public static Activity MainActivity;
    /** The event being scheduled; Alarm reads its snooze and scheduling keys. */
    public static JSONObject CurrentEvent;
    /** Kept from registerWakeup; AlarmAlertBroadcastReciever sends each WakeupStatus to it. */
    public static CallbackContext CustomCallbackContext;
    /** Kept from registerReschedule; Alarm sends a RescheduleStatus for each row it updates. */
    public static CallbackContext AlarmRescheduleCallbackContext;
    /** Set by Alarm.schedule: the time the alarm fires, snooze included. */
    public static long AlarmTimeInMsToReturn;
    /** Set by Alarm.schedule for a snooze, so the stored row keeps its regular time. */
    public static boolean disableSQLupdates = false;
    /** The songs picked in MediaActivity, written when Done is pressed. */
    public static JSONArray results = new JSONArray();

    private static PowerManager.WakeLock wakeLock;
    private CallbackContext pickMusicCallbackContext;
    private SCBlueToothManager blueToothManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        MainActivity = cordova.getActivity();
        blueToothManager = new SCBlueToothManager();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "setAlarm":
                Alarm alarm = scheduleEvent(args.getJSONObject(0), cordova.getActivity());
                JSONObject answer = new JSONObject();
                answer.put("nextAlarmTimeInMs", AlarmTimeInMsToReturn);
                answer.put("message", alarm.getTimeUntilNextAlarmMessage());
                callbackContext.success(answer);
                return true;
            case "registerWakeup":
                CustomCallbackContext = callbackContext;
                WakeupStatus wakeupStatus = new WakeupStatus();
                wakeupStatus.alarm = AlarmAlertBroadcastReciever.waker;
                wakeupStatus.woken = cordova.getActivity().getIntent().getBooleanExtra("wakeup", false);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, Gson.get().toJson(wakeupStatus));
                // later wake-ups report through the same callback
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
                return true;
            case "registerReschedule":
                AlarmRescheduleCallbackContext = callbackContext;
                return true;
            case "wakeLockOff":
                wakeLockOff(cordova.getActivity());
                callbackContext.success();
                return true;
            case "pickMusic":
                // answered in onActivityResult
                results = new JSONArray();
                pickMusicCallbackContext = callbackContext;
                cordova.startActivityForResult(this, new Intent(cordova.getActivity(), MediaActivity.class), 0);
                return true;
            case "bluetoothIsActive":
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, blueToothManager.IsBTActive()));
                return true;
            case "bluetoothActivate":
                // ActivateBluetooth posts through a Handler, so it needs the UI thread's Looper.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        blueToothManager.ActivateBluetooth(new Runnable() {
                            @Override
                            public void run() {
                                callbackContext.success();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                callbackContext.error("Bluetooth could not be switched on");
                            }
                        });
                    }
                });
                return true;
            case "bluetoothDeactivate":
                blueToothManager.DeactivateBluetooth();
                callbackContext.success();
                return true;
            case "bluetoothDevices":
                callbackContext.success(blueToothManager.getDevices(args.optBoolean(0)));
                return true;
            case "bluetoothConnect":
                blueToothManager.connectToDevice(args.getString(0));
                callbackContext.success();
                return true;
            default:
                return false;
        }
    }

    /**
     * MediaActivity sets no result code: whatever it returns with, the callback gets results (an
     * empty array when nothing was picked).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (pickMusicCallbackContext != null) {
            pickMusicCallbackContext.success(results);
            pickMusicCallbackContext = null;
        }
    }

    /**
     * Makes event the current event and schedules the Alarm built from its keys: "days" holds day
     * names as Alarm.Day.toString gives them (absent: every day), "isActive" is true when absent.
     */
    static Alarm scheduleEvent(JSONObject event, Context context) throws JSONException {
        CurrentEvent = event;
        disableSQLupdates = false;
        Alarm alarm = new Alarm();
        alarm.setIdGUID(event.getString("id"));
        alarm.setAlarmTime(event.getString("time"));
        if (event.has("days")) {
            JSONArray days = event.getJSONArray("days");
            Alarm.Day[] alarmDays = new Alarm.Day[days.length()];
            for (int i = 0; i < days.length(); i++) {
                alarmDays[i] = Alarm.Day.valueOf(days.getString(i).toUpperCase(Locale.US));
            }
            alarm.setDays(alarmDays);
        }
        alarm.setRepeatAlarm(event.optBoolean("isRepeating"));
        alarm.setAlarmActive(event.optBoolean("isActive", true));
        if (event.has("name")) {
            alarm.setAlarmName(event.getString("name"));
        }
        if (event.has("tonePath")) {
            alarm.setAlarmTonePath(event.getString("tonePath"));
        }
        if (event.has("vibrate")) {
            alarm.setVibrate(event.getBoolean("vibrate"));
        }
        alarm.setEventObject(event.toString());
        alarm.schedule(context);
        return alarm;
    }

    /**
     * Reads every events_table row of the database at dbPath, without Cordova, and schedules the
     * alarm of each stored event.
     */
    public void setAllAlarms(final String dbPath, final Context context) throws JSONException {
        SQLitePlugin sqlLite = new SQLitePlugin();
        // minimal activity that resolves the database to dbPath
        Activity databaseActivity = new Activity() {
            public File getDatabasePath(String name) {
                return new File(dbPath);
            }
        };
        sqlLite.privateInitialize(null, new CordovaInterfaceImpl(databaseActivity), null, null);

        JSONObject database = new JSONObject();
        database.put("name", "belrilioUserData.db");
        database.put("location", 1);
        sqlLite.execute("open", new JSONArray().put(database), new NativeSQLCallbackContext() {
            public void success() {
                try {
                    JSONObject query = new JSONObject();
                    query.put("qid", 1111);
                    query.put("sql", "SELECT * FROM events_table");
                    query.put("params", new JSONArray());
                    JSONObject batch = new JSONObject();
                    batch.put("dbargs", new JSONObject().put("dbname", "belrilioUserData.db"));
                    batch.put("executes", new JSONArray().put(query));
                    new SQLitePlugin().execute("executeSqlBatch", new JSONArray().put(batch), new NativeSQLCallbackContext() {
                        public void success(final JSONArray message) {
                            // Alarm.schedule builds an Activity, which needs a Looper: the rows are
                            // scheduled on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // a SELECT with no match has no "rows"
                                        JSONArray rows = message.getJSONObject(0).getJSONObject("result").optJSONArray("rows");
                                        for (int i = 0; rows != null && i < rows.length(); i++) {
                                            // the data column holds the event as a JSON string
                                            scheduleEvent(new JSONObject(rows.getJSONObject(i).getString("data")), context);
                                        }
                                    } catch (JSONException je) {
                                        Log.w("belrilio_sql", "JSON exception: " + je.getMessage());
                                    }
                                }
                            });
                        }
                    });
                } catch (JSONException je) {
                    Log.w("belrilio_sql", "JSON exception: " + je.getMessage());
                }
            }
        });
    }

    /** Takes a wake lock that wakes the screen for a ringing alarm, in place of any held one. */
    public static void wakeLockOn(Context context) {
        wakeLockOff(context);
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "belrilio:alarm");
        wakeLock.acquire();
    }

    /** Releases the wake lock; does nothing when none is held. */
    public static void wakeLockOff(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * The callback that Alarm and setAllAlarms hand to SQLitePlugin where there is no WebView: a
     * result is only logged, and subclasses override success and error to act on it.
     */
    public static class NativeSQLCallbackContext extends CallbackContext {
        public NativeSQLCallbackContext() {
            super("native", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            Log.d("belrilio_sql", "SQLitePlugin result: " + pluginResult.getMessage());
        }
    }
}
