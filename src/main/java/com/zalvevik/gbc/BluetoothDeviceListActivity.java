/*
 * Shows the paired Bluetooth devices and then each new device that discovery finds in one list. It
 * returns the tapped device's address as EXTRA_DEVICE_ADDRESS with RESULT_OK. Discovery runs from
 * creation until a device is chosen or the screen is destroyed.
 */
package com.zalvevik.gbc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

// Lists the paired Bluetooth devices and those discovery finds; returns the chosen one's address.
public class BluetoothDeviceListActivity extends AppCompatActivity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter bluetooth;
	private ArrayAdapter<String> adapter;
	/**
	 * Kept parallel to the adapter's rows, because both are added together, so a row's position
	 * indexes its address.
	 */
	private final List<String> addresses = new ArrayList<>();

	private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null) {
				addDevice(device);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.bluetooth_choose_device);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> onDeviceChosen(addresses.get(position)));
		setContentView(list);

		bluetooth = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : bluetooth.getBondedDevices()) {
			addDevice(device);
		}
		// The receiver is registered before discovery starts, so no device that is found is
		// missed.
		registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		bluetooth.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bluetooth.cancelDiscovery();
		// Unregistering here stops late discovery broadcasts from reaching a destroyed activity.
		unregisterReceiver(foundReceiver);
	}

	private void addDevice(BluetoothDevice device) {
		// Discovery may report a paired device or the same device more than once.
		String address = device.getAddress();
		// Devices are told apart by address, because names can be missing or shared.
		if (!addresses.contains(address)) {
			addresses.add(address);
			String name = device.getName();
			adapter.add((name != null) ? name + "\n" + address : address);
		}
	}

	private void onDeviceChosen(String address) {
		// Discovery is stopped before returning, since it keeps running otherwise.
		bluetooth.cancelDiscovery();
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, address));
		finish();
	}
}
