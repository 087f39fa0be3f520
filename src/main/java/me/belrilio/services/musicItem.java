/*
 * Holds the text fields of one track with no logic; the adapters read artist, title and songId
 * from it.
 */
package me.belrilio.services;

class musicItem
{
    public String songId;
    public String title;
    public String artist;
    public String albumTitle;
    public String duration;
    public String path;
}
