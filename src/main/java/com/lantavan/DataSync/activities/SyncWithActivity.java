/*
 * Shows the list of sync targets and starts a sync with the one the user taps. The list is the
 * shared static Global.devices list, which the Adapter wraps directly. Each onResume first adds
 * the "Devices" section and then the "Cloud Services" section, and the static addBluetoothDevice
 * relies on that order. A tapped Bluetooth or WiFi row is connected through Connector, while a
 * cloud row starts SyncService with the chosen direction. When NFC is available, the activity
 * beams this device's Bluetooth address and stores a listener in onNFCConnected.
 */
package com.lantavan.DataSync.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.devspark.appmsg.AppMsg;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.DeviceData;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.Connector;
import com.lantavan.DataSync.syncers.SyncService;
import com.lantavan.DataSync.utils.ConvertUtils;

/**
 * Rows come from Global.devices, which outlives the activity, so every add method first checks for
 * an existing entry by name or separator text before appending.
 */
public class SyncWithActivity extends Activity {
  /**
   * Static so the static addBluetoothDevice can refresh the list; it stays null until onCreate
   * runs.
   */
  public static Adapter adapter;
  /**
   * Created in onResume on the UI thread, so the NFC callbacks can post view changes through it;
   * it must exist before initNFC registers them.
   */
  private static Handler handler;
  private ViewFlipper viewFlipper;
  private Spinner spinner_syncDirection;
  /**
   * Spinner position stored as the direction value sent to SyncService; 0 until the user picks
   * another entry.
   */
  public static int syncDirection;
  /**
   * Passed unchanged to SyncService as the "queueNums" extra; this class never assigns it.
   */
  public static int queueNums[];
  /**
   * Set only after an NFC push completes; each of its callbacks sets it back to null.
   */
  public static Connector.OnConnectedListener onNFCConnected;
  
  public void onCreate(Bundle savedInstanceState)  {
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_syncwith);
    
    // Locks rotation to the sensor variant of the current orientation, so the screen can flip 180
    // degrees but never switches between portrait and landscape.
    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    else
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    
    // Binds the list straight to Global.devices, so changes made elsewhere appear only after
    // notifyDataSetChanged.
    adapter = new Adapter();
    ListView lv = (ListView) findViewById(R.id.listview);
    lv.setAdapter(adapter);
    lv.setOnItemClickListener(onListClicked);
    
    viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
    
