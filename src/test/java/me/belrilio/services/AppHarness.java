/*
 * Drives the Cordova app from tests without a page. It launches MainActivity, searches the
 * window's view tree for the Cordova web view, and sends actions straight to the plugins its
 * plugin manager holds, each answer collected in a Recorder. sql opens the user database once
 * through SQLitePlugin, then runs single statements as one-query batches; storeEvent and
 * storedEvent build on it. close has to run after each test so that queued database work finishes
 * before the next one.
 */
package me.belrilio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import io.liteglue.SQLitePlugin;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.belrilio.alarm.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the JavaScript side of the Cordova app: starts MainActivity as the launcher does, takes
 * the plugins that Cordova created, calls them as cordova.exec does and keeps events_table rows
 * through SQLitePlugin.
 */
class AppHarness {
    final MainActivity activity;
    final CordovaWebView appView;
    private boolean databaseOpen = false;

    AppHarness() {
        this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    AppHarness(Intent launchIntent) {
        // setup runs create, start and resume, so Cordova has created its plugins before the web
        // view is looked up.
        activity = Robolectric.buildActivity(MainActivity.class, launchIntent).setup().get();
        appView = findWebView(activity.getWindow().getDecorView()).getCordovaWebView();
    }

    static SystemWebView findWebView(View view) {
        if (view instanceof SystemWebView) {
            return (SystemWebView) view;
        }
        // Depth-first search; the condition fails at once for a view that is not a ViewGroup, so a
        // leaf that is not the web view gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SystemWebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    /** cordova.exec(ok, fail, service, action, args) */
    Recorder exec(String service, String action, Object... args) throws JSONException {
        Recorder recorder = new Recorder();
        JSONArray jsonArgs = new JSONArray();
        for (Object arg : args) {
            jsonArgs.put(arg);
        }
        // handled keeps execute's return value, false for an unknown action; the answers arrive in
        // the recorder, possibly later and from another thread.
        recorder.handled = plugin(service).execute(action, jsonArgs, recorder);
        return recorder;
    }

    /** Runs one statement in the user database; returns its result object. */
    JSONObject sql(String sql, Object... params) throws JSONException {
        if (!databaseOpen) {
            // next waits for the open to finish before the first statement; later calls reuse the
            // open database.
            exec("SQLitePlugin", "open", new JSONObject().put("name", "belrilioUserData.db").put("location", 1)).next();
            databaseOpen = true;
        }
        JSONArray jsonParams = new JSONArray();
        for (Object param : params) {
            jsonParams.put(param);
        }
        JSONObject query = new JSONObject().put("qid", 1).put("sql", sql).put("params", jsonParams);
        JSONObject batch = new JSONObject()
                .put("dbargs", new JSONObject().put("dbname", "belrilioUserData.db"))
                .put("executes", new JSONArray().put(query));
        // The batch answer is an array with one entry per query, so entry 0 is this statement's
        // outcome. Any type other than success fails the test, with the whole answer as the
        // message.
        JSONObject answer = new JSONArray(exec("SQLitePlugin", "executeSqlBatch", batch).next().getMessage()).getJSONObject(0);
        assertEquals(answer.toString(), "success", answer.getString("type"));
        return answer.getJSONObject("result");
    }

    void storeEvent(JSONObject event) throws JSONException {
        // IF NOT EXISTS creates the table on the first store and does nothing on later ones.
        sql("CREATE TABLE IF NOT EXISTS events_table (uid TEXT PRIMARY KEY, data TEXT)");
        // uid is the primary key, so storing the same id twice fails the INSERT and the test.
        sql("INSERT INTO events_table (uid, data) VALUES (?, ?)", event.getString("id"), event.toString());
    }

    JSONObject storedEvent(String id) throws JSONException {
        JSONObject result = sql("SELECT data FROM events_table WHERE uid = ?", id);
        // Takes the first row; an id with no row makes getJSONArray or getJSONObject throw
        // JSONException.
        return new JSONObject(result.getJSONArray("rows").getJSONObject(0).getString("data"));
    }

    /**
     * Lets the database thread finish what the jobs queued (a row update queues its UPDATE from
     * its SELECT's callback), then closes every database: SQLitePlugin keeps them open statically.
     */
    void close() throws JSONException {
        if (databaseOpen) {
            sql("SELECT 1");
            sql("SELECT 1");
        }
        new SQLitePlugin().onDestroy();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds, failing with what was awaited once time runs
        // out.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    /** Records what the plugin sends back, from any thread. */
    static class Recorder extends CallbackContext {
        /**
         * A blocking queue, because the plugin may answer from a worker thread while the test
         * waits in next.
         */
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
        boolean handled;

        Recorder() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        PluginResult next() {
            try {
                // Waits up to 10 seconds, so a plugin that never answers fails the test instead of
                // hanging it.
                PluginResult result = results.poll(10, TimeUnit.SECONDS);
                assertNotNull("no answer from the plugin", result);
                return result;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        /** The next answer's message as JSON; Gson-made answers come as a JSON string. */
        JSONObject nextJson() throws JSONException {
            PluginResult result = next();
            // Only OK answers are accepted; getStatus gives the status as its ordinal.
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            String message = result.getMessage();
            // A message that starts with a quote is a JSON string literal holding the object.
            // Wrapping it in brackets lets JSONArray unescape it, and the string inside is then
            // parsed as the object.
            return new JSONObject(message.startsWith("\"") ? new JSONArray("[" + message + "]").getString(0) : message);
        }
    }
}
