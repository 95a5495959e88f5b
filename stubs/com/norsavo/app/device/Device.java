/*
 * Static helpers here are shared with MainActivityTest; run reuses them and prints loads and posts
 * only when they differ from shownLoad and shownPost.
 */
package com.norsavo.app.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.norsavo.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Device stand-in for the start, not a test: runs the app on Robolectric as a device with a WebView
 * installed. It starts MainActivity from the launcher, or from a link given as the only argument,
 * then reads lines until the end of standard input: a link is delivered to the running activity as
 * Android delivers one to a singleTask activity, and "web URL" is a navigation in the app's web view.
 * After each step it prints what a device would show: what the web view loaded or was posted, and
 * each activity the app started. Intents that resolve to MainActivity are delivered back to it; any
 * other VIEW intent is what the browser opens. It plays the device's part only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class Device {
    private ActivityController<MainActivity> controller;
    private String shownLoad;
    private String shownPost;

    public static void main(String[] args) {
        // A system property, as the test runs in Robolectric's own class loader.
        System.setProperty("device.link", args.length > 0 ? args[0] : "");
        final Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Gives the device a WebView package, which Capacitor's bridge checks for. */
    public static void installWebView() {
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Delivers a link to the running activity as Android does to a singleTask activity. */
    public static void deliver(ActivityController<? extends Activity> controller, Intent intent) {
        controller.pause().newIntent(intent).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a navigation to the web view's client as the WebView does, loading it when not taken. */
    public static void navigate(WebView webView, String url) {
        final WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            // Every navigation is reported as a main-frame GET with a gesture and no redirect,
            // whatever it was, unlike a real WebView, which reports what happened.
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request)) {
            webView.loadUrl(url);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity from the launcher, or from a link when one is given. */
    public static ActivityController<MainActivity> launch(String link) {
        final Intent launch = link == null || link.isEmpty() ?
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) :
            new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void run() throws Exception {
        installWebView();
        controller = launch(System.getProperty("device.link"));
        show();
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            line = line.trim();
            if (line.startsWith("web ")) {
                navigate(controller.get().getBridge().getWebView(), line.substring(4).trim());
            } else if (!line.isEmpty()) {
                deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.parse(line)));
            }
            show();
        }
    }

    private void show() {
        final Application application = RuntimeEnvironment.getApplication();
        for (Intent started = shadowOf(application).getNextStartedActivity(); started != null;
             started = shadowOf(application).getNextStartedActivity()) {
            System.out.println("started: " + started.getAction() + " package=" + started.getPackage() +
                " data=" + started.getDataString());
            final ResolveInfo target = application.getPackageManager().resolveActivity(started, 0);
            if (target != null && MainActivity.class.getName().equals(target.activityInfo.name)) {
                deliver(controller, started);
            } else if (Intent.ACTION_VIEW.equals(started.getAction())) {
                System.out.println("browser opens: " + started.getDataString());
            }
        }
        final ShadowPostingWebView shadow = Shadow.extract(controller.get().getBridge().getWebView());
        if (shadow.getLastLoadedUrl() != null && !shadow.getLastLoadedUrl().equals(shownLoad)) {
            shownLoad = shadow.getLastLoadedUrl();
            System.out.println("web view loaded: " + shownLoad);
        }
        if (shadow.getLastPostedUrl() != null && !shadow.getLastPostedBody().equals(shownPost)) {
            shownPost = shadow.getLastPostedBody();
            System.out.println("web view posted: " + shadow.getLastPostedUrl() + " body: " + shownPost);
        }
    }
}
