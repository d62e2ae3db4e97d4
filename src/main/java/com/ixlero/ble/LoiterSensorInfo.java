/*
 * Tracks one BLE sensor's connection by its address, writes packets to its GATT characteristic and
 * screens incoming packets, passing command "255" packets to the application object and the main
 * activity. A Handler on the main looper runs the connection-timeout runnable, which closes the
 * GATT client and, when BluetoothLoiterManager's connection check returns false, asks it to retry
 * this address. The value of failCount picks between the first-timeout path and the later-timeout
 * path. setContext must be called before ReceivedData accepts a packet, because that path uses
 * app.
 */
package com.ixlero.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;

import com.example.android.bluetoothlegatt.BluetoothLeService;
import com.example.android.bluetoothlegatt.PacketBluetooth;
import com.example.android.bluetoothlegatt.SampleGattAttributes;
import com.ixlero.common.MyApplication;
import com.ixlero.smartstick.ActivityMain;

import java.util.Date;
import java.util.UUID;

public class LoiterSensorInfo {
	Context ctx;
	MyApplication app;
	LinearLayout layoutDeviceList;
	
	private BluetoothLeService mBluetoothLeService;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Read by timeoutConnection: 0 takes the first-timeout path, which raises it to 1. Any later
     * timeout takes the other path until a caller resets it through FailCount(int).
     */
    private int failCount = 0;
    /**
     * Set to the epoch time in milliseconds of the last accepted command "255" packet.
     */
    long receivedtime = 0;
    long sendFirstTime = 0;
    long sendLastTime = 0;
    private String bluetoothAddress = "";
    private boolean mConnected = false;
    boolean receivedSmartPhoneBTaddr = false;
    
    final int DEF_MAX_DELAY_COUNT = 3;
    final int DEF_ONETIME_DELAY_MS = 3000;
    /**
     * 3000 × 3 = 9000, passed to the Handler as milliseconds: the connection timeout's delay.
     */
    final int DEF_MAX_DELAY_MS = DEF_ONETIME_DELAY_MS * DEF_MAX_DELAY_COUNT;
    
    public LoiterSensorInfo(BluetoothLeService aBluetoothLeService, BluetoothGatt aBluetoothGatt) {
		 mBluetoothLeService = aBluetoothLeService;
		 mBluetoothGatt  = aBluetoothGatt;
	}

	public LoiterSensorInfo(String aBluetoothAddress) {
		bluetoothAddress = aBluetoothAddress;
	}

	public void setLayoutDeviceList(LinearLayout llDeviceList) {
		layoutDeviceList = llDeviceList;
	}

	/**
	 * The cast throws ClassCastException if the application context is not a MyApplication.
	 */
	public void setContext(Context ctx) {
		this.ctx = ctx;
		app = ((MyApplication) ctx.getApplicationContext());
	}

	public void ConnectState(boolean connected) {
		mConnected = connected;
	}

	public boolean ConnectState() {
		return mConnected;
	}

	public void BluetoothLeService(BluetoothLeService aBluetoothLeService) {
		mBluetoothLeService = aBluetoothLeService;
	}

	public BluetoothLeService BluetoothLeService() {
		return mBluetoothLeService;
	}

	public void BluetoothGatt(BluetoothGatt gatt) { 
			mBluetoothGatt = gatt; 
	}

	public BluetoothGatt BluetoothGatt() { 
		return mBluetoothGatt;
	}

	public void BluetoothAddress(String aBluetoothAddress) {
		bluetoothAddress = aBluetoothAddress;
	}

	public String BluetoothAddress() {
		return bluetoothAddress;
	}

	public void FailCount(int failCount) {
		this.failCount = failCount;
	}

	public int FailCount() {
		return failCount;
	}

	/**
	 * A null array skips the write and logs false. The write result is only logged, never
	 * returned.
	 */
	public void SendData(byte[] data) {
		boolean bResult = false;
		if (data != null)
			bResult = writeCharacteristic(data);
		String message = "BluetoothLeService SendData result = " + bResult;
		Log.d("BLEdata", message);
	}

