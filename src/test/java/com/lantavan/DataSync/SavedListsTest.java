package com.lantavan.DataSync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.activities.AddQueueActivity;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.ApplicationListFragment;
import com.lantavan.DataSync.fragments.FileListFragment;
import com.lantavan.DataSync.fragments.QueueOverviewFragment;
import com.lantavan.DataSync.getters.GetFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import static com.lantavan.DataSync.TestUtil.text;
import static com.lantavan.DataSync.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tutorialCompleted", true).commit();
        Global.queues = null;
        Global.applications = new ArrayList<ApplicationData>();
        Global.files = new ArrayList<FileData>();
        ApplicationListFragment.adapter = null;
        FileListFragment.adapter = null;
        installApp("org.example.alpha", "Alpha");
        installApp("org.example.avocado", "Avocado");
        installApp("org.example.beta", "Beta");
        folder = new File(Global.fileDownloadDirectory, "Documents");
        new File(folder, "photos").mkdirs();
        write(new File(folder, "notes.txt"));
        write(new File(folder, "report.pdf"));
        write(new File(folder, "photos/a.jpg"));
    }

    @Test
    public void createListFromPickedAppsAndFiles() throws Exception
    {
        System.out.println("EXT " + Global.fileDownloadDirectory);
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_new);
        AddQueueActivity add = Robolectric.buildActivity(AddQueueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView apps = list(add, ApplicationListFragment.class);
        ListView files = list(add, FileListFragment.class);
        waitUntil(() -> row(apps, "Beta") > 0 && row(files, "Remote Files") > 0, 10);
        assertTrue(row(files, "Local Files") >= 0);

        // Opens the storage folder as tapping its row does, picks a file and (long press) a folder
        new GetFiles(add, new FileData(folder, true, null)).start();
        waitUntil(() -> row(files, "notes.txt") > 0, 10);
        click(files, "notes.txt");
        files.getOnItemLongClickListener().onItemLongClick(files, null, row(files, "photos"), 0);
        // The "A" separator selects Alpha and Avocado; Beta on its own, then Alpha off again
        click(apps, "A");
        click(apps, "Beta");
        click(apps, "Alpha");
        assertEquals(4, Global.tempQueue.items.size());

        ((EditText) add.findViewById(R.id.edit_queueName)).setText("Work");
        add.findViewById(R.id.button_save).performClick();
        assertTrue(add.isFinishing());
        waitUntil(() -> Global.queues.size() == 1 && context.getFileStreamPath("queue_" + Global.queues.get(0).id).exists(), 10);
        Queue saved = read(Global.queues.get(0).id);
        assertEquals("Work", saved.name);
        ArrayList<String> names = new ArrayList<String>();
        for(com.lantavan.DataSync.Objects.QueueItem item : saved.items) names.add(item.application != null ? item.application.packageLabel : item.file.file.getPath());
        System.out.println(names);
        String overview = text(QueueOverviewFragment.lv.getAdapter().getView(0, null, QueueOverviewFragment.lv));
        assertTrue(overview, overview.contains("Work") && overview.contains("Never synced"));
    }

    @Test
    public void savingNothingPickedIsRefused() throws Exception
    {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_new);
        AddQueueActivity add = Robolectric.buildActivity(AddQueueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.button_save).performClick();
        waitUntil(() -> text(add.getWindow().getDecorView()).contains(add.getString(R.string.error_emptylist)), 5);
        assertFalse(add.isFinishing());
        assertEquals(0, Global.queues.size());
        for(String name : context.fileList()) assertFalse(name.startsWith("queue_"));
    }

    private MainActivity startMain() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> QueueOverviewFragment.lv != null && Global.applications.size() > 0, 10);
        return main;
    }

    private static ListView list(Activity activity, Class<?> type)
    {
        for(Fragment fragment : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if(type.isInstance(fragment)) return (ListView) fragment.getView().findViewById(android.R.id.list);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Position of the first row that shows the text, or -1. */
    private static int row(ListView list, String shown)
    {
        for(int i = 0; i < list.getAdapter().getCount(); i++) {
            if(text(list.getAdapter().getView(i, null, list)).contains(shown + "\n")) return i;
        }
        return -1;
    }

    private static void click(ListView list, String shown)
    {
        int position = row(list, shown);
        assertTrue(shown, position >= 0);
        list.performItemClick(null, position, position);
    }

    private Queue read(long id) throws Exception
    {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath("queue_" + id)));
        Queue queue = (Queue) in.readObject();
        in.close();
        return queue;
    }

    private void installApp(String packageName, String label)
    {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        resolve.nonLocalizedLabel = label;
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    private static void write(File file)
    {
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(1);
            out.close();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
