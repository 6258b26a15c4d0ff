/*
 * Treats the first record's payload of the first NDEF message as a Bluetooth address and connects
 * to that device on a background thread. The connect runnable enables Bluetooth if needed, then
 * hands a Bluetooth DeviceData to Connector.connectSocket. Success finishes the activity. Each
 * failure is posted to the handler, which either starts connect again on a new thread or, once
 * tries exceeds 5, shows a toast and finishes. The address, device, handler and counter are static
 * fields shared between the activity and the retry threads.
 */
package com.lantavan.DataSync.listeners;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.widget.Toast;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.DeviceData;
import com.lantavan.DataSync.syncers.Connector;

public class NFCMessageReceiver extends Activity
{
	private static Context context;
	private static Handler handler;
	
	private static DeviceData device;
	/**
	 * Failures check tries > 5 before incrementing, so up to seven attempts run: the first one
	 * plus six retries.
	 */
	private static int tries = 0;
	private static String deviceAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		handler = new Handler();
		
		Log.i("NFC receiver started");
		
		// Got NFC message, read the Bluetooth address of the other device
		Intent intent = getIntent();
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES);
		NdefMessage msg = (NdefMessage) rawMsgs[0];		
		deviceAddress = new String(msg.getRecords()[0].getPayload());
		
		// Try to connect to bluetooth device of the other device
		new Thread(connect).start();
	}

	private Runnable connect = new Runnable() {
		@Override
		public void run() {
			// Enable Bluetooth
			Global.deviceBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Polls every 200 ms, blocking this worker thread until the adapter reports enabled,
			// so getRemoteDevice runs against an active adapter; interruptions are ignored.
			if(!Global.deviceBluetoothAdapter.isEnabled()) {
				Global.deviceBluetoothAdapter.enable();
				while(!Global.deviceBluetoothAdapter.isEnabled()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) { }
				}
			}
			
			// Connect to device
			BluetoothDevice btDevice = Global.deviceBluetoothAdapter.getRemoteDevice(deviceAddress);
			// Rebuilt on every attempt from the same static deviceAddress.
			device = new DeviceData(btDevice, DeviceData.TYPE_BLUETOOTH);
			Connector.connectSocket(context, handler, device, false, new Connector.OnConnectedListener() 
			{				
				@Override
				public void onConnected() {
					// tries is reset here, on success, and when the retries give up.
					tries = 0;
					
					handler.post(new Runnable() {	
						@Override
						public void run() {
							finish();
						}
					});
				}

				@Override
				public void onFailed(String message) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(tries > 5) {
								// Too many attempts, give up
								tries = 0;
								Toast.makeText(NFCMessageReceiver.this, "Couldn't connect to other device", Toast.LENGTH_LONG).show();
								finish();
							} else {
								tries++;
								new Thread(connect).start();
							}
						}
					});
				}
			});
		}
	};
}
