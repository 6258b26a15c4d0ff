/*
 * Drives the app's screens under Robolectric to check saved lists from picking to disk. Each test
 * starts from statics cleared as a new process would have them, with three fake installed apps and
 * a small folder tree. It then builds MainActivity, AddQueueActivity, EditQueueActivity or
 * SettingsActivity and acts on their list views, finding rows by their shown text. Saved lists are
 * checked by reading the private file queue_<id> back with Java serialization, and seed writes
 * such files before a screen starts. The app fills lists and writes files on its own threads, so
 * nearly every step polls with waitUntil, and settle waits those threads out after each test.
 */
package com.lantavan.DataSync;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.activities.AddQueueActivity;
import com.lantavan.DataSync.activities.EditQueueActivity;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.activities.SettingsActivity;
import com.lantavan.DataSync.activities.SyncWithActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.ApplicationListFragment;
import com.lantavan.DataSync.fragments.FileListFragment;
import com.lantavan.DataSync.fragments.QueueDetailsFragment;
import com.lantavan.DataSync.fragments.QueueOverviewFragment;
import com.lantavan.DataSync.fragments.SavedListsFragment;
import com.lantavan.DataSync.getters.GetFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static com.lantavan.DataSync.TestUtil.installApp;
import static com.lantavan.DataSync.TestUtil.isOpen;
import static com.lantavan.DataSync.TestUtil.text;
import static com.lantavan.DataSync.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved lists: picking apps and files, creating, viewing, editing and deleting lists, lists coming
 * back after a restart, and saving and syncing from the manual sync page. Files are picked from a
 * folder in Robolectric's external storage (Global.fileDownloadDirectory), opened as a folder row
 * opens it, so nothing is written under the machine's real /mnt.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedListsTest
{
    private Context context;
    private File folder;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so every screen in the test reads the tutorial as
        // completed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tutorialCompleted", true).commit();
        // Must run before installApp and before any activity is built, since statics left by an
        // earlier test in the same JVM would otherwise still hold its lists and adapters.
        freshProcess();
        // Alpha and Avocado share a first letter while Beta stands apart, which the "A" separator
        // click in createListFromPickedAppsAndFiles depends on.
        installApp(context, "org.example.alpha", "Alpha");
        installApp(context, "org.example.avocado", "Avocado");
        installApp(context, "org.example.beta", "Beta");
        folder = new File(Global.fileDownloadDirectory, "Documents");
        // mkdirs on photos also creates Documents, so the two files written next into Documents
        // have a parent; the tree is Documents/notes.txt, report.pdf and photos/a.jpg.
        new File(folder, "photos").mkdirs();
        write(new File(folder, "notes.txt"));
        write(new File(folder, "report.pdf"));
        write(new File(folder, "photos/a.jpg"));
    }

    /** The app's worker threads post to the screens; they finish here, not in the next test. */
    @After
    public void settle() throws Exception
    {
        // Java names unnamed threads Thread-N, so this polls until every such worker has ended,
        // giving up at the limit of 30 passed to waitUntil.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-")), 30);
    }

    @Test
    public void createListFromPickedAppsAndFiles() throws Exception
    {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_new);
        AddQueueActivity add = Robolectric.buildActivity(AddQueueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView apps = list(add, ApplicationListFragment.class);
        ListView files = list(add, FileListFragment.class);
        // Both lists are filled on worker threads; "> 0" fits because Beta sits below the A
        // separator rows and Remote Files below Local Files, which may be row 0.
        waitUntil(() -> row(apps, "Beta") > 0 && row(files, "Remote Files") > 0, 10);
        assertTrue(row(files, "Local Files") >= 0);

        // Opens the storage folder as tapping its row does, picks a file and (long press) a folder
        new GetFiles(add, new FileData(folder, true, null)).start();
        waitUntil(() -> row(files, "notes.txt") > 0, 10);
        click(files, "notes.txt");
        // The long press takes photos as one whole item instead of opening it as a plain click
        // would.
        files.getOnItemLongClickListener().onItemLongClick(files, null, row(files, "photos"), 0);
        // The "A" separator selects Alpha and Avocado; Beta on its own, then Alpha off again
        click(apps, "A");
        click(apps, "Beta");
        click(apps, "Alpha");
        // Worked count: "A" adds Alpha and Avocado, Beta is added, the second Alpha click removes
        // it, leaving notes.txt, photos, Avocado and Beta, which is 4.
        assertEquals(4, Global.tempQueue.items.size());

        ((EditText) add.findViewById(R.id.edit_queueName)).setText("Work");
        add.findViewById(R.id.button_save).performClick();
        assertTrue(add.isFinishing());
        // Save finishes the activity at once, but the list reaches Global.queues and its file
        // later, so both are polled; stored gives null while the file is only partly written.
        waitUntil(() -> Global.queues.size() == 1 && stored(Global.queues.get(0).id) != null, 10);
        Queue saved = stored(Global.queues.get(0).id);
        assertEquals("Work", saved.name);
        // Items keep the order they were picked in, and the removed Alpha leaves no gap.
        assertEquals("[notes.txt, photos, Avocado, Beta]", names(saved));
        // getView with a null convertView renders a fresh first overview row, and text flattens it
        // for matching.
        String overview = text(QueueOverviewFragment.lv.getAdapter().getView(0, null, QueueOverviewFragment.lv));
        assertTrue(overview, overview.contains("Work") && overview.contains("Never synced"));
    }

    @Test
    public void savingNothingPickedIsRefused() throws Exception
    {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_new);
        AddQueueActivity add = Robolectric.buildActivity(AddQueueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the file list has rows, so the Save below does not race the fragment while
        // it is still filling.
        waitUntil(() -> FileListFragment.adapter.getCount() > 0, 10);
        add.findViewById(R.id.button_save).performClick();
        waitUntil(() -> text(add.getWindow().getDecorView()).contains(add.getString(R.string.error_emptylist)), 5);
        assertFalse(add.isFinishing());
        assertEquals(0, Global.queues.size());
        // Every saved list lives in a private file named queue_<id>, so no such name may exist
        // after a refused save.
        for(String name : context.fileList()) assertFalse(name.startsWith("queue_"));
    }

    @Test
    public void listsComeBackAfterRestart() throws Exception
    {
        // Both lists are written to files before MainActivity starts; Global.queues is null after
        // freshProcess, so the start has to load them back.
        seed(1, "Phone", app("org.example.alpha", "Alpha"), new QueueItem(new FileData(new File(folder, "photos"), true, null)));
        seed(2, "Tablet", app("org.example.beta", "Beta"), app("org.example.avocado", "Avocado"));
        startMain();
        ListView overview = QueueOverviewFragment.lv;
        waitUntil(() -> overview.getAdapter().getCount() == 2, 10);
        // The overview row position is used as the index into Global.queues, so the two must keep
        // the same order.
        Queue phone = Global.queues.get(row(overview, "Phone"));
        assertEquals("[Alpha, photos]", names(phone));
        // The folder item must keep its directory flag through serialization and loading.
        assertTrue(phone.items.get(1).file.isDirectory);
        assertEquals("[Beta, Avocado]", names(Global.queues.get(row(overview, "Tablet"))));
    }

    @Test
    public void detailsShowAppDataTimesAndFileFolders() throws Exception
    {
        // Runs before Global.dataLocation is used on the next line.
        MainActivity.getPreferences(context);
        File data = new File(Global.dataLocation, "org.example.alpha/files/save.dat");
        data.getParentFile().mkdirs();
        write(data);
        // setLastModified can round to whole seconds, which is why the check below allows 1000 ms
        // either way.
        assertTrue(data.setLastModified(1600000000000L));
        seed(1, "Games", app("org.example.alpha", "Alpha"), app("org.example.beta", "Beta"), new QueueItem(new FileData(new File(folder, "notes.txt"), false, null)));
        MainActivity main = startMain();
        waitUntil(() -> QueueOverviewFragment.lv.getAdapter().getCount() == 1, 10);
        // Clicking an overview row moves the saved lists pager to page 1, the details page;
        // fragmentMap.get(0) is the details page of list 0.
        QueueOverviewFragment.lv.performItemClick(null, 0, 0);
        assertEquals(1, SavedListsFragment.viewPager.getCurrentItem());
        ListView details = SavedListsFragment.fragmentMap.get(0).getListView();
        ApplicationData alpha = Global.queues.get(0).items.get(0).application;
        // Times are read on a worker thread; row 0 is Alpha showing its relative time, row 1 Beta,
        // which has no data file, and row 2 notes.txt showing its folder.
        waitUntil(() -> alpha.getLastModified() > 0 && row(details, alpha.getLastModifiedStringRelative()) == 0, 20);
        assertEquals(1600000000000L, alpha.getLastModified(), 1000);
        assertEquals(1, row(details, context.getString(R.string.date_nevermodified)));
        assertEquals(2, row(details, folder.getPath()));

        // Settings: the dates switch hides the times and brings them back
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The first click turns the default-on switch off; clickPreference idles the main looper,
        // so the GONE check right after needs no waiting.
        clickPreference(settings, "showTimestamps");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showTimestamps", true));
        assertEquals(View.GONE, bottomText(details, 0).getVisibility());
        clickPreference(settings, "showTimestamps");
        waitUntil(() -> bottomText(details, 0).getVisibility() == View.VISIBLE, 10);
    }

    @Test
    public void editRenamesAndChangesItems() throws Exception
    {
        seed(1, "Work", app("org.example.alpha", "Alpha"), new QueueItem(new FileData(new File(folder, "notes.txt"), false, null)), new QueueItem(new FileData(new File(folder, "report.pdf"), false, null)));
        MainActivity main = startMain();
        waitUntil(() -> QueueOverviewFragment.lv.getAdapter().getCount() == 1 && SavedListsFragment.fragmentMap.get(0) != null, 10);
        // The long press on row 0 starts the overview's action mode, whose Edit button opens
        // EditQueueActivity for that list.
        longPress(QueueOverviewFragment.lv, 0);
        actionItem(main, R.id.menu_edit);
        EditQueueActivity edit = Robolectric.buildActivity(EditQueueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView apps = list(edit, ApplicationListFragment.class);
        ListView files = list(edit, FileListFragment.class);
        waitUntil(() -> FileListFragment.adapter.getCount() > 0, 10);
        // Opens the storage folder by hand, as in createListFromPickedAppsAndFiles.
        new GetFiles(edit, new FileData(folder, true, null)).start();
        waitUntil(() -> row(files, "notes.txt") > 0, 10);
        // notes.txt is already in the list, so this click takes it out, while Beta is added at the
        // end.
        click(files, "notes.txt");
        click(apps, "Beta");
        ((EditText) edit.findViewById(R.id.edit_queueName)).setText("Office");
        edit.findViewById(R.id.button_save).performClick();
        waitUntil(() -> "Office".equals(Global.queues.get(0).name), 10);
        // The rename shows in memory first, then the file for id 1 is rewritten under the same id;
        // the result is [Alpha, report.pdf, Beta].
        waitUntil(() -> stored(1) != null && stored(1).name.equals("Office"), 10);
        assertEquals("[Alpha, report.pdf, Beta]", names(stored(1)));
        assertTrue(text(QueueOverviewFragment.lv.getAdapter().getView(0, null, QueueOverviewFragment.lv)).contains("Office"));
        ListView details = SavedListsFragment.fragmentMap.get(0).getListView();
        // The details page refills after the edit, with the newly added Beta on its third row.
        waitUntil(() -> row(details, "Beta") == 2, 10);
    }

    @Test
    public void discardRemovesSelectedLists() throws Exception
    {
        seed(1, "One", app("org.example.alpha", "Alpha"));
        seed(2, "Two", app("org.example.beta", "Beta"));
        seed(3, "Three", app("org.example.avocado", "Avocado"));
        MainActivity main = startMain();
        ListView overview = QueueOverviewFragment.lv;
        waitUntil(() -> overview.getAdapter().getCount() == 3, 10);
        longPress(overview, row(overview, "One"));
        // With the action mode started by the long press, a plain click adds Three to the
        // selection, so the discard takes One and Three.
        overview.performItemClick(null, row(overview, "Three"), 0);
        actionItem(main, R.id.menu_discard);
        // The discard's thread is done before the screen takes its next turn
        while(context.getFileStreamPath("queue_1").exists() || context.getFileStreamPath("queue_3").exists()) Thread.sleep(10);
        Thread.sleep(100);
        // actionMode goes back to null once the discard has closed the action mode.
        waitUntil(() -> Global.queues.size() == 1 && QueueOverviewFragment.actionMode == null, 10);
        assertEquals("Two", Global.queues.get(0).name);
        assertEquals(1, overview.getAdapter().getCount());
        assertFalse(context.getFileStreamPath("queue_1").exists());
        assertTrue(context.getFileStreamPath("queue_2").exists());
        assertFalse(context.getFileStreamPath("queue_3").exists());
    }

    @Test
    public void manualSyncSavesPicksAsListAndSyncsThem() throws Exception
    {
        MainActivity main = startMain();
        // Navigation item 1 is the manual sync page, which holds the app and file pickers directly
        // in MainActivity.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        waitUntil(() -> FileListFragment.adapter != null && FileListFragment.adapter.getCount() > 0, 10);
        ListView apps = list(main, ApplicationListFragment.class);
        ListView files = list(main, FileListFragment.class);
        new GetFiles(main, new FileData(folder, true, null)).start();
        waitUntil(() -> row(files, "photos") > 0 && row(apps, "Beta") > 0, 10);
        // A plain click on a folder row opens it, unlike the long press that picks it, so a.jpg
        // can then be picked from inside.
        click(files, "photos");
        waitUntil(() -> row(files, "a.jpg") > 0, 10);
        click(files, "a.jpg");
        click(apps, "Alpha");
        click(apps, "Beta");

        // Save: a name in the action mode, then Done
        shadowOf(main).clickMenuItem(R.id.menu_save);
        // The name field lives in the action mode bar, outside the activity's content, so it is
        // found by searching the whole decor view.
        EditText name = find(main.getWindow().getDecorView(), EditText.class);
        // The field the user types into holds the focus
        shadowOf(main).setCurrentFocus(name);
        name.setText("Trip");
        // Done is the platform's action mode close button, looked up by name in the android
        // package because the app has no R constant for it.
        actionItem(main, main.getResources().getIdentifier("action_mode_close_button", "id", "android"));
        waitUntil(() -> Global.queues.size() == 1 && stored(Global.queues.get(0).id) != null, 10);
        assertEquals("[a.jpg, Alpha, Beta]", names(stored(Global.queues.get(0).id)));
        assertEquals("Trip", Global.queues.get(0).name);

        // Sync opens the target picker over the picked items
        shadowOf(main).clickMenuItem(R.id.menu_manualsync);
        assertEquals(SyncWithActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A manual sync passes no saved list numbers; the picked items travel in Global.tempQueue
        // instead.
        assertNull(SyncWithActivity.queueNums);
        assertEquals("[a.jpg, Alpha, Beta]", names(Global.tempQueue));
    }

    /** Drops what the app keeps in statics, as a new process starts without it. */
    private static void freshProcess()
    {
        // Applications and files get empty lists rather than null because startMain reads
        // Global.applications.size().
        Global.queues = null;
        Global.applications = new ArrayList<ApplicationData>();
        Global.files = new ArrayList<FileData>();
        ApplicationListFragment.adapter = null;
        FileListFragment.adapter = null;
        SavedListsFragment.viewPagerAdapter = null;
        SavedListsFragment.fragmentMap = null;
        QueueOverviewFragment.adapter = null;
        QueueOverviewFragment.lv = null;
    }

    private MainActivity startMain() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Later row lookups need the overview list view to exist and the installed apps to be
        // loaded.
        waitUntil(() -> QueueOverviewFragment.lv != null && Global.applications.size() > 0, 10);
        return main;
    }

    /**
     * Returns the android.R.id.list view of the first fragment of the given class; an
     * AssertionError marks a missing fragment as a failure, not an error. It is shared with
     * SettingsCloudsTest.
     */
    static ListView list(Activity activity, Class<?> type)
    {
        for(Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if(type.isInstance(fragment)) return (ListView) fragment.getView().findViewById(android.R.id.list);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Position of the first row that shows the text, or -1. */
    private static int row(ListView list, String shown)
    {
        for(int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is rendered fresh and flattened by TestUtil.text; requiring shown followed
            // by a newline keeps a text that is only the start of a longer one, such as "Old" in
            // "Older", from matching.
            if(text(list.getAdapter().getView(i, null, list)).contains(shown + "\n")) return i;
        }
        return -1;
    }

    private static void click(ListView list, String shown)
    {
        int position = row(list, shown);
        // Fails with the missing text as message rather than clicking position -1.
        assertTrue(shown, position >= 0);
        list.performItemClick(null, position, position);
    }

    private void seed(long id, String name, QueueItem... items) throws Exception
    {
        Queue queue = new Queue(name, id);
        for(QueueItem item : items) queue.items.add(item);
        // The file is written off the calling thread, so the poll below makes the list complete on
        // disk before any screen starts.
        queue.save(context, false, false);
        waitUntil(() -> stored(id) != null, 10);
    }

    private static QueueItem app(String packageName, String label)
    {
        ApplicationData data = new ApplicationData();
        data.packageName = packageName;
        data.packageLabel = label;
        // Only the package name and label are set, which is all names and the saved lists show.
        return new QueueItem(data);
    }

    private static String names(Queue queue)
    {
        ArrayList<String> names = new ArrayList<String>();
        // App items give their label and file items their file name, so the list reads like
        // [notes.txt, photos, Avocado, Beta].
        for(QueueItem item : queue.items) names.add(item.application != null ? item.application.packageLabel : item.file.file.getName());
        return names.toString();
    }

    static void longPress(ListView list, int position)
    {
        // Calls the long-click listener directly with a null view, which the app's listeners
        // accept.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    /** Taps a button of the action mode bar. */
    private static void actionItem(Activity activity, int id)
    {
        // The action mode bar is part of the window decor, not the activity content, so the search
        // starts there.
        View button = activity.getWindow().getDecorView().findViewById(id);
        assertTrue("no action item", button != null);
        button.performClick();
    }

    private static TextView bottomText(ListView list, int position)
    {
        // Renders a new row on each call, so visibility reflects the current preference value.
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textview_bottomText);
    }

    private static void clickPreference(SettingsActivity settings, String key) throws Exception
    {
        ListView list = settings.getListView();
        waitUntil(() -> list.getAdapter() != null, 5);
        for(int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The instanceof test skips adapter items that are not preferences before comparing
            // keys.
            if(item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Runs what the preference change posted to the main thread before returning, so
                // callers see its effect at once.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static <T> T find(View view, Class<T> type)
    {
        // Depth-first search returning the first match in child order, or null when none exists.
        if(type.isInstance(view)) return type.cast(view);
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if(found != null) return found;
            }
        }
        return null;
    }

    /** The list as its file holds it, or null while it is not (fully) written. */
    private Queue stored(long id)
    {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath("queue_" + id)));
            Queue queue = (Queue) in.readObject();
            in.close();
            return queue;
        } catch(Exception e) {
            // A missing file, a truncated stream or a failed cast all give null, which lets
            // callers simply poll until a whole list is on disk.
            return null;
        }
    }

    private static void write(File file)
    {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // One byte is enough content; a failed write stops setUp through an unchecked
            // exception.
            out.write(1);
            out.close();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void detailsWaitingForTheirListLeaveTheScreenFree() throws Exception
    {
        MainActivity main = startMain();
        // A page for list 0 before the list has come: it looks it up again until it comes
        QueueDetailsFragment details = QueueDetailsFragment.newInstance(0);
        main.getSupportFragmentManager().beginTransaction().add(details, "details").commit();
        main.getSupportFragmentManager().executePendingTransactions();
        // Over one second the main looper is idled repeatedly, and busy sums the time spent inside
        // idle; a page retrying its lookup must hold the main thread under 400 of those ms.
        long end = System.currentTimeMillis() + 1000, busy = 0;
        while(System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            shadowOf(getMainLooper()).idle();
            busy += System.currentTimeMillis() - start;
            Thread.sleep(10);
        }
        assertTrue("the screen was held " + busy + " ms of 1000", busy < 400);
        // Saving a list then lets the waiting page fill with its single item.
        seed(1, "Late", app("org.example.alpha", "Alpha"));
        waitUntil(() -> details.adapter != null && details.adapter.getCount() == 1, 10);
    }

    @Test
    public void detailsLeftBeforeTheirListCameDoNotCrash() throws Exception
    {
        // A details page on its own: no saved lists pager has a page that fills the same items first
        Global.queues = new ArrayList<Queue>();
        FragmentActivity host = Robolectric.buildActivity(AddQueueActivity.class).setup().get();
        QueueDetailsFragment details = QueueDetailsFragment.newInstance(0);
        host.getSupportFragmentManager().beginTransaction().add(details, "details").commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // The user leaves the page while it still waits for its list
        host.getSupportFragmentManager().beginTransaction().remove(details).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // The one-element array lets the lambda record an exception thrown on any thread while the
        // late list arrives.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            seed(1, "Late", new QueueItem(new FileData(new File(folder, "notes.txt"), false, null)));
            settle();
        } finally {
            // Restored in finally, so later tests keep the previous handler even when seeding
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }

    @Test
    public void manualSaveEndsWithNoFocusAndClosesItsFile() throws Exception
    {
        MainActivity main = startMain();
        main.getSupportActionBar().setSelectedNavigationItem(1);
        waitUntil(() -> FileListFragment.adapter != null && row(list(main, ApplicationListFragment.class), "Beta") > 0, 10);
        click(list(main, ApplicationListFragment.class), "Beta");
        shadowOf(main).clickMenuItem(R.id.menu_save);
        find(main.getWindow().getDecorView(), EditText.class).setText("Trip");
        // Done while no view holds the focus
        shadowOf(main).setCurrentFocus(null);
        actionItem(main, main.getResources().getIdentifier("action_mode_close_button", "id", "android"));
        waitUntil(() -> Global.queues.size() == 1 && stored(Global.queues.get(0).id) != null, 10);
        settle();
        // After settle the list's file must no longer be held open.
        assertFalse(isOpen(context.getFileStreamPath("queue_" + Global.queues.get(0).id)));
    }

    @Test
    public void appListAfterRotationBelongsToTheNewScreen() throws Exception
    {
        startMain();
        ActivityController<AddQueueActivity> controller = Robolectric.buildActivity(AddQueueActivity.class).setup();
        // recreate destroys the screen and builds a new instance, as a rotation does.
        controller.recreate();
        ListView apps = list(controller.get(), ApplicationListFragment.class);
        // The adapter must use the new activity as its context, not the destroyed one.
        assertEquals(controller.get(), ((ArrayAdapter<?>) apps.getAdapter()).getContext());
    }

    /** Box linked, on a cloud folder holding Trip.txt. */
    private void linkBox() throws Exception
    {
        // A temporary folder acts as the Box cloud, found by the app through the datasync.box.dir
        // property; the boxToken preference makes Box count as linked.
        File box = java.nio.file.Files.createTempDirectory("box").toFile();
        write(new File(box, "Trip.txt"));
        System.setProperty("datasync.box.dir", box.getPath());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("boxToken", "token").commit();
    }

    @Test
    public void failedBoxListingLetsTheNextListingRun() throws Exception
    {
        linkBox();
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_new);
        AddQueueActivity add = Robolectric.buildActivity(AddQueueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView files = list(add, FileListFragment.class);
        waitUntil(() -> row(files, "Remote Files") > 0, 10);

        // A Box folder removed from the cloud after it was listed
        new GetFiles(add, new FileData(new File("/Box/Old"), true, new File("/0/404"))).start();
        // The failed listing shows this toast; the local listing after it must still complete.
        waitUntil(() -> "The selected directory is protected".equals(ShadowToast.getTextOfLatestToast()), 10);
        new GetFiles(add, new FileData(folder, true, null)).start();
        waitUntil(() -> row(files, "notes.txt") > 0, 10);
    }

    @Test
    public void listingProgressBelongsToTheRecreatedScreen() throws Exception
    {
        linkBox();
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_new);
        ActivityController<AddQueueActivity> controller = Robolectric.buildActivity(AddQueueActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        for(int i = 0; i < 2; i++) {
            // Opened again after a rotation, the screen shows its own progress
            if(i == 1) controller.recreate();
            AddQueueActivity add = controller.get();
            ListView files = list(add, FileListFragment.class);
            waitUntil(() -> row(files, "Remote Files") > 0, 10);
            new GetFiles(add, new FileData(FileData.SPECIAL_BOX_ROOT)).start();
            waitUntil(() -> row(files, "Trip.txt") > 0, 10);
            // The latest dialog must wrap the current activity instance, including after the
            // recreate in the second round.
            assertSame(add, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        }
    }
}
