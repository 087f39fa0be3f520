/*
 * Checks, under Robolectric, the Bluetooth actions the app exposes through AppHarness, against a
 * shadowed default adapter. start grants the two Bluetooth permissions, builds a fresh harness and
 * bonds two devices, of which only Speaker carries REMOTE_CONTROL. Each test sets the adapter
 * state, calls a "Main" action and reads the Recorder's next PluginResult. The activation tests
 * move time forward by idling the main looper. The connect test reads what the A2DP proxy received
 * through the RecordingA2dp shadow that @Config registers.
 */
package me.belrilio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.os.ParcelUuid;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.RecordingA2dp.class)
public class BluetoothTest {
    /**
     * Service UUID that marks a bonded device as one the listing should return; Phone advertises a
     * different UUID, so the listing test expects it filtered out.
     */
    private static final String REMOTE_CONTROL = "0000110E-0000-1000-8000-00805F9B34FB";

    /** Records the device that the hidden BluetoothA2dp.connect is asked to connect. */
    @Implements(BluetoothA2dp.class)
    public static class RecordingA2dp extends ShadowBluetoothA2dp {
        /**
         * Static because Robolectric creates the shadow instance itself; it holds the last device
         * handed to connect and is not reset between tests.
         */
        static BluetoothDevice connected;

        @Implementation
        protected boolean connect(BluetoothDevice device) {
            connected = device;
            return true;
        }
    }

    private AppHarness app;
    private BluetoothAdapter adapter;

    /**
     * Each stub advertises exactly one UUID, since the listing decides by the UUIDs a device
     * reports.
     */
    private static BluetoothDevice device(String address, String name, String uuid) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString(uuid)});
        return device;
    }

    @Before
    public void start() {
        // normal permissions of the manifest, granted at install on a phone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // A new harness for every test, released again in closeDatabases.
        app = new AppHarness();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
                device("00:11:22:33:44:55", "Speaker", REMOTE_CONTROL),
                device("66:77:88:99:AA:BB", "Phone", "00001105-0000-1000-8000-00805F9B34FB"))));
    }

    @After
    public void closeDatabases() throws Exception {
        app.close();
    }

    @Test
    public void devicesListsOnlyRemoteControlDevicesAndCanSwitchOff() throws Exception {
        shadowOf(adapter).setEnabled(true);

        // With the extra true argument the test expects the adapter switched off afterwards: it
        // was enabled just above, and assertFalse below requires isEnabled to be false.
        JSONArray devices = new JSONArray(app.exec("Main", "bluetoothDevices", true).next().getMessage());

        assertEquals(1, devices.length());
        JSONObject speaker = devices.getJSONObject(0);
        assertEquals("Speaker", speaker.getString("name"));
        // The address comes back prefixed with BELRILIO_BLUETOOTH:, the same form bluetoothConnect
        // is given in connectHandsTheAddressToA2dp.
        assertEquals("BELRILIO_BLUETOOTH:00:11:22:33:44:55", speaker.getString("address"));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void activatingSwitchedOffAdapterReachesSuccess() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertEquals("false", app.exec("Main", "bluetoothIsActive").next().getMessage());

        AppHarness.Recorder activate = app.exec("Main", "bluetoothActivate");
        // bluetoothActivate answers asynchronously; one virtual second on the main looper lets its
        // pending check run and see the adapter on, after which bluetoothIsActive reports true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(PluginResult.Status.OK.ordinal(), activate.next().getStatus());
        assertEquals("true", app.exec("Main", "bluetoothIsActive").next().getMessage());
    }

    @Test
    public void activationThatFailedLeavesTheNextOneItsChecks() throws Exception {
        shadowOf(adapter).setEnabled(false);
        AppHarness.Recorder failed = app.exec("Main", "bluetoothActivate");
        // the adapter does not come on
        shadowOf(adapter).setEnabled(false);
        // After 20 virtual seconds the test requires the first activation to have given up with
        // ERROR.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.next().getStatus());

        // The second activation must run its own checks after that failure: off for one second,
        // then on, and it must still report OK within the next second.
        AppHarness.Recorder activate = app.exec("Main", "bluetoothActivate");
        shadowOf(adapter).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(adapter).setEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(PluginResult.Status.OK.ordinal(), activate.next().getStatus());
    }

    @Test
    public void connectHandsTheAddressToA2dp() throws Exception {
        // Registers an A2DP proxy so the connect action reaches a BluetoothA2dp whose connect is
        // served by RecordingA2dp.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));

        // The prefixed address from the listing goes in; the assertion expects the plain hardware
        // address to reach A2DP, so the prefix is stripped first.
        app.exec("Main", "bluetoothConnect", "BELRILIO_BLUETOOTH:00:11:22:33:44:55").next();

        assertEquals("00:11:22:33:44:55", RecordingA2dp.connected.getAddress());
    }
}
