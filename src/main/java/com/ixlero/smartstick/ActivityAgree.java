/*
 * Shows the personal-information agreement and records the user's consent. The text comes from a
 * raw resource read into the TextView. When the launching intent carries a "URL" extra, that page
 * is also loaded into the WebView with JavaScript enabled. Agreeing stores true under "agreement"
 * in the "check" preferences, which ActivityIntro reads to decide whether to show this screen, and
 * then opens ActivityMain; declining only closes the screen.
 */
package com.ixlero.smartstick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixlero.common.MyApplication;
import com.ixlero.smartstickonkr.R;

import java.io.IOException;
import java.io.InputStream;

public class ActivityAgree extends Activity implements View.OnClickListener
{
	MyApplication app;
	Context context;

	Button btnAgree;
	Button btnAgreeNot;
	WebView webView;
	TextView tvAgreement;
	ImageButton btnClose;
	long agreementId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_agreement);
		
		app =(MyApplication)getApplicationContext();
		context = this;

		// InitUi must run after context is assigned, since it reads the raw resource through it,
		// and InitUiListener must run after InitUi, which finds the buttons it registers.
		InitUi();
		InitUiListener();

		if(getIntent().hasExtra("URL")) {
			String url = getIntent().getExtras().getString("URL");

			// Callback returns false from shouldOverrideUrlLoading, so links followed inside the
			// page load in this WebView instead of being handed to another app.
			webView.setWebViewClient(new Callback());
			webView.getSettings().setJavaScriptEnabled(true);
			// 기본 화면 크기에 맞춤
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			// 크롬 클라이언트 셋팅
			webView.setWebChromeClient(new WebChromeClient() {
			});

			// 웹페이지 로드
			webView.loadUrl(url);
		}
	}
	
	
	void InitUi()
	{
		btnAgree = (Button)findViewById(R.id.btnAgree);
		btnAgreeNot = (Button)findViewById(R.id.btnAgreeNot);
		webView = (WebView) findViewById(R.id.webView);
		tvAgreement = (TextView) findViewById(R.id.tvAgreement);

		try
		{
			InputStream is = context.getResources().openRawResource(R.raw.personal_information_agreement);
			byte data[] = new byte[is.available()];
			is.read(data);
			is.close();
			// new String(byte[]) decodes the bytes with the platform default charset.
			String str = new String(data);
			tvAgreement.setText(str);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	void InitUiListener()
	{
		btnAgree.setOnClickListener(this);
		btnAgreeNot.setOnClickListener(this);
	}

	private class Callback extends WebViewClient {  //페이지를 WebView 클라이언트 실행
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return (false);
		}

	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == btnAgree.getId())
		{
			AgreeAgreement();
			Intent intent = new Intent(this, ActivityMain.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else if(v.getId() == btnAgreeNot.getId())
		{
			// Declining leaves the preference flag unset, so the next launch comes back to this
			// screen.
			finish();
		}
	}

	void AgreeAgreement()
	{
		SharedPreferences pref = getSharedPreferences("check", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("agreement",true );
		editor.apply();
	}
}
