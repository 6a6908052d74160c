/*
 * Checks MainActivity's start-up against Robolectric shadows. It covers the views the activity
 * binds, the keep-screen-on flag and the ride time it shows from the newest stored row. It also
 * covers how the activity reacts to a missing adapter, to Bluetooth being off and to the user's
 * answer to the enable request, and it checks setTextLength padding.
 */
package com.lorvitix.ride3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.WindowManager;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Start, Bluetooth on and text padding. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity launch(boolean bluetoothOn) {
        // The adapter state is set before the activity is built, so its start-up checks see it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startFindsViewsKeepsScreenOnAndShowsNewestRideTime() {
        MainActivity first = launch(true);
        for (View view : new View[]{first.findViewById(R.id.btnConnect), first.btnEnd, first.led,
                first.Tm, first.RPM, first.SP, first.count1, first.count3, first.count4}) {
            assertNotNull(view);
        }
        assertTrue((first.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("", first.Tm.getText().toString());

        // The row is written through a separate helper on the same database, and a fresh launch
        // must pick its time up.
        new DbOpenHelper(first).open().insertColumn("00", "80", "28", "0", "03:15", "50", "50");
        assertEquals("03:15", launch(true).Tm.getText().toString());
    }

    @Test
    public void startWithoutBluetoothAdapterFinishes() {
        // Robolectric then gives a null default adapter, the case the app must treat as no
        // Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("블루투스 사용 불가", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffIsEnabledOnRequestThenTheServiceRuns() throws Exception {
        MainActivity activity = launch(false);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(BluetoothState.REQUEST_ENABLE_BT, request.requestCode);
        // bt is private, so reflection reads it; before the enable answer arrives, setupService
        // has not run yet.
        java.lang.reflect.Field bt = MainActivity.class.getDeclaredField("bt");
        bt.setAccessible(true);
        assertFalse(((BluetoothSPP) bt.get(activity)).isServiceAvailable());

        // A RESULT_OK answer to REQUEST_ENABLE_BT is expected to set the service up and keep the
        // activity open.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(((BluetoothSPP) bt.get(activity)).isServiceAvailable());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bluetoothRefusedFinishes() {
        MainActivity activity = launch(false);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth was not enabled.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setTextLengthPadsShortTextOnly() {
        MainActivity activity = launch(true);
        assertEquals("ab   ", activity.setTextLength("ab", 5));
        // Text already longer than the length comes back whole, not cut.
        assertEquals("abcdef", activity.setTextLength("abcdef", 3));
    }
}
