/*
 * Runs the app's cold start end to end and checks the order that start depends on. The config
 * server has to be listening before MainActivity is created, because its page fetch begins during
 * that launch. The thread snapshot is taken just before the second launch, so awaitHttpGet joins
 * only threads started after it. The server is stopped in finally, so its port is released even
 * when an assertion fails.
 */
package com.privozo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jwuc.GameSplashActivity;
import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, with Robolectric as the host: starts the config server stand-in at the
 * manifest's address, launches the launcher activity, lets the splash time pass, opens the
 * activity the splash started and prints what is on screen and what Unity received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Checks that the application class named in the manifest is the one in use.
        assertTrue(app instanceof GameApplication);
        PackageManager pm = app.getPackageManager();
        // Without GET_META_DATA the metaData bundle is null, and getString would throw.
        String address = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("address");
        HttpServer server = ConfigServer.start(address);
        try {
            Activity splash = launch(pm.getLaunchIntentForPackage(app.getPackageName()));
            print("On screen: " + splash.getClass().getName());
            View content = splash.findViewById(android.R.id.content);
            // The splash's single content child carries getBackgroundColor(), which must be white
            // here.
            assertEquals(Color.WHITE,
                    ((ColorDrawable) ((ViewGroup) content).getChildAt(0).getBackground()).getColor());

            // Advancing the clock by SPLASH_MILLIS runs the delayed onSplashStop, which is
            // expected to finish the splash.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameSplashActivity.SPLASH_MILLIS));
            assertTrue(splash.isFinishing());
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            // The intent the splash passed to startActivity is read back here, and launch resolves
            // its class by name.
            UnityPlayerActivity main = (UnityPlayerActivity) launch(shadowOf(splash).getNextStartedActivity());
            PrivacyPagesTest.awaitHttpGet(before);
            assertEquals(MainActivity.class, main.getClass());
            print("On screen: " + main.getClass().getName());

            // No dialog may have been shown, for example when meta-data turns the privacy check
            // off, hence the null check.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                print("Dialog " + dialog.getClass().getSimpleName() + ":");
                printTexts(dialog.getWindow().getDecorView());
            }
            print("Links: 用户协议 " + main.user_agreement + ", 隐私政策 " + main.privacy_policy);
            print("Unity received:" + (ShadowLog.getLogsForTag("Unity").isEmpty() ? " nothing yet" : ""));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                print("  " + item.msg);
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Resolves the component's class by name; asSubclass throws ClassCastException if it isn't an
     * Activity. setup() runs the activity through create, start and resume.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Walks the view tree depth first and prints only TextViews, which include Buttons, in layout
     * order.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            print("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
