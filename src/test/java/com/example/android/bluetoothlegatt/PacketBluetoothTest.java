/*
 * Checks the framing. Command 0xFF with a 17-byte body makes a 20-byte packet that parses back to
 * "255" and the same body. A null body gives only STX, the command and ETX. A short array, a wrong
 * first or last byte, and null are all rejected.
 */
package com.example.android.bluetoothlegatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketBluetoothTest {
	@Test
	public void frameRules() {
		byte[] body = new byte[17];
		body[0] = 'A';
		byte[] packet = new PacketBluetooth().CommandAndBody(new byte[] { (byte) 0xFF }, body).Packet();
		assertEquals(20, packet.length);
		PacketBluetooth read = new PacketBluetooth();
		assertTrue(read.fromArray(packet));
		assertEquals("255", read.Command());
		assertEquals(new String(body), read.Value());

		byte[] bare = new PacketBluetooth().CommandAndBody(new byte[] { 7 }, null).Packet();
		assertArrayEquals(new byte[] { 2, 7, 3 }, bare);
		assertTrue(read.fromArray(bare));
		assertEquals("7", read.Command());
		assertEquals("", read.Value());

		// Two bytes are below the three-byte minimum.
		assertFalse(read.fromArray(new byte[] { 2, 3 }));
		assertFalse(read.fromArray(new byte[] { 1, 7, 3 }));
		assertFalse(read.fromArray(new byte[] { 2, 7, 4 }));
		assertFalse(read.fromArray(null));
		// The failed parses left the command from the bare packet in place.
		assertEquals("7", read.Command());
	}
}
