/*
 * Drives MainActivity under Robolectric through the Device helpers and checks the mobile login
 * round trip: a start link opens the browser once and leaves a pending flow in shared preferences,
 * a matching callback posts to the web view and clears it, and own-scheme navigations stay in the
 * app. Steps and checks meet in those preferences and in the application's queue of started
 * activities.
 */
package com.norsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.norsavo.app.device.Device;
import com.norsavo.app.device.ShadowPostingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class MainActivityTest {
    /**
     * The inner URL is encoded whole into the one url parameter and names the www host, which the
     * launch test expects back as plain service.example.
     */
    private static final String START_LINK = "com.norsavo.app://open-external?url=" +
        Uri.encode("https://www.service.example/app/external-login-start?provider=google&target=/home");
    private static final String CODE = "C".repeat(43);

    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Must be the file MainActivity writes; the tests read its state, code_verifier and created_at
     * keys and expect it empty once a flow ends.
     */
    private final SharedPreferences stored =
        RuntimeEnvironment.getApplication().getSharedPreferences("jank_mobile_auth", 0);

    @Before
    public void installWebView() {
        Device.installWebView();
    }

    private static ShadowPostingWebView webView(ActivityController<MainActivity> controller) {
        return Shadow.extract(controller.get().getBridge().getWebView());
    }

    private Uri startLogin(ActivityController<MainActivity> controller) {
        Device.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.parse(START_LINK)));
        // The browser intent is the next started one; if the start link was refused, this is null
        // and getData throws.
        return application.getNextStartedActivity().getData();
    }

    /** Moves the stored start time just past the 10 minutes. */
    private void age() {
        final long createdAt = stored.getLong("created_at", 0L);
        // commit writes at once, so the next step reads the aged time; the extra millisecond
        // matters because a flow exactly at the limit is not yet expired.
        stored.edit().putLong("created_at", createdAt - MobileAuthFlow.MAX_PENDING_FLOW_AGE_MILLIS - 1).commit();
    }

    private static String callback(String state) {
        return "com.norsavo.app://auth-complete?code=" + CODE + "&state=" + state;
    }

    @Test
    public void startsTheBridgeWithItsOwnWebViewClient() {
        final ActivityController<MainActivity> controller = Device.launch(null);
        assertEquals("https://service.example/app", webView(controller).getLastLoadedUrl());
        assertTrue(webView(controller).getWebViewClient() instanceof PackageTargetedBridgeWebViewClient);
    }

    @Test
    public void launchLinkOpensTheBrowserOnceAtTheRebuiltUrl() {
        Device.launch(START_LINK);
        final Intent browser = application.getNextStartedActivity();
        // A second queued intent would mean the browser was opened twice.
        assertNull(application.getNextStartedActivity());
        final Uri url = browser.getData();
        assertEquals("service.example", url.getHost());
        assertEquals("google", url.getQueryParameter("provider"));
        assertEquals("/home", url.getQueryParameter("target"));
        assertEquals("S256", url.getQueryParameter("code_challenge_method"));
        assertEquals(stored.getString("state", null), url.getQueryParameter("state"));
        assertEquals(MobileAuthFlow.createS256CodeChallenge(stored.getString("code_verifier", null)),
            url.getQueryParameter("code_challenge"));
    }

    @Test
    public void rejectedOrUnopenableStartStoresNothing() {
        // Renaming provider to p leaves the inner URL without its required provider parameter, so
        // the link is refused.
        final ActivityController<MainActivity> controller = Device.launch(START_LINK.replace("provider", "p"));
        assertNull(application.getNextStartedActivity());
        assertTrue(stored.getAll().isEmpty());

        // Makes startActivity throw ActivityNotFoundException when nothing resolves the intent, so
        // the valid link now fails to open the browser and must still leave nothing stored.
        application.checkActivities(true);
        Device.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.parse(START_LINK)));
        assertTrue(stored.getAll().isEmpty());
    }

    @Test
    public void matchingCallbackPostsCodeAndVerifierOnce() {
        final ActivityController<MainActivity> controller = Device.launch(null);
        final String state = startLogin(controller).getQueryParameter("state");
        final String verifier = stored.getString("code_verifier", null);

        // A well-formed callback with another 43-character state posts nothing and keeps the
        // stored state, so a stray link does not cancel the real login.
        Device.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.parse(callback("S".repeat(43)))));
        assertNull(webView(controller).getLastPostedUrl());
        assertEquals(state, stored.getString("state", null));

        Device.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.parse(callback(state))));
        assertEquals(MobileAuthFlow.MOBILE_AUTH_COMPLETE_URL, webView(controller).getLastPostedUrl());
        assertEquals("code=" + CODE + "&code_verifier=" + verifier, webView(controller).getLastPostedBody());
        // Empty storage after the post means a repeated callback finds no flow and cannot post
        // again.
        assertTrue(stored.getAll().isEmpty());
    }

    @Test
    public void expiredLoginIsDroppedOnTheCallbackAndAtStart() {
        final ActivityController<MainActivity> controller = Device.launch(null);
        final String state = startLogin(controller).getQueryParameter("state");
        age();
        Device.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.parse(callback(state))));
        assertNull(webView(controller).getLastPostedUrl());
        assertTrue(stored.getAll().isEmpty());

        startLogin(controller);
        age();
        // A fresh launch also drops an expired flow, without any callback.
        Device.launch(null);
        assertTrue(stored.getAll().isEmpty());
    }

    @Test
    public void webViewSendsOwnSchemeLinksToTheAppOnly() {
        final ActivityController<MainActivity> controller = Device.launch(null);
        Device.navigate(controller.get().getBridge().getWebView(), START_LINK);
        final Intent targeted = application.getNextStartedActivity();
        // The targeted intent names this package, and resolveActivity shows it lands on
        // MainActivity rather than on another app.
        assertEquals("com.norsavo.app", targeted.getPackage());
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(targeted, 0).activityInfo.name);

        Device.navigate(controller.get().getBridge().getWebView(), "https://service.example/app/home");
        // An https URL is not taken by the client, so Device.navigate loads it and no activity
        // starts.
        assertNull(application.getNextStartedActivity());
        assertEquals("https://service.example/app/home", webView(controller).getLastLoadedUrl());
    }
}
