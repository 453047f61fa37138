/*
 * Robolectric tests drive MainActivity through launch, the consent dialog, pause, stop and resume,
 * and check the scripts it sends to its WebView. A shadow WebView records every evaluateJavascript
 * call in a static list, and count searches that list for a substring, so each assertion measures
 * how often a script was sent. setUp clears the list, fakes an installed WebView package and sets
 * the Android ID. start launches through the launcher intent, startAgreed stores consent first,
 * and idle advances the paused main looper so that delayed sends run.
 */
package com.peltetro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    // Keeps every script the page is given, not only the last one
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it outlives each activity and test; setUp must clear it or counts would carry
         * over.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Only records the script; the callback is never invoked, so the page returns nothing.
            scripts.add(script);
        }
    }

    private static final String ID = "a1b2-c3d4_e5f6";
    // The page script whose window.__androidShell.dev() returns ID
    private static final String GIVE_ID = "dev:function(){return '" + ID + "'}";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests seed and read the consent flag privacy_ok_v18 in this file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("shell", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        RecordingWebView.scripts.clear();
        // Robolectric has no WebView provider; Capacitor reads its version
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        setAndroidId(ID);
    }

    private void setAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private ActivityController<MainActivity> start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private ActivityController<MainActivity> startAgreed() {
        // commit writes synchronously, so the flag is already stored when start runs onCreate.
        prefs.edit().putBoolean("privacy_ok_v18", true).commit();
        return start();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // idle(0) runs the tasks the click posted, such as the first script, before the test
        // asserts.
        idle(0);
    }

    private static void idle(long ms) {
        // Moves the main looper clock forward by ms and runs every task due by then; idle(5000)
        // lets all timed retries fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static long count(String part) {
        return RecordingWebView.scripts.stream().filter(s -> s.contains(part)).count();
    }

    @Test
    public void startsFromLauncherAndClearsCacheOnce() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        WebView w = start().get().getBridge().getWebView();
        assertFalse(w.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(shadowOf(w).wasClearCacheCalled());
        // A second launch in the same test gets a new WebView on which no cache clear is recorded.
        assertFalse(shadowOf(start().get().getBridge().getWebView()).wasClearCacheCalled());
    }

    @Test
    public void agreeStoresConsentAndLaterStartsSkipTheDialog() {
        start();
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        assertEquals(0, count("__androidShell"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("privacy_ok_v18", false));
        assertEquals(1, count(GIVE_ID));
        start();
        // Still one dialog shown in total, so the second start opened none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void declineClosesTheAppAndStoresNothing() {
        MainActivity activity = start().get();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(prefs.contains("privacy_ok_v18"));
    }

    @Test
    public void idIsGivenAtOnceAndRetried() {
        start();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count(GIVE_ID));
        idle(5000);
        // One send at consent plus three timed retries within five seconds gives 4.
        assertEquals(4, count(GIVE_ID));
        // A later start gives it from onCreate and onResume, then retries
        RecordingWebView.scripts.clear();
        start();
        idle(5000);
        // Two sends, from onCreate and onResume, plus the same three retries gives 5.
        assertEquals(5, count(GIVE_ID));
    }

    @Test
    public void badIdGivesThePageNothing() {
        // Each string differs from ID, by its length, a quote or a space; each round starts agreed
        // and idles, so any retry would be recorded.
        for (String bad : new String[] {"a1b2c3d", "a1b2'c3d4", "a1b2 c3d4"}) {
            setAndroidId(bad);
            startAgreed();
            idle(5000);
        }
        assertEquals(0, count("__androidShell"));
    }

    @Test
    public void pauseMutesPageThenRepeatsAndStopRunsItAgain() {
        ActivityController<MainActivity> c = startAgreed();
        c.pause();
        assertEquals(1, count("__shellBg=true"));
        idle(400);
        // A second send comes 400 ms after pause and a third by 1200 ms; stop then adds a fourth
        // at once.
        assertEquals(2, count("__shellBg=true"));
        idle(800);
        assertEquals(3, count("__shellBg=true"));
        c.stop();
        assertEquals(4, count("__shellBg=true"));
    }

    @Test
    public void resumeDropsPendingCallsAndRestoresPage() {
        ActivityController<MainActivity> c = start();
        click(AlertDialog.BUTTON_POSITIVE);
        c.pause();
        RecordingWebView.scripts.clear();
        c.resume();
        assertEquals(1, count("__shellBg=false"));
        assertEquals(1, count(GIVE_ID));
        idle(5000);
        // No muting script fires after resume, so the pending pause repeats were dropped; the id
        // count follows the consent case, 1 then 4.
        assertEquals(0, count("__shellBg=true"));
        assertEquals(4, count(GIVE_ID));
    }
}
