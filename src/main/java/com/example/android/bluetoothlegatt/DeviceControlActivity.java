/*
 * Runs the control screen for one BLE device: it binds BluetoothLeService on the first Connect
 * tap, listens for the service's GATT broadcasts, and writes command packets to one fixed write
 * characteristic. Connection broadcasts update mConnected, the status text and the rebuilt options
 * menu. The Start button only works once the status reads connected, which happens after service
 * discovery. Every write goes through writeCharacteristic, which needs both the bound service and
 * the BluetoothGatt cached from the discovery broadcast. BuildOption picks which control panel is
 * shown and which Wi-Fi packet format is sent. Sent and received lines are added to the top of two
 * text views.
 */
package com.example.android.bluetoothlegatt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlero.smartstickonkr.R;

import java.util.ArrayList;
import java.util.UUID;

import norbeza.build.config.BuildOption;

/**
 * For a given BLE device, this Activity provides the user interface to connect,
 * send commands and display received data. The Activity communicates with
 * {@code BluetoothLeService}, which in turn interacts with the Bluetooth LE API.
 */
public class DeviceControlActivity extends Activity implements View.OnClickListener {
	private final static String TAG = DeviceControlActivity.class
			.getSimpleName();

	/**
	 * Intent extra keys the caller fills; the name becomes the action bar title and the address is
	 * the device that connect() targets.
	 */
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private TextView smrt_device_address;
	private TextView mConnectionState;

	private Button btnCommand3;
	private Button btnCommand4;
	private Button btnCommand5;
	private Button btnCommand6;
	private Button mStartButton; // Auto-Send 시작 조작 버튼
	private Button mExitButton; // 위 조작을 끝내고 이 화면을 닫음

	private Button btnClearSText;
	private Button btnClearRText;

	private TextView sTextView;
	private TextView rTextView;

	/*
	 * 단말 와이파이 설정 조작부 - 여기부터 시작
	 */
	/*
	 * 와이파이 이름(SSID)
	 */
	private EditText edtAPName;
	/*
	 * 와이파이 비밀번호
	 */
	private EditText edtPassword;
	private RadioGroup radioEncryption;

	private Button btnSendWifiSetting;
	private Button btnExitWifiSetting;
	/*
	 * 단말 와이파이 설정 조작부 - 여기까지 끝
	 */

	private String mDeviceName;
	private String mDeviceAddress;
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * Set by the CONNECTED and DISCONNECTED broadcasts; onCreateOptionsMenu reads it to decide
	 * whether Connect or Disconnect is shown.
	 */
	private boolean mConnected = false;
	/**
	 * The characteristic whose notifications are on, kept so they can be switched off before
	 * another characteristic is read.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;

	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	private BluetoothLeService mBluetoothLeService;
	/**
	 * True only when bindService succeeded; onDestroy unbinds only then, because unbinding a
	 * connection that was never bound throws IllegalArgumentException.
	 */
	private boolean mServiceBound = false;

	/**
	 * Bound to the main looper, so the alive runnable runs on the UI thread and may update
	 * sTextView directly.
	 */
	Handler hDeviceControlActivity = new Handler(Looper.getMainLooper());
	/**
	 * Sequence source for alive packets; it is only ever increased, and sendAliveMessageToBLE maps
	 * it into the range 1 to 999999.
	 */
	private int mCount = 0;