    // The Bluetooth button gets a click handler only when the device has a Bluetooth adapter.
    if(Global.deviceBluetoothAdapter != null)
      setupBluetoothButton();
    setupNFCButton();
    setupDirectionSpinner();
  }
  /**
   * Clears the NDEF push message so this screen stops beaming after it leaves the foreground; any
   * exception is ignored.
   */
  protected void onPause() {
    super.onPause();
    try  {
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null && nfcAdapter.isEnabled() && nfcAdapter.isNdefPushEnabled())
          nfcAdapter.setNdefPushMessage(null, this);
      }
    } catch(Exception e) {}
  }
  /**
   * Runs before initNFC because the NFC callbacks post to handler. The Devices section is added
   * before Cloud Services so it sits at index 0.
   */
  protected void onResume() {
    super.onResume();
    handler = new Handler();
    initNFC();
    addNoDevicesFound();
    addCloudServices();
  }
  
  /**
   * The tapped position indexes Global.devices directly, because the adapter shows that list
   * one-to-one.
   */
  private AdapterView.OnItemClickListener onListClicked = new AdapterView.OnItemClickListener()  {
    public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
      DeviceData currentDevice = Global.devices.get(pos);
      // Separator rows are headers only and do nothing when tapped.
      if(currentDevice.separator != null)
        return;
      
      if(currentDevice.type == DeviceData.TYPE_NOCLOUDS) {
        showNoCloudsConfiguredDialog();
      } else if(currentDevice.type == DeviceData.TYPE_NODEVICES) {
        showNoDevicesFoundDialog();
      } else if(currentDevice.type == DeviceData.TYPE_BLUETOOTH && Global.key == false) {
        ConvertUtils.showMessage(SyncWithActivity.this, getString(R.string.datasync_plus_feature_bluetooth), AppMsg.STYLE_ALERT);
        return;
      } else {
        // Device-to-device targets connect first and switch to view 1 while connecting. On failure
        // they return to the list in view 0, and a successful connection closes the screen.
        if(currentDevice.type == DeviceData.TYPE_BLUETOOTH || currentDevice.type == DeviceData.TYPE_WIFI) {
          viewFlipper.setDisplayedChild(1);
          
          final Handler handler = new Handler();
          Connector.connectSocket(SyncWithActivity.this, handler, currentDevice, true, new Connector.OnConnectedListener() {
            @Override public void onConnected() {
              // In background mode the screen closes at once; otherwise it stays for 500 ms so the
              // connected state is seen before closing.
              if(Global.syncInBackground)
                finish();
              else {
                handler.postDelayed(new Runnable() {
                  @Override public void run() { finish(); }
                }, 500);
              }
            }
            @Override public void onFailed(String error) {
              ConvertUtils.showMessage(SyncWithActivity.this, error, AppMsg.STYLE_ALERT);
              viewFlipper.setDisplayedChild(0);
            }
          });
          return;
        }
        
        //Start sync
        Intent newIntent = new Intent(SyncWithActivity.this, SyncService.class);
        // Cloud targets go straight to the service. The list position is sent in place of the
        // device, and syncType -1 is passed as is.
        newIntent.putExtra("syncType", -1);
        newIntent.putExtra("syncDirection", syncDirection);
        newIntent.putExtra("queueNums", queueNums);
        newIntent.putExtra("devicePosition", pos);
        startService(newIntent);
        
        finish();
      }
    }
  };
  
  /**
   * Caches a row's child views in its tag so recycled rows skip repeated findViewById calls.
   */
  static class ViewHolder {
    TextView separator;
    TextView deviceName;
    ImageView devIcon;
    TextView bottomText;
  }
  public class Adapter extends ArrayAdapter<DeviceData> {
    public Adapter() {
      super(SyncWithActivity.this, R.layout.row_devicelist, Global.devices);
    }

    /**
     * Recycles convertView when possible. Because rows are reused, every branch sets the
     * visibility of each child view again; otherwise a separator row's hidden views would stay
     * hidden when the row is reused for a device.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      DeviceData device = Global.devices.get(position);

      ViewHolder holder;
      if(convertView == null) {
        convertView = View.inflate(getContext(), R.layout.row_devicelist, null);
        holder = new ViewHolder();
        
        holder.separator = (TextView) convertView.findViewById(R.id.separator);
        holder.deviceName = (TextView) convertView.findViewById(R.id.textview_deviceName);
        holder.bottomText = (TextView) convertView.findViewById(R.id.textview_bottomText);
        holder.devIcon = (ImageView) convertView.findViewById(R.id.image_devIcon);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      
      if(device.separator != null) {
        holder.separator.setText(device.separator);
        holder.separator.setVisibility(View.VISIBLE);
        
        holder.deviceName.setVisibility(View.GONE);
        holder.bottomText.setVisibility(View.GONE);
        holder.devIcon.setVisibility(View.GONE);
        
      } else {
        holder.separator.setVisibility(View.GONE);
        holder.deviceName.setVisibility(View.VISIBLE);
        holder.devIcon.setVisibility(View.VISIBLE);
        
        holder.deviceName.setText(device.name);
        // The icon set here is replaced by the phone icon for Bluetooth and WiFi rows, so only
        // cloud and placeholder rows keep device.icon.
        holder.devIcon.setImageDrawable(device.icon);
        
        if(device.type == DeviceData.TYPE_BLUETOOTH) {
          // For Bluetooth entries the ip field holds the Bluetooth hardware address, the same
          // value addBluetoothDevice matches on.
          holder.bottomText.setText("Bluetooth, " + device.ip);
          holder.bottomText.setVisibility(View.VISIBLE);
          holder.devIcon.setImageResource(R.drawable.ic_phone);
        } else if(device.type == DeviceData.TYPE_WIFI) {
          holder.bottomText.setText("WiFi, " + device.ip);
          holder.bottomText.setVisibility(View.VISIBLE);
          holder.devIcon.setImageResource(R.drawable.ic_phone);
        } else if(device.type == DeviceData.TYPE_NOCLOUDS || device.type == DeviceData.TYPE_NODEVICES){
          holder.bottomText.setVisibility(View.VISIBLE);
          holder.bottomText.setText("Tap for more information");
        } else
          holder.bottomText.setVisibility(View.GONE);
      }

      return convertView;
    }
  }
  
  /**
   * Acts only while the list is empty. It then adds a "Devices" separator followed by a "No
   * Devices Found" row of TYPE_NODEVICES, giving the layout addBluetoothDevice expects: separator
   * at index 0, placeholder at index 1.
   */
  private void addNoDevicesFound() {
    boolean addDevice = true;
    
    if(Global.devices.size() == 0) {
      for(DeviceData currentData : Global.devices) {
        if(currentData.separator != null)
          continue;
        if(currentData.name == null)
          continue;
        
        if(currentData.name.equals("No Devices Found")) {
          addDevice = false;
          break;
        }
      }
      if(addDevice == true) {
        DeviceData noDevice = new DeviceData("No Devices Found", DeviceData.TYPE_NODEVICES);
        noDevice.icon = getResources().getDrawable(R.drawable.ic_launcher);
        
        DeviceData separator = new DeviceData("Devices");
        Global.devices.add(separator);
        
        Global.devices.add(noDevice);
        
        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
  /**
   * Appends the "No Cloud Configured" row unless a row with that name already exists. It is added
   * after the Cloud Services separator, which is why the add methods for each service check the
   * last element for it.
   */
  private void addNoCloudsConfigured() {
    for(DeviceData currentData : Global.devices) {
      if(currentData.separator != null)
        continue;
      if(currentData.name == null)
        continue;
      
      if(currentData.name.equals("No Cloud Configured"))
        return;
    }
    
    DeviceData noDevice = new DeviceData("No Cloud Configured", DeviceData.TYPE_NOCLOUDS);
    noDevice.icon = getResources().getDrawable(R.drawable.ic_dropbox);    
    Global.devices.add(noDevice);
  }
  
  /**
   * Adds or refreshes a discovered Bluetooth device and returns its new entry, or null when the
   * device class is filtered out. Matching is by hardware address against Bluetooth rows only, so
   * a rediscovered device replaces its own row rather than adding a duplicate.
   */
  public static DeviceData addBluetoothDevice(BluetoothDevice btDevice) {
    String newAddress = btDevice.getAddress();
    
    int matchedDevice = -1;
    for(int i=0; i<Global.devices.size(); i++) {
      DeviceData currentData = Global.devices.get(i);
      if(currentData.separator != null)
        continue;
      if(currentData.name == null)
        continue;
      
      if(currentData.type == DeviceData.TYPE_BLUETOOTH && currentData.ip.equals(newAddress)) {
        matchedDevice = i;
        break;
      }
    }
    
    //Only show phones and handheld devices
    boolean addDevice = false;
    // If the class cannot be read and an exception is thrown, the device is shown anyway rather
    // than hidden.
    try  {
      BluetoothClass btClassObj = btDevice.getBluetoothClass();
      int btClass = btClassObj.getDeviceClass();
      if(btClass == BluetoothClass.Device.PHONE_SMART || btClass == BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA || btClass == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA)
        addDevice = true;
    } catch (Exception e) {
      addDevice = true;
    }
    
    DeviceData data = null;
    if(addDevice) {
      // A new DeviceData is always built, even for a matched device, so a rediscovery replaces the
      // stored entry in place.
      data = new DeviceData(btDevice, DeviceData.TYPE_BLUETOOTH);
      if(matchedDevice == -1) {
        // New devices go to index 1, right below the "Devices" separator at index 0. For example,
        // [Devices, No Devices Found, Cloud Services, …] becomes [Devices, PhoneA, Cloud Services,
        // …] by replacing the placeholder. A second phone then turns [Devices, PhoneA, …] into
        // [Devices, PhoneB, PhoneA, …].
        if(Global.devices.size() > 0) {
          if(Global.devices.get(1).type == DeviceData.TYPE_NODEVICES)
            Global.devices.set(1, data);
          else
            Global.devices.add(1, data);
        } else {
          DeviceData separator = new DeviceData("Devices");
          Global.devices.add(separator);
          Global.devices.add(data);
        }
      } else {
        Global.devices.set(matchedDevice, data);
      }
      
      if(adapter != null)
        adapter.notifyDataSetChanged();
    }
    
    return data;
  }
  
  /**
   * Adds the Dropbox row once, found by name. It reads the last element without a size check, so
   * the list must be non-empty, which addCloudServices ensures by adding its separator first.
   */
  private void addDropboxDevice() {
    for(DeviceData currentData : Global.devices) {
      if(currentData.separator != null)
        continue;
      if(currentData.name == null)
        continue;
      
      if(currentData.name.equals("Dropbox"))
        return;
    }
    
    DeviceData dropboxDevice = new DeviceData("Dropbox", DeviceData.TYPE_DROPBOX);
    dropboxDevice.icon = getResources().getDrawable(R.drawable.ic_dropbox);
    
    // Cloud rows are appended at the end, so a "No Cloud Configured" row is always the last
    // element when present. It is removed here before the first real service is added.
    DeviceData prevDevice = Global.devices.get(Global.devices.size() - 1);
    if(prevDevice.type == DeviceData.TYPE_NOCLOUDS)
      Global.devices.remove(Global.devices.size() - 1);
    Global.devices.add(dropboxDevice);
  }
  /**
   * Same pattern as addDropboxDevice: add the Box row once, after dropping a trailing "No Cloud
   * Configured" row.
   */
  private void addBoxDevice() {
    for(DeviceData currentData : Global.devices) {
      if(currentData.separator != null)
        continue;
      if(currentData.name == null)
        continue;
      
      if(currentData.name.equals("Box"))
        return;
    }
    
    DeviceData boxDevice = new DeviceData("Box", DeviceData.TYPE_BOX);
    boxDevice.icon = getResources().getDrawable(R.drawable.ic_box);
    
    DeviceData prevDevice = Global.devices.get(Global.devices.size() - 1);
    if(prevDevice.type == DeviceData.TYPE_NOCLOUDS)
      Global.devices.remove(Global.devices.size() - 1);
    Global.devices.add(boxDevice);
  }
  /**
   * Same pattern for FTP: the row is found by name and appended at the end of the list.
   */
  private void addFTPDevice() {
    for(DeviceData currentData : Global.devices) {
      if(currentData.separator != null)
        continue;
      if(currentData.name == null)
        continue;
      
      if(currentData.name.equals("FTP"))
        return;
    }
    
    DeviceData ftpDevice = new DeviceData("FTP", DeviceData.TYPE_FTP);
    ftpDevice.icon = getResources().getDrawable(R.drawable.ic_ftp);
    
    DeviceData prevDevice = Global.devices.get(Global.devices.size() - 1);
    if(prevDevice.type == DeviceData.TYPE_NOCLOUDS)
      Global.devices.remove(Global.devices.size() - 1);
    Global.devices.add(ftpDevice);
  }
  /**
   * Same pattern for Drive; addCloudServices calls it first, so Drive comes first among the
   * services added in one pass.
   */
  private void addDriveDevice() {
    for(DeviceData currentData : Global.devices) {
      if(currentData.separator != null)
        continue;
      if(currentData.name == null)
        continue;
      
      if(currentData.name.equals("Drive"))
        return;
    }
    
    DeviceData driveDevice = new DeviceData("Drive", DeviceData.TYPE_DRIVE);
    driveDevice.icon = getResources().getDrawable(R.drawable.ic_drive);
    
    DeviceData prevDevice = Global.devices.get(Global.devices.size() - 1);
    if(prevDevice.type == DeviceData.TYPE_NOCLOUDS)
      Global.devices.remove(Global.devices.size() - 1);
    Global.devices.add(driveDevice);
  }
  /**
   * Builds the cloud section at the end of the list: the separator once, then Drive, Dropbox, Box
   * and FTP in that order for each linked service. If none is linked, the placeholder is added
   * instead. Rows for services that were later unlinked are not removed here.
   */
  private void addCloudServices() {
    boolean addSeparator = true;
    for(DeviceData currentDevice : Global.devices) {
      if(currentDevice.separator == null)
        continue;
      if(currentDevice.separator.equals("Cloud Services")) {
        addSeparator = false;
        break;
      }
    }
    if(addSeparator) {
      DeviceData separator = new DeviceData("Cloud Services");
      Global.devices.add(separator);
    }
    
    if(Global.dropboxLinked == true || Global.boxLinked == true || Global.ftpLinked == true || Global.googleLinked == true) {
      if(Global.googleLinked) addDriveDevice();
      if(Global.dropboxLinked) addDropboxDevice();
      if(Global.boxLinked) addBoxDevice();
      if(Global.ftpLinked) addFTPDevice();
    } else
      addNoCloudsConfigured();
    
    // Refreshes the list once after all additions rather than after each one.
    if(adapter != null)
      adapter.notifyDataSetChanged();
  }


  /**
   * Explains WiFi discovery and offers Settings; cancel only closes the dialog.
   */
  private void showNoDevicesFoundDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle("No Devices Found");
    builder.setMessage("DataSync automatically discovers other devices running DataSync on the local WiFi network by broadcasting small messages.\n\nSome devices aren't able to send or receive these messages, if that is the case you can manually add it from the settings menu. Flashing a custom rom can permanently resolves the issue.");

    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        Intent openPrefsIntent = new Intent(SyncWithActivity.this, SettingsActivity.class);
        startActivity(openPrefsIntent);
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) { }
    });

    AlertDialog alertDialog = builder.create();
    alertDialog.show();

    // The message TextView can be looked up only after show() has built the dialog's views, so the
    // text size is changed after showing it.
    TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
    textView.setTextSize(14f);
  }
  /**
   * Same dialog structure as the no-devices one, with a cloud setup message and the same Settings
   * button.
   */
  private void showNoCloudsConfiguredDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle("No Cloud Configured");
    builder.setMessage("While device-to-device syncing is the quickest way to sync your apps you can also sync appdata to numerous cloud services. This enables you to sync your apps without having your other Android with you, just don't forget to sync before using the app on the other device!\n\nDataSync currently supports Dropbox, FTP(S) and Box, these can be configured from the Settings menu.");
    
    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        Intent openPrefsIntent = new Intent(SyncWithActivity.this, SettingsActivity.class);
        startActivity(openPrefsIntent);
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) { }
    });

    AlertDialog alertDialog = builder.create();
    alertDialog.show();
    
    TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
    textView.setTextSize(14f);
  }
  
  /**
   * Bluetooth options are offered as a PopupMenu from Honeycomb on, and as a list dialog on older
   * versions. Both offer the same three actions: turn Bluetooth on, start discovery, or request 60
   * seconds of discoverability.
   */
  @SuppressLint("NewApi") private void setupBluetoothButton() {
    final ImageButton button_bluetooth = (ImageButton) findViewById(R.id.button_bluetooth);
    button_bluetooth.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          PopupMenu popupMenu = new PopupMenu(SyncWithActivity.this, button_bluetooth);
          popupMenu.inflate(R.menu.popup_bluetoothpopup);
          
          popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()  {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              boolean handled = true;
              switch(item.getItemId()) {
                case R.id.menu_bluetoothStart:
                  startBluetoothServices();
                  break;
                case R.id.menu_bluetoothScan:
                  Global.deviceBluetoothAdapter.startDiscovery();
                  break;
                case R.id.menu_bluetoothDiscover:
                  Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                  discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
                  startActivity(discoverableIntent);
                  break;
                default:
                  handled = false;
                  break;
              }
              return handled;
            }
          });
          
          popupMenu.show();
        } else {
          // On this path actions are chosen by index, so entries 0, 1 and 2 of the
          // bluetoothPopup_options array must stay in the order start, scan, discoverable.
          CharSequence items[] = getResources().getStringArray(R.array.bluetoothPopup_options);
          
          AlertDialog.Builder builder = new AlertDialog.Builder(SyncWithActivity.this);
          builder.setTitle("Bluetooth Options");
          builder.setItems(items, new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int item) {
              switch(item) {
                case 0:
                  startBluetoothServices();
                  break;
                case 1:
                  Global.deviceBluetoothAdapter.startDiscovery();
                  break;
                case 2:
                  Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                  discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
                  startActivity(discoverableIntent);
                  break;
              }
            }
          });
          
          AlertDialog alert = builder.create();
          alert.show();
        }
      }
    });
  }
  /**
   * Shows NFC help only; the title marks it as a DataSync+ feature when Global.key is false.
   * Beaming itself is set up in initNFC.
   */
  private void setupNFCButton() {
    final ImageButton button_nfc = (ImageButton) findViewById(R.id.button_nfc);
    button_nfc.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AlertDialog alertDialog = new AlertDialog.Builder(SyncWithActivity.this).create();

        if(Global.key == true)
          alertDialog.setTitle("NFC");
        else
          alertDialog.setTitle("NFC (DataSync+)");
        
        alertDialog.setMessage("NFC is a technology designed to easily send messages from one device to the other. DataSync can use NFC to sync between devices without having to pair or discover them first.\n\nSimply turn on bluetooth, hold the devices back-to-back while displaying the previous dialog and touch to beam!");

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              //Dismiss the dialog
              dialog.dismiss();
            }
          });
        alertDialog.show();
      }
    });
  }
  
  /**
   * Registers NFC beaming on Ice Cream Sandwich and later, when NFC and NDEF push are both
   * enabled. All exceptions are swallowed, so a failure leaves the screen working without NFC.
   */
  @SuppressLint("NewApi") private void initNFC() {
    try {
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
      if (nfcAdapter != null && nfcAdapter.isEnabled() && nfcAdapter.isNdefPushEnabled()) {
        
        nfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
          // Builds the message at beam time rather than once, so it carries the current Bluetooth
          // address. Bluetooth is turned on if needed, and disableBluetoothOnExit records that it
          // was switched on here.
          @Override public NdefMessage createNdefMessage(NfcEvent event) {
            Log.i("Creating Ndef message");
            NdefMessage ndefMessage;
            
            if(Global.deviceBluetoothAdapter != null) {
              if(!Global.deviceBluetoothAdapter.isEnabled()) {
                Global.deviceBluetoothAdapter.enable();
                Global.disableBluetoothOnExit = true;
              }
              
              String text = Global.deviceBluetoothAdapter.getAddress();
              
              Log.i("Returning bluetooth NdefMessage");
              // Two records: the address as MIME payload bytes in the platform default charset,
              // and an application record naming the package that handles the beam.
              ndefMessage = new NdefMessage(new NdefRecord[] {
                NdefRecord.createMime("application/vnd.com.examplevendor.datasync.beta.bluetoothconnectbeam", text.getBytes()),                                 
                NdefRecord.createApplicationRecord("com.lantavan.DataSync.beta")                                                           
              });
            } else {
              // Devices without a Bluetooth adapter send the literal payload "unsupported" in
              // place of an address.
              ndefMessage = new NdefMessage(
                new NdefRecord[] { NdefRecord.createMime("application/vnd.com.examplevendor.DataSync.beta.BluetoothConnectBeam", "unsupported".getBytes()) }
              );
            }
            return ndefMessage;
          }
        }, this);
        
        // After a beam, the screen switches to the connecting view and publishes onNFCConnected
        // for the code that makes the Bluetooth connection to report back to.
        nfcAdapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback() {
          @Override public void onNdefPushComplete(NfcEvent nfcEvent) {
            // View changes are posted to the handler created on the UI thread in onResume.
            handler.post(new Runnable() {
              @Override public void run() {
                viewFlipper.setDisplayedChild(1);
              }
            });
            
            onNFCConnected = new Connector.OnConnectedListener() {
              // Closes the screen, at once or after 500 ms, the same way as the Bluetooth/WiFi
              // list tap. Any exception is ignored, and the listener is cleared so it fires only
              // once.
              @Override public void onConnected() {
                handler.post(new Runnable() {
                  @Override public void run() {
                    Log.i("IN ON CONNECTED");
                    
                    try {
                      if(Global.syncInBackground)
                        finish();
                      else {
                        handler.postDelayed(new Runnable() {
                          @Override public void run() { finish(); }
                        }, 500);
                      }
                    } catch (Exception e) {
                      
                    }
                    
                    onNFCConnected = null;
                  }
                });
              };
              // Shows the error and returns to the list; the listener is cleared right away,
              // before the posted UI work runs.
              @Override public void onFailed(final String error) {
                handler.post(new Runnable() {
                  @Override public void run() {
                    try {
                      ConvertUtils.showMessage(SyncWithActivity.this, error, AppMsg.STYLE_ALERT);
                      viewFlipper.setDisplayedChild(0);
                    } catch (Exception e) {
                      
                    }
                  }
                });
                onNFCConnected = null;
              }
            };
          }
        }, this);
        
      }
      Log.i("NFC Done");
    }
    }catch(Exception e) {
      
    }
  }
  
  /**
   * Unlike the Global adapter field, it uses BluetoothAdapter.getDefaultAdapter(). It turns the
   * radio on only when it is off and flags it to be turned off on exit.
   */
  private void startBluetoothServices() {
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if(!mBluetoothAdapter.isEnabled()) {
      mBluetoothAdapter.enable();
      Global.disableBluetoothOnExit = true;
    }
  }
  
  /**
   * syncDirection is reset to 0 every time the screen is created, so an earlier choice does not
   * carry over; each selection then stores the spinner position.
   */
  private void setupDirectionSpinner() {
    spinner_syncDirection = (Spinner)findViewById(R.id.spinner_syncDirection);
    spinner_syncDirection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        syncDirection = spinner_syncDirection.getSelectedItemPosition();
      }
      public void onNothingSelected(AdapterView<?> arg0) {}
    });
    syncDirection = 0;
  }
}
