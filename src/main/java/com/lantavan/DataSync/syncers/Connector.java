/*
 * Opens the app's links to cloud storage and to peer devices and publishes each one in a Global
 * field for later sync code. The cloud connectors build a Drive, Dropbox, Box or FTP client from
 * stored preferences and report failure as a message or an exception. Peer links use a TCP socket
 * on port 4444 or a Bluetooth RFCOMM socket: both sides swap device IDs, the client sends one byte
 * saying whether it is the main device, and each side starts SyncService. finishClientSocketSetup
 * and finishServerSocketSetup then move the queues over that socket in a fixed order, so the two
 * ends must use them in matching roles.
 */
package com.lantavan.DataSync.syncers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.box.androidlib.BoxSynchronous;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.DeviceData;
import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.activities.SyncWithActivity;
import com.lantavan.DataSync.dialogs.DriveSetupDialog;
import com.lantavan.DataSync.syncers.clouds.BoxCloud;
import com.lantavan.DataSync.syncers.clouds.FTPCloud;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Connector
{
    public static String driveAuth = null;
    /**
     * Client sockets built here look for a server record registered under this same UUID.
     */
    private static UUID btUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Builds an authorized Drive client for the account saved under "driveAccount" and stores it
     * in Global.drive. Returns null on success or a user-facing message on failure; Global.drive
     * keeps its old value whenever an exception occurs before build().
     */
    public static String connectDrive(Context context)
    {
        String err = null;

        try {
            //Get selected account name
            String selectedAccount = PreferenceManager.getDefaultSharedPreferences(context).getString("driveAccount", "");
            Log.i("Selected account: " + selectedAccount);

            //Validate access token
            List<String> scopes = Arrays.asList(
                "https://www.googleapis.com/auth/drive.appdata",
                "https://www.googleapis.com/auth/drive.file"
            );
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, scopes);
            credential.setSelectedAccountName(selectedAccount);
            // Requesting a token up front makes missing or revoked consent surface here as
            // UserRecoverableAuthException instead of on the first Drive call; the request blocks
            // on the network, so this method must run off the main thread.
            credential.getToken();
            //Get drive service
            Drive.Builder builder = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
            builder.setApplicationName("com.example.DataSync.beta");
            // A datasync.drive.rootUrl system property overrides the API endpoint; without it the
            // library default is used.
            builder.setRootUrl(System.getProperty("datasync.drive.rootUrl", Drive.DEFAULT_ROOT_URL));

            Global.drive = builder.build();
        } catch (UserRecoverableAuthException e) {
            Log.printStackTrace(e);
            //Drive permissions lost, log out so the user can relink
            DriveSetupDialog.logout(null, PreferenceManager.getDefaultSharedPreferences(context));
            err = "Drive permissions , please relink";
        } catch (Exception e) {
            Log.printStackTrace(e);
            err = "Couldn't connect to Drive";
        }

        return err;
    }

    /**
     * Creates the Dropbox client in Global.dropbox and attaches a saved token if there is one. err
     * starts as the failure message and is cleared only after every step ran, so any exception,
     * which is swallowed, yields that message, and null means success.
     */
    public static String connectDropbox(Context context)
    {
        String err = "Couldn't connect to Dropbox";

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String tokenKey = prefs.getString("dropboxKey", "");
            String tokenSecret = prefs.getString("dropboxSecret", "");

            AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
            AndroidAuthSession session = new AndroidAuthSession(appKeys, Session.AccessType.DROPBOX);
            Global.dropbox = new DropboxAPI<>(session);

            //Authenticate with key and secret if available
            if (tokenKey.length() > 0) {
                AccessTokenPair access = new AccessTokenPair(tokenKey, tokenSecret);
                Global.dropbox.getSession().setAccessTokenPair(access);
            }

            err = null;
        } catch (Exception ignored) {}

        return err;
    }

    /**
     * Returns null only when a Box token is stored and the app folder was found; otherwise it
     * returns one of three messages, and any exception falls back to the generic one.
     */
    public static String connectBox(Context context)
    {
        String err = "Couldn't connect to Box";

        try {
            // Global.BOX_TOKEN is overwritten even with an empty string, so later code always sees
            // the current preference value.
            Global.BOX_TOKEN = PreferenceManager.getDefaultSharedPreferences(context).getString("boxToken", "");
            if (Global.BOX_TOKEN.length() != 0) {
                Global.box = BoxSynchronous.getInstance("YOUR_BOX_API_KEY");
                // A false result from the folder lookup keeps err non-null even though Global.box
                // is already assigned.
                if (!BoxCloud.findBoxAppLocationId(context)) {
                    err = "Couldn't get folder ID";
                } else {
                    err = null;
                }

            } else {
                err = "No Box token found";
            }
        } catch (Exception ignored) {}

        return err;
    }

    /**
     * Connects the shared Global.ftpClient with the server, port, credentials and security mode
     * held in Global, reusing the client object between calls. Returns null on success; any
     * failure disconnects the client, logs and rethrows, so callers get either null or a thrown
     * exception, never a returned one.
     */
    public static Exception connectFTP(Context context) throws Exception
    {
        // A connected client is closed first; if disconnect(true) throws, disconnect(false) is
        // tried and its failure ignored, so a dead link never blocks the reconnect.
        if (Global.ftpClient == null) {
            Global.ftpClient = new FTPClient();
        } else if (Global.ftpClient.isConnected()) {
            try {
                Global.ftpClient.disconnect(true);
            } catch (Exception e) {
                try {
                    Global.ftpClient.disconnect(false);
                } catch (Exception ignored) {}
            }
        }

        try {
            if (Global.ftpAcceptCertificates) {
                //Allow invalid (self signed, wrong host etc.) certificates
                TrustManager[] trustManager = new TrustManager[] {
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                        public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                        public void checkServerTrusted(X509Certificate[] certs, String authType) {}
                    }
                };

                SSLContext sc = null;

                //Install the all-trusting trust manager
                try {
                    sc = SSLContext.getInstance("SSL");
                    sc.init(null, trustManager, new SecureRandom());
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }

                SSLSocketFactory sf = sc.getSocketFactory();
                Global.ftpClient.setSSLSocketFactory(sf);
            }

            // The security mode and SSL factory are applied before connect so they take effect for
            // this connection.
            Global.ftpClient.setSecurity(Global.ftpEncryption);
            // A non-numeric ftpPort throws NumberFormatException here, which takes the same
            // disconnect-and-rethrow path as network errors.
            Global.ftpClient.connect(Global.ftpServer, Integer.parseInt(Global.ftpPort));
            Global.ftpClient.login(Global.ftpUsername, Global.ftpPassword);
            // Binary type keeps file bytes unchanged in transit.
            Global.ftpClient.setType(FTPClient.TYPE_BINARY);
            // The app folder lookup counts as part of connecting: if it throws, the connection is
            // torn down as well.
            FTPCloud.findFTPAppLocationId();

            return null;
        } catch (Exception e) {
            try {
                Global.ftpClient.disconnect(true);
            } catch (Exception ignored) {}
            Log.printStackTrace(e);
            throw e;
        }
    }

    /**
     * Result callback for connectSocket; at most one of its methods is called per attempt, on the
     * handler's thread.
     */
    public interface OnConnectedListener
    {
        public void onConnected();
        public void onFailed(String err);
    }
    /**
     * Runs the blocking connect on a new thread and posts the outcome to handler, so the listener
     * runs on the handler's thread. On success SyncService has already been started before
     * onConnected runs; a device whose type is neither Bluetooth nor Wi-Fi gets no callback at
     * all.
     */
    public static void connectSocket(final Context context, final Handler handler, final DeviceData device, final boolean isMainDevice, final OnConnectedListener onConnectedListener)
    {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (device.type == DeviceData.TYPE_BLUETOOTH) {
                    if (BluetoothClient.connect(context, device.bluetoothDevice, isMainDevice)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onConnectedListener.onConnected();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onConnectedListener.onFailed("Failed to connect");
                            }
                        });
                    }
                } else if (device.type == DeviceData.TYPE_WIFI) {
                    if (WiFiClient.connect(context, device.ip, isMainDevice)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onConnectedListener.onConnected();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onConnectedListener.onFailed("Failed to connect");
                            }
                        });
                    }
                }
            }
        };

        new Thread(run).start();
    }

    /**
     * One-shot TCP listener on port 4444: it accepts a single peer, does the server half of the
     * handshake, starts SyncService and then starts a fresh WiFiServer so that a listener is
     * waiting again.
     */
    public static class WiFiServer extends Thread
    {
        private final Context context;

        public WiFiServer(Context context)
        {
            this.context = context;
        }

        @Override
        public void run()
        {
            // Global.wifiServerRunning stays set until the session has been handed off or has
            // failed; a second thread started meanwhile exits without listening.
            if (!Global.wifiServerRunning) { //Only start a server if there isn't already one
                Global.wifiServerRunning = true;

                try {
                    ServerSocket serverSocket = new ServerSocket(4444);
                    Log.i("WiFi Server listening on 4444");
                    // accept blocks this thread until a peer connects.
                    Socket socket = serverSocket.accept();

                    serverSocket.setReuseAddress(true); //Allow server to be reused later
                    socket.setReuseAddress(true);

                    Log.i("WiFi Server connected");

                    // Publishing the sockets in Global lets the later queue transfer find this
                    // link; a non-null activeSocket marks the link as Wi-Fi.
                    Global.activeServerSocket = serverSocket;
                    Global.activeSocket = socket;

                    //Get input and output stream
                    BufferedReader inputS = new BufferedReader(new InputStreamReader(Global.activeSocket.getInputStream()));
                    BufferedWriter outputS = new BufferedWriter(new OutputStreamWriter(Global.activeSocket.getOutputStream()));
                    PrintWriter pOut = new PrintWriter(outputS, true);

                    //Exchange device IDs
                    String remoteDeviceID = inputS.readLine();
                    pOut.println(Global.deviceID);

                    // One raw byte follows the IDs: 0 means the client is the main device, and any
                    // other value, including the client's 1 and -1 at end of stream, makes this
                    // device the main one.
                    int mainDeviceResult = Global.activeSocket.getInputStream().read(); //Read if the connecting device is the main device
                    if (mainDeviceResult != 0) { //Client is not the main device, this device sends the selected queues
                        // The side acting for the main device puts syncDirection and either the
                        // selected queueNums or readFromTemp into the intent; the other side
                        // passes only the remote ID.
                        Intent newIntent = new Intent(context, SyncService.class);
                        newIntent.putExtra("syncType", 3);
                        newIntent.putExtra("syncDirection", SyncWithActivity.syncDirection);
                        if (SyncWithActivity.queueNums != null) {
                            newIntent.putExtra("queueNums", SyncWithActivity.queueNums);
                        } else {
                            newIntent.putExtra("readFromTemp", true);
                        }
                        newIntent.putExtra("remoteDeviceId", remoteDeviceID);
                        context.startService(newIntent);
                    } else { //Client is the main device, wait for queues to be sent
                        Intent newIntent = new Intent(context, SyncService.class);
                        newIntent.putExtra("syncType", 3);
                        newIntent.putExtra("remoteDeviceId", remoteDeviceID);
                        context.startService(newIntent);
                    }
                } catch (IOException e) {
                    // After an IOException, such as a port that cannot be bound, the thread waits
                    // 5 seconds, so the next server thread retries at that pace instead of in a
                    // tight loop.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {}
                }

                Global.wifiServerRunning = false;
                // The successor is started after success and after IOException alike, which keeps
                // the chain of listeners going.
                new WiFiServer(context).start();
            }
        }
    }

    public static class WiFiClient
    {
        /**
         * Client half of the Wi-Fi handshake: connects to ip on port 4444, writes its ID and then
         * reads the server's, sends the main-device byte and starts SyncService. Any exception is
         * logged and turns into false.
         */
        public static boolean connect(Context context, String ip, boolean isMainDevice)
        {
            try {
                InetAddress serverAddress = InetAddress.getByName(ip.substring(1, ip.length()));
                SocketAddress socketAddress = new InetSocketAddress(serverAddress, 4444);
                // Storing the socket in Global.activeSocket is what makes the later queue transfer
                // go over Wi-Fi.
                Global.activeSocket = connect(socketAddress);

                BufferedReader inputS = new BufferedReader(new InputStreamReader(Global.activeSocket.getInputStream()));
                BufferedWriter outputS = new BufferedWriter(new OutputStreamWriter(Global.activeSocket.getOutputStream()));
                PrintWriter pOut = new PrintWriter(outputS, true);

                //Exchange device IDs
                pOut.println(Global.deviceID);
                String remoteDeviceID = inputS.readLine();

                if (isMainDevice) { //Send info that this device is main device
                    // The byte is sent only after the ID lines because the server reads it only
                    // after its own readLine and println.
                    Global.activeSocket.getOutputStream().write(0x00);

                    //Send lists
                    Intent newIntent = new Intent(context, SyncService.class);
                    newIntent.putExtra("syncType", 3);
                    newIntent.putExtra("syncDirection", SyncWithActivity.syncDirection);
                    if (SyncWithActivity.queueNums != null) {
                        newIntent.putExtra("queueNums", SyncWithActivity.queueNums);
                    } else {
                        newIntent.putExtra("readFromTemp", true);
                    }
                    newIntent.putExtra("remoteDeviceId", remoteDeviceID);
                    context.startService(newIntent);
                } else {
                    // Any non-zero byte tells the server that it is the main side, so it puts its
                    // own queue selection into its intent.
                    Global.activeSocket.getOutputStream().write(0x01);

                    Intent newIntent = new Intent(context, SyncService.class);
                    newIntent.putExtra("syncType", 3);
                    newIntent.putExtra("remoteDeviceId", remoteDeviceID);
                    context.startService(newIntent);
                }

                return true;
            } catch (Exception e) {
                Log.printStackTrace(e);
                return false;
            }
        }

        /**
         * Opens a plain TCP socket without a timeout, so the call blocks until the connection
         * succeeds or the system reports failure. On failure it logs and returns null; the
         * caller's next getInputStream then throws into the caller's own catch.
         */
        public static Socket connect(SocketAddress socketAddress)
        {
            try {
                Socket newSocket = new Socket();
                newSocket.connect(socketAddress);

                return newSocket;
            } catch (Exception e) {
                Log.printStackTrace(e);
            }

            return null;
        }
    }

    public static class BluetoothClient
    {
        /**
         * Client half of the Bluetooth handshake, in the same order as WiFiClient.connect but over
         * an RFCOMM socket. Any exception, including the one caused by a null socket from
         * createBluetoothSocket, is logged and turns into false.
         */
        public static boolean connect(Context context, BluetoothDevice device, boolean isMainDevice)
        {
            try {
                Log.i("Bluetooth client connecting");
                BluetoothSocket tmp = createBluetoothSocket(device);
                tmp.connect(); //Block until a connection is made
                // The socket is published only after connect succeeds, so a failed attempt leaves
                // the previous value in place.
                Global.activeBluetoothSocket = tmp; //Set the global active connection

                Log.i("Bluetooth client connected");

                //Get input and output stream
                BufferedReader inputS = new BufferedReader(new InputStreamReader(Global.activeBluetoothSocket.getInputStream()));
                BufferedWriter outputS = new BufferedWriter(new OutputStreamWriter(Global.activeBluetoothSocket.getOutputStream()));
                PrintWriter pOut = new PrintWriter(outputS, true);

                //Exchange device IDs
                pOut.println(Global.deviceID);
                String remoteDeviceID = inputS.readLine();

                if (isMainDevice) { //Send info that this device is main device
                    // As on Wi-Fi, this byte must follow the ID exchange, because the server reads
                    // it right after answering with its ID.
                    Global.activeBluetoothSocket.getOutputStream().write(0x00);

                    //Send lists
                    Intent newIntent = new Intent(context, SyncService.class);
                    newIntent.putExtra("syncType", 3);
                    newIntent.putExtra("syncDirection", SyncWithActivity.syncDirection);
                    if (SyncWithActivity.queueNums != null) {
                        newIntent.putExtra("queueNums", SyncWithActivity.queueNums);
                    } else {
                        newIntent.putExtra("readFromTemp", true);
                    }
                    newIntent.putExtra("remoteDeviceId", remoteDeviceID);
                    context.startService(newIntent);
                } else {
                    Global.activeBluetoothSocket.getOutputStream().write(0x01);

                    Intent newIntent = new Intent(context, SyncService.class);
                    newIntent.putExtra("syncType", 3);
                    newIntent.putExtra("remoteDeviceId", remoteDeviceID);
                    context.startService(newIntent);
                }

                return true;
            } catch (Exception e) {
                Log.printStackTrace(e);
            }

            return false;
        }

        /**
         * Chooses the socket kind by API level: the insecure variant exists only from API 10
         * (GINGERBREAD_MR1), so older systems get the secure one. Creation errors are logged and
         * yield null instead of an exception.
         */
        public static BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws Exception
        {
            BluetoothSocket newSocket = null;

            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                    Log.i("Getting secure bluetooth socket");
                    newSocket = device.createRfcommSocketToServiceRecord(btUUID);
                } else {
                    Log.i("Getting insecure bluetooth socket");
                    newSocket = device.createInsecureRfcommSocketToServiceRecord(btUUID);
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
            }

            return newSocket;
        }
    }

    /**
     * Single-use RFCOMM listener: the constructor registers the service record, and run accepts
     * one peer, does the server half of the handshake, starts SyncService, reports to
     * SyncWithActivity.onNFCConnected and then starts a replacement server.
     */
    public static class BluetoothServer extends Thread
    {
        private BluetoothServerSocket serverSocket;
        /**
         * Must equal the UUID used by createBluetoothSocket, or clients cannot find this record.
         */
        private static UUID btUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        private final Context context;

        public BluetoothServer(Context context) throws Exception
        {
            this.context = context;
            // The listening socket is opened in the constructor; a failure shows up as a null
            // serverSocket, which run checks first.
            serverSocket = getBluetoothServerSocket();
        }

        public void run()
        {
            // No replacement server is started on this path, so listening stops until some other
            // code creates a new BluetoothServer.
            if (serverSocket == null) {
                Log.i("Failed to create bluetooth socket, not starting server");
                return;
            }

            if (!Global.bluetoothServerRunning) { //Only start a server if there isn't already one
                try {
                    Global.bluetoothServerRunning = true;

                    Log.i("Bluetooth server listening");
                    BluetoothSocket socket = serverSocket.accept(); //Wait for client to connect
                    // Closing right after accept frees the service record so the next
                    // BluetoothServer can register it again; the accepted socket stays open.
                    serverSocket.close(); //Close server socket so more can be made
                    // When activeSocket is null, the queue transfer methods fall back to this
                    // Bluetooth socket.
                    Global.activeBluetoothSocket = socket; //Set active bluetooth socket
                    Log.i("Bluetooth server connected");

                    BufferedReader inputS = new BufferedReader(new InputStreamReader(Global.activeBluetoothSocket.getInputStream()));
                    BufferedWriter outputS = new BufferedWriter(new OutputStreamWriter(Global.activeBluetoothSocket.getOutputStream()));
                    PrintWriter pOut = new PrintWriter(outputS, true);

                    //Exchange device IDs
                    String remoteDeviceID = inputS.readLine();
                    pOut.println(Global.deviceID);

                    int mainDeviceResult = Global.activeBluetoothSocket.getInputStream().read(); //Read if the connecting device is the main device
                    if (mainDeviceResult != 0) { //Client is not the main device, this device sends the selected queues
                        Intent newIntent = new Intent(context, SyncService.class);
                        newIntent.putExtra("syncType", 3);
                        newIntent.putExtra("syncDirection", SyncWithActivity.syncDirection);
                        if (SyncWithActivity.queueNums != null) {
                            newIntent.putExtra("queueNums", SyncWithActivity.queueNums);
                        } else {
                            newIntent.putExtra("readFromTemp", true);
                        }
                        newIntent.putExtra("remoteDeviceId", remoteDeviceID);
                        context.startService(newIntent);
                    } else { //Client is the main device, wait for queues to be sent
                        Intent newIntent = new Intent(context, SyncService.class);
                        newIntent.putExtra("syncType", 3);
                        newIntent.putExtra("remoteDeviceId", remoteDeviceID);
                        context.startService(newIntent);
                    }

                    // The listener hears of success only after SyncService was started and of
                    // failure only on IOException; both calls are skipped when no listener is
                    // registered.
                    if (SyncWithActivity.onNFCConnected != null) {
                        SyncWithActivity.onNFCConnected.onConnected();
                    }
                } catch (IOException e) {
                    Log.printStackTrace(e);
                    if (SyncWithActivity.onNFCConnected != null) {
                        SyncWithActivity.onNFCConnected.onFailed("Failed to connect");
                    }
                }

                // The flag is cleared before the successor starts so that its run passes the
                // guard; if the successor could not open a socket, its run stops at the null
                // check.
                Global.bluetoothServerRunning = false;
                try {
                    new BluetoothServer(context).start();
                } catch (Exception e) {
                    Log.printStackTrace(e);
                }
            }
        }

        /**
         * The API-level lint warning is suppressed because the insecure call is reached only on
         * API 10 and above.
         */
        @SuppressLint("NewApi")
        private BluetoothServerSocket getBluetoothServerSocket() throws Exception
        {
            BluetoothServerSocket newSocket = null;

            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                    Log.i("Getting secure BT socket");
                    newSocket = Global.deviceBluetoothAdapter.listenUsingRfcommWithServiceRecord("dsbluetoothserver", btUUID);
                } else {
                    try {
                        Log.i("Getting insecure BT socket");
                        // Insecure listening is tried first and, if it throws, the secure variant
                        // is used; an error from that call is logged and null is returned.
                        newSocket = Global.deviceBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("dsbluetoothserver", btUUID);
                    } catch (Exception e) {
                        Log.i("Fallback to secure BT socket");
                        newSocket = Global.deviceBluetoothAdapter.listenUsingRfcommWithServiceRecord("dsbluetoothserver", btUUID);
                    }
                }
            } catch (Exception e) {
                Log.printStackTrace(e);
            }

            return newSocket;
        }
    }

    /**
     * Receives the queues that finishClientSocketSetup sends on the already open peer socket,
     * using Wi-Fi when Global.activeSocket is set and Bluetooth otherwise. For Bluetooth it then
     * swaps addresses and device IDs and remembers the peer's address. Returns the queues in the
     * order received, possibly an empty list.
     */
    public static ArrayList<Queue> finishServerSocketSetup(SyncService service, Handler handler) throws IOException, ClassNotFoundException
    {
        SyncService.updateStatusText(handler, "Downloading Lists", -1);
        InputStream in;
        BufferedReader inputS;
        BufferedWriter outputS;

        if (Global.activeSocket != null) {
            Log.i("Finishing Wifi server");

            //Get input stream
            in = Global.activeSocket.getInputStream();
            inputS = new BufferedReader(new InputStreamReader(Global.activeSocket.getInputStream()));
            outputS = new BufferedWriter(new OutputStreamWriter(Global.activeSocket.getOutputStream()));
        } else {
            Log.i("Finishing Bluetooth server");

            in = Global.activeBluetoothSocket.getInputStream();
            inputS = new BufferedReader(new InputStreamReader(Global.activeBluetoothSocket.getInputStream()));
            outputS = new BufferedWriter(new OutputStreamWriter(Global.activeBluetoothSocket.getOutputStream()));
        }

        // Deserialization is limited to the listed class names; any other class in the stream
        // makes resolveClass throw InvalidClassException, which aborts readObject before that
        // class is resolved.
        ObjectInputStream oIn = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                //Only the classes a queue is made of
                List<String> names = Arrays.asList(Queue.class.getName(), ArrayList.class.getName(), QueueItem.class.getName(),
                        ApplicationData.class.getName(), FileData.class.getName(), File.class.getName());
                if (!names.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in a queue");
                }
                return super.resolveClass(desc);
            }
        };
        // Autoflush makes every println leave at once, which the ack exchange below depends on.
        PrintWriter pOut = new PrintWriter(outputS, true);

        ArrayList<Queue> queues = new ArrayList<>();

        // Each queue is framed by a text exchange: the sender writes "NEW QUEUE", waits for "X",
        // writes the object and waits for a second "X". For two queues the lines run NEW QUEUE, X,
        // object, X, NEW QUEUE, X, object, X, then "DONE SENDING QUEUES", or any other line, ends
        // the loop.
        while(inputS.readLine().equals("NEW QUEUE")) {
            pOut.println("X");
            queues.add((Queue) oIn.readObject());
            pOut.println("X");
        }

        //Exchange advanced device info if bluetooth
        if (Global.activeBluetoothSocket != null) {
            // The order mirrors finishClientSocketSetup: the peer sends its ID and then its
            // address, and this side reads both before answering with its address and then its ID.
            inputS.readLine(); //Skip remote device ID
            String remoteBluetoothAddress = inputS.readLine();
            pOut.println(Global.deviceBluetoothAdapter.getAddress());
            pOut.println(Global.deviceID);

            //Add to list of devices to show next time if not already added
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            String allDevices = prefs.getString("bluetoothDevices", "");
            // bluetoothDevices holds addresses that each end with "!", so addresses A and B are
            // stored as "A!B!"; the substring check skips an address that is already in the
            // string.
            if (!allDevices.contains(remoteBluetoothAddress)) {
                prefs.edit().putString("bluetoothDevices", allDevices + remoteBluetoothAddress + "!").commit();
            }
        }

        return queues;
    }

    /**
     * Sending half of the queue transfer: writes each queue with the "NEW QUEUE"/"X" framing that
     * finishServerSocketSetup expects, ends with "DONE SENDING QUEUES", then for Bluetooth swaps
     * ID and address and records the peer. An empty list sends only the end marker.
     */
    public static void finishClientSocketSetup(SyncService service, Handler handler, ArrayList<Queue> queues) throws IOException
    {
        SyncService.updateStatusText(handler, "Uploading Lists", -1);
        OutputStream out;
        BufferedReader inputS;
        BufferedWriter outputS;

        // The transport is picked the same way as on the receiving side, so both ends use the
        // socket published during the handshake.
        if (Global.activeSocket != null) {
            Log.i("Finishing Wifi server");

            //Get output stream
            out = Global.activeSocket.getOutputStream();
            inputS = new BufferedReader(new InputStreamReader(Global.activeSocket.getInputStream()));
            outputS = new BufferedWriter(new OutputStreamWriter(Global.activeSocket.getOutputStream()));
        } else {
            Log.i("Finishing Bluetooth server");

            out = Global.activeBluetoothSocket.getOutputStream();
            inputS = new BufferedReader(new InputStreamReader(Global.activeBluetoothSocket.getInputStream()));
            outputS = new BufferedWriter(new OutputStreamWriter(Global.activeBluetoothSocket.getOutputStream()));
        }

        // The object stream and the text writer write to the same socket output, so the acks below
        // decide when each one may write.
        ObjectOutputStream oOut = new ObjectOutputStream(out);
        PrintWriter pOut = new PrintWriter(outputS, true);

        for (Queue queue : queues) {
            pOut.println("NEW QUEUE");
            // Waiting for the first ack before writeObject, and for the second after it, keeps
            // object bytes and text lines from being written out of step with the receiver's
            // reads.
            inputS.readLine();
            oOut.writeObject(queue);
            inputS.readLine();
        }
        pOut.println("DONE SENDING QUEUES");

        //Exchange advanced device info if bluetooth
        if (Global.activeBluetoothSocket != null) {
            pOut.println(Global.deviceID);
            pOut.println(Global.deviceBluetoothAdapter.getAddress()); //Send device ID and Bluetooth address
            String remoteBluetoothAddress = inputS.readLine();
            // The peer answers with its address first and then its ID, which is read only to keep
            // the line stream aligned.
            inputS.readLine();

            //Add to list of devices to show next time if not already added
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            String allDevices = prefs.getString("bluetoothDevices", "");
            // Same "!"-terminated list and duplicate check as in finishServerSocketSetup, so both
            // devices end up remembering each other.
            if (!allDevices.contains(remoteBluetoothAddress)) {
                prefs.edit().putString("bluetoothDevices", allDevices + remoteBluetoothAddress + "!").commit();
            }
        }
    }
}
