/*
 * Stand-in for the Bluetooth SPP library's BluetoothSPP, which no registry here serves: connects to
 * a device's serial port over RFCOMM and hands each text line it sends to the data listener. Only
 * outgoing connections are made. Listeners are called on the main thread.
 */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BluetoothSPP {
    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);
        void onDeviceDisconnected();
        void onDeviceConnectionFailed();
    }

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler main;
    private OnDataReceivedListener dataListener;
    private BluetoothConnectionListener connectionListener;
    private boolean serviceSetUp;
    private int state = BluetoothState.STATE_NONE;
    private BluetoothSocket socket;

    public BluetoothSPP(Context context) {
        main = new Handler(context.getMainLooper());
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void setupService() {
        serviceSetUp = true;
    }

    /** The flag is taken for the callers' sake: with outgoing connections only, it changes nothing. */
    public void startService(boolean flag) {
        state = BluetoothState.STATE_LISTEN;
    }

    public boolean isServiceAvailable() {
        return serviceSetUp;
    }

    public int getServiceState() {
        return state;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    /** Connects off the main thread to the device whose address DeviceList returned. */
    public void connect(Intent data) {
        BluetoothDevice device =
                adapter.getRemoteDevice(data.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS));
        new Thread(() -> run(device)).start();
    }

    private void run(BluetoothDevice device) {
        BluetoothSocket s = null;
        try {
            s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            s.connect();
        } catch (IOException e) {
            close(s);
            main.post(() -> connectionListener.onDeviceConnectionFailed());
            return;
        }
        synchronized (this) {
            socket = s;
            state = BluetoothState.STATE_CONNECTED;
        }
        main.post(() -> connectionListener.onDeviceConnected(device.getName(), device.getAddress()));
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String message = line;
                main.post(() -> dataListener.onDataReceived(
                        message.getBytes(StandardCharsets.UTF_8), message));
            }
        } catch (IOException e) {
            // The connection is gone; the device dropped it, or disconnect() closed it.
        }
        release(s);
    }

    /** Closes s if it is still the live connection, and tells the connection listener. */
    private synchronized void release(BluetoothSocket s) {
        if (s == null || s != socket) {
            return;
        }
        socket = null;
        state = BluetoothState.STATE_LISTEN;
        close(s);
        main.post(() -> connectionListener.onDeviceDisconnected());
    }

    private static void close(BluetoothSocket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // Nothing more to release.
        }
    }

    public void disconnect() {
        release(socket);
    }

    public void stopService() {
        disconnect();
        serviceSetUp = false;
        state = BluetoothState.STATE_NONE;
    }
}
