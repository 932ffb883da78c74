/*
 * Checks the Bluetooth device picker end to end. One device is already paired and discovery then
 * reports a new device plus the paired one again. The picker must list each address once, and
 * picking the second entry must finish with RESULT_OK and that entry's address.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceListActivityTest {
	@Test
	public void listsPairedAndDiscoveredDevicesAndReturnsTheChosenAddress() {
		// Both permissions are granted first, so the activity can read paired devices and run
		// discovery as soon as it is set up.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// This paired device is reported again by discovery below, so the count of two only holds
		// if a repeated address adds no second entry.
		shadowOf(bluetooth).setBondedDevices(
				Collections.singleton(bluetooth.getRemoteDevice("00:11:22:33:44:55")));

		ActivityController<BluetoothDeviceListActivity> controller =
				Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup();
		BluetoothDeviceListActivity activity = controller.get();
		// Discovery reports a new device and the paired one again.
		for (String address : new String[] { "66:77:88:99:AA:BB", "00:11:22:33:44:55" }) {
			// These broadcasts go through the activity's own context, so they reach whatever
			// ACTION_FOUND receiver it registered during setup().
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetooth.getRemoteDevice(address)));
		}
		// Broadcasts are delivered on the main looper, so the list only holds the found devices
		// after it idles.
		ShadowLooper.idleMainLooper();

		// The picker's list is the first child of the content view, not a view with its own id.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getCount());
		// Position 1 holds the device that was only discovered, which means the paired device is
		// listed first.
		list.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(activity).getResultIntent()
				.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}
}
