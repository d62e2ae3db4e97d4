/*
 * Main dashboard for the stick. hDeviceMain is passed to the application on create and receives
 * DEF_BT_* messages. Connect and disconnect switch the Bluetooth icon, and data messages carry raw
 * packet bytes that are parsed into DataBluetooth and drawn by UpdateDisplay as temperature,
 * walking, battery and SOS icons and texts. When the application's bSosStarted flag is set, the
 * next data packet clears it and SendUserSOS texts the configured receivers. Buttons open the
 * device scan, settings and help screens, call the application's WavSosStop, or show a dialog of
 * the last seven days' walking counts with a share action.
 */
package com.ixlero.smartstick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.bluetoothlegatt.DeviceScanActivity;
import com.example.android.bluetoothlegatt.PacketBluetooth;
import com.ixlero.ble.BluetoothLoiterManager;
import com.ixlero.common.MyApplication;
import com.ixlero.smartstick.data.DataBluetooth;
import com.ixlero.smartstickonkr.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import norbeza.build.config.BuildOption;

public class ActivityMain extends Activity implements View.OnClickListener
{
	MyApplication app;

	TextView tvWalking;
	Button btnSos;
	Button btnBattery;
	Button btnStick;
	Button btnBT;
	Button btnSetting;
	Button btnIconTemperature;
	Button btnIconWalking;
	TextView tvTemperature;
	LinearLayout layoutStick;
	LinearLayout layoutStickHelp;
	
	int stepStickHelp = 0; //0:off-Step / 1:Step 1 / 2:Step 2
	
	/**
	 * Message what codes for hDeviceMain; senders must use these, and the obj of a DEF_BT_DATA
	 * message must be the packet byte[].
	 */
	public static final int DEF_BT_CONNECT = 19042201;
	public static final int DEF_BT_DISCONNECT = 19042202;
	public static final int DEF_BT_DATA = 190417;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		UiInit();
		UiListener();
		
		app = (MyApplication) getApplication();
		app.TopUiHandler(hDeviceMain);

		// The icon is set once here from the current flag; after that, DEF_BT_CONNECT and
		// DEF_BT_DISCONNECT messages switch it.
		if(app.bBTConnected)
		{
			btnBT.setBackgroundResource(R.drawable.xml_btn_bt);
		}
		else
		{
			btnBT.setBackgroundResource(R.drawable.xml_btn_bt_off);
		}
		
