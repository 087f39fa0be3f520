/*
 * Shares one Gson instance with default settings through get().
 */
package me.belrilio.services;

import com.google.gson.GsonBuilder;

public class Gson{
  private static final com.google.gson.Gson gson = new GsonBuilder().create();
  public static com.google.gson.Gson get() {
    return gson;
  }
}
