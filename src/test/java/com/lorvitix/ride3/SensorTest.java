/*
 * Runs MainActivity end to end against a Robolectric Bluetooth sensor. A bonded device is set up
 * before launch and picked through the stub DeviceList. Its socket is fed text lines, which the
 * stub BluetoothSPP reads on its own thread and posts to the main thread. Because results arrive
 * asynchronously, tests poll with await, which also idles the main looper, and they read stored
 * rides through a second, read-only connection. No rows may appear after destroy or without a
 * ride.
 */
package com.lorvitix.ride3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.akexorcist.bluetotohspp.library.DeviceList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Connect, disconnect, live readings and ride recording, through a paired sensor. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothSocket socket;
    /** A connection of its own, as the timer thread closes and reopens the app's. */
    private SQLiteDatabase db;

    @Before
    public void launch() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice sensor = adapter.getRemoteDevice(ADDRESS);
        shadowOf(sensor).setName("Sensor");
        // The sensor is the only bonded device, so it is row 0 in DeviceList.
        shadowOf(adapter).setBondedDevices(Collections.singleton(sensor));
        // Made with the stub's serial UUID. The tests close it or write into it and expect the
        // app's connection to feel that, so they take it to be the socket the stub's connect
        // thread gets.
        socket = sensor.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        db = SQLiteDatabase.openDatabase(activity.getDatabasePath("InnerDatabase(SQLite).db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
    }

    /** Waits up to 10 s for done, running what the app posts to the main thread meanwhile. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 polls with 20 ms sleeps give the 10 s. Idling first lets tasks the stub posted run
        // before done is checked.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Connect → DeviceList → the paired sensor picked there → its result back to MainActivity. */
    private void pickSensor() {
        activity.findViewById(R.id.btnConnect).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        DeviceList list = Robolectric.buildActivity(DeviceList.class, started.intent).setup().get();
        // DeviceList sets the ListView as its whole content, so it is the content frame's first
        // child.
        ListView devices = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        devices.performItemClick(null, 0, 0);
        // Hands MainActivity the picked address as if DeviceList had returned, so it can connect
        // to that device.
        shadowOf(activity).receiveResult(started.intent, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
    }

    private void connect() throws InterruptedException {
        pickSensor();
        // The toast naming the device and its address follows onDeviceConnected, which the stub
        // posts once the socket is connected.
        await(() -> ("연결됨 Sensor\n" + ADDRESS).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** End → the disconnect is heard and the ride ends with a closing row, led off. */
    private void end() throws InterruptedException {
        // Counted before the click, so the closing row is measured against the rows the ride
        // already wrote.
        int rows = rows().getCount();
        activity.btnEnd.performClick();
        await(() -> "연결 해제 ".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> rows().getCount() == rows + 1
                && resId(activity.led.getDrawable()) == R.drawable.l_off);
    }

    private void feed(String line) throws Exception {
        // The stub reads with readLine, so the newline ends the line and each call becomes one
        // data callback.
        shadowOf(socket).getInputStreamFeeder().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private Cursor rows() {
        return db.query(DataBases.CreateDB._TABLENAME0, null, null, null, null, null, null);
    }

    /**
     * Which image a view shows is compared by the resource it was made from.
     */
    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    private void assertButtons(boolean connected) {
        View connect = activity.findViewById(R.id.btnConnect);
        assertEquals(!connected, connect.isEnabled());
        assertEquals(connected ? R.drawable.blt_2 : R.drawable.blt_1, resId(connect.getBackground()));
        assertEquals(connected, activity.btnEnd.isEnabled());
        assertEquals(connected ? R.drawable.blt_3 : R.drawable.blt_4,
                resId(activity.btnEnd.getBackground()));
    }

    @Test
    public void connectsToThePickedSensor() throws Exception {
        connect();
        assertButtons(true);
    }

    @Test
    public void failedConnectionLeavesConnectReady() throws Exception {
        // Closed before picking, so the stub's connect throws and only the failure listener is
        // called.
        socket.close();
        pickSensor();
        await(() -> "연결 실패".equals(ShadowToast.getTextOfLatestToast()));
        assertButtons(false);
    }

    @Test
    public void endDisconnectsAndResetsTheButtons() throws Exception {
        connect();
        end();
        assertButtons(false);
    }

    @Test
    public void readingsAreShownAndMalformedLinesSkipped() throws Exception {
        connect();
        feed("100,30,40");
        await(() -> "100".equals(text(activity.RPM)));
        // For 100,30,40 the expected count4 is 70, and for 80,65,50 it is 35, which is 100 minus
        // the second field in both.
        assertEquals(Arrays.asList("36", "30", "70", "+10"), Arrays.asList(text(activity.SP),
                text(activity.count1), text(activity.count4), text(activity.count3)));
        feed("80,65,50");
        await(() -> "80".equals(text(activity.RPM)));
        assertEquals(Arrays.asList("28", "65", "35", "0"), Arrays.asList(text(activity.SP),
                text(activity.count1), text(activity.count4), text(activity.count3)));

        feed("abc");
        feed("100,x,40");
        // Each malformed line is expected to log one exception under the MainActivity tag. Two
        // such logs show both lines were handled before the checks run.
        await(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.throwable != null).count() == 2);
        assertEquals(Arrays.asList("80", "28", "65", "0"), Arrays.asList(text(activity.RPM),
                text(activity.SP), text(activity.count1), text(activity.count3)));
        // RPM2, W2 and H2 still hold the last good reading's three fields.
        assertEquals(Arrays.asList("80", "65", "50"),
                Arrays.asList(activity.RPM2, activity.W2, activity.H2));

        feed("0,50,50");
        await(() -> "0".equals(text(activity.RPM)));
        end();
    }

    @Test
    public void rideIsRecordedFromItsFirstTickToItsEnd() throws Exception {
        connect();
        feed("100,30,40");
        await(() -> rows().getCount() == 1
                && shadowOf(activity.soundPool).wasResourcePlayed(R.raw.beep)
                && resId(activity.led.getDrawable()) == R.drawable.l_on);
        Cursor row = rows();
        row.moveToFirst();
        // Columns 1 to 7 hold the same seven values, in the same order, as insertColumn took in
        // DbOpenHelperTest, with Tm 00:00 for the first tick.
        assertEquals(Arrays.asList("00", "100", "36", "0", "00:00", "30", "40"), Arrays.asList(
                row.getString(1), row.getString(2), row.getString(3), row.getString(4),
                row.getString(5), row.getString(6), row.getString(7)));
        end();
    }

    @Test
    public void timerTicksChangeTheLedOnlyOnTheMainThread() throws Exception {
        connect();
        feed("100,30,40");
        await(() -> "100".equals(text(activity.RPM)));
        // The timer thread has had time to tick, but without idling the main looper the led stays
        // off.
        Thread.sleep(1500);
        assertEquals(R.drawable.l_off, resId(activity.led.getDrawable()));
        shadowOf(Looper.getMainLooper()).idle();
        // The led change was posted to the main thread and shows once it runs.
        assertEquals(R.drawable.l_on, resId(activity.led.getDrawable()));
        end();
    }

    @Test
    public void destroyedScreenStopsCountingAndSaving() throws Exception {
        connect();
        feed("100,30,40");
        await(() -> rows().getCount() == 1);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Long enough for more ticks, yet the row count must stay at one.
        Thread.sleep(2500);
        assertEquals(1, rows().getCount());
    }

    @Test
    public void appLeftAloneSavesNoRow() throws Exception {
        // No sensor is connected, so eight seconds pass with nothing written.
        Thread.sleep(8000);
        assertEquals(0, rows().getCount());
    }
}