		BluetoothLoiterManager.GetInstance().Context(this);
	}

	@Override
	protected void onResume( )
	{
		super.onResume();

		app.turnGPSOn(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        getMenuInflater().inflate(R.menu.main_stick, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId())
	    {
	         case R.id.menu_help:
	        	 Intent intent = new Intent(ActivityMain.this, ActivityHelp.class);
	        	 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	 startActivity(intent);
	          return true;
	
	       default:
	          return super.onOptionsItemSelected(item);
	    }
	 }
	
	private void UiInit()
	{
		layoutStick = (LinearLayout) findViewById(R.id.layoutStick);
		layoutStickHelp = (LinearLayout) findViewById(R.id.layoutStickHelp);
		btnBT = (Button)findViewById(R.id.btnBT);
		btnStick = (Button) findViewById(R.id.btnStick);
		btnSos = (Button) findViewById(R.id.btnSos);
		btnBattery = (Button)findViewById(R.id.btnBattery);
		btnSetting = (Button)findViewById(R.id.button5);
		btnIconTemperature = (Button)findViewById(R.id.btnIconTemperature);
		tvTemperature = (TextView) findViewById(R.id.tvTemperature);
		// UpdateDisplay overwrites these initial texts when a data packet arrives.
		tvTemperature.setText(String.format(Locale.KOREA, getResources().getString(R.string.mainTemperatureForm), 99));
		btnIconWalking = (Button) findViewById(R.id.btnIconWalking);
		tvWalking = (TextView) findViewById(R.id.tvWalking);
		tvWalking.setText(String.format(Locale.KOREA, getResources().getString(R.string.mainWalkingForm), 9999));


	}
	
	private void UiListener()
	{
		btnBT.setOnClickListener(this);
		btnStick.setOnClickListener(this);
		btnSos.setOnClickListener(this);
		btnBattery.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		btnIconWalking.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Each branch compares the clicked view's id; only views registered in UiListener reach
		// this method.
		if(v.getId() == layoutStick.getId()) 
		{
			layoutStickHelp.setVisibility(View.VISIBLE);
		}
		else if(v.getId() == layoutStickHelp.getId())
		{
			layoutStickHelp.setVisibility(View.GONE);
		}
		else if(v.getId() == btnBT.getId())
		{
			Intent intent = new Intent(this, DeviceScanActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if(v.getId() == btnStick.getId())
		{
		}
		else if(v.getId() == btnSos.getId())
		{
			app.WavSosStop();
		}
		else if(v.getId() == btnBattery.getId())
		{

		}
		else if(v.getId() == btnSetting.getId())
		{
			Intent intent = new Intent(this, ActivitySetting.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else if(v.getId() == btnIconWalking.getId())
		{
			ShowDayWalkingRecord();
		}
	}
	
	public void UpdateDisplay(DataBluetooth d)
	{
		long temp = d.Temperature();
		// Temperatures 250 and 200 are not shown as degrees: they set the text "충전 완료" or "충전중"
		// and hide the temperature icon and layout. Any other value, for example 23, shows as "23
		// 도" and makes both views visible again after an earlier 200 or 250 hid them.
		if(temp == 250)
		{
			findViewById(R.id.btnIconTemperature).setVisibility(View.GONE);
			findViewById(R.id.layoutTemperature).setVisibility(View.GONE);
			tvTemperature.setText("충전 완료");
		}
		else if(temp == 200)
		{
			findViewById(R.id.btnIconTemperature).setVisibility(View.GONE);
			findViewById(R.id.layoutTemperature).setVisibility(View.GONE);
			tvTemperature.setText("충전중");
		}
		else
		{
			findViewById(R.id.btnIconTemperature).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutTemperature).setVisibility(View.VISIBLE);
			tvTemperature.setText(String.format(Locale.KOREA, "%d 도", temp));
		}


		// Levels map symmetrically around 3: 3 uses the base icon, 2 and 4 the second icon, 1 and
		// 5 the third, and any other level falls back to the base icon.
		if(d.TemperatureLevel() == 3)
		{
			btnIconTemperature.setBackgroundResource(R.drawable.icon_temperature);
		}
		else if(d.TemperatureLevel() == 2 || d.TemperatureLevel() == 4)
		{
			btnIconTemperature.setBackgroundResource(R.drawable.icon_temperature2);
		}
		else if(d.TemperatureLevel() == 1 || d.TemperatureLevel() == 5)
		{
			btnIconTemperature.setBackgroundResource(R.drawable.icon_temperature3);
		}
		else
		{
			btnIconTemperature.setBackgroundResource(R.drawable.icon_temperature);
		}
		
		// Thresholds are strict: exactly 10000 steps gives icon_foot2, and exactly 5000 gives
		// icon_foot.
		if(d.Walking() > 10000)
		{
			btnIconWalking.setBackgroundResource(R.drawable.icon_foot3);
		}
		else if(d.Walking() > 5000)
		{
			btnIconWalking.setBackgroundResource(R.drawable.icon_foot2);
		}
		else
		{
			btnIconWalking.setBackgroundResource(R.drawable.icon_foot);
		}

		// DEF_WALKING_COUNT shows the packet's count and DEF_DAY_TOTAL_WALKING_COUNT shows the app's
		// day total. Any other value falls back to the packet's count.
		if(BuildOption.WalkingCountType() == BuildOption.DEF_WALKING_COUNT)
		{
			tvWalking.setText(String.format(Locale.KOREA, "%d 보", d.Walking()));
		}
		else if(BuildOption.WalkingCountType() == BuildOption.DEF_DAY_TOTAL_WALKING_COUNT)
		{
			tvWalking.setText(String.format(Locale.KOREA, "%d 보", app.TodayTotalWalking()));
		}
		else
		{
			tvWalking.setText(String.format(Locale.KOREA, "%d 보", d.Walking()));
		}


		// Bands after the int cast are 95 and up for full, 70–94 for high, 50–69 for medium, 43–49
		// for low and 0–42 for empty; a negative value shows the plain battery icon. For example,
		// 69 is medium and 42 is empty.
		int batt = (int) d.Battery();
		if (batt >= 95) {
			btnBattery.setBackgroundResource(R.drawable.icon_battery_full);
		}
		else if (batt >= 70) {
			btnBattery.setBackgroundResource(R.drawable.icon_battery_high);
		}
		else if (batt >= 50) {
			btnBattery.setBackgroundResource(R.drawable.icon_battery_medium);
		}
		else if (batt >= 43) {
			btnBattery.setBackgroundResource(R.drawable.icon_battery_low);
		}
		else if (batt >= 0) {
			btnBattery.setBackgroundResource(R.drawable.icon_battery_empty);
		}
		else {
			btnBattery.setBackgroundResource(R.drawable.icon_battery);
		}

		// Only an SOS value of exactly 1 shows the fall and SOS-on icons; any other value resets
		// both, so the icons follow each packet.
		if(d.SOS() == 1)
		{
			btnStick.setBackgroundResource(R.drawable.icon_stick_fall);
			btnSos.setBackgroundResource(R.drawable.icon_sos_on);
		}
		else
		{
			btnStick.setBackgroundResource(R.drawable.icon_stick);
			btnSos.setBackgroundResource(R.drawable.icon_sos_off);
		}
	}
	
	Handler hDeviceMain = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	super.handleMessage(msg);
        	
        	if(msg.what == DEF_BT_DATA)
        	{
        		// obj must be a byte[]; any other object throws ClassCastException here.
        		byte[] data = (byte[])msg.obj;
        		
        		// PacketBluetooth is built only for the log line; the display uses DataBluetooth
        		// parsed from the same bytes.
        		PacketBluetooth buff = new PacketBluetooth();
        		buff.fromArray(data);
        		Log.d("BLEdata", "hDeviceMain Data Command "+buff.Command()+" / Value "+buff.Value());

        		// Update Display
        		DataBluetooth d = new DataBluetooth(data);
        		Log.d("BLEdata", "hDeviceMain Data "+d.toString());

        		UpdateDisplay(d);
        		// The SOS texts go once, when the stick's SOS begins.
        		if (app.bSosStarted)
        		{
        			// Because the flag is cleared before the call, a throw inside SendUserSOS is
        			// not retried on the next packet.
        			app.bSosStarted = false;
        			SendUserSOS();
        		}
        	}
        	else if(msg.what == DEF_BT_CONNECT)
        	{
        		btnBT.setBackgroundResource(R.drawable.xml_btn_bt);
        	}
        	else if(msg.what == DEF_BT_DISCONNECT)
        	{
				btnBT.setBackgroundResource(R.drawable.xml_btn_bt_off);
        	}
        }
    };


	/**
	 * Reads the receiver, the 112 and 119 switches and the message from localDb, and shows them in
	 * a toast. It then sends the same message to each target that applies: the receiver when it is
	 * non-empty, and 112 or 119 only when its switch equals exactly "true". For example, a set
	 * receiver with chk119 "true" and chk112 "false" sends two SMS.
	 */
	void SendUserSOS()
	{
		String sosNumber = app.localDb.GetEnvironmentValue("SosBaseReceiver");
		String chk112 = app.localDb.GetEnvironmentValue("chk112");
		String chk119 = app.localDb.GetEnvironmentValue("chk119");
		String sosMsg = app.localDb.GetEnvironmentValue("SosMessage");

		Toast.makeText(this, String.format(Locale.KOREA, "[SMS] To%s // 112 %s // 119 %s // SMS:%s", sosNumber, chk112, chk119, sosMsg), Toast.LENGTH_SHORT).show();

		if(!sosNumber.isEmpty())
		{
			 app.SendSMS(sosNumber, sosMsg);
		}
		if(chk112.equals("true"))
		{
			app.SendSMS("112", sosMsg);
		}
		if(chk119.equals("true"))
		{
			app.SendSMS("119", sosMsg);
		}
	}

	void ShowDayWalkingRecord()
	{
		final List<String> ListItems = new ArrayList<String>();
		Date currentTime = new Date();
		// Walking records of the last 7 days, today excluded
		for(int i=0; i<7; i++)
		{
			// Offsets run from 7 days ago at i=0 to 1 day ago at i=6. The product is int
			// arithmetic, but it peaks at 7*86,400,000 = 604,800,000 ms, below the int maximum, so
			// it does not overflow.
			Date nDate = new Date(currentTime.getTime()-(24*3600*1000*(7-i)));
			SimpleDateFormat date = new SimpleDateFormat("MMdd", Locale.KOREA);
			// The key holds month and day only, for example "0315", with no year.
			String dayTitle= date.format(nDate);

			int dayWalking = app.GetDayWalking(dayTitle);

			// Days with no positive count are left out, so the dialog may list fewer than seven
			// entries or none.
			if(dayWalking > 0)
			{
				String item = String.format(Locale.KOREA, "%s : %5d 보", dayTitle, dayWalking);
				ListItems.add(item);
			}
		}
		final CharSequence[] items =  ListItems.toArray(new String[ ListItems.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("지난 기록 보기");
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int pos) { }
		});
		builder.setNeutralButton("공유", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// List.toString gives the bracketed, comma-separated form, for example "[0314 :
				// 3200 보]", and that string is what gets shared.
				String msg = ListItems.toString();
				SendShareDayWalking(msg);
			}
		});
		builder.setNegativeButton("닫기", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { }
		});
		builder.show();
	}

	/**
	 * Sends msg as an MMS to the whole SosBaseReceiver value as one receiver, with an empty third
	 * argument, and only when that value is non-empty.
	 */
	public void SendSMSDayWalking(String msg)
	{
		String receiver = app.localDb.GetEnvironmentValue("SosBaseReceiver");
		Toast.makeText(this, String.format(Locale.KOREA, "[SMS] To" + receiver+ "message "+msg), Toast.LENGTH_SHORT).show();

		if(!receiver.isEmpty())
		{
			app.SendMMS(receiver, msg, "");
		}
	}

	public void SendShareDayWalking(String msg)
	{
		ArrayList<String> ListReceiver = new ArrayList<String>();
		String receivers = app.localDb.GetEnvironmentValue("SosBaseReceiver");
		// The stored value may hold several comma-separated receivers; only the first is passed to
		// SendShare.
		String[] receiver = receivers.split(",");

		for(String rec : receiver)
		{
			ListReceiver.add(rec);
		}
		if(ListReceiver.size() >= 1)
		{
			Toast.makeText(this, String.format(Locale.KOREA, "[SMS] To" + ListReceiver.get(0)+ "message "+msg), Toast.LENGTH_SHORT).show();
			app.SendShare(ListReceiver.get(0), msg);
		}
	}

}