	/**
	 * Each call queues another run, so a repeated post without
	 * SendAliveMessageToBLERemoveCallbacks leaves several pending.
	 */
	public void SendAliveMessageToBLEPostDelayed(long delayMillis) {
		hLoiterSensorInfo.postDelayed(sendAliveMessageToBLE, delayMillis);
	}

	public void SendAliveMessageToBLERemoveCallbacks() {
		hLoiterSensorInfo.removeCallbacks(sendAliveMessageToBLE);
	}

	/**
	 * The caller's delay covers only the first timeout. On the failCount 0 path the runnable
	 * re-posts itself with DEF_MAX_DELAY_MS.
	 */
	public void TimeoutConnectionPostDelayed(long delayMillis) {
		hLoiterSensorInfo.postDelayed(timeoutConnection, delayMillis);
	}
	public void TimeoutConnectionRemoveCallbacks() {
		hLoiterSensorInfo.removeCallbacks(timeoutConnection);
	}
	
	/**
	 * Returns false only when the packet parses but is not 20 bytes long. For example, a parsed
	 * 19-byte packet gives false, while an unparsable packet, or a 20-byte one with another
	 * command, gives true. The data must be non-null, since its length is logged.
	 */
	public boolean ReceivedData(byte[] data) {
		PacketBluetooth aPacketBluetooth = new PacketBluetooth();
		boolean bOK = aPacketBluetooth.fromArray(data);
		Log.d("BLEdata", "bOK " + bOK);
		Log.d("BLEdata", "aPacketBluetooth.Command() " + aPacketBluetooth.Command());
		Log.d("BLEdata", "data.length " + data.length);
		if (bOK && data.length == 20) {
			if (aPacketBluetooth.Command().equals("255")) {
				receivedtime = (new Date()).getTime();
				String aMessage = "ReceivedData Command " + aPacketBluetooth.Command() + " / Value " + aPacketBluetooth.Value()  + " "
						+ bluetoothAddress;
				Log.d("BLEdata", aMessage);
				app.DataBluetooth(data);
				app.SaveDayWalking();
				app.CheckSOSOnly();

				// The message carries the same array reference that was given to
				// app.DataBluetooth.
				Message message = new Message();
				message.what = ActivityMain.DEF_BT_DATA;
				message.obj = data;
				app.SendMessageSafe(message);
			}
		} else {
			String msg = "ReceivedData is unuseful";
			Log.e("BLEdata", msg);
			if(bOK)
				return false;
		}
		return true;
	}

	/**
	 * Both branches request a retry. When a client exists it is disconnected, closed and nulled
	 * first, so writeCharacteristic reports "lost connection" until a new GATT is set.
	 */
	public void Refresh() {
		if (mBluetoothGatt != null) {
			Log.d("BLEdata", "Refresh mBluetoothGatt.connect();  " + bluetoothAddress);
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			BluetoothLoiterManager.GetInstance().RetryBluetoothAddressInSelected(bluetoothAddress);
			BluetoothLoiterManager.GetInstance().Retry();
		}
		else {
			Log.d("BLEdata", "Refresh mBluetoothLeService.connect  " + bluetoothAddress);
			BluetoothLoiterManager.GetInstance().RetryBluetoothAddressInSelected(bluetoothAddress);
			BluetoothLoiterManager.GetInstance().Retry();
		}
	}

	void SendAliveMessageToBLE() {
	}

	public void SelfNotification(String command, String value) {
	}

	/**
	 * Bound to the main looper, so both runnables change mBluetoothGatt, failCount and mConnected
	 * on the main thread.
	 */
	Handler hLoiterSensorInfo = new Handler(Looper.getMainLooper());

	Runnable sendAliveMessageToBLE = new Runnable() {

		@Override
		public void run() {
		}
	};

	private int mCount = 0;

