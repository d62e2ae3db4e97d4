/*
 * Drives DeviceControlActivity under Robolectric against a PlayedStick. Before each test it
 * connects through the menu's connect action, lets the stick answer and checks the status text.
 * The tests check what a button writes, how a notified packet is listed, the disconnect and the
 * unbinding on destroy, and how a Wi-Fi setting is split into writes.
 */
package com.example.android.bluetoothlegatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlero.ble.PlayedStick;
import com.ixlero.smartstickonkr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {
	PlayedStick stick;
	ActivityController<DeviceControlActivity> screen;
	DeviceControlActivity control;
	RoboMenu menu;

	@Before
	public void connect() {
		stick = new PlayedStick();
		Intent intent = new Intent().putExtra(DeviceControlActivity.EXTRAS_DEVICE_NAME, "stick")
				.putExtra(DeviceControlActivity.EXTRAS_DEVICE_ADDRESS, PlayedStick.ADDRESS);
		// setup runs create, start and resume, so the activity binds the service before the menu
		// is used.
		screen = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
		control = screen.get();
		menu = new RoboMenu(control);
		// The options menu is built into a RoboMenu because its items use action views, whose
		// first child is the clickable button.
		control.onCreateOptionsMenu(menu);
		menuButton(R.id.menu_connect).getChildAt(0).performClick();
		// Running the main looper lets the posted connect make a GATT, which answer needs.
		PlayedStick.idle();
		stick.answer();
		assertEquals("연결됨", status());
	}

	String status() {
		return ((TextView) control.findViewById(R.id.connection_state)).getText().toString();
	}

	ViewGroup menuButton(int id) {
		return (ViewGroup) menu.findItem(id).getActionView();
	}

	@Test
	public void commandsGoToTheStickAndItsPacketsAreListed() {
		control.findViewById(R.id.btnCommand3).performClick();
		// The written bytes are STX, '3' and ETX, followed by a carriage return 0x0D.
		assertArrayEquals(new byte[] { 2, '3', 3, 0x0D }, stick.written());

		// Command 1 with body "hello" is notified, and the activity lists the body followed by a
		// newline.
		stick.send(new PacketBluetooth().CommandAndBody(new byte[] { 1 }, "hello".getBytes()).Packet());
		assertEquals("hello\n", ((TextView) control.findViewById(R.id.rTextView)).getText().toString());

		menuButton(R.id.menu_disconnect).getChildAt(0).performClick();
		PlayedStick.idle();
		assertEquals("연결 끊김", status());

		screen.destroy();
		// Destroying the screen must leave no bound service connection behind.
		assertTrue(shadowOf(control.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void wifiSettingIsSentAsThreeWrites() {
		((EditText) control.findViewById(R.id.edtAPName)).setText("ABCDEFGHIJKLMNOPQRST");
		((EditText) control.findViewById(R.id.edtPassword)).setText("secret");
		control.findViewById(R.id.radioWPA).performClick();
		control.findViewById(R.id.btnSendWifiSetting).performClick();
		// The newest write is the last of three sends and ends in a carriage return; the sent list
		// shows the password, the 20-character name cut to its first 15 characters, and then
		// "&01*".
		assertArrayEquals("&01*\r".getBytes(), stick.written());
		assertEquals("&01*\n&9secret*\n&8ABCDEFGHIJKLMNO*\n",
				((TextView) control.findViewById(R.id.sTextView)).getText().toString());
	}
}
