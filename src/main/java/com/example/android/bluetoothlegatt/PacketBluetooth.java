package com.example.android.bluetoothlegatt;

/**
 * One packet to or from the stick: a start byte, the command byte, the body and an end byte.
 * A data packet's 17-byte body makes 20 bytes, the body at indexes 2 to 18.
 */
public class PacketBluetooth {
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;

	private byte[] command = new byte[] { 0 };
	private byte[] body = new byte[0];

	/**
	 * A null body makes a packet with no body.
	 */
	public PacketBluetooth CommandAndBody(byte[] command, byte[] body) {
		this.command = command;
		this.body = body == null ? new byte[0] : body;
		return this;
	}

	public byte[] Packet() {
		byte[] packet = new byte[command.length + body.length + 2];
		packet[0] = STX;
		System.arraycopy(command, 0, packet, 1, command.length);
		System.arraycopy(body, 0, packet, 1 + command.length, body.length);
		packet[packet.length - 1] = ETX;
		return packet;
	}

	/**
	 * Returns false, and keeps what it held, when the bytes are not a whole packet.
	 */
	public boolean fromArray(byte[] data) {
		if (data == null || data.length < 3 || data[0] != STX || data[data.length - 1] != ETX)
			return false;
		command = new byte[] { data[1] };
		body = new byte[data.length - 3];
		System.arraycopy(data, 2, body, 0, body.length);
		return true;
	}

	/**
	 * The command byte as an unsigned decimal: 0xFF gives "255".
	 */
	public String Command() {
		return String.valueOf(command[0] & 0xff);
	}

	public String Value() {
		return new String(body);
	}
}
