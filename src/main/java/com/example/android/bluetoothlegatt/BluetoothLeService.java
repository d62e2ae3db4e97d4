/*
 * Keeps one GATT connection to the stick and turns its callbacks into app-wide broadcasts.
 * initialize must set the adapter before connect can succeed. connect closes any earlier
 * BluetoothGatt first, so mBluetoothGatt holds at most one connection. Once connected, the
 * callback starts service discovery. When services are found, notifications are switched on for
 * each notifying characteristic of the serial service, and then ACTION_GATT_SERVICES_DISCOVERED is
 * sent. Reads and notifications both arrive as ACTION_DATA_AVAILABLE with the raw bytes, a string
 * made from them and the characteristic UUID.
 */
package com.example.android.bluetoothlegatt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Service for managing connection and data communication with the stick, a GATT server hosted
 * on a Bluetooth LE device. Every event is broadcast under the norbeza.test.bluetooth.le actions.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();
	public static final String PREFIX = "norbeza.test.bluetooth.le.";

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// A failed status sends the error broadcast but does not stop the method, so a failure
			// that ends disconnected sends both the error and the disconnected broadcasts.
			if (status != BluetoothGatt.GATT_SUCCESS)
				broadcastUpdate(PREFIX + "ACTION_GATT_CONNECT_ERROR");
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(PREFIX + "ACTION_GATT_CONNECTED");
				// The logged boolean only says whether discovery was started; its result arrives
				// later in onServicesDiscovered.
				Log.i(TAG, "Attempting to start service discovery: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(PREFIX + "ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(PREFIX + "ACTION_GATT_SERVICES_DISCOVER_ERROR");
				return;
			}
			// When the stick has no serial service, no notification is enabled, but the discovered
			// broadcast below is still sent.
			BluetoothGattService spp = gatt.getService(UUID.fromString(SampleGattAttributes.SPP_UUID));
			if (spp != null) {
				for (BluetoothGattCharacteristic c : spp.getCharacteristics()) {
					// Only characteristics with the notify bit are subscribed, so a write-only
					// characteristic of the same service is skipped.
					if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
						setCharacteristicNotification(c, true);
				}
			}
			broadcastUpdate(PREFIX + "ACTION_GATT_SERVICES_DISCOVERED");
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A failed read is dropped without any broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcastData(characteristic);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic);
		}
	};

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	private void broadcastData(BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		Intent intent = new Intent(PREFIX + "ACTION_DATA_AVAILABLE");
		intent.putExtra(PREFIX + "EXTRA_DATA_RAW", data);
		// A null value gives a null raw extra and an empty string; otherwise the bytes are decoded
		// with the platform default charset.
		intent.putExtra(PREFIX + "EXTRA_DATA_STRING", data == null ? "" : new String(data));
		intent.putExtra(PREFIX + "UUID_STRING", characteristic.getUuid().toString());
		sendBroadcast(intent);
	}

	/**
	 * Works only within the same process: the binder hands back the service object itself, which
	 * callers then call directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returns false when the phone has no Bluetooth.
	 */
	public boolean initialize() {
		// If no manager is returned, the adapter keeps its earlier value, which is null on a first
		// call, so initialize returns false.
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null)
			mBluetoothAdapter = manager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Drops any earlier connection and connects to the device anew. The result is reported
	 * asynchronously through the broadcasts.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// The earlier GATT client is closed before it is replaced; without this it would stay open
		// with no reference left to close it.
		close();
		// With autoConnect false, this is a direct connection attempt; its outcome comes only
		// through mGattCallback.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection to " + address);
		// True only means the attempt was started, not that the stick is connected.
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		// The GATT object is kept, so the callback can still report the disconnection and a later
		// close still releases it.
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	public void close() {
		if (mBluetoothGatt == null)
			return;
		mBluetoothGatt.close();
		// Clearing the field turns later calls into no-ops and makes a second close return early.
		mBluetoothGatt = null;
	}

	/**
	 * Null before the first connect and after close.
	 */
	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null)
			mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Also writes the characteristic's client configuration, without which the stick sends no
	 * notification.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null)
			return;
		// If the stick has no client configuration descriptor, only this local switch is set.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}
}
