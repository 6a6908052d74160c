/*
 * Stand-in for the Bluetooth SPP library's DeviceList, which no registry here serves: lists the
 * paired devices, and picking one returns RESULT_OK with its address.
 */
package app.akexorcist.bluetotohspp.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceList extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only bonded devices are listed and no discovery is offered, unlike the library's
        // DeviceList, which can also scan for new devices.
        final List<BluetoothDevice> devices =
                new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> rows = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            rows.add(device.getName() + "\n" + device.getAddress());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS,
                    devices.get(position).getAddress()));
            finish();
        });
        setContentView(list);
    }
}
