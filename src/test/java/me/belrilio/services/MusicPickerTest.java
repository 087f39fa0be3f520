/*
 * Drives the music picker end to end under Robolectric. pickMusic on the harness starts
 * MediaActivity for a result; the test builds that activity from the captured intent, clicks
 * through its levels, then delivers a result back to the harness activity so the pickMusic
 * callback yields a JSON array of songs. Songs live in Robolectric's FakeMediaProvider, reached
 * through CountingMedia under the MediaStore authority, which also counts cursors still open so a
 * test can require every query cursor closed. start clears MediaActivity's static selections and
 * the counter, since both outlive a single test.
 */
package me.belrilio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.belrilio.alarm.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {
    /** The media provider of Robolectric, counting the cursors left open. */
    public static class CountingMedia extends ContentProvider {
        /**
         * Raised by each query and lowered the first time that query's cursor closes, so zero
         * means none left open.
         */
        static int open;
        /**
         * Inserts and queries both go to this one delegate, so the songs addSong inserts are the
         * ones the picker reads.
         */
        private final ContentProvider media = Robolectric.buildContentProvider(FakeMediaProvider.class).create().get();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            open++;
            return new CursorWrapper(media.query(uri, projection, selection, args, order)) {
                @Override
                public void close() {
                    // isClosed keeps a second close of the same cursor from lowering the count
                    // again and pushing it below the number really open.
                    open -= isClosed() ? 0 : 1;
                    super.close();
                }
            };
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private AppHarness app;
    private AppHarness.Recorder picked;
    private Intent pickIntent;

    @Before
    public void start() {
        // These static sets would otherwise carry an earlier test's picks into this test's result.
        MediaActivity.selectedSongs.clear();
        MediaActivity.selectedAlbums.clear();
        MediaActivity.selectedArtists.clear();
        CountingMedia.open = 0;
        // Registered under MediaStore.AUTHORITY so both addSong's inserts and the picker's
        // MediaStore queries land in CountingMedia.
        Robolectric.setupContentProvider(CountingMedia.class, MediaStore.AUTHORITY);
        app = new AppHarness();
    }

    @After
    public void closeDatabases() throws Exception {
        app.close();
    }

    /** As a phone's media scanner would. */
    private void addSong(String artist, String album, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        // Milliseconds; the test expects it back as the string "180000".
        values.put(MediaStore.Audio.Media.DURATION, 180000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app.activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** pickMusic, and the screen it starts */
    private MediaActivity pickMusic() throws Exception {
        picked = app.exec("Main", "pickMusic");
        // Kept so returnFromPicker can answer this same request.
        pickIntent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaActivity.class.getName(), pickIntent.getComponent().getClassName());
        return Robolectric.buildActivity(MediaActivity.class, pickIntent).setup().get();
    }

    /** The screen returns to MainActivity; the answer pickMusic's callback gets. */
    private JSONArray returnFromPicker() throws Exception {
        // RESULT_CANCELED with no data: the test still expects the picked songs at the callback,
        // so they do not travel in the result intent.
        shadowOf(app.activity).receiveResult(pickIntent, Activity.RESULT_CANCELED, null);
        return new JSONArray(picked.next().getMessage());
    }

    private static View row(ListView list, int position) {
        // A fresh view from the adapter for the given position, so the row's widgets can be read
        // and clicked without laying out the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(R.id.headertext)).getText().toString());
        }
        return texts;
    }

    private static void open(ListView list, int position) {
        // Passes position as the id as well; an item click moves one level down, artists to albums
        // to songs, as the asserted rows show.
        list.performItemClick(row(list, position), position, position);
    }

    private static void check(ListView list, int position) {
        ((CheckBox) row(list, position).findViewById(R.id.checkbox)).performClick();
    }

    @Test
    public void picksSongsAndWholeAlbumsLevelByLevel() throws Exception {
        addSong("Abba", "Arrival", "Dancing Queen");
        addSong("Abba", "Arrival", "Knowing Me");
        addSong("Abba", "Gold", "Waterloo");
        addSong("Queen", "Jazz", "Mustapha");
        MediaActivity screen = pickMusic();
        ListView list = screen.findViewById(R.id.list);
        assertEquals(Arrays.asList("Abba", "Queen"), rows(list));

        open(list, 0);
        assertEquals(Arrays.asList("Arrival", "Gold"), rows(list));
        open(list, 0);
        assertEquals(Arrays.asList("Dancing Queen", "Knowing Me"), rows(list));
        assertEquals("Abba > Arrival", ((TextView) screen.findViewById(R.id.subBarText)).getText().toString());
        // Checks Dancing Queen on its own.
        check(list, 0);
        // The home button steps up one level, as the album list asserted next shows.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Arrays.asList("Arrival", "Gold"), rows(list));
        // the whole album, its first song a second time
        check(list, 0);
        screen.onBackPressed();
        assertEquals(Arrays.asList("Abba", "Queen"), rows(list));
        // Done is pressed at the artist level; the picks made at deeper levels must still be in
        // the result.
        screen.findViewById(R.id.btnDone).performClick();

        assertTrue(screen.isFinishing());
        JSONArray songs = returnFromPicker();
        assertEquals(2, songs.length());
        JSONObject first = songs.getJSONObject(0);
        assertEquals("Abba", first.getString("artist"));
        assertEquals("Arrival", first.getString("albumTitle"));
        assertEquals("Dancing Queen", first.getString("title"));
        assertEquals("180000", first.getString("duration"));
        assertEquals("Knowing Me", songs.getJSONObject(1).getString("title"));
        // Different paths show two distinct media rows, not one song returned twice.
        assertTrue(!first.getString("path").equals(songs.getJSONObject(1).getString("path")));
        // Every cursor opened while browsing and finishing must be closed by now.
        assertEquals(0, CountingMedia.open);
    }

    @Test
    public void noMusicClosesTheScreenAndPicksNothing() throws Exception {
        MediaActivity screen = pickMusic();

        // With no songs inserted the picker shows a dialog; confirming it and idling the looper
        // must finish the screen and give the callback an empty array.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(0, returnFromPicker().length());
    }
}
