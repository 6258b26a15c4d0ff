/*
 * Describes a sync target with a display name, an address and a type code. Only name, ip and type
 * are serialized; the Bluetooth device, icon and separator are transient. getDeviceForId rebuilds
 * a cloud target from a fixed id string.
 */
package com.lantavan.DataSync.Objects;

import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.Serializable;

public class DeviceData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * These constants are not final, so they are not compile-time constants and cannot serve as
	 * switch case labels. No constant uses 7 or 8.
	 */
	public static int TYPE_NODEVICES = 0;
	public static int TYPE_NOCLOUDS = 1;
	public static int TYPE_DROPBOX = 2;
	public static int TYPE_BOX = 3;
	public static int TYPE_WIFI = 4;
	public static int TYPE_BLUETOOTH = 5;
	public static int TYPE_FTP = 6;
	
	public static int TYPE_DRIVE = 9;
	
	public String name;
	public String ip;
	public int type;
	
	public transient BluetoothDevice bluetoothDevice;
	public transient Drawable icon;

	public transient String separator;
	
	public DeviceData(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public DeviceData(String name, String address, int type) {
		this.name = name;
		this.type = type;
		this.ip = address;
	}
	
	/**
	 * A null or empty Bluetooth name is replaced by "Bluetooth Device", and ip holds the adapter's
	 * hardware address.
	 */
	public DeviceData(BluetoothDevice bluetoothDevice, int type) {
		this.name = bluetoothDevice.getName();
		if(TextUtils.isEmpty(this.name)) {
			this.name = "Bluetooth Device";
		}
		this.type = type;
		this.ip = bluetoothDevice.getAddress();
		this.bluetoothDevice = bluetoothDevice;
	}

    public DeviceData(String separator) {
        this.separator = separator;
    }
    
    /**
     * Recognises only "drive", "dropbox", "box" and "ftp", and returns null for any other id. A
     * null id throws, because equals is called on it.
     */
    public static DeviceData getDeviceForId(String deviceId) {
    	DeviceData device = null;
    	if(deviceId.equals("drive")) {
    		device = new DeviceData("Drive", TYPE_DRIVE);
    	} else if(deviceId.equals("dropbox")) {
    		device = new DeviceData("Dropbox", TYPE_DROPBOX);
    	} else if(deviceId.equals("box")) {
    		device = new DeviceData("Box", TYPE_BOX);
    	} else if(deviceId.equals("ftp")) {
    		device = new DeviceData("FTP", TYPE_FTP);
    	}
    	
    	return device;
    }
}
