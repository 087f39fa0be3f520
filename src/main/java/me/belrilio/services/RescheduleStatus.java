/*
 * Holds two public strings: an id and a next alarm time in milliseconds.
 */
package me.belrilio.services;

public class RescheduleStatus {
    public String nextAlarmDateTimeInMs;
    public String idGUID;
}
