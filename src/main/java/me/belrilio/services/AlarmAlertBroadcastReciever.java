/*
 * Handles an alarm broadcast by taking a wake lock, rebuilding the Alarm from the marshalled bytes
 * in the "alarm" extra, and rescheduling it. Before rescheduling it copies the alarm's event JSON
 * into Main.CurrentEvent. An alarm that fires more than thirty minutes late releases the wake lock
 * and stops there. Otherwise it is stored in waker, the app's launch activity is started, and,
 * when Main.CustomCallbackContext is set, a WakeupStatus JSON string is sent through it.
 */
package me.belrilio.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAlertBroadcastReciever extends WakefulBroadcastReceiver {
    //alarm will be static so we can get to it from anywhere
    public static Alarm waker = null;

    @Override
    public void onReceive(Context context, Intent intent){
        Main.wakeLockOn(context);
        

        //unmarshall the alarm from the intent
        byte[] bytes = intent.getByteArrayExtra("alarm");
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // After unmarshall the read position sits at the end of the data, so it is rewound before
        // createFromParcel reads the fields.
        parcel.setDataPosition(0);
        final Alarm alarm = Alarm.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        long timer = 0;
        if(alarm!=null) {
            Log.w("belrilio_scheduler", "Getting the getNextAlarmTimeInMs");
            // timer holds the alarm's scheduled time in milliseconds and is compared with the
            // current time below.
            timer = alarm.getNextAlarmTimeInMs();
            Log.w("belrilio_scheduler", "timer from alarm " + String.valueOf(timer));
        }
        
        try{
            Log.w("belrilio_scheduler", "Rescheduling alarm");
            Log.w("belrilio_scheduler", String.valueOf(alarm.getCurrentEventString()));
            if(alarm.getCurrentEventString()!=null)
                Main.CurrentEvent = new JSONObject(alarm.getCurrentEventString());
            //reschedule the alarm
            alarm.reschedule(context);
            
        }catch(JSONException e){
        }
        // The limit is 1000*60*30 = 1,800,000 ms; an alarm due at 10:00 handled at 10:31 returns
        // here, while one handled at 10:29 goes on to launch.
        if(alarm!=null){
            //skip alarms that fired more than 30 minutes after their time
            if(Calendar.getInstance().getTimeInMillis() - timer > 1000*60*30){
                Main.wakeLockOff(context);
                Log.w("belrilio_scheduler", "Alarm event is stale - not launching!");
                return;
            }
        // waker keeps the last alarm that passed the staleness check and is read back into the
        // WakeupStatus sent below.
        waker = alarm;
        }
        
        
        try {
            String packageName = context.getPackageName();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            String className = launchIntent.getComponent().getClassName();
            // The launch activity's class is resolved by name from the package manager's launch
            // intent.
            Class<?> launchactivity = Class.forName(className);
            //bring up the app's launch activity
            Intent i = new Intent(context, launchactivity);
            i.putExtra("wakeup", true);
            
            //take the extras from the intent and buble through to the activity
            Bundle b = intent.getExtras();
            String extraPayload = null;
            // Only a non-null "extra" value is passed on, converted to a string with toString.
            if(b!=null && b.get("extra")!=null){
              extraPayload = b.get("extra").toString();
            }
            if(extraPayload!=null)i.putExtra("extra", extraPayload);
            // The receiver's context is not an activity, so NEW_TASK is needed to start one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            if(Main.CustomCallbackContext!=null){
              WakeupStatus ws = new WakeupStatus();
              ws.alarm = waker;
              ws.woken = true;
              Type type = new TypeToken<WakeupStatus>() {}.getType();
              String wakeupStatusJson = Gson.get().toJson(ws, type);
              PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, wakeupStatusJson);
              // Keeping the callback lets later alarms report through the same callback context.
              pluginResult.setKeepCallback(true);
              Main.CustomCallbackContext.sendPluginResult(pluginResult);
              Log.w("belrilio", "Called the callback!");
            }
        } catch (ClassNotFoundException e) {
            Log.w("belrilio", e.toString());
            e.printStackTrace();
        }
    }
}
