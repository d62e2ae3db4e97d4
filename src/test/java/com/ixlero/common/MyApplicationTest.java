/*
 * Drives the whole app through simulated stick packets and checks what the user would see. Packets
 * go into app.SmartStick().ReceivedData, and the tests then check SOS texts (through the shadow
 * SmsManager), the alarm player, the walking-record dialog and its share intent, settings
 * persistence and the GPS prompt on the main screen. JUnit builds a new instance for each test, so
 * the fields and the ActivityMain opened in openMain are fresh every time; settings are written
 * through app.localDb before packets are sent.
 */
package com.ixlero.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixlero.ble.PlayedStick;
import com.ixlero.smartstick.ActivityMain;
import com.ixlero.smartstick.ActivitySetting;
import com.ixlero.smartstickonkr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
	ActivityMain main;

	@Before
	public void openMain() {
		// Gives the shadow media player a default MediaInfo for any source, so the app's alarm
		// sound can be prepared and played under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		new PlayedStick();
		main = Robolectric.setupActivity(ActivityMain.class);
	}

	/**
	 * Builds one packet with only the walking count and SOS flag varying, then calls
	 * PlayedStick.idle() so the app's reaction is in place before the test asserts.
	 */
	void stickSends(int walking, int sos) {
		app.SmartStick().ReceivedData(PlayedStick.dataPacket(25, walking, 90, sos));
		PlayedStick.idle();
	}

	/**
	 * Returns "destination:text" of the last sent SMS and clears it, so a second call gives null
	 * unless another text went out; tests use that null to prove nothing was sent.
	 */
	String lastTextTo() {
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		sms.clearLastSentTextMessageParams();
		return sent == null ? null : sent.getDestinationAddress() + ":" + sent.getText();
	}

	@Test
	public void sosAlarmsAndTextsTheReceivers() {
		app.localDb.SetEnvironmentValue("SosBaseReceiver", "01011112222,01033334444");
		// The % sign checks that the stored message is sent as typed.
		app.localDb.SetEnvironmentValue("SosMessage", "help 100%");
		stickSends(10, 1);
		// The shadow keeps only the last sent text, so with two receivers the second number is the
		// one seen here.
		assertEquals("01033334444:help 100%", lastTextTo());
		assertTrue(app.sosPlayer.isPlaying());
		// Pressing the SOS button stops the alarm and drops the player reference to null.
		main.findViewById(R.id.btnSos).performClick();
		assertNull(app.sosPlayer);
	}

	@Test
	public void sosRules() {
		app.localDb.SetEnvironmentValue("chk112", "true");
		app.localDb.SetEnvironmentValue("chk119", "TRUE");
		stickSends(10, 1);
		// No SosMessage is set in this test, so the text uses the default string resource.
		String sos112 = "112:" + app.getString(R.string.settingSosMessageDefault);
		assertEquals(sos112, lastTextTo());
		// While the flag stays at 1, repeated packets send nothing; the flag must drop to 0 (the
		// alarm keeps playing meanwhile) before the next 1 texts again.
		stickSends(10, 1);
		assertNull(lastTextTo());
		stickSends(10, 0);
		assertNull(lastTextTo());
		assertTrue(app.sosPlayer.isPlaying());
		stickSends(10, 1);
		assertEquals(sos112, lastTextTo());
		assertEquals(0, app.GetDayWalking("1332"));
	}

	@Test
	public void walkingRecordListsPastDaysAndShares() {
		// One day earlier is now minus 86,400,000 ms; DayKey turns it into the same key the app
		// uses for daily walking records.
		String yesterday = MyApplication.DayKey(new Date(System.currentTimeMillis() - 24 * 3600 * 1000));
		app.localDb.SetEnvironmentValue(yesterday, "1200");
		// A single packet with walking 300 makes today's total 300.
		stickSends(300, 0);
		assertEquals(300, app.TodayTotalWalking());

		main.findViewById(R.id.btnIconWalking).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists only past days: yesterday's 1200 appears, while today's 300 does not.
		String item = yesterday + " :  1200 보";
		assertArrayEquals(new CharSequence[] { item }, shadowOf(dialog).getItems());
		// The neutral button shares the list; the chooser wraps a send intent whose text is the
		// list in brackets.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		PlayedStick.idle();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("[" + item + "]", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	int rows(ActivitySetting setting) {
		return ((LinearLayout) setting.findViewById(R.id.linearLayoutSosReceivers)).getChildCount();
	}

	@Test
	public void settingsKeepSosReceiversFlagsAndMessage() {
		ActivitySetting setting = Robolectric.setupActivity(ActivitySetting.class);
		EditText number = setting.findViewById(R.id.edtSosReceiver);
		// Adding with the number field empty only shows the empty-number toast.
		setting.findViewById(R.id.btnAddSosReceiver).performClick();
		assertEquals(setting.getString(R.string.settingEmptyPhoneNumber), ShadowToast.getTextOfLatestToast());
		// Six numbers are entered; the sixth is refused with the limit toast, leaving five rows.
		for (int i = 1; i <= 6; i++) {
			number.setText("0100000000" + i);
			setting.findViewById(R.id.btnAddSosReceiver).performClick();
		}
		assertEquals("수신자는 5명이 최대입니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(5, rows(setting));
		((LinearLayout) setting.findViewById(R.id.linearLayoutSosReceivers)).getChildAt(0)
				.findViewById(R.id.btnDelete).performClick();
		assertEquals(4, rows(setting));
		// Deleting the top row removed 01000000005, so rows and storage are newest first, joined
		// by commas.
		assertEquals("01000000004,01000000003,01000000002,01000000001",
				app.localDb.GetEnvironmentValue("SosBaseReceiver"));

		((CheckBox) setting.findViewById(R.id.chk112)).setChecked(true);
		((EditText) setting.findViewById(R.id.edtSosMessage)).setText("come");
		// Saving finishes the activity; the settings screen is then opened again to prove
		// everything was read back from storage.
		setting.findViewById(R.id.btnSosMessageSave).performClick();
		assertTrue(setting.isFinishing());

		setting = Robolectric.setupActivity(ActivitySetting.class);
		assertEquals(4, rows(setting));
		assertTrue(((CheckBox) setting.findViewById(R.id.chk112)).isChecked());
		assertFalse(((CheckBox) setting.findViewById(R.id.chk119)).isChecked());
		assertEquals("come", ((EditText) setting.findViewById(R.id.edtSosMessage)).getText().toString());
	}

	@Test
	public void mainScreenAsksForGpsOnlyWhenItIsOff() {
		// GPS is on for the main screen opened in openMain, so nothing was started.
		assertNull(shadowOf(main).getNextStartedActivity());
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// A new main screen, opened with GPS off, must start the location settings screen.
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
