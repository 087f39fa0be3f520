/*
 * Pairs an Alarm with a flag telling whether it has woken; it has no behaviour.
 */
package me.belrilio.services;

public class WakeupStatus { public Alarm alarm; public boolean woken; }
