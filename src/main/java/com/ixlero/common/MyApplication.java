package com.ixlero.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.ixlero.ble.BluetoothLoiterManager;
import com.ixlero.ble.LoiterSensorInfo;
import com.ixlero.smartstick.data.DataBluetooth;
import com.ixlero.smartstickonkr.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's state: the database, the newest stick packet, the screen on top, the SOS alarm.
 */
public class MyApplication extends Application {
	public LocalDatabase localDb;
	public boolean bBTConnected = false;
	/**
	 * Set when SOS begins, until the main screen has sent the SOS texts.
	 */
	public boolean bSosStarted = false;

	Handler topUiHandler;
	DataBluetooth dataBluetooth = new DataBluetooth();
	DataBluetooth dataBluetoothBefore = new DataBluetooth();
	MediaPlayer sosPlayer;

	@Override
	public void onCreate() {
		super.onCreate();
		localDb = new LocalDatabase(this);
	}

	public LoiterSensorInfo SmartStick() {
		return BluetoothLoiterManager.GetInstance().Stick();
	}

	public void TopUiHandler(Handler handler) {
		topUiHandler = handler;
	}

	public void SendMessageSafe(Message message) {
		if (topUiHandler != null)
			topUiHandler.sendMessage(message);
	}

	public void DataBluetooth(byte[] data) {
		dataBluetoothBefore = dataBluetooth;
		dataBluetooth = new DataBluetooth(data);
	}

	static String DayKey(Date date) {
		return new SimpleDateFormat("MMdd", Locale.KOREA).format(date);
	}

	public void SaveDayWalking() {
		localDb.SetEnvironmentValue(DayKey(new Date()), String.valueOf(dataBluetooth.Walking()));
	}

	public int GetDayWalking(String day) {
		String walking = localDb.GetEnvironmentValue(day);
		return walking.isEmpty() ? 0 : Integer.parseInt(walking);
	}

	public int TodayTotalWalking() {
		return GetDayWalking(DayKey(new Date()));
	}

	/**
	 * On the change to SOS 1 the alarm starts, looping until WavSosStop.
	 */
	public void CheckSOSOnly() {
		if (dataBluetooth.SOS() != 1 || dataBluetoothBefore.SOS() == 1)
			return;
		bSosStarted = true;
		WavSosStop();
		sosPlayer = MediaPlayer.create(this, R.raw.sos_alarm);
		if (sosPlayer != null) {
			sosPlayer.setLooping(true);
			sosPlayer.start();
		}
	}

	public void WavSosStop() {
		if (sosPlayer == null)
			return;
		sosPlayer.stop();
		sosPlayer.release();
		sosPlayer = null;
	}

	/**
	 * numbers may hold several comma-joined numbers; each gets the text. With no text saved yet,
	 * the settings screen's default SOS message is sent.
	 */
	public void SendSMS(String numbers, String text) {
		SmsManager sms = SmsManager.getDefault();
		if (text.isEmpty())
			text = getString(R.string.settingSosMessageDefault);
		for (String number : numbers.split(",")) {
			if (!number.trim().isEmpty())
				sms.sendTextMessage(number.trim(), null, text, null, null);
		}
	}

	/**
	 * Hands the text to the phone's messaging app, with the file attached when one is named.
	 */
	public void SendMMS(String number, String text, String file) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		if (!file.isEmpty()) {
			intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra("address", number);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
		}
		intent.putExtra("sms_body", text);
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void SendShare(String receiver, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra("address", receiver);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Bluetooth LE scans need location on: when GPS is off, the location settings open.
	 */
	public void turnGPSOn(Activity activity) {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
