/*
 * Holds one alarm's settings (id, time, repeat days, tone, vibrate, name), works out its next
 * firing time, and registers or cancels it with Android's AlarmManager. schedule() reads the
 * shared JSON event in Main.CurrentEvent to apply a requested snooze, publishes the resulting time
 * in Main.AlarmTimeInMsToReturn, and then updates the matching events_table row through
 * SQLitePlugin. updateEventSQL opens the database, selects the row by uid and edits its JSON, then
 * hands it to updateSQL, which writes it back and, when Main.AlarmRescheduleCallbackContext is
 * set, reports the new time there. The alarm travels inside the broadcast intent as Parcel bytes,
 * so writeToParcel and the Parcel constructor must keep the same field order.
 */
package me.belrilio.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import io.liteglue.SQLitePlugin;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable so schedule can place the alarm in its broadcast intent and CREATOR can rebuild it
 * from there.
 */
public class Alarm implements Parcelable {
    private static final long serialVersionUID = 8699489847426803789L;

    /**
     * Used twice: in the intent's data URI, so each id gets its own PendingIntent even though the
     * request code is always 0, and as the uid of the events_table row that updateEventSQL
     * rewrites.
     */
    private String idGUID;

    public String getEventObject() {
        return eventObject;
    }

    public void setEventObject(String eventObject) {
        this.eventObject = eventObject;
    }

    private String eventObject;


    /**
     * Ordinals line up with Calendar.DAY_OF_WEEK minus one (SUNDAY is 0, SATURDAY is 6), which
     * getAlarmTime relies on when it indexes Day.values().
     */
    public enum Day {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

        /**
         * Full English names; getRepeatDaysString takes the first three letters of these.
         */
        public String toString() {
            switch (this) {
                case SUNDAY:
                    return "Sunday";
                case MONDAY:
                    return "Monday";
                case TUESDAY:
                    return "Tuesday";
                case WEDNESDAY:
                    return "Wednesday";
                case THURSDAY:
                    return "Thursday";
                case FRIDAY:
                    return "Friday";
                case SATURDAY:
                    return "Saturday";
                default:
                    return super.toString();
            }
        }
    }

    public Boolean getRepeatAlarm() {
        return repeatAlarm;
    }

    public void setRepeatAlarm(Boolean repeatAlarm) {
        this.repeatAlarm = repeatAlarm;
    }

    /**
     * Defaults to false, so reschedule does nothing until this is set to true.
     */
    private Boolean repeatAlarm= false;

    public Boolean getAlarmActive() {
        return alarmActive;
    }

    public void setAlarmActive(Boolean alarmActive) {
        this.alarmActive = alarmActive;
    }

    /**
     * Picks the branch in schedule: true registers the alarm, false cancels it and clears the
     * stored time.
     */
    private Boolean alarmActive = true;

    /**
     * Moves the stored Calendar forward in place, one day at a time, until it is in the future and
     * on a listed day. Example: alarm at 07:00, now Wednesday 08:00, days {MONDAY, FRIDAY}: the
     * first step gives Thursday 07:00, and the loop passes Thursday and stops at Friday 07:00. The
     * loop only ends on a listed day, so at least one day must be set. The returned object is the
     * field itself, and each call may advance it.
     */
    public Calendar getAlarmTime() {
        if(alarmTime.before(Calendar.getInstance()))
        {
            alarmTime.add(Calendar.DATE, 1);
        }
        while(!Arrays.asList(this.getDays()).contains(Day.values()[alarmTime.get(Calendar.DAY_OF_WEEK) - 1]) || alarmTime.before(Calendar.getInstance())) {
            alarmTime.add(Calendar.DATE, 1);
        }
        return alarmTime;
    }

    /**
     * Zero-pads to HH:mm without rolling the date forward, e.g. 7:05 becomes "07:05".
     */
    public String getAlarmTimeString(){
        String timeString = "";

        if(alarmTime.get(Calendar.HOUR_OF_DAY) <= 9) {
            timeString += "0";
        }
        timeString += String.valueOf(alarmTime.get(Calendar.HOUR_OF_DAY));
        timeString += ":";

        if(alarmTime.get(Calendar.MINUTE) <= 9) {
            timeString += "0";
        }
        timeString += String.valueOf(alarmTime.get(Calendar.MINUTE));

        return timeString;
    }

    public void setAlarmTime(Calendar alarmTime) {
        this.alarmTime = alarmTime;
    }

