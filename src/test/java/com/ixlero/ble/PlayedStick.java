/*
 * Robolectric is set up so that binding BluetoothLeService returns a real instance's binder,
 * letting the app code and the test share one service. The shadow adapter is enabled, and the
 * serial service gets a write characteristic and a notify-only one. answer, send and written all
 * act on the service's current GATT, so each must follow a connect. idle runs the main looper so
 * that posted work and broadcasts finish before assertions.
 */
package com.ixlero.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.os.Looper;

import com.example.android.bluetoothlegatt.BluetoothLeService;
import com.example.android.bluetoothlegatt.PacketBluetooth;
import com.example.android.bluetoothlegatt.SampleGattAttributes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * The test's part: Android binding the real BluetoothLeService, and the stick answering its GATT
 * connection and notifying packets on its serial service.
 */
public class PlayedStick {
	public static final String ADDRESS = "00:11:22:33:44:55";
	public final BluetoothLeService service;
	final BluetoothGattService spp = new BluetoothGattService(UUID.fromString(SampleGattAttributes.SPP_UUID),
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	/**
	 * Found by the service only because PROPERTY_NOTIFY is set; it is neither of the UUIDs in
	 * SampleGattAttributes.
	 */
	final BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(
			UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

	public PlayedStick() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(BluetoothLeService.class);
		// Any bind to this component name returns this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(null));
		// An enabled adapter keeps the screens from asking to turn Bluetooth on and lets scanning
		// start.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		spp.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.SPP_UUID_W),
				BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		spp.addCharacteristic(notifying);
	}

	/** Answers the phone's newest connection attempt: connected, then its services found. */
	public BluetoothGatt answer() {
		BluetoothGatt gatt = service.getBluetoothGatt();
		// The service is added before the connection is reported, so the discovery that the
		// connection starts finds it and subscribes the notifying characteristic.
		shadowOf(gatt).addDiscoverableService(spp);
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle();
		return gatt;
	}

	public void send(byte[] packet) {
		notifying.setValue(packet);
		BluetoothGatt gatt = service.getBluetoothGatt();
		// Calls the service's own callback, just as a real notification would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifying);
		idle();
	}

	public byte[] written() {
		return shadowOf(service.getBluetoothGatt()).getLatestWrittenBytes();
	}

	/** A stick data packet: command 255 and the 17-byte body that DataBluetooth reads. */
	public static byte[] dataPacket(int temperature, int walking, int battery, int sos) {
		// The 17-byte body holds '+', the temperature, 3, the walking count's high and low bytes,
		// 1, the battery, the sos flag and nine zeros; for example, walking 5432 is 0x1538 and
		// becomes 0x15, 0x38.
		byte[] body = { '+', (byte) temperature, 3, (byte) (walking >> 8), (byte) walking, 1, (byte) battery,
				(byte) sos, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		return new PacketBluetooth().CommandAndBody(new byte[] { (byte) 0xFF }, body).Packet();
	}

	public static void idle() {
		// Runs the main looper's tasks that are due now; delayed tasks such as connection timeouts
		// wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
