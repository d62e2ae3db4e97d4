/*
 * Launch screen that gates the app on runtime permissions and the stored agreement flag. On API 23
 * and above it requests any of six permissions not yet granted. Once all are granted, or at once
 * on older versions, nextStep posts DEF_INTRO_FIN to hActivityIntro. The handler opens
 * ActivityMain if the "check" preferences hold agreement=true, and ActivityAgree with a "URL"
 * extra otherwise, finishing this activity either way. Refusing any permission finishes it
 * instead.
 */
package com.ixlero.smartstick;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ixlero.common.MyApplication;
import com.ixlero.smartstickonkr.R;

public class ActivityIntro  extends Activity {
	MyApplication app;
	/**
	 * Request code matched in onRequestPermissionsResult, so only this activity's own request is
	 * handled there.
	 */
	private static final int REQUEST = 112;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		if (Build.VERSION.SDK_INT >= 23)
		{
			String[] permissions = new String[]
			{
				Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.SEND_SMS,
				Manifest.permission.INTERNET
			};
			if (!hasPermissions(this, permissions))
			{
				// The request is asynchronous; its outcome arrives in onRequestPermissionsResult,
				// which either continues or finishes.
				ActivityCompat.requestPermissions(this, permissions, REQUEST );
			}
			else
			{
				nextStep();
			}
		}
		else
		{
			nextStep();
		}
	}

	final int DEF_INTRO_FIN = 101;

	Handler hActivityIntro = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == DEF_INTRO_FIN)
			{
				if(CheckAgreement())
				{
					Intent intent = new Intent(ActivityIntro.this, ActivityMain.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				else
				{

					Intent intent = new Intent(ActivityIntro.this, ActivityAgree.class);
					intent.putExtra("URL", "https://files.example/agreement/1.스마트_지팡이_개인정보취급방침.jpg?type=w773");
					startActivity(intent);
					finish();
				}
			}
			super.handleMessage(msg);
		}
	};


	private void nextStep()
	{
		// Even with zero delay the message is queued, so navigation runs after the current
		// onCreate or permission callback returns.
		hActivityIntro.sendEmptyMessageDelayed(DEF_INTRO_FIN, 0);
	}

	private static boolean hasPermissions(Context context, String... permissions) {
		// Returns true when the check is skipped, that is below M or with a null context or array;
		// otherwise a single denied entry, such as SEND_SMS, makes it return false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	boolean CheckAgreement()
	{
		SharedPreferences pref = getSharedPreferences("check", MODE_PRIVATE);
		// Defaults to false, so a fresh install without the key is sent to ActivityAgree.
		boolean bAgreement = pref.getBoolean("agreement", false);
		return bAgreement;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST)
		{
			Log.d("DEV3 ActivityIntro", "onRequestPermissionsResult: 170 grantResults.length " + grantResults.length);
			// Every requested permission must be granted to continue. An empty array, which
			// means the request was cancelled, closes the app.
			if (grantResults.length > 0 && hasPermissions(this, permissions))
			{
				Log.d("DEV3 ActivityIntro", "onRequestPermissionsResult: 175 ");
				nextStep();
			}
			else
			{
				Log.d("DEV3 ActivityIntro", "onRequestPermissionsResult: 178 ");
				finish();
			}
		}
	}
}
