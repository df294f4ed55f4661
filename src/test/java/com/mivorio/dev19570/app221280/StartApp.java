/*
 * Runs the launcher, and optionally one of its sections, under Robolectric and prints the visible
 * text of the resulting screen. A FileHost and a TwitterApiServer run for the whole call and are
 * stopped in the finally block even when opening fails. The section is chosen from the launcher's
 * list like a user click, the started Intent is followed past any other activity the launcher
 * starts first, settle lets services and the main looper run, and print walks the view tree depth
 * first.
 */
package com.mivorio.dev19570.app221280;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.stubs.FileHost;
import com.mivorio.stubs.TwitterApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The README's start, not a test: starts the app's launcher under Robolectric, or, given
 * -Dsection=ClassName, opens that section from the launcher as a user would, with the stand-ins
 * of stubs/ serving it, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        FileHost files = FileHost.start();
        TwitterApiServer twitter = TwitterApiServer.start();
        try {
            Activity screen = Robolectric.setupActivity(MainActivity.class);
            // With no section property the default empty string keeps the launcher as the printed
            // screen.
            String section = System.getProperty("section", "");
            if (!section.isEmpty()) {
                String[] classes = screen.getResources().getStringArray(R.array.activity_000_classes);
                // The property holds a simple class name while the array lists full names under
                // the package, so the two are joined before the lookup.
                int position = Arrays.asList(classes).indexOf(screen.getPackageName() + "." + section);
                ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
                shadowOf(list).performItemClick(position);
                Intent opened = shadowOf(screen).getNextStartedActivity();
                // Intents for other activities are skipped until the one for the chosen section's
                // class comes up.
                while (!opened.getComponent().getClassName().equals(classes[position])) {
                    opened = shadowOf(screen).getNextStartedActivity();  // the interstitial shown on the way
                }
                // The class is loaded by name from the Intent, so any section activity opens the
                // same way.
                screen = Robolectric.buildActivity(
                        Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened)
                        .setup().get();
                settle(screen);
            }
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
        } finally {
            twitter.stop();
            files.stop();
        }
    }

    /** Lets the screen's background work and its services finish. */
    private static void settle(Activity screen) throws InterruptedException {
        // 40 rounds of 100 ms give about four seconds; each round runs at most one queued
        // RssService through startCommand and idles the main looper.
        for (int i = 0; i < 40; i++) {
            Intent service = shadowOf(screen.getApplication()).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(RssService.class, service).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(View view) {
        // Hidden subtrees are skipped whole; a TextView with empty text prints nothing and is not
        // descended into.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("[page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