    /**
     * Expects "H:mm"; e.g. "6:30" gives today at 06:30:00. The date stays today even if that time
     * has passed; getAlarmTime moves it on later. Milliseconds are kept from the current time.
     * Text with no colon or non-numeric parts throws.
     */
    public void setAlarmTime(String alarmTime){
        String [] timePieces = alarmTime.split(":");
        Calendar newAlarmTime =  Calendar.getInstance();
        newAlarmTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timePieces[0]));
        newAlarmTime.set(Calendar.MINUTE, Integer.parseInt(timePieces[1]));
        newAlarmTime.set(Calendar.SECOND, 0);
        setAlarmTime(newAlarmTime);
    }

    /**
     * Starts as the moment of construction.
     */
    private Calendar alarmTime= Calendar.getInstance();

    public Day[] getDays() {
        return days;
    }

    public void setDays(Day[] days) {
        this.days = days;
    }

    /**
     * All seven days by default, which getRepeatDaysString shows as "Every Day".
     */
    private Day[] days = {Day.MONDAY, Day.TUESDAY, Day.WEDNESDAY, Day.THURSDAY, Day.FRIDAY, Day.SATURDAY, Day.SUNDAY};

    /**
     * Appends the day only if it is not already present, keeping insertion order; sorting happens
     * later in getRepeatDaysString.
     */
    public void addDay(Day day){
        boolean dayExists = false;

        for(Day currentDay : getDays()){
            if(currentDay.equals(day))
                dayExists = true;
        }
        if(!dayExists){
            List<Day> newDays = new LinkedList<Day>();
            for(Day currentDay : getDays()){
                newDays.add(currentDay);
            }
            newDays.add(day);
            this.setDays(newDays.toArray(new Day[newDays.size()]));
        }
    }

    /**
     * Rebuilds the array without every copy of the given day; the result may be empty.
     */
    public void removeDay(Day day){
        List<Day> newDays = new LinkedList<Day>();
        for(Day currentDay : getDays()){
            if(!currentDay.equals(day))
                newDays.add(currentDay);
        }

        this.setDays(newDays.toArray(new Day[newDays.size()]));

    }
    public long getNextAlarmTimeInMs() {
        return nextAlarmTimeInMs;
    }

    /**
     * Set by schedule from getAlarmTime and written into the parcel.
     */
    private long nextAlarmTimeInMs;

    public String getAlarmTonePath() {
        return alarmTonePath;
    }

    public void setAlarmTonePath(String alarmTonePath) {
        this.alarmTonePath = alarmTonePath;
    }

    /**
     * Defaults to the system's default alarm ringtone URI as text.
     */
    private String alarmTonePath = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_ALARM).toString();

    public Boolean getVibrate() {
        return vibrate;
    }

    public void setVibrate(Boolean vibrate) {
        this.vibrate = vibrate;
    }

    private Boolean vibrate = true;

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    private String alarmName = "Alarm Clock";
    public String getIdGUID() {
        return idGUID;
    }

    public void setIdGUID(String idGUID) {
        this.idGUID = idGUID;
    }

    public String getCurrentEventString() {
        return currentEventString;
    }

    /**
     * Snapshot of Main.CurrentEvent's JSON text taken in schedule; stays null if there was no
     * current event.
     */
    private String currentEventString;
    /**
     * A full set of seven days prints "Every Day"; otherwise the days array is sorted in place by
     * ordinal and joined as short names, e.g. {FRIDAY, MONDAY} becomes "Mon,Fri".
     */
    public String getRepeatDaysString()
    {
        StringBuilder daysStringBuilder = new StringBuilder();

        if(this.getDays().length == Day.values().length)
        {
            daysStringBuilder.append("Every Day");
        }
        else
        {
            // Sort by day of week
            Arrays.sort(this.getDays(), new Comparator<Day>() {
                @Override
                public int compare(Day lhs, Day rhs) {
                    return lhs.ordinal() - rhs.ordinal();
                }
            });

            for(Day day : this.getDays())
            {
                // Get short form of day name
                daysStringBuilder.append(day.toString().substring(0, 3));
                // Every entry gets a trailing comma; the last one is cut off below.
                daysStringBuilder.append(',');
            }

            // Remove last comma
            daysStringBuilder.setLength(daysStringBuilder.length()-1);

        }

        return daysStringBuilder.toString();
    }
    /**
     * All state comes from the field initializers.
     */
    public Alarm() {

    }
    /**
     * Order matters here: getAlarmTime first rolls the time forward, then the intent is built,
     * then the alarm is either registered or cancelled, and finally the database row is updated.
     */
    public void schedule(Context context) throws JSONException {
        // set the next alarm time in milliseconds
        this.nextAlarmTimeInMs = this.getAlarmTime().getTimeInMillis();

        // Kept so the event that drove this scheduling travels with the alarm in the parcel.
        if(Main.CurrentEvent != null)
        {
            currentEventString = Main.CurrentEvent.toString();
        }

        Intent myIntent = new Intent(context, AlarmAlertBroadcastReciever.class);
        // The data URI is what makes the PendingIntent unique per alarm, since extras do not count
        // when Android matches intents.
        Uri alarmURI = Uri.parse("alarm:"+this.idGUID);
        myIntent.setData(alarmURI);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Unboxes the Boolean, so alarmActive must not be null here.
        if(alarmActive) {


            // The alarm is flattened to bytes with writeToParcel, so whoever reads the "alarm"
            // extra must rebuild it with the Parcel constructor's field order. recycle returns the
            // Parcel after marshall has copied its bytes.
            Parcel parcel = Parcel.obtain();
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            myIntent.putExtra("alarm", parcel.marshall());
            parcel.recycle();
            myIntent.setExtrasClassLoader(Alarm.class.getClassLoader());

            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same alarm URI, so stale
            // extras are not delivered.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // The regular next occurrence. It is saved as the stored next time even when a snooze
            // changes the time actually registered below.
            long newAlarmTimeInMs = this.getAlarmTime().getTimeInMillis();
            Log.w("belrilio_scheduler", "nextAlarmTimeInMs was set to " + String.valueOf(this.nextAlarmTimeInMs));
            Main.AlarmTimeInMsToReturn = newAlarmTimeInMs;
            long newAlarmTimeInMsToSchedule =  this.getAlarmTime().getTimeInMillis();

            // we have an event, apply a requested snooze to newAlarmTimeInMsToSchedule
            if(Main.CurrentEvent != null) {
                // A snooze needs snoozeNow present, non-null and true, plus snoozeDuration in
                // milliseconds. Example: snoozeDuration 300000 schedules five minutes from now and
                // replaces the reported time.
                if (Main.CurrentEvent.has("snoozeNow") && !Main.CurrentEvent.isNull("snoozeNow") && Main.CurrentEvent.getBoolean("snoozeNow")) {
                    if (Main.CurrentEvent.has("snoozeDuration")) {
                        int snoozeDuration = Main.CurrentEvent.getInt("snoozeDuration");
                        newAlarmTimeInMsToSchedule = Calendar.getInstance().getTimeInMillis() + snoozeDuration;
                        Main.AlarmTimeInMsToReturn = newAlarmTimeInMsToSchedule;
                    }
                }
            }
            // Every AlarmManager call is inside this block. Nothing is registered when the event
            // has no "isRepeating" key but does have a non-null nextAlarmDateTimeInMs.
            if(Main.CurrentEvent == null || Main.CurrentEvent.has("isRepeating") || !Main.CurrentEvent.has("nextAlarmDateTimeInMs") || Main.CurrentEvent.isNull("nextAlarmDateTimeInMs"))
            {
                // Picks the strongest call each API level offers: M and later fire even in Doze,
                // Lollipop to pre-M registers an alarm-clock entry, KitKat uses setExact because
                // plain set may be batched from KitKat on, and older levels use set.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, newAlarmTimeInMsToSchedule, pendingIntent);
                        } else {
                            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(newAlarmTimeInMsToSchedule, pendingIntent);
                            alarmManager.setAlarmClock(info, pendingIntent);
                        }
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, newAlarmTimeInMsToSchedule, pendingIntent);
                    }
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, newAlarmTimeInMsToSchedule, pendingIntent);
                }
                Log.w("belrilio_scheduler", "alarm rescheduled for " + String.valueOf(newAlarmTimeInMsToSchedule));
            }
            // The same snooze test as above sets a shared flag that this class never clears, so
            // this and every later schedule call skips the database update.
            if (Main.CurrentEvent != null && Main.CurrentEvent.has("snoozeNow") && !Main.CurrentEvent.isNull("snoozeNow") && Main.CurrentEvent.getBoolean("snoozeNow") && Main.CurrentEvent.has("snoozeDuration")) {
                Main.disableSQLupdates = true;
            }

            if (!Main.disableSQLupdates) {
                // Passes both times: the regular occurrence becomes nextAlarmDateTimeInMs, and the
                // scheduled (possibly snoozed) time becomes isSnoozed.
                updateEventSQL(context.getDatabasePath("belrilioUserData.db").toString(), context, this.idGUID, newAlarmTimeInMs, newAlarmTimeInMsToSchedule);
            }
        }
        else
        {
            // The cancel PendingIntent matches the one registered earlier by its alarm URI, since
            // extras are ignored in matching, so cancelling it removes the alarm from
            // AlarmManager. The object itself is set back to active first.
            this.setAlarmActive(true);
            myIntent.putExtra("alarm", this);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            // Zero tells updateEventSQL to drop nextAlarmDateTimeInMs from the stored event.
            updateEventSQL(context.getDatabasePath("belrilioUserData.db").toString(), context, this.idGUID, 0, 0);
        }

        // set the next alarm time in milliseconds
        this.nextAlarmTimeInMs = this.getAlarmTime().getTimeInMillis();
        Log.w("belrilio_scheduler", "nextAlarmTimeInMs was set to " + String.valueOf(this.nextAlarmTimeInMs));
    }

    /**
     * Only repeating alarms with at least one day are scheduled again; for others nothing happens.
     */
    public void reschedule(Context context) throws JSONException {
        if(repeatAlarm && days.length > 0) {
            this.schedule(context);
        }
    }

    /**
     * Rolls the time forward through getAlarmTime, then splits the gap into units. Example: a gap
     * of 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, so the text reads "Alarm will
     * sound in 1 days, 1 hours, 1 minutes and 1 seconds". Units are always plural, and leading
     * zero units are left out.
     */
    public String getTimeUntilNextAlarmMessage(){
        String timeUntilNextAlarm = "";

        long diff = this.getAlarmTime().getTimeInMillis() - System.currentTimeMillis();
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        timeUntilNextAlarm = "Alarm will sound in ";
        if (diffDays > 0) {
            timeUntilNextAlarm += String.format( "%d days, %d hours, %d minutes and %d seconds", diffDays, diffHours, diffMinutes, diffSeconds);

        } else if (diffHours > 0) {
            timeUntilNextAlarm += String.format( "%d hours, %d minutes and %d seconds", diffHours, diffMinutes, diffSeconds);
        } else if (diffMinutes > 0) {
            timeUntilNextAlarm += String.format( "%d minutes, %d seconds", diffMinutes, diffSeconds);
        } else {
            timeUntilNextAlarm += String.format( "%d seconds", diffSeconds);
        }

        return timeUntilNextAlarm;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Booleans are 0 for false, 1 for
     * true and 2 for null.
     */
    protected Alarm(Parcel in) {
        idGUID = in.readString();
        byte tmpRepeatAlarm = in.readByte();
        repeatAlarm = tmpRepeatAlarm == 2 ? null : tmpRepeatAlarm != 0;
        eventObject = in.readString();
        byte tmpAlarmActive = in.readByte();
        alarmActive = tmpAlarmActive == 2 ? null : tmpAlarmActive != 0;
        alarmTime = (Calendar) in.readValue(Calendar.class.getClassLoader());
        nextAlarmTimeInMs = in.readLong();
        alarmTonePath = in.readString();
        byte tmpVibrate = in.readByte();
        vibrate = tmpVibrate == 2 ? null : tmpVibrate != 0;
        alarmName = in.readString();
        currentEventString = in.readString();
        // Read last because writeToParcel writes it last.
        days = (Day[]) in.readValue(Day.class.getClassLoader());
    }

    /**
     * No file descriptors are written, so there are no special contents to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idGUID);
        if (repeatAlarm == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (repeatAlarm ? 1 : 0));
        }
        dest.writeString(eventObject);
        if (alarmActive == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (alarmActive ? 1 : 0));
        }
        dest.writeValue(alarmTime);
        dest.writeLong(nextAlarmTimeInMs);
        dest.writeString(alarmTonePath);
        if (vibrate == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (vibrate ? 1 : 0));
        }
        dest.writeString(alarmName);
        dest.writeString(currentEventString);
        dest.writeValue(days);
    }

    /**
     * Used by Android to rebuild an Alarm from a Parcel, as for the Parcelable "alarm" extra put
     * on the cancel intent.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * Opens the database through the given plugin, then on success runs one UPDATE that stores the
     * event's JSON text in the data column of the row whose uid is the event's id. When the batch
     * succeeds and a reschedule callback is registered, the id and stored next time are sent to
     * it.
     */
    private void updateSQL(String dbPath, Context context, final JSONObject event, final SQLitePlugin sqlLite, final long nextAlarmDateTimeInMs) throws JSONException {
        JSONObject database = new JSONObject();
        database.put("name", "belrilioUserData.db");
        database.put("location", 1);
        JSONArray openArgs = new JSONArray();
        openArgs.put(database);


        sqlLite.execute("open", openArgs, new Main.NativeSQLCallbackContext() {
            @Override
            public void error(String message) {
                // process error in calling function context
                Log.w("belrilio", "SQL Plugin error: " + message);
                sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
            }

            // Wrapper around success function in NativeSQLCallbackContext.
            public void success() {
                try {

                    final SQLitePlugin myLite = new SQLitePlugin();
                    JSONArray params = new JSONArray();
                    params.put(event.toString());
                    // Parameters bind in order to the two placeholders: data first, then uid.
                    params.put(event.getString("id"));
                    JSONObject query = new JSONObject();
                    query.put("qid", 1111);
                    query.put("sql", "UPDATE events_table SET data=? WHERE uid=?");
                    query.put("params", params);
                    JSONArray executes = new JSONArray();
                    executes.put(query);
                    JSONObject dbargs = new JSONObject();
                    dbargs.put("dbname", "belrilioUserData.db");
                    JSONObject batch = new JSONObject();
                    batch.put("dbargs", dbargs);
                    // executeSqlBatch takes a one-element array holding the database name and the
                    // list of statements.
                    batch.put("executes", executes);
                    JSONArray batchArgs = new JSONArray();
                    batchArgs.put(batch);
                    myLite.execute("executeSqlBatch", batchArgs, new Main.NativeSQLCallbackContext() {
                        // Wrapper around success function in NativeSQLCallbackContext.
                        public void success(JSONArray message) {
                            try{
                                // Only the first result is checked, matching the single statement
                                // in the batch.
                                JSONObject messageObj = message.getJSONObject(0);

                                if (messageObj.has("type") && "success".equals(messageObj.getString("type"))){
                                    if(messageObj.has("result")) {
                                        if(Main.AlarmRescheduleCallbackContext != null) {
                                            RescheduleStatus newRescheduleStatus = new RescheduleStatus();
                                            newRescheduleStatus.idGUID = event.getString("id");
                                            // If updateEventSQL dropped this key (cancelled
                                            // alarm), getString throws, the catch below logs it,
                                            // and no status is sent.
                                            newRescheduleStatus.nextAlarmDateTimeInMs = event.getString("nextAlarmDateTimeInMs");
                                            Type rescheduleStatusCollection = new TypeToken<RescheduleStatus>() {
                                            }.getType();
                                            String responseString = Gson.get().toJson(newRescheduleStatus, rescheduleStatusCollection);
                                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, responseString);
                                            // Keeping the callback lets the same registered
                                            // context receive later reschedule reports.
                                            pluginResult.setKeepCallback(true);
                                            Main.AlarmRescheduleCallbackContext.sendPluginResult(pluginResult);
                                        }
                                    }
                                }
                            } catch (JSONException je) {
                                Log.w("belrilio_sql", "JSON exception: " + je.getMessage());
                            }
                        }
                    });
                } catch (JSONException jee) {
                    // we ignore a JSONException here
                }
            }
        });


    }

    /**
     * Reads the stored event row by uid, adjusts its snooze and next-time fields, and passes it to
     * updateSQL for writing. A next time of 0 means the alarm was cancelled.
     */
    private void updateEventSQL(String dbPath, Context context, final String eventId, final long nextAlarmDateTimeInMs, final long snoozeAlarmDateTimeInMs) throws JSONException{
        final SQLitePlugin sqlLite = new SQLitePlugin();
        // When the plugin has no Cordova interface, one is built around an Activity that only
        // overrides getDatabasePath, so the plugin opens the file at dbPath.
        if(sqlLite.cordova == null){
            // minimal activity that resolves the database to dbPath
            Activity databaseActivity = new Activity(){
                public File getDatabasePath(String name){
                    return new File(dbPath);
                }
            };
            CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(databaseActivity);
            sqlLite.privateInitialize(null, cordovaInterface,null, null);
        }

        JSONObject database = new JSONObject();
        database.put("name", "belrilioUserData.db");
        database.put("location", 1);
        JSONArray openArgs = new JSONArray();
        openArgs.put(database);


        sqlLite.execute("open", openArgs, new Main.NativeSQLCallbackContext() {
            @Override
            public void error(String message) {
                // process error in calling function context
                Log.w("belrilio", "SQL Plugin error: " + message);
                sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
            }

            // Wrapper around success function in NativeSQLCallbackContext.
            public void success() {
                try {

                    final SQLitePlugin myLite = new SQLitePlugin();
                    JSONArray params = new JSONArray();
                    params.put(eventId);
                    JSONObject query = new JSONObject();
                    query.put("qid", 1111);
                    query.put("sql", "SELECT * FROM events_table WHERE uid=?");
                    query.put("params", params);
                    JSONArray executes = new JSONArray();
                    executes.put(query);
                    JSONObject dbargs = new JSONObject();
                    dbargs.put("dbname", "belrilioUserData.db");
                    JSONObject batch = new JSONObject();
                    batch.put("dbargs", dbargs);
                    batch.put("executes", executes);
                    JSONArray batchArgs = new JSONArray();
                    batchArgs.put(batch);
                    // Runs the SELECT on a second plugin instance; that same instance is later
                    // handed to updateSQL for the open and UPDATE.
                    myLite.execute("executeSqlBatch", batchArgs, new Main.NativeSQLCallbackContext() {
                        // Wrapper around success function in NativeSQLCallbackContext.
                        public void success(JSONArray message) {
                            try{
                                JSONObject messageObj = message.getJSONObject(0);

                                if (messageObj.has("type") && "success".equals(messageObj.getString("type"))){
                                    if(messageObj.has("result")) {
                                        JSONObject resultObj = messageObj.getJSONObject("result");

                                        if(resultObj.has("rows")) {
                                            JSONArray jRows = resultObj.getJSONArray("rows");
                                            // Each matching row is updated separately, so
                                            // duplicate uids each get a write.
                                            for (int i = 0; i < jRows.length(); i++) {
                                                JSONObject rowObj = jRows.getJSONObject(i);
                                                // The data column holds the event as JSON text.
                                                JSONObject event = new JSONObject(rowObj.getString("data"));

                                                // carry the snooze state of the current event over to the stored event
                                                if (Main.CurrentEvent != null) {
                                                    // A snooze request stores the snoozed time under
                                                    // isSnoozed.
                                                    if (Main.CurrentEvent.has("snoozeNow") && !Main.CurrentEvent.isNull("snoozeNow") && Main.CurrentEvent.getBoolean("snoozeNow")) {
                                                        if (Main.CurrentEvent.has("snoozeDuration")) {
                                                            event.put("isSnoozed", snoozeAlarmDateTimeInMs);
                                                        }
                                                    }
                                                    // Runs after the snooze step, so a current event
                                                    // whose stored next time is already past clears
                                                    // isSnoozed even when a snooze was just requested.
                                                    // Putting null removes the key in org.json.
                                                    if (Main.CurrentEvent.has("nextAlarmDateTimeInMs") && !Main.CurrentEvent.isNull("nextAlarmDateTimeInMs") && Main.CurrentEvent.getLong("nextAlarmDateTimeInMs") < Calendar.getInstance().getTimeInMillis()) {
                                                        event.put("isSnoozed", null);
                                                    }
                                                }
                                                // Zero removes the key (org.json drops null values);
                                                // any other value is stored as text with a trailing
                                                // "T", e.g. 1234 becomes "1234T".
                                                if (nextAlarmDateTimeInMs == 0) {
                                                    event.put("nextAlarmDateTimeInMs", null);
                                                } else {
                                                    event.put("nextAlarmDateTimeInMs", String.valueOf(nextAlarmDateTimeInMs) + "T");
                                                }
                                                // The edited event replaces the row's data; a JSON
                                                // error in any row stops the loop at the catch
                                                // below.
                                                updateSQL(dbPath, context, event, myLite, nextAlarmDateTimeInMs);
                                            }

                                        }
                                    }
                                }
                            } catch (JSONException je) {
                                Log.w("belrilio_sql", "JSON exception: " + je.getMessage());
                            }
                        }
                    });
                } catch (JSONException je) {
                    // JSON errors while building the SELECT are only logged; the row is then left
                    // unchanged.
                    Log.w("belrilio_sql", "JSON exception: " + je.getMessage());
                }
            }
        });


    }
}
