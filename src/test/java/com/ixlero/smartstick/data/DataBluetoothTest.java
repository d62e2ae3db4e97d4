/*
 * Checks DataBluetooth decoding of a full 20-byte packet. A 9-byte array must give zeros for all
 * six fields, and the values must survive ToJSON and the copy constructor.
 */
package com.ixlero.smartstick.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBluetoothTest {
	static void assertData(DataBluetooth d, long temperature, long level, long walking, long walkingLevel,
			long battery, long sos) {
		assertEquals(temperature, d.Temperature());
		assertEquals(level, d.TemperatureLevel());
		assertEquals(walking, d.Walking());
		assertEquals(walkingLevel, d.WalkingLevel());
		assertEquals(battery, d.Battery());
		assertEquals(sos, d.SOS());
	}

	@Test
	public void publicCalls() {
		byte[] packet = { 2, (byte) 0xFF, '-', 12, 2, 0x01, 0x2C, 1, 80, 1, 0, 0, 0, 0, 0, 0, 0, 0, 9, 3 };
		DataBluetooth d = new DataBluetooth(packet);
		assertData(d, -12, 2, 300, 1, 80, 1);
		// With the sign byte set to '+' and the next byte set to 200, the temperature must read
		// 200 rather than -56, so that byte is read unsigned.
		packet[2] = '+';
		packet[3] = (byte) 200;
		assertEquals(200, new DataBluetooth(packet).Temperature());

		assertData(new DataBluetooth(new byte[9]), 0, 0, 0, 0, 0, 0);

		// Feeding ToJSON's output back into the constructor must reproduce all six values.
		assertData(new DataBluetooth(d.ToJSON()), -12, 2, 300, 1, 80, 1);
		assertData(new DataBluetooth(d), -12, 2, 300, 1, 80, 1);
	}
}
