/*
 * Rebuilds the device list from addresses saved in preferences, turning each into a
 * BluetoothDevice through the adapter in Global.
 */
package com.lantavan.DataSync.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.PreferenceManager;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.activities.SyncWithActivity;

/**
 * Bluetooth helpers.
 */
public class BluetoothUtils
{

    /**
     * Adds the devices synced with before (pref "bluetoothDevices", "ADDR!ADDR!") to the device
     * list. No discovery and no connecting.
     */
    public static void getBluetoothDevices(Context context)
    {
        String allDevices = PreferenceManager.getDefaultSharedPreferences(context).getString("bluetoothDevices", "");
        // An empty preference splits to one empty string, which the check below skips.
        for (String address : allDevices.split("!")) {
            if (address.length() == 0)
                continue;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address; it is
                // logged and the remaining addresses still load.
                BluetoothDevice device = Global.deviceBluetoothAdapter.getRemoteDevice(address);
                SyncWithActivity.addBluetoothDevice(device);
            } catch (IllegalArgumentException e) {
                Log.i("Invalid Bluetooth address: " + address);
            }
        }
    }
}
