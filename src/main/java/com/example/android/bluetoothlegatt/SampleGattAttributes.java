package com.example.android.bluetoothlegatt;

/**
 * The stick's serial (SPP over Bluetooth LE) service and the characteristic the app writes to.
 * The stick notifies its packets on the service's other characteristic.
 */
public class SampleGattAttributes {
	public static final String SPP_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
	public static final String SPP_UUID_W = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
