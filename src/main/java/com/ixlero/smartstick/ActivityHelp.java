/*
 * Displays the help screen from its layout. onCreate only sets the content view. UiInit looks up
 * the seven help TextViews by id. UiData sets the Bluetooth entry's text from a string resource
 * and looks up the other six views again, and UiListener registers nothing.
 */
package com.ixlero.smartstick;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ixlero.smartstickonkr.R;

public class ActivityHelp extends Activity
{
	TextView tvHelpBT;
	TextView tvHelpStick;
	TextView tvHelpSOS;
	TextView tvHelpBattery;
	TextView tvHelpSetting;
	TextView tvHelpTemperature;
	TextView tvHelpWalking;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
	}

	private void UiInit()
	{
		tvHelpBT = (TextView) findViewById(R.id.tvHelpBT);
		tvHelpStick = (TextView) findViewById(R.id.tvHelpStick);
		tvHelpSOS = (TextView) findViewById(R.id.tvHelpSOS);
		tvHelpBattery = (TextView)findViewById(R.id.tvHelpBattery);
		tvHelpSetting = (TextView) findViewById(R.id.tvHelpSetting);
		tvHelpTemperature = (TextView) findViewById(R.id.tvHelpTemperature);
		tvHelpWalking = (TextView) findViewById(R.id.tvHelpWalking);
	}
	
	private void UiData()
	{
		// UiData reaches tvHelpBT through the field, so UiInit must have run first to assign it.
		tvHelpBT.setText(R.string.connected);
		tvHelpStick = (TextView) findViewById(R.id.tvHelpStick);
		tvHelpSOS = (TextView) findViewById(R.id.tvHelpSOS);
		tvHelpBattery = (TextView)findViewById(R.id.tvHelpBattery);
		tvHelpSetting = (TextView) findViewById(R.id.tvHelpSetting);
		tvHelpTemperature = (TextView) findViewById(R.id.tvHelpTemperature);
		tvHelpWalking = (TextView) findViewById(R.id.tvHelpWalking);
	}
	
	private void UiListener()
	{
		
	}
}
