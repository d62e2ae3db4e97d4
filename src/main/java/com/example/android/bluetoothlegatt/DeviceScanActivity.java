/*
 * Runs a Bluetooth LE scan while the screen is in front, stopping it after SCAN_PERIOD, on pause,
 * or when a device is picked. mDevices and the list adapter grow in step, so a row's position
 * indexes its device. Scan results are moved to the main thread before either list is touched.
 * Without an adapter the screen finishes at once. If Bluetooth is off, the user is asked to enable
 * it, and a refusal finishes the screen.
 */
package com.example.android.bluetoothlegatt;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixlero.ble.BluetoothLoiterManager;
import com.ixlero.common.LocalDatabase;
import com.ixlero.common.MyApplication;

import java.util.ArrayList;

/**
 * Scans for Bluetooth LE devices and lists each once. A tap makes the device the stick; a long
 * press opens DeviceControlActivity for it.
 */
public class DeviceScanActivity extends ListActivity {
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Milliseconds, because it is passed to postDelayed.
	 */
	private static final long SCAN_PERIOD = 10000;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Parallel to mAdapter: row i of the list shows mDevices.get(i).
	 */
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mAdapter;
	/**
	 * Bound to the main looper, so stopScan runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			finish();
			return;
		}
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(mAdapter);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = mDevices.get(position);
				Intent intent = new Intent(DeviceScanActivity.this, DeviceControlActivity.class);
				intent.putExtra(DeviceControlActivity.EXTRAS_DEVICE_NAME, device.getName());
				intent.putExtra(DeviceControlActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
				// Scanning stops before leaving, because onPause would stop it only later.
				scanLeDevice(false);
				startActivity(intent);
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While Bluetooth is off, no scan starts here. After the user enables it, the onResume
		// that follows the result starts the scan.
		if (!mBluetoothAdapter.isEnabled())
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		else
			scanLeDevice(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a refusal finishes the screen; RESULT_OK leaves the scan to the next onResume.
		if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK)
			finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String address = mDevices.get(position).getAddress();
		scanLeDevice(false);
		((MyApplication) getApplication()).localDb.SetEnvironmentValue(LocalDatabase.KEY_ENV_BT_MAC, address);
		BluetoothLoiterManager.GetInstance().Connect(address);
		finish();
	}

	private final Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	private void scanLeDevice(boolean enable) {
		// Any pending stop is removed first, so repeated starts never stack timers, and each start
		// gets a fresh 10 second window.
		mHandler.removeCallbacks(stopScan);
		if (enable) {
			mHandler.postDelayed(stopScan, SCAN_PERIOD);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// BluetoothDevice equality compares addresses, so a device reported twice adds
					// only one row.
					if (mDevices.contains(device))
						return;
					mDevices.add(device);
					mAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			});
		}
	};
}
