/*
 * Lets the user pick music from the device in three levels (artists, then one artist's albums,
 * then one album's songs), all shown in a single ListView filled by MediaStore queries. Static
 * fields hold the shared state: which level is showing, the chosen artist and album, the list
 * positions to return to, and the selection lists that the row adapters update through the static
 * helpers. Ticking an album or artist reruns the same queries in selectAll mode, which adds every
 * matching song to selectedSongs without touching the screen. Back steps up one level. The Done
 * button turns the selected songs into JSON in Main.results and closes the activity. onCreate must
 * run before any static helper, because it sets appContext and acAct, which they use.
 */
package me.belrilio.services;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaActivity
        extends AppCompatActivity {

    /**
     * Set in onCreate; the static loaders take their ContentResolver and package name from it.
     */
    public static Context appContext;
    /**
     * Lets static callers such as addAlbum and addArtist reach an activity.
     */
    public static AppCompatActivity acAct;
    /**
     * Holds "artist", "album" or "song" for the level the list shows, and steers both back
     * navigation and row taps.
     */
    public static String currentList;
    /**
     * Used by loadSongs as its artist filter and to tag each song, so it must name the artist
     * whose songs are wanted.
     */
    public static String currentArtist;
    public static String currentAlbum;
    /**
     * The only list that setJson exports. The artist and album lists only record which checkboxes
     * are ticked.
     */
    public static ArrayList<musicItem> selectedSongs = new ArrayList<musicItem>();
    public static ArrayList<musicItem> selectedArtists = new ArrayList<musicItem>();
    public static ArrayList<musicItem> selectedAlbums = new ArrayList<musicItem>();
    /**
     * List positions of the last tapped album and artist, restored by onBackPressed so the list
     * scrolls back to where the user was.
     */
    public static int AlbumPosition = 0;
    public static int ArtistPosition = 0;

    @Override
    public void onBackPressed() {
        // Artist level closes the screen. Album level reloads the artists and scrolls to
        // ArtistPosition. Song level reloads currentArtist's albums and scrolls to AlbumPosition.
        switch (currentList) {
            case "artist":
                finish();
                break;
            case "album":
                currentAlbum = null;
                loadArtists(this);
                ((ListView) findViewById(getResources().getIdentifier("list", "id", this.getPackageName()))).setSelection(ArtistPosition);
                break;
            case "song":
                loadAlbums(currentArtist, this, false);
                ((ListView) findViewById(getResources().getIdentifier("list", "id", this.getPackageName()))).setSelection(AlbumPosition);
                break;
            default:
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        acAct = this;
        // Layouts and view ids are found by name at runtime through getIdentifier, not through R
        // constants, and the same applies throughout the file.
        setContentView(getResources().getIdentifier("p_activity_main", "layout", this.getPackageName()));
        Toolbar toolbar = (Toolbar) findViewById(getResources().getIdentifier("toolbar", "id", this.getPackageName()));
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow is routed to onBackPressed in onOptionsItemSelected, so it steps up a level
        // rather than leaving.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Fills the list and sets currentList to "artist" before any click can be handled.
        loadArtists(this);
        ((ListView) findViewById(getResources().getIdentifier("list", "id", this.getPackageName()))).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                // The adapters write the artist or album name into the row's headertext view, so
                // reading it back gives the key for the next query.
                RelativeLayout subRow = (RelativeLayout) view.findViewById(getResources().getIdentifier("rowTextSection", "id", getPackageName()));
                TextView headerText = (TextView) subRow.findViewById(getResources().getIdentifier("headertext", "id", getPackageName()));
                String item = headerText.getText().toString();
                switch (currentList) {
                    case "artist":
                        // The position is saved before the list is replaced, so back can scroll to
                        // it later.
                        ArtistPosition = position;
                        currentArtist = item;
                        loadAlbums(item, acAct, false);
                        break;
                    case "album":
                        AlbumPosition = position;
                        currentAlbum = item;
                        loadSongs(item, acAct, false);
                        break;
                    // Tapping a song row does nothing here.
                    case "song":
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's home/up button gives the same one-level step as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the distinct artists of music files in ascending order, shows them through
     * artistAdapter, and wires the Done button.
     */
    private void loadArtists(final AppCompatActivity ac) {
        setSubBarText("Select music", ac);
        final ArrayList<musicItem> artistAL = new ArrayList<musicItem>();
        // Obtaining a resolver to query the Content Providers
        ContentResolver cr = getApplicationContext().getContentResolver();

        // Projection is the columns that are returned from a query
        String[] projection = {"DISTINCT ARTIST"};

        // Selection is a filter declaring which rows to return
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String sortOrder = android.provider.MediaStore.Audio.Media.ARTIST + " ASC";
        // DISTINCT inside the projection string makes the query return one row per artist name, so
        // column 0 is the only column read.
        Cursor cur = cr.query(uri, projection, selection, null, sortOrder);
        int count = 0;

        // Exports the current selection to Main.results before closing; it is reattached on every
        // return to the artist level.
        final View.OnClickListener btnClick = new View.OnClickListener() {
            public void onClick(final View b) {
                setJson();
                finish();
            }
        };
        View b = findViewById(getResources().getIdentifier("btnDone", "id", this.getPackageName()));
        b.setOnClickListener(btnClick);
        if (cur != null) {
            count = cur.getCount();
            // The second sub-bar line shows the count, e.g. 12 rows gives "12 artists".
            setRecordCount(count + " artists", ac);
            if (count > 0) {
                while (cur.moveToNext()) {
                    musicItem mi = new musicItem();
                    mi.artist = cur.getString(0);
                    artistAL.add(mi);
                }
            }
        }
        cur.close();
        musicItem[] miArray = new musicItem[artistAL.size()];
        miArray = artistAL.toArray(miArray);
        artistAdapter a = new artistAdapter(((ListView) findViewById(getResources().getIdentifier("list", "id", this.getPackageName()))).getContext(), miArray);
        ((ListView) findViewById(getResources().getIdentifier("list", "id", this.getPackageName()))).setAdapter(a);
        // Set only after the new adapter is in place.
        currentList = "artist";
        // With no music at all, a dialog that cannot be cancelled is shown, and its Ok button
        // closes the activity.
        if (count == 0) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setMessage("There is no music on your phone. Please add some music and try again.");
            dlgAlert.setTitle("BelriLio Alarm");
            dlgAlert.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            dlgAlert.setCancelable(false);
            dlgAlert.create().show();
        }
    }

    /**
     * With selectAll false, lists the artist's albums and updates the bar text. With selectAll
     * true, the screen is left alone and loadSongs is run in selectAll mode for each album, so
     * every song by the artist ends up in selectedSongs.
     */
    private static void loadAlbums(String artistName, final AppCompatActivity ac, boolean selectAll) {
        if (!selectAll) {
            setSubBarText(artistName, ac);
        }
        if (selectAll) {
            // loadSongs filters and tags songs by currentArtist, so it must be the ticked artist
            // before the album loop starts.
            currentArtist = artistName;
        }
        final ArrayList<musicItem> albumAL = new ArrayList<musicItem>();
        ContentResolver cr = appContext.getContentResolver();
        // One row per album and artist pair: column 0 is the album title, column 1 is the artist.
        String[] projection = {"DISTINCT ALBUM, ARTIST"};

        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + "!= 0 AND " +
                android.provider.MediaStore.Audio.Media.ARTIST + " == ?";
        String sortOrder = android.provider.MediaStore.Audio.Media.ALBUM + " ASC";
        // The artist name is bound to the "?" placeholder rather than pasted into the SQL, so
        // quotes in a name do not change the query.
        String[] selectionArgs = new String[]{artistName};
        Cursor cur = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        int count = 0;
        if (cur != null) {
            count = cur.getCount();
            if (!selectAll) {
                setRecordCount(count + " albums", ac);
            }
            if (count > 0) {
                while (cur.moveToNext()) {
                    musicItem mi = new musicItem();
                    mi.albumTitle = cur.getString(0);
                    mi.artist = cur.getString(1);
                    if (!selectAll) {
                        albumAL.add(mi);
                    }
                    else {
                        // Each album's songs are added at once rather than collected for display.
                        loadSongs(mi.albumTitle, acAct, true);
                    }
                }
            }
        }
        cur.close();

        if (!selectAll) {
            musicItem[] miArray = new musicItem[albumAL.size()];
            miArray = albumAL.toArray(miArray);
            albumAdapter a = new albumAdapter(((ListView) ac.findViewById(ac.getResources().getIdentifier("list", "id", ac.getPackageName()))).getContext(), miArray);
            ((ListView) ac.findViewById(ac.getResources().getIdentifier("list", "id", ac.getPackageName()))).setAdapter(a);
            currentList = "album";
        }
    }
    /**
     * Matches songs on both albumName and currentArtist, so an album title shared by two artists
     * only yields the current artist's tracks. Each song's album and artist come from these
     * inputs, not from the cursor.
     */
    private static void loadSongs(String albumName, final AppCompatActivity ac, boolean selectAll) {
        if (!selectAll) {
            setSubBarText(currentArtist + " > " + albumName, ac);
        }
        final ArrayList<musicItem> songAL = new ArrayList<musicItem>();
        ContentResolver cr = appContext.getContentResolver();
        String[] projection = {MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media._ID};

        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + "!= 0 AND " +
                android.provider.MediaStore.Audio.Media.ALBUM + " == ? AND " +
                android.provider.MediaStore.Audio.Media.ARTIST + " == ?";
        String sortOrder = android.provider.MediaStore.Audio.Media.TITLE + " ASC";
        // Bound in order to the album "?" and then the artist "?" in the selection.
        String[] selectionArgs = new String[]{albumName, currentArtist};
        Cursor cur = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        int count = 0;
        if (cur != null) {
            count = cur.getCount();
            if (!selectAll) {
                setRecordCount(count + " songs", ac);
            }
            if (count > 0) {
                while (cur.moveToNext()) {
                    musicItem mi = new musicItem();
                    mi.title = cur.getString(0);
                    mi.path = cur.getString(1);
                    // Duration is kept as the text the cursor returns.
                    mi.duration = cur.getString(2);
                    // The MediaStore _ID becomes songId, the key that isSongSelected and
                    // removeSong match on.
                    mi.songId = cur.getString(3);
                    mi.albumTitle = albumName;
                    mi.artist = currentArtist;
                    if (!selectAll) {
                        songAL.add(mi);
                    }
                    else {
                        Log.w("songitem", mi.title);
                        // No duplicate check is made here. Repeats are dropped by path when
                        // setJson exports.
                        selectedSongs.add(mi);
                    }
                }
            }
            cur.close();
        }
        if (!selectAll) {
            currentList = "song";
            musicItem[] miArray = new musicItem[songAL.size()];
            miArray = songAL.toArray(miArray);
            songAdapter a = new songAdapter(((ListView) ac.findViewById(ac.getResources().getIdentifier("list", "id", appContext.getPackageName()))).getContext(), miArray);
            ((ListView) ac.findViewById(ac.getResources().getIdentifier("list", "id", appContext.getPackageName()))).setAdapter(a);
        }
    }

    /**
     * Lists the system alarm sounds from RingtoneManager in the song view, or adds them all to
     * selectedSongs when selectAll is set.
     */
    private static void loadRingtones(final AppCompatActivity ac, boolean selectAll) {
        setSubBarText("Ringtones", ac);
        final ArrayList<musicItem> songAL = new ArrayList<musicItem>();
        RingtoneManager ringtoneMgr = new RingtoneManager(ac);
        ringtoneMgr.setType(RingtoneManager.TYPE_ALARM);
        Cursor cur = ringtoneMgr.getCursor();
        int cntr = 0;
        if (cur != null) {
            int count = cur.getCount();
            if (!selectAll) {
                setRecordCount(count + " songs", ac);
            }
            if (count > 0) {
                while (cur.moveToNext()) {
                    cntr++;
                    // RingtoneManager cursor columns are id (0), title (1) and base URI (2).
                    // Joining the base URI and id gives the sound's content URI, and only its path
                    // part is kept as mi.path.
                    Uri uri = Uri.parse(cur.getString(2) + "/" + cur.getString(0));
                    musicItem mi = new musicItem();
                    mi.title = cur.getString(1);
                    mi.path = uri.getPath();
                    mi.duration = "0";
                    // Ids come from a running counter in cursor order ("ringtone1", "ringtone2",
                    // ...), so they stay stable only while that order holds.
                    mi.songId = "ringtone" + cntr;
                    mi.albumTitle = "Ringtone";
                    mi.artist = "Ringtone";
                    if (!selectAll) {
                        songAL.add(mi);
                    }
                    else {
                        Log.w("songitem", mi.title);
                        selectedSongs.add(mi);
                    }
                }
            }
        }
        if (!selectAll) {
            currentList = "song";
            cur.close();
            musicItem[] miArray = new musicItem[songAL.size()];
            miArray = songAL.toArray(miArray);
            songAdapter a = new songAdapter(((ListView) ac.findViewById(ac.getResources().getIdentifier("list", "id", appContext.getPackageName()))).getContext(), miArray);
            ((ListView) ac.findViewById(ac.getResources().getIdentifier("list", "id", appContext.getPackageName()))).setAdapter(a);
        }
    }

    /**
     * Writes the heading line found through toolbar2, then subLayout, then subBarText.
     */
    private static void setSubBarText(String text, AppCompatActivity ac) {
        ((TextView) ac.findViewById(appContext.getResources().getIdentifier("toolbar2", "id", appContext.getPackageName())).findViewById(appContext.getResources().getIdentifier("subLayout", "id", appContext.getPackageName()))
                .findViewById(appContext.getResources().getIdentifier("subBarText", "id", appContext.getPackageName()))).setText(text);
    }

    /**
     * Same path as setSubBarText, but it writes subBarText2, the count line.
     */
    private static void setRecordCount(String text, AppCompatActivity ac) {
        ((TextView) ac.findViewById(appContext.getResources().getIdentifier("toolbar2", "id", appContext.getPackageName())).findViewById(appContext.getResources().getIdentifier("subLayout", "id", appContext.getPackageName()))
                .findViewById(appContext.getResources().getIdentifier("subBarText2", "id", appContext.getPackageName()))).setText(text);
    }

    /**
     * Linear scan of selectedSongs by songId, stopping at the first match.
     */
    public static boolean isSongSelected(String songId) {
        boolean retVal = false;
        for (musicItem mi : selectedSongs) {
            if (mi.songId.equals(songId)) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    public static void removeSong(String songId) {
        // Iterates over a copy, so removing from selectedSongs cannot disturb the loop. Only the
        // first match is removed.
        ArrayList<musicItem> copyOfSelectedSongs = new ArrayList<musicItem>(selectedSongs);
        for (musicItem mi : copyOfSelectedSongs) {
            if (mi.songId.equals(songId)) {
                selectedSongs.remove(mi);
                break;
            }
        }
    }

    /**
     * Matches both artist and title, because album titles can repeat across artists.
     */
    public static boolean isAlbumSelected(String albumName, String artistName) {
        boolean retVal = false;
        for (musicItem mi : selectedAlbums) {
            if (mi.artist.equals(artistName) && mi.albumTitle.equals(albumName)) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /**
     * Removes the first matching album entry, then every selected song with that album and artist,
     * which undoes what addAlbum added.
     */
    public static void removeAlbum(String albumName, String artistName) {
        ArrayList<musicItem> copyOfSelectedAlbums = new ArrayList<musicItem>(selectedAlbums);
        for (musicItem mi : copyOfSelectedAlbums) {
            if (mi.artist.equals(artistName) && mi.albumTitle.equals(albumName)) {
                selectedAlbums.remove(mi);
                break;
            }
        }
        ArrayList<musicItem> copyOfSelectedSongs = new ArrayList<musicItem>(selectedSongs);
        for (musicItem mi : copyOfSelectedSongs) {
            if (mi.artist.equals(artistName) && mi.albumTitle.equals(albumName)) {
                selectedSongs.remove(mi);
            }
        }
    }

    public static boolean isArtistSelected(String artistName) {
        boolean retVal = false;
        for (musicItem mi : selectedArtists) {
            if (mi.artist.equals(artistName)) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    public static void removeArtist(String artistName) {
        ArrayList<musicItem> copyOfSelectedArtists = new ArrayList<musicItem>(selectedArtists);
        for (musicItem mi : copyOfSelectedArtists) {
            if (mi.artist.equals(artistName)) {
                selectedArtists.remove(mi);
                break;
            }
        }
        ArrayList<musicItem> copyOfSelectedArtists1 = new ArrayList<musicItem>(selectedArtists);
        for (musicItem mi : copyOfSelectedArtists1) {
            if (mi.artist.equals(artistName)) {
                selectedArtists.remove(mi);
                break;
            }
        }

        // Drops every selected song by this artist, whatever its album.
        ArrayList<musicItem> copyOfSelectedSongs = new ArrayList<musicItem>(selectedSongs);
        for (musicItem mi : copyOfSelectedSongs) {
            if (mi.artist.equals(artistName)) {
                selectedSongs.remove(mi);
            }
        }
    }

    /**
     * The artist filter comes from currentArtist, so this only finds the album under the artist
     * currently being browsed.
     */
    public static void addAlbum(String albumName) {
        loadSongs(albumName, acAct, true);
    }

    /**
     * loadAlbums in selectAll mode sets currentArtist and then adds every song of every album by
     * this artist.
     */
    public static void addArtist(String artistName) {
        loadAlbums(artistName, acAct, true);
    }

    /**
     * Replaces Main.results with a new array holding one object per distinct path, in selection
     * order, with the first occurrence winning. For example, a song added by ticking its album and
     * again by ticking its artist is written once.
     */
    private void setJson() {
        Main.results = new JSONArray();
        Log.w("belrilio_media_before", String.valueOf(selectedSongs.size()));
        // Tracks paths already written so each file is exported once
        Set<String> setItems = new LinkedHashSet<String>();
        Log.w("belrilio_media_after", String.valueOf(selectedSongs.size()));
        try {
            for (musicItem mi : selectedSongs) {
            // Set.add returns false for a path already seen, which skips the repeat.
            if (setItems.add(mi.path)) {
                    JSONObject data = new JSONObject();
                    data.put("artist", mi.artist);
                    data.put("albumTitle", mi.albumTitle);
                    data.put("title", mi.title);
                    data.put("path", mi.path);
                    data.put("duration", mi.duration);
                    Main.results.put(data);
                }
            }
        }
        catch (JSONException e) {
            // On a JSONException the loop stops. Entries already put stay in Main.results, and the
            // error is only logged.
            Log.w("Examplesoft - JSONException caught: ", e.getMessage());
        }
    }
}
