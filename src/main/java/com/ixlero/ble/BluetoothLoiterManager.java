/*
 * A process-wide singleton that binds BluetoothLeService to the application, listens to its
 * broadcasts and keeps one LoiterSensorInfo, the stick, whose address comes from the local
 * database. Context must be called first: it sets app, registers the receiver and binds the
 * service. Once bound, the service is handed to the stick and the saved address is connected.
 * Broadcasts update the stick's connection flag and app.bBTConnected, notify the top screen, pass
 * the GATT on after discovery and feed raw packets to the stick.
 */
package com.ixlero.ble;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.example.android.bluetoothlegatt.BluetoothLeService;
import com.ixlero.common.LocalDatabase;
import com.ixlero.common.MyApplication;
import com.ixlero.smartstick.ActivityMain;

import java.util.ArrayList;

/**
 * Keeps the app's one stick connected through BluetoothLeService and hands its packets on.
 */
public class BluetoothLoiterManager {
	private static final String PREFIX = BluetoothLeService.PREFIX;
	/**
	 * Created lazily by GetInstance and never replaced afterwards.
	 */
	private static BluetoothLoiterManager instance;

	MyApplication app;
	BluetoothLeService mBluetoothLeService;
	LoiterSensorInfo stick;
	/**
	 * Filled without duplicates by RetryBluetoothAddressInSelected and emptied by Retry.
	 */
	ArrayList<String> retryAddresses = new ArrayList<String>();

	public static BluetoothLoiterManager GetInstance() {
		if (instance == null)
			instance = new BluetoothLoiterManager();
		return instance;
	}

	/**
	 * Binds the service once for the application and connects to the saved stick once bound.
	 */
	public void Context(Context ctx) {
		// Repeated calls with the same application return here, so the receiver is registered and
		// the service bound only once; a different application resets the state below.
		if (app == ctx.getApplicationContext())
			return;
		app = (MyApplication) ctx.getApplicationContext();
		stick = null;
		mBluetoothLeService = null;
		retryAddresses.clear();

		IntentFilter filter = new IntentFilter();
		filter.addAction(PREFIX + "ACTION_GATT_CONNECTED");
		filter.addAction(PREFIX + "ACTION_GATT_DISCONNECTED");
		filter.addAction(PREFIX + "ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction(PREFIX + "ACTION_DATA_AVAILABLE");
		app.registerReceiver(mGattUpdateReceiver, filter);
		// Binding is asynchronous: mBluetoothLeService stays null until onServiceConnected runs.
		app.bindService(new Intent(app, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Built lazily from the saved address, with app already set by Context; the service passed
	 * here may still be null, and onServiceConnected passes it again.
	 */
	public LoiterSensorInfo Stick() {
		if (stick == null) {
			stick = new LoiterSensorInfo(app.localDb.GetEnvironmentValue(LocalDatabase.KEY_ENV_BT_MAC));
			stick.setContext(app);
			stick.BluetoothLeService(mBluetoothLeService);
		}
		return stick;
	}

	/**
	 * Makes the address the stick's and connects to it, under the stick's connection timeout.
	 */
	public void Connect(String address) {
		Stick().BluetoothAddress(address);
		// Before the service is bound, only the address is stored, and onServiceConnected connects
		// to it later.
		if (mBluetoothLeService == null)
			return;
		stick.FailCount(0);
		// Any earlier timeout is cancelled before a new one is armed, so at most one is pending
		// from here.
		stick.TimeoutConnectionRemoveCallbacks();
		mBluetoothLeService.connect(address);
		stick.TimeoutConnectionPostDelayed(stick.DEF_MAX_DELAY_MS);
	}

	public boolean CheckConnectionState(String address) {
		// False when no stick exists yet, when the address differs or when the stick is not
		// connected.
		return stick != null && stick.BluetoothAddress().equals(address) && stick.ConnectState();
	}

	public void RetryBluetoothAddressInSelected(String address) {
		if (!retryAddresses.contains(address))
			retryAddresses.add(address);
	}

	public void Retry() {
		// Each connect closes the previous GATT, so with several queued addresses only the last
		// attempt stays open.
		for (String address : retryAddresses) {
			Log.d("BLEdata", "Retry " + address);
			if (mBluetoothLeService != null)
				mBluetoothLeService.connect(address);
		}
		// The list is cleared even when the service was null, which drops those retries.
		retryAddresses.clear();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// A failed initialize is only logged; later connect calls then return false because
			// the adapter is null.
			if (!mBluetoothLeService.initialize())
				Log.e("BLEdata", "Unable to initialize Bluetooth");
			Stick().BluetoothLeService(mBluetoothLeService);
			// With no saved address, nothing connects until a device is chosen on the scan screen.
			if (!stick.BluetoothAddress().isEmpty())
				Connect(stick.BluetoothAddress());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
		}
	};

	private void ConnectState(boolean connected, int what) {
		Stick().ConnectState(connected);
		app.bBTConnected = connected;
		Message message = new Message();
		message.what = what;
		// The message is dropped when no screen has registered a top UI handler.
		app.SendMessageSafe(message);
	}

	/**
	 * The filter leaves out the connect-error and discovery-error actions, so this receiver never
	 * sees them.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((PREFIX + "ACTION_GATT_CONNECTED").equals(action)) {
				// Cancelling the timeout here is what keeps a made connection from being closed
				// and retried.
				Stick().TimeoutConnectionRemoveCallbacks();
				ConnectState(true, ActivityMain.DEF_BT_CONNECT);
			} else if ((PREFIX + "ACTION_GATT_DISCONNECTED").equals(action)) {
				ConnectState(false, ActivityMain.DEF_BT_DISCONNECT);
			} else if ((PREFIX + "ACTION_GATT_SERVICES_DISCOVERED").equals(action)) {
				// The GATT is handed over only after discovery, when its services are known.
				Stick().BluetoothGatt(mBluetoothLeService.getBluetoothGatt());
			} else if ((PREFIX + "ACTION_DATA_AVAILABLE").equals(action)) {
				// The raw extra can be null when the characteristic held no value.
				Stick().ReceivedData(intent.getByteArrayExtra(PREFIX + "EXTRA_DATA_RAW"));
			}
		}
	};
}