	/**
	 * Checks the service, the GATT client, the SPP_UUID service and the SPP_UUID_W characteristic
	 * in that order, returning false at the first one missing. A 20-byte packet is sent as 21
	 * bytes. The log line parses the original array, without the terminator.
	 */
	public boolean writeCharacteristic(byte[] data) {
		String msg;
		if (mBluetoothLeService == null) {
			msg = "lost Service";
			Log.e("BLEdata", msg);
			return false;
		}
		if (mBluetoothGatt == null) {
			msg = "lost connection";
			Log.e("BLEdata", msg);
			return false;
		}
        BluetoothGattService RxService = mBluetoothGatt.getService(UUID.fromString(SampleGattAttributes.SPP_UUID));
        if (RxService == null) {
        	msg = "service not found!";
        	Log.e("BLEdata", msg);
        	return false;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(UUID.fromString(SampleGattAttributes.SPP_UUID_W));
        if (RxChar == null) {
        	msg = "char not found!";
        	Log.e("BLEdata", msg);
        	return false;
        }

        // append a carriage return terminator to the packet
        byte[] bNewdata = new byte[data.length+1];
        System.arraycopy(data, 0, bNewdata, 0, data.length);
        bNewdata[data.length] = 0xd;

        RxChar.setValue(bNewdata);

        // In the Android API, true means only that the write was started. Completion is reported
        // through the GATT callback.
        boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
        String address = mBluetoothGatt.getDevice().getAddress();
        PacketBluetooth aPacketBluetooth = new PacketBluetooth();
		boolean bOK = aPacketBluetooth.fromArray(data);
        Log.d("BLEdata", "send " + aPacketBluetooth.Value() + " Start sending " + status + " bOK " + bOK + " " + address + " hashCode " + mBluetoothGatt.hashCode());
		return status;
	}

	/**
	 * First run (failCount 0): sets failCount to 1, closes any client, retries if the manager's
	 * connection check fails, then re-posts itself for 9000 ms later. Any later run closes the
	 * client, clears the connected state, retries the same way and does not re-post, so the chain
	 * ends there.
	 */
	Runnable timeoutConnection = new Runnable() {
		@Override
		public void run() {
			if(mBluetoothGatt != null)
				Log.e("BLEdata", "hash " + mBluetoothGatt.hashCode() + " timeoutConnection failCount " + failCount);
			else
				Log.e("BLEdata", "bluetoothAddress " + bluetoothAddress + " timeoutConnection failCount " + failCount);
			if(failCount == 0) {
				failCount++;
				if(mBluetoothGatt != null) {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
					mBluetoothGatt = null;
					boolean bResult = BluetoothLoiterManager.GetInstance().CheckConnectionState(bluetoothAddress);
					if (!bResult) {
						BluetoothLoiterManager.GetInstance().RetryBluetoothAddressInSelected(bluetoothAddress);
						BluetoothLoiterManager.GetInstance().Retry();
					}
				}
				else {
					boolean bResult = BluetoothLoiterManager.GetInstance().CheckConnectionState(bluetoothAddress);
					if (!bResult) {
						BluetoothLoiterManager.GetInstance().RetryBluetoothAddressInSelected(bluetoothAddress);
						BluetoothLoiterManager.GetInstance().Retry();
					}
				}
				hLoiterSensorInfo.postDelayed(timeoutConnection, DEF_MAX_DELAY_MS);
			}
			else {
				if(mBluetoothGatt != null) {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
					mBluetoothGatt = null;
				}
				// Runs only when the link was marked connected, so the alive-message callbacks are
				// removed and the notification is raised once per connected-to-failed change.
				if(mConnected) 
				{
					SelfNotification("ConnectFail", "BT ???? " + failCount);
					hLoiterSensorInfo.removeCallbacks(sendAliveMessageToBLE);
					mConnected = false;
				}
				boolean bResult = BluetoothLoiterManager.GetInstance().CheckConnectionState(bluetoothAddress);
				if (!bResult) {
					BluetoothLoiterManager.GetInstance().RetryBluetoothAddressInSelected(bluetoothAddress);
					BluetoothLoiterManager.GetInstance().Retry();
				}
				Log.d("BLEdata", "failCount " + failCount + " " + bluetoothAddress + " bResult " + bResult);
			}
		}
	};
}
