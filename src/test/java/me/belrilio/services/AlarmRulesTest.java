/*
 * Checks Alarm on its own, with no app or database: working out the next fire time from a time and
 * a day list, the text forms of the time and the days, and a Parcel round trip.
 */
package me.belrilio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    @Test
    public void nextTimeRollsToTheNextListedDay() {
        Alarm alarm = new Alarm();
        // An unpadded hour must be accepted.
        alarm.setAlarmTime("7:05");
        // The days are given out of order, Friday before Monday, and the earliest coming one must
        // still win.
        alarm.setDays(new Alarm.Day[] {Alarm.Day.FRIDAY, Alarm.Day.MONDAY});

        long next = alarm.getAlarmTime().getTimeInMillis();

        AlarmJobsTest.assertAbout(AlarmJobsTest.nextTime(7, 5, Calendar.MONDAY, Calendar.FRIDAY), next);
        assertTrue(alarm.getTimeUntilNextAlarmMessage().startsWith("Alarm will sound in "));
    }

    @Test
    public void daysAndTimeReadAsTheyAreShown() {
        Alarm alarm = new Alarm();
        alarm.setAlarmTime("07:05");
        assertEquals("07:05", alarm.getAlarmTimeString());
        // A new alarm with no days set reads as every day.
        assertEquals("Every Day", alarm.getRepeatDaysString());

        alarm.setDays(new Alarm.Day[] {Alarm.Day.FRIDAY});
        alarm.addDay(Alarm.Day.MONDAY);
        alarm.addDay(Alarm.Day.FRIDAY);
        // Adding Friday again makes no duplicate, and the days read in week order, Mon before Fri,
        // whatever order they were added in.
        assertEquals("Mon,Fri", alarm.getRepeatDaysString());
        alarm.removeDay(Alarm.Day.FRIDAY);
        assertEquals("Mon", alarm.getRepeatDaysString());
    }

    @Test
    public void parcelRoundTripKeepsTheAlarm() {
        Alarm alarm = new Alarm();
        alarm.setIdGUID("p1");
        alarm.setAlarmName("Gym");
        alarm.setAlarmTime("21:30");
        alarm.setRepeatAlarm(true);
        // A null vibrate must come back as null, not as false.
        alarm.setVibrate(null);
        alarm.setAlarmTonePath("/music/song.mp3");
        alarm.setEventObject("{\"id\":\"p1\"}");
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the start.
        parcel.setDataPosition(0);

        Alarm copy = Alarm.CREATOR.createFromParcel(parcel);

        assertEquals("p1", copy.getIdGUID());
        assertEquals("Gym", copy.getAlarmName());
        assertEquals("21:30", copy.getAlarmTimeString());
        assertEquals(true, copy.getRepeatAlarm());
        // isActive was never set, so true here is the default, carried through the parcel.
        assertEquals(true, copy.getAlarmActive());
        assertEquals(null, copy.getVibrate());
        assertEquals("/music/song.mp3", copy.getAlarmTonePath());
        assertEquals("{\"id\":\"p1\"}", copy.getEventObject());
        // No days were set, so all seven come back.
        assertEquals(7, copy.getDays().length);
    }
}
