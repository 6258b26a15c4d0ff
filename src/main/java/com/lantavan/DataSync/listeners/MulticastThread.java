/*
 * Announces this device on the local network and discovers peers over UDP multicast. A single loop
 * waits up to three seconds for a peer's announcement, and otherwise sends this device's name to
 * the same group and port. Each received sender address is checked against the shared
 * Global.devices list. Unseen Wi-Fi senders become DeviceData entries that publishDevice posts to
 * the Handler made in the constructor, so the list and SyncWithActivity's adapter change on that
 * handler's thread. The loop ends once Global.wifiConnected turns false.
 */
package com.lantavan.DataSync.listeners;

import android.content.Context;
import android.os.Handler;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.DeviceData;
import com.lantavan.DataSync.activities.SyncWithActivity;
import com.lantavan.DataSync.beta.R;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class MulticastThread extends Thread 
{
	private Context context;
	private Handler handler;
	/**
	 * Set at the start of run and cleared after the socket is closed; a run that starts while it
	 * is set does nothing.
	 */
	public static boolean isRunning = false;
	
	public MulticastThread(Context context) {
		this.context = context;
		
		// Binds to the looper of the thread that calls the constructor, not to this worker thread.
		this.handler = new Handler();
	}
	
	@Override
	public void run() {
		if(!isRunning) { 
			isRunning = true;
			
			MulticastSocket socket = null;
			try {
				// Open socket
				socket = new MulticastSocket(4445);
				socket.setLoopbackMode(true);
				socket.setReuseAddress(true);
		        // The 3000 ms timeout drives the send schedule: on a quiet network each timeout
		        // sends one announcement, so one goes out about every three seconds.
		        socket.setSoTimeout(3000);
		        socket.joinGroup(InetAddress.getByName("235.1.1.1"));
		        
		        // Prepare outgoing packet
		        byte[] buffer = Global.deviceName.getBytes();
			    InetAddress addr = InetAddress.getByName("235.1.1.1");
			    DatagramPacket sendPacket = new DatagramPacket(buffer, buffer.length, addr, 4445);
			    
			    // Send packets
			    long timeLastSent = 0;
				while(Global.wifiConnected) 
				{					
					// Catch incoming packets
					DatagramPacket receivedPacket = new DatagramPacket(new byte[256], 256);
					try {
						socket.receive(receivedPacket);
					} catch (SocketTimeoutException e) {
						// Packet timed out, so we can safely send our own packet
												
						timeLastSent = System.currentTimeMillis();
						socket.send(sendPacket);
																		
						continue;
					}
					
					// If enough time has passed, send packet so other phones know we are here
					if(System.currentTimeMillis() - timeLastSent > 2800) {
						timeLastSent = System.currentTimeMillis();
						socket.send(sendPacket);
					}
					
					// Check if device is already in the list, if not; add it
					boolean deviceAlreadyExists = false;
					String newAddress = receivedPacket.getAddress().toString();
					for(DeviceData device : Global.devices) {
						if(device.type == DeviceData.TYPE_WIFI 
								&& device.ip.equals(newAddress)) {
							deviceAlreadyExists = true;
							break;
						}
					}
					if(!deviceAlreadyExists) {
						// Only the first getLength bytes are payload; an empty payload falls back
						// to a generic name from resources.
						String deviceName = new String(receivedPacket.getData(), 0, receivedPacket.getLength());
						if(deviceName.length() == 0)
							deviceName = context.getString(R.string.device_genericwifi);
						DeviceData newDevice = new DeviceData(deviceName, newAddress, DeviceData.TYPE_WIFI);
						publishDevice(newDevice);
					}
				}
								
				// Close socket
				socket.leaveGroup(InetAddress.getByName("235.1.1.1"));
		        socket.close(); 
			} catch (Exception e) {
				Log.printStackTrace(e);
				if(socket != null) socket.close();
			}
			
			Log.i("Stopped multicast thread");
			
			isRunning = false;
		}
	}

	/**
	 * Inserts at index 1, just under the header entry, replacing a TYPE_NODEVICES placeholder if
	 * one is there. On an empty list a separator is added first, so the device still ends up at
	 * index 1.
	 */
	private void publishDevice(final DeviceData data) {
		handler.post(new Runnable() {		
			@Override
			public void run() {
				// Add device to list
				if(Global.devices.size() > 0) {
					if(Global.devices.get(1).type == DeviceData.TYPE_NODEVICES) {
						Global.devices.set(1, data); 
					} else {
						Global.devices.add(1, data); 
					}
				} else {
					DeviceData separator = new DeviceData(context.getString(R.string.separator_devices));
					Global.devices.add(separator);
					Global.devices.add(data);
				}
				
				// Refresh list
				if(SyncWithActivity.adapter != null)
					SyncWithActivity.adapter.notifyDataSetChanged();
			}
		});
	}
}
