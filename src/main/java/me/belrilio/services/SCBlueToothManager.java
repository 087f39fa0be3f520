/*
 * Wraps the default BluetoothAdapter to switch the radio on and off, list paired devices that
 * offer the A/V remote control profile as JSON, and ask A2DP to connect one of them. Turning the
 * radio on is asynchronous: ActivateBluetooth calls enable and then activationChecker polls once a
 * second, posting OnSuccess or OnError. Connecting takes two steps that share
 * deviceAddressToConnect: connectToDevice stores the address and requests the A2DP proxy, and
 * mProfileListener does the connect when the proxy arrives. The Handlers are built without a
 * Looper argument, so they bind to the calling thread, which must have one.
 */
package me.belrilio.services;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SCBlueToothManager {
    /**
     * Taken once at construction. Every method calls through it, so the device must have a
     * Bluetooth adapter.
     */
    private BluetoothAdapter ba;
    private BluetoothA2dp mBluetoothA2DP;
    /**
     * Reset by ActivateBluetooth and counted up once per poll in activationChecker.
     */
    private int retryCount = 0;
    private String deviceAddressToConnect = "";

    public SCBlueToothManager() {
        ba = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean IsBTActive() {
        return ba.isEnabled();
    }

    public void ActivateBluetooth(final Runnable OnSuccess, final Runnable OnError) {
        if (IsBTActive()) {
            // Even when the radio is already on, OnSuccess is posted rather than run inline, so
            // the callback always runs later on this thread's queue.
            Handler h = new Handler();
            h.post(OnSuccess);
        }
        else {
            // enable returns before the radio is up, which is why the state is polled instead of
            // checked once.
            ba.enable();
            retryCount = 0;

            Handler handler = new Handler();
            // The first check runs 1000 ms after the enable request.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activationChecker(OnSuccess, OnError);
                }
            }, 1000);
        }
    }

    public void DeactivateBluetooth() {
        ba.disable();
    }

    public boolean connectToDevice(String deviceAddress) {
        // getDevices hands out addresses with a "BELRILIO_BLUETOOTH:" prefix, stripped here. The
        // connect happens later in mProfileListener, so true only means the request was made.
        deviceAddressToConnect = deviceAddress.replaceFirst("BELRILIO_BLUETOOTH:", "");
        // The application context is used for the proxy request, so the listener does not hold on
        // to an activity.
        ba.getProfileProxy(Main.MainActivity.getApplicationContext(), mProfileListener, BluetoothProfile.A2DP);
        return true;
    }

    /**
     * Also requests the A2DP proxy, so the listener runs again and connects to any address an
     * earlier connectToDevice left behind.
     */
    public JSONArray getDevices(boolean disableWhenDone) throws JSONException
    {
        ba.getProfileProxy(Main.MainActivity.getApplicationContext(), mProfileListener, BluetoothProfile.A2DP);

        Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
        JSONArray ja = new JSONArray();
        for (BluetoothDevice bt : pairedDevices) {
            Parcelable[] uuids = bt.getUuids();
            if (uuids != null) {
                for (int i = 0; i < uuids.length; i++) {
                    // Only devices offering the A/V remote control profile
                    if (uuids[i].toString().toLowerCase().equals("0000110E-0000-1000-8000-00805F9B34FB".toLowerCase())) {
                        JSONObject jo = new JSONObject();
                        jo.put("name", bt.getName());
                        // The prefix added here is the one connectToDevice strips.
                        jo.put("address", "BELRILIO_BLUETOOTH:" + bt.getAddress());
                        // Bond state and type are stored as the platform's integer constants.
                        jo.put("bondState", bt.getBondState());
                        jo.put("type", bt.getType());
                        jo.put("uuids", Gson.get().toJson(uuids));
                        ja.put(jo);
                    }
                }
            }
        }

        // Lets a caller that only switched Bluetooth on to read the list turn it off again.
        if (disableWhenDone) {
            DeactivateBluetooth();
        }

        return ja;
    }

    /**
     * Each call counts one attempt. The first runs 1 s after enable, so OnError is posted at the
     * 20th check, about 20 s later, if the radio is still off. Any earlier check that finds it on
     * posts OnSuccess and stops polling.
     */
    private void activationChecker(final Runnable OnSuccess, final Runnable OnError) {
        retryCount++;
        if (IsBTActive()) {
            Handler h = new Handler();
            h.post(OnSuccess);
        }
        else if (retryCount >= 20) {
            Handler h = new Handler();
            h.post(OnError);
        }
        else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activationChecker(OnSuccess, OnError);
                }
            }, 1000);
        }
    }

    /**
     * When the A2DP proxy arrives, finds the paired A/V remote control device whose address equals
     * deviceAddressToConnect and asks the proxy to connect it, then closes the proxy. Failures are
     * only logged.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2DP = (BluetoothA2dp) proxy;
                Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
                for (BluetoothDevice bt : pairedDevices) {
                    Parcelable[] uuids = bt.getUuids();
                    if (uuids != null) {
                        for (int i = 0; i < uuids.length; i++) {
                            if (uuids[i].toString().toLowerCase().equals("0000110E-0000-1000-8000-00805F9B34FB".toLowerCase())) {
                                // Addresses are compared as plain strings against the value
                                // stripped in connectToDevice.
                                if (bt.getAddress().equals(deviceAddressToConnect)) {
                                    // BluetoothA2dp.connect is hidden, so it is called through reflection
                                    Method connect = null;
                                    try {
                                        connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
                                        connect.setAccessible(true);
                                        connect.invoke(mBluetoothA2DP, bt);
                                    } catch (InvocationTargetException e) {
                                        Log.w("belrilio_bluetooth", "invokation target exception");
                                    } catch (NoSuchMethodException e) {
                                        Log.w("belrilio_bluetooth", "no such method exception");
                                    } catch (IllegalAccessException e) {
                                        Log.w("belrilio_bluetooth", "illegal access exception");
                                    }
                                }
                            }
                        }
                    }
                }
                // The proxy is closed after the scan whether or not a device matched, so every
                // connect attempt needs a fresh getProfileProxy call.
                ba.closeProfileProxy(BluetoothProfile.A2DP, proxy);
            }
        }
        public void onServiceDisconnected(int profile) {
        }
    };
}
