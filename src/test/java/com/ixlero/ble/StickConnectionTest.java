/*
 * End-to-end tests through ActivityMain with a PlayedStick. The first test chooses a scanned
 * device, which saves and connects it, and the main screen then shows its data. The second test
 * uses a saved stick, and the settings sound buttons write command 33 packets. The third test
 * checks that the connection timeout retries an unanswered attempt but leaves an answered one
 * open. JUnit builds a fresh instance per test, so each test gets its own PlayedStick and bound
 * service.
 */
package com.ixlero.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.android.bluetoothlegatt.DeviceControlActivity;
import com.example.android.bluetoothlegatt.DeviceScanActivity;
import com.ixlero.common.LocalDatabase;
import com.ixlero.common.MyApplication;
import com.ixlero.smartstick.ActivityMain;
import com.ixlero.smartstick.ActivitySetting;
import com.ixlero.smartstickonkr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StickConnectionTest {
	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	PlayedStick stick = new PlayedStick();

	int background(ActivityMain main, int id) {
		// Drawables are compared by the resource ID they were created from, which identifies the
		// icon shown.
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void chosenStickConnectsAndShowsOnMainScreen() {
		ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
		PlayedStick.idle();
		// Before any connection, the Bluetooth button shows the off drawable.
		assertEquals(R.drawable.xml_btn_bt_off, background(main, R.id.btnBT));
		main.findViewById(R.id.btnBT).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, next).setup().get();

		BluetoothDevice device = ShadowBluetoothDevice.newInstance(PlayedStick.ADDRESS);
		shadowOf(device).setName("stick");
		// The scan screen's resume started one LE scan, and this is its callback.
		BluetoothAdapter.LeScanCallback found = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		found.onLeScan(device, -40, new byte[0]);
		// The same device is reported twice, yet the list gets one row.
		found.onLeScan(device, -40, new byte[0]);
		PlayedStick.idle();
		ListView list = scan.getListView();
		assertEquals(1, list.getCount());
		assertEquals("stick\n" + PlayedStick.ADDRESS, list.getItemAtPosition(0));

		// A long press only opens the control screen, and the scan screen stays open for the tap
		// below.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Intent control = shadowOf(scan).getNextStartedActivity();
		assertEquals(DeviceControlActivity.class.getName(), control.getComponent().getClassName());
		assertEquals(PlayedStick.ADDRESS, control.getStringExtra(DeviceControlActivity.EXTRAS_DEVICE_ADDRESS));

		// The tap saves the address, connects through BluetoothLoiterManager and finishes the scan
		// screen.
		shadowOf(list).performItemClick(0);
		assertTrue(scan.isFinishing());
		assertEquals(PlayedStick.ADDRESS, app.localDb.GetEnvironmentValue(LocalDatabase.KEY_ENV_BT_MAC));
		// The stick answers the attempt that the tap started.
		stick.answer();
		// The connected broadcast reaches the main screen through its handler and switches the
		// icon.
		assertEquals(R.drawable.xml_btn_bt, background(main, R.id.btnBT));

		// Temperature 23, walking 5432 (sent as 0x15, 0x38), battery 60 and SOS 0 give the texts
		// and icons checked below.
		stick.send(PlayedStick.dataPacket(23, 5432, 60, 0));
		assertEquals("23 도", ((TextView) main.findViewById(R.id.tvTemperature)).getText().toString());
		assertEquals("5432 보", ((TextView) main.findViewById(R.id.tvWalking)).getText().toString());
		assertEquals(R.drawable.icon_foot2, background(main, R.id.btnIconWalking));
		assertEquals(R.drawable.icon_battery_medium, background(main, R.id.btnBattery));
	}

	ActivityMain startWithSavedStick() {
		app.localDb.SetEnvironmentValue(LocalDatabase.KEY_ENV_BT_MAC, PlayedStick.ADDRESS);
		ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
		PlayedStick.idle();
		return main;
	}

	@Test
	public void soundButtonsSendCommand33ToTheStick() {
		ActivityMain main = startWithSavedStick();
		stick.answer();
		main.findViewById(R.id.button5).performClick();
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The expected packet is STX, command 33, one value byte, fifteen zeros, ETX at index 19
		// and a carriage return at index 20.
		byte[] expected = new byte[21];
		expected[0] = 2;
		expected[1] = 33;
		expected[2] = 11;
		expected[19] = 3;
		expected[20] = 0x0D;
		setting.findViewById(R.id.btnSound1).performClick();
		assertArrayEquals(expected, stick.written());

		((SeekBar) setting.findViewById(R.id.seekBar)).setProgress(3);
		setting.findViewById(R.id.btnSound4).performClick();
		expected[2] = 26;
		// With the seek bar at 3, the fourth button's value byte is 26, where the first button
		// gave 11.
		assertArrayEquals(expected, stick.written());
	}

	@Test
	public void timeoutRetriesButKeepsAMadeConnection() {
		startWithSavedStick();
		BluetoothGatt first = stick.service.getBluetoothGatt();
		// After 10 seconds the unanswered attempt times out, its GATT is closed and a new attempt
		// is made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(shadowOf(first).isClosed());
		BluetoothGatt retried = stick.service.getBluetoothGatt();
		assertNotSame(first, retried);

		stick.answer();
		// The answered attempt's connected broadcast cancelled the timeout, so even 30 seconds
		// later this GATT stays open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(shadowOf(retried).isClosed());
		assertTrue(BluetoothLoiterManager.GetInstance().CheckConnectionState(PlayedStick.ADDRESS));
	}
}
