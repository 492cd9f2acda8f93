/*
 * Shows a list of paired and newly discovered Bluetooth devices, saves the tapped device's address
 * as the printer MAC through FragmentSettingPrinter, then closes. initDevicesList resets the
 * shared static state, fills the list from bonded devices and starts discovery, and a broadcast
 * receiver appends devices found later. Two static adapters are kept in step: mArrayAdapter holds
 * the text rows shown, and btDevices holds the device objects at the same positions, which is how
 * a clicked row maps back to a device. If Bluetooth is off, enabling is requested and the list is
 * filled in onActivityResult.
 */
package ua.com.telvolio.steeltpv;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;
import java.util.UUID;

public class BTDeviceList extends ListActivity {
    /**
     * Request code for the enable-Bluetooth dialog, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 4096;
    public final static int REQUEST_CONNECT_BT = 8960;
    /**
     * Static, so it is shared by every instance in the process; flushData resets both adapters at
     * the start of every rebuild.
     */
    private static ArrayAdapter<String> mArrayAdapter;
    private static ArrayAdapter<BluetoothDevice> btDevices;
    private static BluetoothAdapter mBluetoothAdapter;
    private static final UUID SPP_UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");
    /**
     * Returned by getSocket and closed by flushData.
     */
    private static BluetoothSocket mbtSocket = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Bluetooth device list");
        try {
            // A non-zero result means there is no adapter, or Bluetooth is off on an API level
            // below Jelly Bean. The screen then closes without registering the receiver.
            if (initDevicesList() != 0) {
                finish();
                return;
            }
        } catch (Exception ignore) {
            finish();
            return;
        }

        // Discovery results arrive as ACTION_FOUND broadcasts and are appended by mBTReceiver.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        registerReceiver(mBTReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A discovery this screen started ends with it.
        if (mBluetoothAdapter != null) mBluetoothAdapter.cancelDiscovery();
        try {
            unregisterReceiver(mBTReceiver);
        } catch (IllegalArgumentException ignore) {
            // receiver was never registered when onCreate finished early
        }
    }

    public static BluetoothSocket getSocket() {
        return mbtSocket;
    }

    /**
     * Resets all static state before a rebuild: it closes the socket, stops discovery and empties
     * both adapters. Any Throwable is swallowed, so initDevicesList always goes on.
     */
    private void flushData() {
        try{
            if(mbtSocket != null) {
                mbtSocket.close();
                mbtSocket = null;
            }
            if(mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
            }
            if(btDevices != null) {
                btDevices.clear();
                btDevices = null;
            }
            if(mArrayAdapter != null) {
                mArrayAdapter.clear();
                mArrayAdapter.notifyDataSetChanged();
                mArrayAdapter.notifyDataSetInvalidated();
                mArrayAdapter = null;
            }
            finalize();
        }catch(Throwable ignored) {}
    }

    /**
     * Returns -1 when the list cannot be built and 0 otherwise. 0 is also returned once an enable
     * request has been started; in that case the list is filled later by onActivityResult.
     */
    private int initDevicesList() {
        flushData();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter== null) {
            Toast.makeText(getApplicationContext(), "Bluetooth not found!!", Toast.LENGTH_LONG)
                    .show();
            return -1;
        }

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        mArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view;
                text.setTextColor(Color.BLACK);
                return view;
            }
        };

        setListAdapter(mArrayAdapter);

        // Below Jelly Bean this only shows a toast and gives up; from Jelly Bean on it asks the
        // user to enable Bluetooth.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Toast toast = Toast.makeText(this, "BLUETOOTH DISABLED",
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                toast.show();
                return -1;
            } else
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                    .getBondedDevices();

            try {
                if (pairedDevices.size() > 0) {

                    for (BluetoothDevice device : pairedDevices) {
                        if (btDevices == null)
                            btDevices = new ArrayAdapter<BluetoothDevice>(getApplicationContext(), android.R.layout.simple_spinner_item);
                        // getPosition compares with equals, so a device already listed is not
                        // added twice. The label and the device are added together, which keeps
                        // their positions aligned.
                        if (btDevices.getPosition(device) < 0) {
                            btDevices.add(device);
                            mArrayAdapter.add(device.getName() + "\n"
                                    + device.getAddress());
                            mArrayAdapter.notifyDataSetInvalidated();
                        }
                    }
                }
            } catch (Exception ignore) {
            }
            mBluetoothAdapter.startDiscovery();
        }

        return 0;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a granted request fills the paired list, but discovery is started whatever the
        // request code or result.
        if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK){
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            try {
                if (pairedDevices.size() > 0) {

                    for (BluetoothDevice device : pairedDevices) {
                        if (btDevices == null)
                            btDevices = new ArrayAdapter<BluetoothDevice>(getApplicationContext(), android.R.layout.simple_spinner_item);
                        if (btDevices.getPosition(device) < 0) {
                            btDevices.add(device);
                            mArrayAdapter.add(device.getName() + "\n"
                                    + device.getAddress());
                            mArrayAdapter.notifyDataSetInvalidated();
                        }
                    }
                }
            } catch (Exception ignore) {
            }
        }
        mBluetoothAdapter.startDiscovery();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, 1, Menu.NONE, "Поиск");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case 1:
                // Rebuilds the list from scratch, clearing both adapters, and restarts discovery.
                initDevicesList();
                break;
        }
        return true;
    }

    @Override
    protected void onListItemClick(final ListView l, final View v,
                                   final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        if(mBluetoothAdapter == null) {
            return;
        }
        if(mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // position indexes btDevices because it is filled in the same order as the visible labels.
        FragmentSettingPrinter.setPrinterMac(getApplicationContext(), btDevices.getItem(position).getAddress());
        finish();
    }

    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try {
                    if (btDevices == null)
                        btDevices = new ArrayAdapter<BluetoothDevice>(getApplicationContext(), android.R.layout.simple_spinner_item);
                    if (btDevices.getPosition(device) < 0) {
                        btDevices.add(device);
                        // Discovered rows end with an extra newline, unlike the paired rows.
                        mArrayAdapter.add(device.getName() + "\n"
                                + device.getAddress() + "\n");
                        mArrayAdapter.notifyDataSetInvalidated();
                    }
                } catch (Exception ignore) {
                }
            }
        }
    };
}
