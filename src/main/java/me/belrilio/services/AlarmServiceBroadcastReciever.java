package me.belrilio.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import org.json.JSONException;

/**
 * Re-arms every stored alarm from the user database whenever this broadcast arrives.
 */
public class AlarmServiceBroadcastReciever extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //On this event, set all of our alarms for this user.
        Log.d("belrilio_boot", "RECEIVED BOOT");
            //try and set all the alarms
            Main m = new Main();
            try{
                m.setAllAlarms(context.getDatabasePath("belrilioUserData.db").toString(), context);
            }catch(JSONException e){
                
            }
            
            Log.d("belrilio_boot", "CALLED SET ALARMS");
    }
}
