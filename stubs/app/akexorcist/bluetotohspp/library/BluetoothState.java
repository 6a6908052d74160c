/*
 * Stand-in for the Bluetooth SPP library's BluetoothState, which no registry here serves: only the
 * constants that MainActivity and this replacement use.
 */
package app.akexorcist.bluetotohspp.library;

public class BluetoothState {
    /** The service is not set up, or was stopped. */
    public static final int STATE_NONE = 0;
    /** The service runs with no connection. */
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTED = 3;

    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;

    /** Extra of DeviceList's result that BluetoothSPP.connect reads. */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
