/*
 * Drives the app under Robolectric through events from outside it: package install and removal
 * broadcasts, Bluetooth peers that are saved, found by discovery or connecting in, and NFC
 * messages sent and received. Each test resets the app's static state in setUp. It then starts
 * MainActivity so the app's startup runs, feeds events in through shadows, and waits on the app's
 * own threads with waitUntil before asserting. Two custom shadows change platform behaviour for
 * the tests that name them in @Config: BeamNfcAdapter reports NFC push as enabled, and
 * RefusedSocket makes every Bluetooth connect fail while counting the attempts in a static field.
 */
package com.lantavan.DataSync;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.activities.SyncWithActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.listeners.NFCMessageReceiver;
import com.lantavan.DataSync.syncers.Connector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.lantavan.DataSync.TestUtil.installApp;
import static com.lantavan.DataSync.TestUtil.rows;
import static com.lantavan.DataSync.TestUtil.text;
import static com.lantavan.DataSync.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Package changes, Bluetooth peers (saved, discovered, incoming) and NFC sending and receiving. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest
{
    /** A device with Android Beam, which SDK 35 no longer has. */
    @Implements(NfcAdapter.class)
    public static class BeamNfcAdapter extends ShadowNfcAdapter
    {
        @Implementation
        protected boolean isNdefPushEnabled()
        {
            // Reporting push as enabled is what the two beam tests need before the app registers
            // its push callbacks.
            return true;
        }
    }

    /**
     * Taken fresh from RuntimeEnvironment in every setUp and shared by the helpers and the test
     * bodies.
     */
    private Application app;
    /**
     * The default Bluetooth adapter, switched on in setUp; nfcBeamConnectsToTheSender switches it
     * off on purpose to see the app turn it back on.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so permission checks on the Bluetooth connect and scan paths that these
        // tests drive do not stop them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // A completed tutorial keeps the welcome dialog out of the way; commit rather than apply
        // writes synchronously, so the value is stored before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tutorialCompleted", true).commit();
        // Every test here starts with Global.key false, which bluetoothPeersListedAndNeedPlus
        // relies on to see the Plus message instead of a connection.
        Global.key = false;
        // A fresh process: the app's statics as they start
        Global.applications.clear();
        Global.devices.clear();
        // A flag left true by an earlier test would let the server search in
        // incomingBluetoothConnectionStartsSync accept a thread before its server is ready.
        Global.bluetoothServerRunning = false;
        // nfcBeamConnectsToTheSender waits for this to become non-null and
        // bluetoothPeersListedAndNeedPlus asserts it stays null, so both need it null at the
        // start.
        Global.activeBluetoothSocket = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Hands a broadcast to the manifest receivers the package manager resolves for it, as the
     * platform does (Robolectric registers manifest receivers by action only, without the data
     * scheme, so its sendBroadcast misses them).
     */
    private void deliver(Intent intent) throws Exception
    {
        // The package manager matches on action and data, so the package: scheme in the tests'
        // intents must match a manifest filter for a receiver to come back.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one match is required; the receiver is then built by reflection and its
        // onReceive runs on the test thread, so its work is done when deliver returns.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    /**
     * Linear scan of the app's shared Global.applications list; callers poll it with waitUntil
     * wherever the list is filled asynchronously.
     */
    private static boolean listed(String packageName)
    {
        for(ApplicationData data : Global.applications) {
            if(packageName.equals(data.packageName)) return true;
        }
        return false;
    }

    private static BluetoothDevice peer(String address, int deviceClass)
    {
        // Builds a device whose Bluetooth class reports deviceClass, so the app's discovery
        // handling can tell a phone from a headset.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        // BluetoothClass has no public constructor, so one is read back from a parcel that holds
        // just the class int.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(deviceClass);
        // Rewinds to the start so createFromParcel reads the int that was just written.
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        return device;
    }

    private static String readLine(InputStream in) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        // Reads single bytes up to a newline and drops the newline; the loop ends only at a
        // newline, so the stream must carry one.
        for(int c = in.read(); c != '\n'; c = in.read()) sb.append((char) c);
        return sb.toString();
    }

    /** A device with NFC, switched on. */
    private NfcAdapter enableNfc()
    {
        // The feature flag and the shadow's hardware flag are both set before getDefaultAdapter is
        // asked for the adapter, and setEnabled then switches NFC on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        shadowOf(nfc).setEnabled(true);
        return nfc;
    }

    private static Intent nextStartedService(Application app) throws Exception
    {
        // The app starts the sync service after its socket exchange, so this polls until one is
        // queued; getNextStartedService then removes it, so each call uses up one started service.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null, 20);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void packageChangesUpdateAppList() throws Exception
    {
        installApp(app, "org.example.notes", "Notes");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Startup fills Global.applications asynchronously, hence the wait rather than an
        // immediate check.
        waitUntil(() -> listed("org.example.notes"), 20);

        // The package is removed from the package manager before the broadcast, as on a device, so
        // the app cannot find it again when it reacts.
        shadowOf(app.getPackageManager()).removePackage("org.example.notes");
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.notes")));
        // No wait here: the removal must have taken effect by the time onReceive returns, while
        // the addition below is waited for.
        assertFalse(listed("org.example.notes"));

        installApp(app, "org.example.radio", "Radio");
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.radio")));
        waitUntil(() -> listed("org.example.radio"), 20);
    }

    @Test
    public void bluetoothPeersListedAndNeedPlus() throws Exception
    {
        // One saved peer in the app's stored form under bluetoothDevices; the picker is expected
        // to show it as a row with its address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bluetoothDevices", "00:11:22:33:44:55!").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work MainActivity posted before SyncWithActivity is built on top of it.
        shadowOf(getMainLooper()).idle();
        Activity syncWith = Robolectric.buildActivity(SyncWithActivity.class).setup().get();
        ListView list = (ListView) syncWith.findViewById(R.id.listview);
        assertTrue(rows(list).contains("Bluetooth, 00:11:22:33:44:55"));

        // Discovery: phones are listed, a headset is not
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer("66:77:88:99:AA:BB", BluetoothClass.Device.PHONE_SMART)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer("66:77:88:99:AA:CC", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        // Discovery broadcasts are delivered through the main looper, so their rows only appear
        // after idling.
        shadowOf(getMainLooper()).idle();
        assertTrue(rows(list).contains("Bluetooth, 66:77:88:99:AA:BB"));
        // Checked by address alone, so the headset must be absent whatever text its row might
        // carry.
        assertFalse(rows(list).contains("66:77:88:99:AA:CC"));

        // Unlicensed, tapping a peer only shows the Plus message
        shadowOf(list).performItemClick(1);
        // Idling lets the click's response show before the window text is read.
        shadowOf(getMainLooper()).idle();
        assertTrue(text(syncWith.getWindow().getDecorView()).contains(syncWith.getString(R.string.datasync_plus_feature_bluetooth)));
        // No socket was published, so the click stopped at the license check.
        assertEquals(null, Global.activeBluetoothSocket);
    }

    @Test
    @Config(shadows = BeamNfcAdapter.class)
    public void incomingBluetoothConnectionStartsSync() throws Exception
    {
        // The sender of an NFC beam: its picker waits for the connection the beam brings
        NfcAdapter nfc = enableNfc();
        // MainActivity comes first so app startup has run before the picker opens.
        Robolectric.buildActivity(MainActivity.class).setup();
        SyncWithActivity picker = Robolectric.buildActivity(SyncWithActivity.class).setup().get();
        // Calls the app's registered push-complete callback with a null event, as if a beam had
        // just been delivered, which is expected to start the Bluetooth server thread.
        shadowOf(nfc).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        Connector.BluetoothServer server = null;
        // Scans the live threads every 50 ms for up to ten seconds; a BluetoothServer thread
        // counts only once Global.bluetoothServerRunning is also true. If none turns up, server
        // stays null and the reflective read below fails the test.
        for(long end = System.currentTimeMillis() + 10000; server == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            for(Thread thread : Thread.getAllStackTraces().keySet()) {
                if(thread instanceof Connector.BluetoothServer && Global.bluetoothServerRunning) server = (Connector.BluetoothServer) thread;
            }
        }
        // serverSocket is read by reflection with setAccessible, so renaming that field breaks
        // this test.
        Field field = Connector.BluetoothServer.class.getDeclaredField("serverSocket");
        field.setAccessible(true);
        // deviceConnected hands the server's socket an incoming connection from the given address
        // and returns the socket the test then works from.
        BluetoothSocket socket = shadowOf((BluetoothServerSocket) field.get(server)).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));

        // Bytes written to the feeder are what the app reads from this socket, so they act as the
        // peer's messages.
        OutputStream toServer = shadowOf(socket).getInputStreamFeeder();
        toServer.write("peer-device\n".getBytes());
        toServer.flush();
        // The app answers with its own Global.deviceID as a line; readLine blocks until that
        // newline arrives.
        assertEquals(String.valueOf(Global.deviceID), readLine(shadowOf(socket).getOutputStreamSink()));
        toServer.write(0); // the peer is the main device
        toServer.flush();

        Intent service = nextStartedService(app);
        // The started service carries syncType 3 and the id the peer sent above.
        assertEquals(3, service.getIntExtra("syncType", -1));
        assertEquals("peer-device", service.getStringExtra("remoteDeviceId"));
        Thread.sleep(500); // the server thread's last steps
        // Runs main-looper tasks due within the next second, which includes the picker's finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(picker.isFinishing());
        // The picker must close without having shown the failure text.
        assertFalse(text(picker.getWindow().getDecorView()).contains("Failed to connect"));
    }

    @Test
    @Config(shadows = BeamNfcAdapter.class)
    public void nfcBeamConnectsToTheSender() throws Exception
    {
        // The sending device offers its Bluetooth address while SyncWithActivity shows
        NfcAdapter nfc = enableNfc();
        // The address the beam message is expected to carry, checked below against the socket's
        // remote device.
        shadowOf(adapter).setAddress("12:34:56:78:9A:BC");
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(SyncWithActivity.class).setup();
        // The app's registered message callback, called with a null event the way a starting beam
        // would call it.
        NdefMessage message = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(null);

        // The receiving device dispatches it as the platform does: first record's type, the
        // application record's package
        NdefRecord[] records = message.getRecords();
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.setType(records[0].toMimeType());
        // Record 1's payload is taken as the target package, so the app must put its application
        // record second.
        intent.setPackage(new String(records[1].getPayload()));
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        List<ResolveInfo> receivers = app.getPackageManager().queryIntentActivities(intent, 0);
        // Only NFCMessageReceiver may resolve for that type and package, so a change to its
        // manifest filter fails here.
        assertEquals(1, receivers.size());
        assertEquals(NFCMessageReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // Bluetooth is switched off first; the receiver is expected to switch it back on before it
        // connects.
        shadowOf(adapter).setEnabled(false);
        Activity receiver = Robolectric.buildActivity(NFCMessageReceiver.class, intent).setup().get();
        // The receiver connects asynchronously and publishes its socket in
        // Global.activeBluetoothSocket.
        waitUntil(() -> Global.activeBluetoothSocket != null, 20);
        assertTrue(adapter.isEnabled());
        assertEquals("12:34:56:78:9A:BC", Global.activeBluetoothSocket.getRemoteDevice().getAddress());
        // Here the app is the client, and bytes fed in are what it reads from the sender.
        OutputStream toClient = shadowOf(Global.activeBluetoothSocket).getInputStreamFeeder();
        toClient.write("sender-device\n".getBytes());
        toClient.flush();

        Intent service = nextStartedService(app);
        assertEquals(3, service.getIntExtra("syncType", -1));
        assertEquals("sender-device", service.getStringExtra("remoteDeviceId"));
        // The receiver is expected to finish only after the sync service has been started.
        waitUntil(receiver::isFinishing, 10);
    }

    /** A peer that refuses every Bluetooth connection. */
    @Implements(BluetoothSocket.class)
    public static class RefusedSocket extends ShadowBluetoothSocket
    {
        /**
         * Counts connect calls on every socket; volatile so the test thread sees increments made
         * on the app's connecting thread. Nothing here resets it, so it holds a running total
         * across the sessions of nfcRetriesEachNewMessage.
         */
        static volatile int attempts;

        @Implementation
        protected void connect() throws IOException
        {
            attempts++;
            // Every connect fails, so the app runs through all of its retries.
            throw new IOException("refused");
        }
    }

    @Test
    @Config(shadows = RefusedSocket.class)
    public void nfcRetriesEachNewMessage() throws Exception
    {
        // One MIME record of the app's type with an address payload; the activity is started
        // directly with this intent, so no dispatch record is needed.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createMime("application/com.lantavan.datasync", "12:34:56:78:9A:BC".getBytes()))});
        // The first try and six retries, then the next message tries as many times
        for(int session = 1; session <= 2; session++) {
            // A new activity for each message, the same intent each time.
            Activity receiver = Robolectric.buildActivity(NFCMessageReceiver.class, intent).setup().get();
            waitUntil(receiver::isFinishing, 20);
            // A running total: 7 after session 1, then 14 after session 2, because the counter
            // keeps the first session's attempts.
            assertEquals(7 * session, RefusedSocket.attempts);
        }
    }
}