	Context ctx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gatt_services_characteristics);

		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

		smrt_device_address = ((TextView) findViewById(R.id.smrt_device_address));
		smrt_device_address.setTextColor(Color.BLUE);
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// This is the phone's own adapter address, not the remote device's; the same address is
		// sent as the body of command 6.
		String server = mBluetoothAdapter.getAddress();
		smrt_device_address.setText(server);

		((TextView) findViewById(R.id.device_address)).setText(mDeviceAddress);
		mConnectionState = (TextView) findViewById(R.id.connection_state);

		btnCommand3 = (Button) findViewById(R.id.btnCommand3);
		btnCommand4 = (Button) findViewById(R.id.btnCommand4);
		btnCommand5 = (Button) findViewById(R.id.btnCommand5);
		btnCommand6 = (Button) findViewById(R.id.btnCommand6);

		mStartButton = (Button) findViewById(R.id.button);
		mExitButton = (Button) findViewById(R.id.button2);

		btnClearSText = (Button) findViewById(R.id.btnClearSText);
		btnClearRText = (Button) findViewById(R.id.btnClearRText);

		// The tag is the send-loop state: "0" means idle and "1" means the alive loop is running;
		// onClick compares this string.
		mStartButton.setTag("0");
		mStartButton.setText(R.string.start);

		btnCommand3.setOnClickListener(this);
		btnCommand4.setOnClickListener(this);
		btnCommand5.setOnClickListener(this);
		btnCommand6.setOnClickListener(this);

		mStartButton.setOnClickListener(this);
		mExitButton.setOnClickListener(this);

		btnClearSText.setOnClickListener(this);
		btnClearRText.setOnClickListener(this);

		sTextView = (TextView) findViewById(R.id.sTextView);
		rTextView = (TextView) findViewById(R.id.rTextView);

		/*
		 * 단말 와이파이 설정 조작부 - 여기서 부터 시작
		 */
		edtAPName = (EditText) findViewById(R.id.edtAPName); // 와이파이
																// 이름(SSID)
		edtPassword = (EditText) findViewById(R.id.edtPassword); // 와이파이
																	// 비밀번호
		radioEncryption = (RadioGroup) findViewById(R.id.radioEncryption); // [암호화방식]
																			// 라디오버튼(Open,
																			// WPA,
																			// WPA2)

		btnSendWifiSetting = (Button) findViewById(R.id.btnSendWifiSetting); // 와이파이
																				// 설정
																				// 데이터
																				// 전송
																				// 버튼
		btnExitWifiSetting = (Button) findViewById(R.id.btnExitWifiSetting); // 처음
																				// 화면으로
																				// 돌아가기

		btnSendWifiSetting.setOnClickListener(this);
		btnExitWifiSetting.setOnClickListener(this);

		/*
		 * 단말 와이파이 설정 조작부 - 여기서 부터 끝
		 */

		getActionBar().setTitle(mDeviceName);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ctx = this;

		mConnectionState.setText(R.string.disconnected);
		mConnectionState.setTextColor(Color.RED);
		// Must run after setContentView, since it looks up the two panel layouts and leaves only
		// one visible.
		CheckBuildOption();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while the activity is resumed, so broadcasts sent while
		// it is paused are missed and the status text may be out of date until the next one.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	};

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the alive loop first; otherwise the handler would keep reposting it and writing
		// after the screen is gone.
		hDeviceControlActivity.removeCallbacks(sendAliveMessageToBLE);
		if (mServiceBound)
			getApplicationContext().unbindService(mServiceConnection);
		mBluetoothLeService = null;
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// invalidateOptionsMenu calls this again, so the custom Connect and Disconnect buttons are
		// rebuilt each time the connection state changes.
		getMenuInflater().inflate(R.menu.gatt_services, menu);

		// Connect button on menu
		Button btn_connect = new Button(this);
		btn_connect.setText("Connect");
		LinearLayout btn_layout = new LinearLayout(getApplicationContext());

		btn_layout.addView(btn_connect, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		btn_connect.setBackgroundResource(R.drawable.xml_send_start);
		btn_connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateConnectionState("Connection Init.", Color.rgb(0xFF, 0x8C, 0x00)); // Dark
																			// orange
				Toast.makeText(getApplicationContext(),
						"Start Bluetooth Connect", Toast.LENGTH_SHORT).show();
				// The first tap binds the service, and the connect then happens in
				// onServiceConnected; later taps reuse the bound service and connect directly.
				if (mBluetoothLeService == null) {
					Intent gattServiceIntent = new Intent(ctx,
							BluetoothLeService.class);
					// Binding goes through the application context, so the binding is not tied to
					// this Activity's own context; onDestroy releases it.
					mServiceBound = ctx.getApplicationContext().bindService(gattServiceIntent,
							mServiceConnection, BIND_AUTO_CREATE);
					
				} else {
					mBluetoothLeService.connect(mDeviceAddress);
				}

				// menu_connect and menu_disconnect are assigned further down this method, which
				// runs before any tap can reach this listener.
				menu_connect.setVisible(false);
				menu_disconnect.setVisible(true);
			}
		});

		menu.findItem(R.id.menu_connect).setActionView(btn_layout);

		// Disconnect button on menu
		Button btn_disconnect = new Button(this);
		btn_disconnect.setText("Disconnect");
		LinearLayout btn_layout_dis = new LinearLayout(getApplicationContext());

		btn_layout_dis.addView(btn_disconnect, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		btn_disconnect.setBackgroundResource(R.drawable.xml_send_stop);
		btn_disconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),
						"Start Bluetooth Disconnect", Toast.LENGTH_SHORT)
						.show();
				// Resets the Start button to idle and removes the alive runnable, so no alive
				// packets are written after the disconnect.
				mStartButton.setTag("0");
				mStartButton.setText(R.string.start);
				mStartButton.setBackgroundResource(R.drawable.xml_send_start);

				hDeviceControlActivity.removeCallbacks(sendAliveMessageToBLE);
				if (mBluetoothLeService != null)
					mBluetoothLeService.disconnect();

				menu_connect.setVisible(true);
				menu_disconnect.setVisible(false);

			}
		});

		menu.findItem(R.id.menu_disconnect).setActionView(btn_layout_dis);

		menu_connect = menu.findItem(R.id.menu_connect);
		menu_disconnect = menu.findItem(R.id.menu_disconnect);

		// With mConnected true, for example after the CONNECTED broadcast, only Disconnect is
		// shown; otherwise only Connect is shown.
		if (mConnected) {
			menu_connect.setVisible(false);
			menu_disconnect.setVisible(true);
		} else {
			menu_connect.setVisible(true);
			menu_disconnect.setVisible(false);
		}
		return true;
	}

	MenuItem menu_connect;
	MenuItem menu_disconnect;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up arrow does the same as Back; onBackPressed already disconnects and closes the
			// service before finishing.
			onBackPressed();
			if (mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
				mBluetoothLeService.close();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both overloads post to the UI thread, so they can be called from any thread.
	 */
	private void updateConnectionState(final int resourceId, final int color) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnectionState.setText(resourceId);
				mConnectionState.setTextColor(color);
			}
		});
	}

	// for connect message
	private void updateConnectionState(final String msg, final int color) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnectionState.setText(msg);
				mConnectionState.setTextColor(color);
			}
		});
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast works only because the service runs in this process and returns its
			// LocalBinder.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// initialize must succeed before connect is used; on failure the activity is asked to
			// finish.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Cached from the service when discovery finishes; writeCharacteristic refuses to write while
	 * this is null.
	 */
	private BluetoothGatt mBluetoothGatt;

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// These action strings must match the ones added in makeGattUpdateIntentFilter, or the
			// receiver never sees them.
			if ("norbeza.test.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				// Connecting, not connected, is shown here; the connected text only appears after
				// service discovery, and the Start button checks for that text.
				updateConnectionState(R.string.connecting, Color.rgb(255, 140, 0)); // Dark
																		// orange
				invalidateOptionsMenu();
				Log.d(TAG, "BR ACTION_GATT_CONNECTED");
			} else if ("norbeza.test.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				Log.d(TAG, "BR ACTION_GATT_DISCONNECTED");
				mConnected = false;
				updateConnectionState(R.string.disconnected, Color.RED);
				invalidateOptionsMenu();
				clearUI();
				// Once the link drops, the service's GATT client is closed, so a later Connect tap
				// reconnects from scratch through connect().
				mBluetoothLeService.close();
			} else if ("norbeza.test.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				updateConnectionState(R.string.connected, Color.BLUE);
				// Must be cached before the writeCharacteristic call below, which returns false
				// while mBluetoothGatt is null.
				mBluetoothGatt = mBluetoothLeService.getBluetoothGatt();
				
				if(BuildOption.Project() == BuildOption.DEF_BLE_NEYO){	
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// Removing the colons turns the 17-character address text into 12 hex
					// characters, which become the body of command 6.
					String server = mBluetoothAdapter.getAddress().replaceAll(":", "");
					byte[] szbBody = server.getBytes();			
					PacketBluetooth b = new PacketBluetooth().CommandAndBody("6".getBytes(), szbBody);
					writeCharacteristic(b.Packet());
					
					String msg = "CMD 6 " + server;
					msg += "\n";
					sTextView.setText(msg + sTextView.getText());
					
				}else if(BuildOption.Project() == BuildOption.DEF_BLE_WIFI_CONFIG){
					
				}
								
				
				Log.d(TAG, "BR ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("norbeza.test.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				Log.d(TAG, "BR ACTION_DATA_AVAILABLE");
				// data 를 화면에 표시하거나 기타 처리를 여기서 한다.
				byte[] data = intent
						.getByteArrayExtra("norbeza.test.bluetooth.le.EXTRA_DATA_RAW");
				String szMessage = intent
						.getStringExtra("norbeza.test.bluetooth.le.EXTRA_DATA_STRING");
				String uuid = intent
						.getStringExtra("norbeza.test.bluetooth.le.UUID_STRING");
				// Only the raw bytes and the UUID are handed on; ReceivedData parses the bytes
				// itself.
				ReceivedData(uuid, data);

			} else if ("norbeza.test.bluetooth.le.ACTION_GATT_CONNECT_ERROR"
					.equals(action)) {
				// Both error broadcasts only change the status text; retrying is left to the user
				// pressing Connect again.
				updateConnectionState("Connect fail. Retry.",Color.rgb(255, 140, 0));
			} else if ("norbeza.test.bluetooth.le.ACTION_GATT_SERVICES_DISCOVER_ERROR"
					.equals(action)) {
				updateConnectionState("Services Discover fail. Retry.",Color.rgb(255, 140, 0));
			}
		}
	};

	private final ExpandableListView.OnChildClickListener servicesListClickListner = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			if (mGattCharacteristics != null) {
				final BluetoothGattCharacteristic characteristic = mGattCharacteristics
						.get(groupPosition).get(childPosition);
				final int charaProp = characteristic.getProperties();
				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
					// If there is an active notification on a characteristic,
					// clear
					// it first so it doesn't update the data field on the user
					// interface.
					if (mNotifyCharacteristic != null) {
						mBluetoothLeService
								.setCharacteristicNotification(
										mNotifyCharacteristic, false);
						mNotifyCharacteristic = null;
					}
					mBluetoothLeService.readCharacteristic(characteristic);
				}
				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					mNotifyCharacteristic = characteristic;
					mBluetoothLeService.setCharacteristicNotification(
							characteristic, true);
				}
				return true;
			}
			return false;
		}
	};

	private void clearUI() {

	}

	/**
	 * Lists the same six action strings that onReceive compares against; an action missing here is
	 * never delivered.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("norbeza.test.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("norbeza.test.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("norbeza.test.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("norbeza.test.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("norbeza.test.bluetooth.le.ACTION_GATT_CONNECT_ERROR");
		intentFilter
				.addAction("norbeza.test.bluetooth.le.ACTION_GATT_SERVICES_DISCOVER_ERROR");
		return intentFilter;
	}

	public boolean writeCharacteristic(String str) {
		return writeCharacteristic(str.getBytes());
	}

	/**
	 * Looks up the SPP service and then its write characteristic by UUID on the cached
	 * BluetoothGatt. It returns false at the first missing piece. Otherwise it returns the result
	 * of BluetoothGatt.writeCharacteristic, which only tells whether the write was started, not
	 * whether the device received it.
	 */
	public boolean writeCharacteristic(byte[] value) {
		if (mBluetoothLeService == null) {
			Log.e(TAG, "lost Service");
			return false;
		}
		if (mBluetoothGatt == null) {
			Log.e(TAG, "lost connection");
			return false;
		}

		BluetoothGattService btGattService = mBluetoothGatt
				.getService(UUID.fromString(SampleGattAttributes.SPP_UUID));
		if (btGattService == null) {
			Log.e(TAG, "service not found!");
			return false;
		}
		Log.e(TAG, "service uuid" + btGattService.getUuid());

		BluetoothGattCharacteristic btGattChar = btGattService
				.getCharacteristic(UUID
						.fromString(SampleGattAttributes.SPP_UUID_W));
		if (btGattChar == null) {
			Log.e(TAG, "char not found!");
			return false;
		}

		// append CR to the payload
		byte[] data = new byte[value.length + 1];
		System.arraycopy(value, 0, data, 0, value.length);
		data[value.length] = 0x0D;
		btGattChar.setValue(data);

		return mBluetoothLeService.getBluetoothGatt().writeCharacteristic(
				btGattChar);
	}

	@Override
	public void onClick(View v) {
		String msg = "";
		if (v.getId() == mStartButton.getId()) {
			// Starting requires the status text to equal the connected string, which is only set
			// after service discovery; otherwise the tap is ignored.
			if (v.getTag().equals("0")) {
				if (!mConnectionState.getText().equals(
						getResources().getText(R.string.connected)))
					return;

				mStartButton.setTag("1");
				mStartButton.setText(R.string.stop);
				mStartButton.setBackgroundResource(R.drawable.xml_send_stop);
				// Removing first guarantees a single chain of alive runnables, even if Start is
				// tapped again while a post is still pending.
				hDeviceControlActivity.removeCallbacks(sendAliveMessageToBLE);
				hDeviceControlActivity.postDelayed(sendAliveMessageToBLE, 100);
			} else {
				mStartButton.setTag("0");
				mStartButton.setText(R.string.start);
				mStartButton.setBackgroundResource(R.drawable.xml_send_start);
				hDeviceControlActivity.removeCallbacks(sendAliveMessageToBLE);
			}
		} else if (v.getId() == mExitButton.getId()) {
			// Exit disconnects and closes the GATT client before finishing, so the link does not
			// outlive the screen.
			if (mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
				mBluetoothLeService.close();
			}
			finish();
		} else if (v.getId() == btnCommand3.getId()) {
			// Commands 3, 4 and 5 carry only the command character with a null body; the write
			// result is ignored, and the line is always logged.
			PacketBluetooth b = new PacketBluetooth().CommandAndBody("3".getBytes(), null);
			writeCharacteristic(b.Packet());
			msg = "CMD 3";				
			msg += "\n";
			sTextView.setText(msg + sTextView.getText());
		} else if (v.getId() == btnCommand4.getId()) {
			PacketBluetooth b = new PacketBluetooth().CommandAndBody("4".getBytes(), null);
			writeCharacteristic(b.Packet());
			msg = "CMD 4";				
			msg += "\n";
			sTextView.setText(msg + sTextView.getText());
		} else if (v.getId() == btnCommand5.getId()) {
			PacketBluetooth b = new PacketBluetooth().CommandAndBody("5".getBytes(), null);
			writeCharacteristic(b.Packet());
			msg = "CMD 5";				
			msg += "\n";
			sTextView.setText(msg + sTextView.getText());
		} else if (v.getId() == btnCommand6.getId()) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Same body as the command 6 sent automatically after discovery: the local adapter
			// address without colons.
			String server = mBluetoothAdapter.getAddress().replaceAll(":", "");
			byte[] szbBody = server.getBytes();
			
			PacketBluetooth b = new PacketBluetooth().CommandAndBody("6".getBytes(), szbBody);
			writeCharacteristic(b.Packet());
			
			msg = "CMD 6 " + server;
			msg += "\n";
			sTextView.setText(msg + sTextView.getText());
		} else if (v.getId() == btnSendWifiSetting.getId()) {
			SendWifiSetting();
		} else if (v.getId() == btnExitWifiSetting.getId()) {
			GoBack();
		} else if (v.getId() == btnClearSText.getId()){
			sTextView.setText("");
		} else if (v.getId() == btnClearRText.getId()){
			rTextView.setText("");
		}
	}

	@Override
	public void onBackPressed() {
		// Disconnect runs before close, so the device is disconnected before the GATT client is
		// released.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
		}

		super.onBackPressed();
	}

	// posts the alive message repeatedly while sending is started
	Runnable sendAliveMessageToBLE = new Runnable() {
		@Override
		public void run() {
			sendAliveMessageToBLE();
		}
	};

	void sendAliveMessageToBLE() {		
		// Example: mCount 0 gives "000001", mCount 999998 gives "999999", and mCount 999999 wraps
		// back to "000001"; the body is always 6 digits.
		String strSeq = String.format("%06d", (mCount++ % 999999) + 1);
		
		PacketBluetooth b = new PacketBluetooth().CommandAndBody("2".getBytes(), strSeq.getBytes());
		boolean boolResult = writeCharacteristic(b.Packet());		
		
		PacketBluetooth bParsed = new PacketBluetooth();
		// The sent packet is parsed back, so the log line shows whatever Value() yields for it,
		// followed by the write result.
		bParsed.fromArray(b.Packet());
		
		String msg = bParsed.Value() + " / ";
		msg += "S " + boolResult + "\n";

		// Keeps at most the first 1000 characters of the old text under the new line; for example,
		// 1500 characters shrink to 1000. Newest lines are on top, so the oldest are dropped.
		int nCur = sTextView.getText().length() < 1000 ? sTextView.getText()	.length() : 1000;		
		msg += sTextView.getText().subSequence(0, nCur);
		sTextView.setText(msg);
		// Reschedules itself every 1000 ms; the loop only ends when removeCallbacks is called from
		// Stop, Disconnect or onDestroy.
		hDeviceControlActivity.postDelayed(sendAliveMessageToBLE, 1000);
	}

	/**
	 * Data that fromArray does not accept is dropped without any message; accepted packets are
	 * prepended to rTextView, which is trimmed to 1000 old characters like the send log.
	 */
	public void ReceivedData(String uuid, byte[] data) {
		PacketBluetooth b = new PacketBluetooth();
		if (b.fromArray(data)){
			String msg = "";
			
			// Command "7" shows a fixed text instead of the packet value.
			if(b.Command().equals("7")){
				msg = "7 ?\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd.";
			}else {
				msg = b.Value();
			}
			
			msg += "\n";
			int nCur = rTextView.getText().length() < 1000 ? rTextView.getText()	.length() : 1000;		
			msg += rTextView.getText().subSequence(0, nCur);
			rTextView.setText(msg);
		}
		
	}

	/**
	 * Only the two known project values change the layout; any other value leaves both panels as
	 * the layout file defines them.
	 */
	public void CheckBuildOption() {
		if (BuildOption.Project() == BuildOption.DEF_BLE_NEYO) {
			// 1. Mini project NEYO
			findViewById(R.id.layoutCommandLineNeyo).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutCommandLineWifiSetting).setVisibility(View.GONE);
		} else if (BuildOption.Project() == BuildOption.DEF_BLE_WIFI_CONFIG) {
			// 2. Mini project
			// #WIFI SETTING
			findViewById(R.id.layoutCommandLineNeyo).setVisibility(View.GONE);
			findViewById(R.id.layoutCommandLineWifiSetting).setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * BLE 연결을 끊는다.
	 */
	public void BLEDisconnect() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
		}
	}

	/*
	 * 연결을 끊고 [처음으로] 화면으로 돌아간다.
	 */
	public void GoBack() {
		// Disconnects first, so finishing never leaves the GATT link open.
		BLEDisconnect();
		finish();
	}
	
	/*
	 * 데이터 전송 버튼을 누르면 실제 데이터가 전송되는 핸들러.
	 */
	public void SendWifiSetting() {		
		// This assumes one radio button is checked; with none checked, getCheckedRadioButtonId
		// returns -1 and findViewById returns null.
		RadioButton checkedRadioButton = (RadioButton) findViewById(radioEncryption.getCheckedRadioButtonId());
		
		// The packet type chooses between one combined sentence and three separate short packets.
		if(BuildOption.BLEPacketCMDType() == BuildOption.DEF_BLE_PPSC_WFI){
			
			String msg = "";
			
			// Example: SSID "home", password "pw" and WPA2 give "$PPSC,WFI,home,pw,2,,*" plus CR
			// LF; if the label matches none of the three, msg stays empty and only the appended CR
			// is written.
			if (checkedRadioButton.getText().toString().equals("Open")) {
				msg = String.format("$PPSC,WFI,%s,%s,%d,%s,*\r\n",
						edtAPName.getText().toString(),
						edtPassword.getText().toString(), 0, "");
			} else if (checkedRadioButton.getText().toString().equals("WPA")) {
				msg = String.format("$PPSC,WFI,%s,%s,%d,%s,*\r\n",
						edtAPName.getText().toString(),
						edtPassword.getText().toString(), 1, "");
			} else if (checkedRadioButton.getText().toString().equals("WPA2")) {
				msg = String.format("$PPSC,WFI,%s,%s,%d,%s,*\r\n",
						edtAPName.getText().toString(),
						edtPassword.getText().toString(), 2, "");
			}
	
			if (writeCharacteristic(msg.getBytes()))
				RecordSend(msg + "<CR><LF>");
			else
				RecordSend("Wifi Setting data1 Send fail.");
			
		}else if (BuildOption.BLEPacketCMDType() == BuildOption.DEF_BLE_PPSC_WFI_DIVIDE) {
			String ssid = String.format("&8%s*","");
			// SSIDs longer than 15 characters are cut; a 20-character name sends its first 15,
			// giving an 18-character packet with "&8" and "*".
			if(edtAPName.getText().toString().length() > 15){
				ssid = String.format("&8%s*", edtAPName.getText().toString().substring(0, 15));				
			}else {
				ssid = String.format("&8%s*", edtAPName.getText().toString());
			}
			
			String pwd = String.format("&9%s*",edtPassword.getText().toString());			
			String type = "";
						
			// Encryption codes are 0 for Open, 1 for WPA and 2 for WPA2, each framed as "&0" plus
			// the digit and "*".
			if (checkedRadioButton.getText().toString().equals("Open")) {
				type = "&00*";
			} else if (checkedRadioButton.getText().toString().equals("WPA")) {
				type = "&01*";
			} else if (checkedRadioButton.getText().toString().equals("WPA2")) {
				type = "&02*";
			}
	
			// Three writes are issued back to back in the order SSID, password, type; a failure is
			// recorded but does not stop the later writes.
			if (writeCharacteristic(ssid.getBytes()))
				RecordSend(ssid);
			else
				RecordSend("Wifi Setting data1 Send fail.");
			
			if (writeCharacteristic(pwd.getBytes()))
				RecordSend(pwd);
			else
				RecordSend("Wifi Setting data2 Send fail.");
			
			if (writeCharacteristic(type.getBytes()))
				RecordSend(type);
			else
				RecordSend("Wifi Setting data3 Send fail.");
		}
		
	}
    
    /*
     * 방금 보낸 데이터를 표시한다.
     */
    public void RecordSend(String szMessage) {
		// Puts the newest line on top and scrolls to the top, so the latest send is visible.
		String msg = szMessage;
		msg += "\n";
		msg += sTextView.getText();
		sTextView.setText(msg);
		sTextView.scrollTo(0, 0);
    }
    
    /**
     * Only prints nKind to standard output; it sends nothing over BLE.
     */
    void SendUrineState(int nKind) {
		System.out.println("============= idx " + nKind);
	}
}
