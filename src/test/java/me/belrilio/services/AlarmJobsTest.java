/*
 * Runs Main's jobs end to end under Robolectric. Each test starts the app through AppHarness,
 * stores events_table rows and calls Main's actions as the page would. It then checks what the
 * shadow AlarmManager, the started activities, the wake locks and the stored rows show. Expected
 * fire times are recomputed from the current clock by nextTime and compared with assertAbout. Row
 * checks that depend on the database thread poll with AppHarness.await instead of reading once.
 */
package me.belrilio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import io.liteglue.SQLitePlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import me.belrilio.alarm.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    private AppHarness app;
    private Context context;
    private ShadowAlarmManager alarmManager;

    @Before
    public void start() {
        // A fresh harness for each test relaunches MainActivity, so Cordova creates a new Main and
        // Main.MainActivity points at this test's activity.
        app = new AppHarness();
        context = RuntimeEnvironment.getApplication();
        // The shadow lets tests read back the alarms registered with AlarmManager and fire them
        // without waiting for their time.
        alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void closeDatabases() throws Exception {
        // Closing here keeps one test's open database and pending row updates from reaching the
        // next test.
        app.close();
    }

    private static JSONObject event(String id, String time) throws Exception {
        // Every event built here is repeating and has no days key, so scheduleEvent leaves the
        // days to Alarm's every-day default unless a test adds them.
        return new JSONObject().put("id", id).put("time", time).put("name", "Wake up").put("isRepeating", true);
    }

    /** The first moment after now at hour:minute on one of daysOfWeek (Calendar.SUNDAY ...). */
    static long nextTime(int hour, int minute, Integer... daysOfWeek) {
        Calendar now = Calendar.getInstance();
        Calendar time = (Calendar) now.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Steps forward one day at a time until the moment is not before now and falls on a listed
        // weekday. For example, on Tuesday at 08:00 with MONDAY and FRIDAY, Tuesday 07:05 has
        // passed and Wednesday and Thursday are not listed, so Friday 07:05 is returned. At least
        // one day must be passed for the loop to stop.
        while (time.before(now) || !Arrays.asList(daysOfWeek).contains(time.get(Calendar.DAY_OF_WEEK))) {
            time.add(Calendar.DATE, 1);
        }
        return time.getTimeInMillis();
    }

    /** Alarm keeps the milliseconds of the moment it was set, so a trigger lies within a second. */
    static void assertAbout(long expected, long actual) {
        // Passes when actual lies in expected up to expected plus 999; e.g. expected 5000 accepts
        // 5000 through 5999 and rejects 6000.
        assertTrue("expected " + expected + " but was " + actual, actual >= expected && actual < expected + 1000);
    }

    /** Delivers alarm to AlarmAlertBroadcastReciever the way the PendingIntent of Alarm.schedule does. */
    private void ring(Alarm alarm) {
        Parcel parcel = Parcel.obtain();
        // Marshalling turns the alarm into a plain byte array, which is carried as the "alarm"
        // extra instead of a Parcelable.
        alarm.writeToParcel(parcel, 0);
        context.sendBroadcast(new Intent(context, AlarmAlertBroadcastReciever.class)
                .setData(Uri.parse("alarm:" + alarm.getIdGUID())).putExtra("alarm", parcel.marshall()));
        // Robolectric delivers broadcasts on the main looper, so idling it runs the receiver and
        // anything it posts before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setAlarmRegistersNextMatchingDayAndStoresIt() throws Exception {
        // Registered before setAlarm so that the RescheduleStatus sent while the alarm is
        // scheduled lands in this recorder.
        AppHarness.Recorder reschedule = app.exec("Main", "registerReschedule");
        JSONObject event = event("a1", "07:05").put("days", new JSONArray().put("Monday").put("Friday"));
        // The row has to exist first, because the expected outcome includes nextAlarmDateTimeInMs
        // written into the stored event.
        app.storeEvent(event);

        JSONObject answer = new JSONObject(app.exec("Main", "setAlarm", event).next().getMessage());

        ScheduledAlarm scheduled = alarmManager.peekNextScheduledAlarm();
        // Only Monday and Friday are listed, so the trigger must be the first 07:05 on either day
        // from now on.
        assertAbout(nextTime(7, 5, Calendar.MONDAY, Calendar.FRIDAY), scheduled.getTriggerAtMs());
        // The alarm must be registered to fire even while the device is idle in Doze.
        assertTrue(scheduled.isAllowWhileIdle());
        assertEquals(AlarmAlertBroadcastReciever.class.getName(),
                shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(scheduled.getTriggerAtMs(), answer.getLong("nextAlarmTimeInMs"));
        assertTrue(answer.getString("message").startsWith("Alarm will sound in "));
        JSONObject status = reschedule.nextJson();
        assertEquals("a1", status.getString("idGUID"));
        // The stored time is the millisecond count followed by a T, both in the status sent back
        // and in the row.
        assertEquals(scheduled.getTriggerAtMs() + "T", status.getString("nextAlarmDateTimeInMs"));
        assertEquals(scheduled.getTriggerAtMs() + "T", app.storedEvent("a1").getString("nextAlarmDateTimeInMs"));
    }

    @Test
    public void snoozeFiresAfterItsDurationAndLeavesTheRow() throws Exception {
        // snoozeNow with 300000 ms, five minutes, asks for an alarm five minutes from now instead
        // of at 07:05.
        JSONObject event = event("s1", "07:05").put("snoozeNow", true).put("snoozeDuration", 300000);
        app.storeEvent(event);
        long before = Calendar.getInstance().getTimeInMillis();

        JSONObject answer = new JSONObject(app.exec("Main", "setAlarm", event).next().getMessage());

        long trigger = alarmManager.peekNextScheduledAlarm().getTriggerAtMs();
        // The trigger is bracketed by the clock read before and after setAlarm, each plus the five
        // minutes.
        assertTrue(trigger >= before + 300000 && trigger <= Calendar.getInstance().getTimeInMillis() + 300000);
        assertEquals(trigger, answer.getLong("nextAlarmTimeInMs"));
        // A snooze must leave the stored row without a next time.
        assertFalse(app.storedEvent("s1").has("nextAlarmDateTimeInMs"));
    }

    @Test
    public void switchingOffCancelsTheAlarmAndClearsTheRow() throws Exception {
        JSONObject event = event("o1", "07:05");
        app.storeEvent(event);
        app.exec("Main", "setAlarm", event).next();
        // Waits for the first schedule's row write, which finishes on the database thread after
        // setAlarm returns, so that it cannot land after the cancel below.
        AppHarness.await("the row update", () -> app.storedEvent("o1").has("nextAlarmDateTimeInMs"));

        // The same id sent with isActive false must cancel the registered alarm rather than
        // replace it.
        app.exec("Main", "setAlarm", event.put("isActive", false)).next();

        assertNull(alarmManager.peekNextScheduledAlarm());
        AppHarness.await("the time removed from the row", () -> !app.storedEvent("o1").has("nextAlarmDateTimeInMs"));
    }

    @Test
    public void ringingAlarmWakesTheAppAndIsRescheduled() throws Exception {
        AppHarness.Recorder wakeup = app.exec("Main", "registerWakeup");
        // Drains the immediate answer of registerWakeup, so the next result read is the wake-up
        // caused by the fired alarm.
        wakeup.next();
        AppHarness.Recorder reschedule = app.exec("Main", "registerReschedule");
        JSONObject event = event("w1", "07:05");
        app.storeEvent(event);
        app.exec("Main", "setAlarm", event).next();
        // Drains setAlarm's RescheduleStatus, so the one read at the end comes from the reschedule
        // after ringing.
        reschedule.next();

        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        // fireAlarm sends the stored PendingIntent; idling the main looper lets the receiver
        // handle it.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The receiver is expected to bring MainActivity up with the wakeup extra set.
        assertTrue(started.getBooleanExtra("wakeup", false));
        JSONObject status = wakeup.nextJson();
        assertTrue(status.getBoolean("woken"));
        assertEquals("w1", status.getJSONObject("alarm").getString("idGUID"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // One registration remains: the fired repeating alarm is replaced by its next occurrence,
        // not added to.
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertEquals("w1", reschedule.nextJson().getString("idGUID"));
    }

    @Test
    public void ringingAlarmWithoutEventIsRescheduledOnItsOwnDay() throws Exception {
        // The row holds only the id, so the next time has to come from the parcelled alarm's own
        // time and day.
        app.storeEvent(new JSONObject().put("id", "d1"));
        Calendar rang = Calendar.getInstance();
        // One minute ago, so today's occurrence has just passed.
        rang.add(Calendar.MINUTE, -1);
        Alarm alarm = new Alarm();
        alarm.setIdGUID("d1");
        alarm.setRepeatAlarm(true);
        alarm.setAlarmTime((Calendar) rang.clone());
        // With Calendar's SUNDAY as 1, subtracting one maps today onto a Day ordinal, so only
        // today's weekday is listed.
        alarm.setDays(new Alarm.Day[] {Alarm.Day.values()[rang.get(Calendar.DAY_OF_WEEK) - 1]});
        // as in a process that the alarm started
        Main.CurrentEvent = null;
        // A snooze flag left over from an earlier test would stop the row update this test waits
        // for.
        Main.disableSQLupdates = false;

        ring(alarm);

        rang.add(Calendar.DATE, 7);
        // Only today is listed and today's time has passed, so the next trigger is the same clock
        // time seven days on. It matches to the millisecond because setAlarmTime took the Calendar
        // with its milliseconds.
        assertEquals(rang.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
        AppHarness.await("the row update", () -> app.storedEvent("d1").has("nextAlarmDateTimeInMs"));
        assertEquals(rang.getTimeInMillis() + "T", app.storedEvent("d1").getString("nextAlarmDateTimeInMs"));
    }

    @Test
    public void alarmMoreThanHalfAnHourLateLaunchesNothing() throws Exception {
        Alarm alarm = new Alarm();
        alarm.setIdGUID("late");
        Field nextTime = Alarm.class.getDeclaredField("nextAlarmTimeInMs");
        nextTime.setAccessible(true);
        // Reflection sets the stored fire time 31 minutes in the past, just beyond half an hour,
        // without going through schedule.
        nextTime.setLong(alarm, Calendar.getInstance().getTimeInMillis() - 31 * 60 * 1000);

        ring(alarm);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // No activity may be started and the wake lock must stay released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void wakeLockOffReleasesTheWakeLock() throws Exception {
        // Takes the lock directly, as a ringing alarm would, so that the action has one to
        // release.
        Main.wakeLockOn(context);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        app.exec("Main", "wakeLockOff").next();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void registerWakeupReportsTheAlarmThatWokeTheApp() throws Exception {
        Alarm rang = new Alarm();
        rang.setIdGUID("r1");
        AlarmAlertBroadcastReciever.waker = rang;
        // waker and the wakeup extra are set before registerWakeup, because that action reads both
        // when it is called. The harness from start is replaced by one launched with this intent.
        app = new AppHarness(new Intent(context, MainActivity.class).putExtra("wakeup", true));

        AppHarness.Recorder wakeup = app.exec("Main", "registerWakeup");

        // peek leaves the result queued for nextJson; only its keepCallback flag is read here.
        PluginResult answer = wakeup.results.peek();
        assertTrue(answer.getKeepCallback());
        JSONObject status = wakeup.nextJson();
        assertTrue(status.getBoolean("woken"));
        assertEquals("r1", status.getJSONObject("alarm").getString("idGUID"));
        // The recorder stays registered as the target for later wake-ups.
        assertSame(wakeup, Main.CustomCallbackContext);
    }

    @Test
    public void bootReArmsEveryStoredAlarm() throws Exception {
        // b1 rings on Saturdays at 06:30 and b2 every day at 21:15.
        app.storeEvent(event("b1", "06:30").put("days", new JSONArray().put("Saturday")));
        app.storeEvent(event("b2", "21:15"));
        // the phone restarts: no database is open
        new SQLitePlugin().onDestroy();

        // The boot broadcast is expected to read events_table again and schedule each stored
        // event.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        AppHarness.await("both alarms", () -> {
            // setAllAlarms posts the scheduling back to the main looper from the database
            // callback, so each poll idles the looper before counting.
            shadowOf(Looper.getMainLooper()).idle();
            return alarmManager.getScheduledAlarms().size() == 2;
        });
        List<Long> triggers = new ArrayList<Long>();
        for (ScheduledAlarm scheduled : alarmManager.getScheduledAlarms()) {
            triggers.add(scheduled.getTriggerAtMs());
        }
        // Sorting makes the check independent of the order in which the two alarms were
        // registered.
        triggers.sort(null);
        long saturday = nextTime(6, 30, Calendar.SATURDAY);
        // All seven Calendar day numbers, 1 to 7, stand for the row with no days.
        long everyDay = nextTime(21, 15, 1, 2, 3, 4, 5, 6, 7);
        assertAbout(Math.min(saturday, everyDay), triggers.get(0));
        assertAbout(Math.max(saturday, everyDay), triggers.get(1));
    }
}
