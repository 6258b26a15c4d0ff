/*
 * Runs Wi-Fi device sync end to end under Robolectric: discovery of a peer from a multicast
 * announcement, the failure path when the chosen peer never answers, and full syncs against a
 * second JVM running WiFiPeer. The peer talks back only through its output: startPeer collects its
 * lines that begin with "PEER " into a queue, and await takes them by prefix (DATA gives its data
 * folder, READY precedes each sync, SYNCED reports its status rows). syncWithPeer drives one sync
 * from this side: it taps the peer in SyncWithActivity, runs the SyncService that the tap starts,
 * and waits for the log to show the sync finished. Global, Log.logs and SyncWithActivity.queueNums
 * are static and outlive a single test, so setUp, tearDown and the tests reset the parts they
 * depend on.
 */
package com.lantavan.DataSync;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.DeviceData;
import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.Objects.StatusPageItem;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.activities.SyncWithActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.listeners.MulticastThread;
import com.lantavan.DataSync.syncers.SyncService;
import com.lantavan.DataSync.syncers.SyncStarter;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static com.lantavan.DataSync.TestUtil.read;
import static com.lantavan.DataSync.TestUtil.rows;
import static com.lantavan.DataSync.TestUtil.text;
import static com.lantavan.DataSync.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wi-Fi device sync. This JVM is the initiating device; the answering device is WiFiPeer in a JVM
 * of its own. Only the answering device runs a WiFiServer (port 4444, fixed in the code): here
 * Global.wifiServerRunning is set so initWiFi starts none, and the peer is reached at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiSyncTest
{
    /**
     * Package names used both as folders under Global.dataLocation and, joined by a comma, as the
     * package list handed to WiFiPeer here and to the peer JVM.
     */
    private static final String APP1 = "com.example.notes", APP2 = "com.example.game";
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        WiFiPeer.setUp(app, "main", APP1 + "," + APP2);
        Global.wifiServerRunning = true;
        // Leaves the device list empty so that each test sees only the devices it adds or
        // discovers, not those an earlier test found.
        Global.devices.clear();
    }

    @After
    public void tearDown()
    {
        // Resets the connection flag so that a test that connected leaves the next one starting
        // unconnected.
        Global.wifiConnected = false;
    }

    @Test
    public void announcementListsPeerUnderDevices() throws Exception
    {
        // The app's socket has loopback off, so the peer's announcement is sent from here, to the
        // group on the interface the route picks (loopback has no multicast here)
        Robolectric.buildActivity(MainActivity.class).setup();
        WiFiPeer.connectWiFi(app);
        // The announcement can be shown only once the listener thread that connectWiFi starts is
        // up.
        waitUntil(() -> MulticastThread.isRunning, 10);
        SyncWithActivity activity = Robolectric.buildActivity(SyncWithActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        assertTrue(rows(list).contains("No Devices Found"));

        byte[] name = "Peer Phone".getBytes();
        MulticastSocket socket = new MulticastSocket();
        // At most 100 rounds of 100 ms, sending a packet every 10th round (at most 10 packets, one
        // a second), and stopping as soon as the row appears; idling the main looper each round
        // lets the list redraw.
        for(int i = 0; i < 100 && !rows(list).contains("Peer Phone"); i++) {
            if(i % 10 == 0) socket.send(new DatagramPacket(name, name.length, InetAddress.getByName("235.1.1.1"), 4445));
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        socket.close();

        String rows = rows(list);
        // The header row comes first, then the name from the packet and "WiFi, " with the sender's
        // address, which InetAddress prints with a leading slash.
        assertTrue(rows, rows.startsWith("Devices\nPeer Phone\nWiFi, /"));
        assertTrue(rows, !rows.contains("No Devices Found"));
        // Index 1, because index 0 holds the "Devices" header entry.
        assertEquals(DeviceData.TYPE_WIFI, Global.devices.get(1).type);
    }

    @Test
    public void peerThatAnswersNothingGivesFailureAndTheList() throws Exception
    {
        Global.devices.add(new DeviceData("Devices"));
        // No peer process runs in this test, so nothing answers at this address.
        Global.devices.add(new DeviceData("Peer Phone", "/127.0.0.1", DeviceData.TYPE_WIFI));
        SyncWithActivity activity = Robolectric.buildActivity(SyncWithActivity.class).setup().get();
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);

        shadowOf((ListView) activity.findViewById(R.id.listview)).performItemClick(1);
        // Position 1 is the peer row under the header; the flipper moves to its second child while
        // connecting and must fall back to the first once the attempt fails.
        assertEquals(1, flipper.getDisplayedChild());
        waitUntil(() -> flipper.getDisplayedChild() == 0, 20);
        assertTrue(text(activity.getWindow().getDecorView()).contains("Failed to connect"));
        // A failed connection must not start the sync service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void twoInstancesSyncAppsAndFolderBothWays() throws Exception
    {
        // Files travel under the sender's absolute path, so both devices use the same card path:
        // the peer runs in its own mount namespace with its own folder mounted on it
        File card = Files.createTempDirectory("sd").toFile();
        File peerCard = Files.createTempDirectory("sd").toFile();
        Global.fileDownloadDirectory = card.getPath();
        MainActivity.getPreferences(app);
        // A time five minutes back, truncated to whole seconds: now = 1,000,123,456 ms gives
        // 1,000,123 s, minus 300 is 999,823 s, so 999,823,000 ms; later changes at the current
        // time are thus clearly newer.
        long old = (System.currentTimeMillis() / 1000 - 300) * 1000;
        write(new File(Global.dataLocation, APP1 + "/files/notes.txt"), "notes from main", old);
        write(new File(Global.dataLocation, APP1 + "/shared_prefs/prefs.xml"), "<map/>", old);
        write(new File(Global.dataLocation, APP2 + "/shared_prefs/game.xml"), "<map>level 3</map>", old);
        File folder = new File(card, "Folder");
        write(new File(folder, "a.txt"), "a from main", old);
        write(new File(folder, "sub/b.txt"), "b from main", old);

        // One list with both apps and the folder, serialized to the private file "queue_" + id,
        // from which MainActivity loads it (openMainWithPeer waits for that load).
        Queue queue = new Queue("Phone", false, false);
        queue.items.add(new QueueItem(app(APP1)));
        queue.items.add(new QueueItem(app(APP2)));
        queue.items.add(new QueueItem(new FileData(folder, true, null)));
        try(ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("queue_" + queue.id, Context.MODE_PRIVATE))) {
            out.writeObject(queue);
        }

        // unshare -m gives the peer a mount namespace of its own; inside it, sh bind-mounts
        // peerCard ($1) over the card path ($2), drops those two arguments and execs the java
        // command that follows, so both JVMs see their own folder at the same absolute path;
        // datasync.peer.syncs=2 matches the two syncs run below.
        ProcessBuilder builder = new ProcessBuilder("unshare", "-m", "sh", "-c", "mount --bind \"$1\" \"$2\" && shift 2 && exec \"$@\"", "sh",
            peerCard.getPath(), card.getPath(),
            System.getProperty("java.home") + "/bin/java", "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.useRealSpinnerSelection=true",
            "-Xmx1g", "-Ddatasync.peer.packages=" + APP1 + "," + APP2, "-Ddatasync.peer.sdcard=" + card.getPath(), "-Ddatasync.peer.syncs=2",
            "-cp", System.getProperty("java.class.path"), WiFiPeer.class.getName());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Process peer = startPeer(builder, lines);
        try {
            // substring(10) drops the 10 characters of "PEER DATA ", leaving the path of the
            // peer's data folder.
            File peerData = new File(await(lines, "PEER DATA ").substring(10));
            openMainWithPeer();

            // Main to peer: both apps' data and the folder arrive, the list is saved there
            await(lines, "PEER READY");
            syncWithPeer(1);
            assertPeerSynced(await(lines, "PEER SYNCED "));
            assertEquals("notes from main", read(new File(peerData, APP1 + "/files/notes.txt")));
            assertEquals("<map/>", read(new File(peerData, APP1 + "/shared_prefs/prefs.xml")));
            assertEquals("<map>level 3</map>", read(new File(peerData, APP2 + "/shared_prefs/game.xml")));
            assertEquals("a from main", read(new File(peerCard, "Folder/a.txt")));
            assertEquals("b from main", read(new File(peerCard, "Folder/sub/b.txt")));
            // The peer stores the synced list under the same "queue_" + id name.
            assertTrue(new File(peerData, "queue_" + queue.id).exists());

            // A change on the peer, made after the sync's recorded times, comes back
            Thread.sleep(1000);
            long changed = System.currentTimeMillis();
            write(new File(peerData, APP1 + "/files/notes.txt"), "notes changed on peer", changed);
            write(new File(peerCard, "Folder/a.txt"), "a changed on peer", changed);
            write(new File(peerCard, "Folder/sub/c.txt"), "c from peer", changed);
            await(lines, "PEER READY");
            syncWithPeer(2);
            assertPeerSynced(await(lines, "PEER SYNCED "));
            for(StatusPageItem item : Global.statusItems) {
                // APP2 was changed on neither side, so its row must report that nothing moved.
                if(item.application != null && item.application.packageName.equals(APP2)) assertEquals("Synced, no files changed", item.status);
            }
            assertEquals("notes changed on peer", read(new File(Global.dataLocation, APP1 + "/files/notes.txt")));
            assertEquals("<map>level 3</map>", read(new File(Global.dataLocation, APP2 + "/shared_prefs/game.xml")));
            assertEquals("a changed on peer", read(new File(folder, "a.txt")));
            // b.txt was not touched on either side, so it keeps the content from main on both,
            // while c.txt, new on the peer, arrives here.
            assertEquals("b from main", read(new File(folder, "sub/b.txt")));
            assertEquals("c from peer", read(new File(folder, "sub/c.txt")));
            assertEquals("b from main", read(new File(peerCard, "Folder/sub/b.txt")));
            // The peer exits by itself once it has served its two syncs, and must exit with status
            // 0.
            assertTrue(peer.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, peer.exitValue());
        } finally {
            // Runs on failure too, so a stuck peer is killed and both temporary folders are
            // removed.
            peer.destroyForcibly();
            FileUtils.deleteQuietly(card);
            FileUtils.deleteQuietly(peerCard);
        }
    }

    /** Taps the peer in the device list and runs the sync service the connection starts. */
    private void syncWithPeer(int sync) throws Exception
    {
        // Direction 0 means both ways.
        syncWithPeer(sync, 0);
    }

    /** The same, with the direction spinner at a position (0 both ways, 1 up, 2 down). */
    private void syncWithPeer(int sync, int direction) throws Exception
    {
        SyncWithActivity activity = Robolectric.buildActivity(SyncWithActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner_syncDirection)).setSelection(direction);
        // Idling the looper lets the spinner's selection take effect before the tap reads it.
        shadowOf(getMainLooper()).idle();
        shadowOf((ListView) activity.findViewById(R.id.listview)).performItemClick(1);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand back the intent it found, since a lambda
        // cannot assign a local variable.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 30);
        assertEquals(3, started[0].getIntExtra("syncType", -1));
        // Robolectric does not run a started service, so the service is built from the intent and
        // started here, with the sync number as its start id.
        Robolectric.buildService(SyncService.class, started[0]).create().startCommand(0, sync);
        // split with limit -1 gives one piece more than the number of matches: after the second
        // sync, two "Sync done" messages give 3 pieces, and 3 > 2; this count is why the one-way
        // test clears Log.logs first.
        waitUntil(() -> Log.logs.split("Sync done, shutting down", -1).length > sync && !SyncStarter.isRunning, 240);
        shadowOf(getMainLooper()).idle();
        for(StatusPageItem item : Global.statusItems) {
            // Separator rows have no status; every other row must report a sync.
            if(item.separator == null) assertTrue(item.status, item.status.startsWith("Synced"));
        }
    }

    /** The peer's status page: a row for each app and the folder, all synced. */
    private static void assertPeerSynced(String line)
    {
        // substring(12) drops the 12 characters of "PEER SYNCED "; the rest is the peer's status
        // rows joined by '|', three here: the two apps and the folder.
        String[] rows = line.substring(12).split("\\|");
        assertEquals(line, 3, rows.length);
        for(String row : rows) assertTrue(line, row.startsWith("Synced"));
    }

    /** Starts the peer's JVM, with stubs/ first on its PATH; its output is echoed and its "PEER " lines go to LINES. */
    private static Process startPeer(ProcessBuilder builder, BlockingQueue<String> lines) throws Exception
    {
        // The stubs folder is resolved against the working directory; commands run inside the
        // peer's process tree look there before the system folders.
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
        // Merging stderr into stdout lets the single reader thread drain everything, so the peer
        // never blocks on a full pipe.
        builder.redirectErrorStream(true);
        Process peer = builder.start();
        // The thread ends when the peer closes its output, which happens at the latest when it
        // exits; read errors just end the echo.
        new Thread(() -> {
            try(BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
                for(String line; (line = in.readLine()) != null; ) {
                    System.out.println("peer: " + line);
                    if(line.startsWith("PEER ")) lines.add(line);
                }
            } catch(Exception ignored) {}
        }).start();
        return peer;
    }

    /** Opens the main screen with its one saved list and the peer as a found Wi-Fi device. */
    private static void openMainWithPeer() throws Exception
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity loads saved lists off the calling thread, so this waits until the one saved
        // list is in Global.queues.
        waitUntil(() -> Global.queues.size() == 1, 20);
        Global.devices.add(new DeviceData("Devices"));
        Global.devices.add(new DeviceData("Peer Phone", "/127.0.0.1", DeviceData.TYPE_WIFI));
        // Selects the first saved list as the one to sync.
        SyncWithActivity.queueNums = new int[] {0};
    }

    /** Takes the peer's first line with the prefix; other lines stay (READY may come before SYNCED). */
    private static String await(BlockingQueue<String> lines, String prefix) throws InterruptedException
    {
        // The deadline is 240 s from the first call, checked every 50 ms.
        for(long end = System.currentTimeMillis() + 240000; ; Thread.sleep(50)) {
            for(String line : lines) {
                // remove returns true only if the line is still there, so a matched line is taken
                // once; iterating a LinkedBlockingQueue tolerates lines that the reader thread
                // adds meanwhile.
                if(line.startsWith(prefix) && lines.remove(line)) return line;
            }
            // Fails the test once the deadline has passed without a matching line.
            assertTrue("peer gave no " + prefix, System.currentTimeMillis() < end);
        }
    }

    /**
     * Builds an app entry holding only its package name, which also serves as its label.
     */
    private static ApplicationData app(String pkg)
    {
        ApplicationData data = new ApplicationData();
        data.packageName = pkg;
        data.packageLabel = pkg;
        return data;
    }

    private static void write(File file, String content, long modified) throws Exception
    {
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        // The modification time is set after writing, because the write itself stamps the file
        // with the current time.
        file.setLastModified(modified);
    }

    /** One-way syncs remove app files that the other side lacks: up-only on the peer, down-only here. */
    @Test
    public void oneWaySyncsRemoveWhatTheOtherSideLacks() throws Exception
    {
        MainActivity.getPreferences(app);
        long old = (System.currentTimeMillis() / 1000 - 300) * 1000;
        write(new File(Global.dataLocation, APP1 + "/files/notes.txt"), "notes from main", old);
        Queue queue = new Queue("Phone", false, false);
        queue.items.add(new QueueItem(app(APP1)));
        try(ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("queue_" + queue.id, Context.MODE_PRIVATE))) {
            out.writeObject(queue);
        }
        // Only app data is synced here, so the peer runs without a separate mount or card folder.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drobolectric.usePreinstrumentedJars=false",
            "-Drobolectric.useRealSpinnerSelection=true", "-Xmx1g", "-Ddatasync.peer.packages=" + APP1, "-Ddatasync.peer.syncs=2",
            "-cp", System.getProperty("java.class.path"), WiFiPeer.class.getName());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Process peer = startPeer(builder, lines);
        try {
            File peerData = new File(await(lines, "PEER DATA ").substring(10));
            // extra.txt exists only on the peer before the up-only sync, and mine.txt exists only
            // here before the down-only sync.
            File extra = new File(peerData, APP1 + "/files/extra.txt"), mine = new File(Global.dataLocation, APP1 + "/files/mine.txt");
            write(extra, "only on peer", old);
            Global.queues = null; // this test's list and sync count, not those an earlier test left
            Log.logs = "";
            openMainWithPeer();

            await(lines, "PEER READY");
            // Direction 1 sends only from here to the peer, which must then delete extra.txt
            // because this side lacks it.
            syncWithPeer(1, 1);
            assertTrue(await(lines, "PEER SYNCED ").startsWith("PEER SYNCED Synced"));
            assertEquals("notes from main", read(new File(peerData, APP1 + "/files/notes.txt")));
            assertTrue(!extra.exists());

            // Written only after the first sync, so the peer never received it.
            write(mine, "only here", old);
            await(lines, "PEER READY");
            // Direction 2 only takes from the peer, so mine.txt, which the peer lacks, must be
            // deleted here.
            syncWithPeer(2, 2);
            assertTrue(await(lines, "PEER SYNCED ").startsWith("PEER SYNCED Synced"));
            assertTrue(!mine.exists());
            assertEquals("notes from main", read(new File(Global.dataLocation, APP1 + "/files/notes.txt")));
            assertTrue(peer.waitFor(60, TimeUnit.SECONDS));
        } finally {
            peer.destroyForcibly();
            // Clears the static list and log again so that later tests do not inherit this test's
            // list or sync count.
            Global.queues = null;
            Log.logs = "";
        }
    }
}
