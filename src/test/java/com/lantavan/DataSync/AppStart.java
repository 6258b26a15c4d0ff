/*
 * Starts MainActivity under Robolectric, lets posted work run for about two seconds, and prints
 * the title, the navigation page titles, the queue list rows and the text of any open dialog. main
 * runs this class through JUnitCore and exits with 0 on success and 1 otherwise.
 */
package com.lantavan.DataSync;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.fragments.QueueOverviewFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric, its Android host here. The Application and MainActivity
 * are created through their lifecycle as the platform does, and what the first screen shows is
 * printed. Not a test (its name keeps Surefire away); run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(AppStart.class);
        // Failures print their traces to stderr, keeping stdout for the screen dump.
        for(Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        // setup drives create, start, postCreate, resume and visible in order.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of 100 ms sleep plus main-looper idle, about two seconds. The sleep lets
        // background threads post; idle runs what they posted.
        for(int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        System.out.println("== " + activity.getTitle());
        System.out.println("Navigation:");
        for(String page : activity.getResources().getStringArray(com.lantavan.DataSync.beta.R.array.navigation_pageTitles)) {
            System.out.println("  " + page);
        }
        System.out.println("Page rows:");
        // A static field that stays null when the fragment never built its view, in which case no
        // rows print.
        ListView list = QueueOverviewFragment.lv;
        if(list != null) {
            for(int i = 0; i < list.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build each row fresh.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + texts(row));
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if(dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }

    /**
     * Depth-first over the view tree, joining the text of every visible TextView (buttons
     * included) with " | ". Example: a row with a shown "Foo" and a hidden subtitle gives "Foo |
     * ".
     */
    private static String texts(View view)
    {
        if(view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.isShown() && text.length() > 0 ? text + " | " : "";
        }
        StringBuilder sb = new StringBuilder();
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }
}
