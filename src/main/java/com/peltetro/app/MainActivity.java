package com.peltetro.app;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Background: set the page flag and ask the page to pause all its media
    private static final String BG_ON =
        "(function(){try{window.__shellBg=true;if(window.__forcePauseAll)window.__forcePauseAll()}catch(e){}})()";
    // Restore: foreground clears flag and resumes media paused while in background
    private static final String BG_OFF =
        "(function(){try{window.__shellBg=false;"
      + "if(window.__hPause&&window.__hPause.length){window.__hPause.forEach(function(e){e.play().catch(function(){})});window.__hPause=null}"
      + "if(window.__allAC)window.__allAC.forEach(function(c){try{c.resume()}catch(e){}})}"
      + "catch(e){}})()";

    private final Handler h = new Handler(Looper.getMainLooper());
    private String devId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView w = bridge != null ? bridge.getWebView() : null;
        // Without a WebView there is no page to configure, and the privacy dialog is not shown
        // either.
        if (w == null) return;
        w.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Clear the WebView cache once, guarded by a SharedPreferences flag.
        SharedPreferences prefs = getSharedPreferences("shell", MODE_PRIVATE);
        // The key is fixed, so this clear runs once per install unless the key string changes.
        if (!prefs.getBoolean("cache_cleared_v16", false)) {
            w.clearCache(true);
            prefs.edit().putBoolean("cache_cleared_v16", true).apply();
        }

        // Show privacy dialog until agreed; ANDROID_ID is only read after agreement.
        boolean privacyAgreed = prefs.getBoolean("privacy_ok_v18", false);
        if (!privacyAgreed) {
            showPrivacyDialog(prefs);
        } else {
            armDev();
        }
    }

    private void showPrivacyDialog(SharedPreferences prefs) {
        new AlertDialog.Builder(this)
            .setTitle("Privacy Policy")
            .setMessage(
                "Welcome to PelteTro.\n\n"
              + "We collect only what is needed to run the service: "
                  + "inscriptions you submit, order info, and basic logs. "
                  + "The app reads a device identifier (ANDROID_ID) solely to prevent "
                  + "repeat abuse of the free inscription quota — it is never linked to "
                  + "your real identity. We do not access contacts, photos or location.\n\n"
              + "Full policy:\nhttps://app-site.example/privacy.html\n\n"
              + "By tapping Agree you accept the above."
            )
            .setCancelable(false)
            .setPositiveButton("Agree & Continue", (dialog, which) -> {
                prefs.edit().putBoolean("privacy_ok_v18", true).apply();
                // Now safe to arm device identifier
                armDev();
            })
            .setNegativeButton("Decline", (dialog, which) -> finishAffinity())
            .show();
    }

    // Read ANDROID_ID and inject it into the page, retrying a few times.
    private void armDev() {
        try {
            String aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // The ID is spliced into a JavaScript string literal, so only 8 to 64 letters, digits,
            // underscores or hyphens are accepted; anything else leaves devId empty.
            if (aid != null && aid.matches("[0-9A-Za-z_-]{8,64}")) devId = aid;
        } catch (Exception ignored) {}
        injectDev();
        // These retries at 0.8, 2.5 and 5 seconds cover a page that loads after the first attempt;
        // the JS keeps any existing __androidShell, so repeats are harmless.
        h.postDelayed(this::injectDev, 800);
        h.postDelayed(this::injectDev, 2500);
        h.postDelayed(this::injectDev, 5000);
    }

    private void injectDev() {
        WebView w = wv();
        // Until consent is given, or if the ID failed validation, nothing is injected.
        if (w == null || devId.isEmpty()) return;
        w.evaluateJavascript(
          "(function(){try{window.__androidShell=window.__androidShell||{dev:function(){return '"
          + devId + "'}}}catch(e){}})()", null);
    }

    private WebView wv() { return bridge != null ? bridge.getWebView() : null; }

    // Mute the WebView and pause page media while in background
    private void bgOn() {
        WebView w = wv(); if (w == null) return;
        try {
            // Muting is skipped on WebView builds without MUTE_AUDIO; the page-side pause still
            // runs.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO))
                WebViewCompat.setAudioMuted(w, true);
        } catch (Exception ignored) {}
        w.evaluateJavascript(BG_ON, null);
    }

    private void bgOff() {
        WebView w = wv(); if (w == null) return;
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO))
                WebViewCompat.setAudioMuted(w, false);
        } catch (Exception ignored) {}
        w.evaluateJavascript(BG_OFF, null);
    }

    @Override public void onPause() {
        // This mutes and pauses before super.onPause() so the page still gets the call while
        // active.
        bgOn();
        super.onPause();
        // Repeat in case page media restarts after pausing
        h.postDelayed(this::bgOn, 400);
        // The delays are 400 and 1200 ms after pause.
        h.postDelayed(this::bgOn, 1200);
    }

    @Override public void onStop() {
        super.onStop();
        // This runs again on stop, since an onResume in between would have cancelled the delayed
        // calls.
        bgOn();
    }

    @Override public void onResume() {
        // This drops every pending callback on h, both the delayed bgOn calls from onPause and any
        // injectDev retries still queued from armDev, so a late bgOn cannot re-mute after
        // returning.
        h.removeCallbacksAndMessages(null);
        bgOff();
        // After consent this re-arms the id and its retries, because the cancel above may have
        // removed retries not yet run.
        if (!devId.isEmpty()) armDev();
        super.onResume();
    }
}
