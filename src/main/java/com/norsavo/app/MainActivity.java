/*
 * Hosts the web bridge and runs an external-browser sign-in. A custom-scheme link asking to open a
 * login page makes the activity store a fresh verifier, state and start time in private
 * preferences and then open the browser. The later callback link is checked against those stored
 * values. A valid callback becomes a form body held in pendingBridgePostBody, which
 * deliverPendingBridgeRequest posts inside the WebView. onCreate, onNewIntent and onResume all try
 * delivery because the body may be queued before the WebView exists.
 */
package com.norsavo.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class MainActivity extends BridgeActivity {
    /**
     * Private preference file and keys that hold one pending sign-in between the browser launch
     * and the callback; launchExternalBrowser writes all three together and clearPendingAuth
     * removes all three together.
     */
    private static final String AUTH_PREFERENCES = "jank_mobile_auth";
    private static final String PREFERENCE_VERIFIER = "code_verifier";
    private static final String PREFERENCE_STATE = "state";
    private static final String PREFERENCE_CREATED_AT = "created_at";

    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Body of a verified callback waiting to be posted; only captureAuthIntent sets it, and
     * deliverPendingBridgeRequest takes it and nulls it, so it is posted at most once.
     */
    private byte[] pendingBridgePostBody;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so an over-age pending flow is already gone when the launch
        // intent is examined.
        clearExpiredPendingAuth();
        // BridgeActivity.onCreate hands the launch intent to onNewIntent, which captures it once.
        super.onCreate(savedInstanceState);
        // The bridge only exists after super.onCreate, so the client can be replaced no earlier
        // than here.
        bridge.setWebViewClient(new PackageTargetedBridgeWebViewClient(bridge, this));
        // The launch intent may have queued a body during super.onCreate; it is posted now that
        // the client is installed.
        deliverPendingBridgeRequest();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest link.
        setIntent(intent);
        captureAuthIntent(intent);
        deliverPendingBridgeRequest();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries in case the WebView was unavailable when the body was queued.
        deliverPendingBridgeRequest();
    }

    private void captureAuthIntent(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }

        final String url = intent.getData().toString();
        // An open-external link starts a new flow and is never also treated as a callback.
        final String externalLoginUrl = MobileAuthFlow.tryExtractExternalLoginUrl(url);
        if (externalLoginUrl != null) {
            launchExternalBrowser(externalLoginUrl);
            return;
        }

        final SharedPreferences preferences = getSharedPreferences(AUTH_PREFERENCES, MODE_PRIVATE);
        final String state = preferences.getString(PREFERENCE_STATE, null);
        final String verifier = preferences.getString(PREFERENCE_VERIFIER, null);
        // 0 means nothing is stored, which tryCreateCallbackRequest and isPendingFlowExpired both
        // treat as expired.
        final long createdAtMillis = preferences.getLong(PREFERENCE_CREATED_AT, 0L);
        final long nowMillis = System.currentTimeMillis();
        final MobileAuthFlow.CallbackRequest completion =
            MobileAuthFlow.tryCreateCallbackRequest(url, state, verifier, createdAtMillis, nowMillis);
        if (completion != null) {
            // The stored state and verifier are single use: removing them before queuing means a
            // replay of the same link finds nothing to match.
            clearPendingAuth();
            pendingBridgePostBody = completion.getFormBody().getBytes(StandardCharsets.UTF_8);
            return;
        }

        // A link that fails to complete leaves a fresh flow in place, so a stray or malformed link
        // does not cancel a sign-in in progress.
        if (MobileAuthFlow.isPendingFlowExpired(createdAtMillis, nowMillis)) {
            clearPendingAuth();
        }
    }

    private void deliverPendingBridgeRequest() {
        if (pendingBridgePostBody == null || bridge == null || bridge.getWebView() == null) {
            return;
        }

        final byte[] body = pendingBridgePostBody;
        // Clearing the field before posting stops a second call, such as onResume right after
        // onNewIntent, from posting the same body twice.
        pendingBridgePostBody = null;

        bridge.getWebView().post(() -> {
            try {
                bridge.getWebView().postUrl(MobileAuthFlow.MOBILE_AUTH_COMPLETE_URL, body);
            } finally {
                // The copy holding the code and verifier is zeroed after the post, even if postUrl
                // throws.
                Arrays.fill(body, (byte) 0);
            }
        });
    }

    private void launchExternalBrowser(String externalLoginUrl) {
        final MobileAuthFlow.StartRequest startRequest =
            MobileAuthFlow.tryCreateStartRequest(externalLoginUrl, secureRandom, System.currentTimeMillis());
        if (startRequest == null) {
            return;
        }

        // commit writes synchronously, so the values are stored before the browser opens. If the
        // write fails, no browser is launched, since the callback could not be matched.
        final boolean stored = getSharedPreferences(AUTH_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(PREFERENCE_VERIFIER, startRequest.getCodeVerifier())
            .putString(PREFERENCE_STATE, startRequest.getState())
            .putLong(PREFERENCE_CREATED_AT, startRequest.getCreatedAtMillis())
            .commit();
        if (!stored) {
            clearPendingAuth();
            return;
        }

        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(startRequest.getBrowserUrl()));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(browserIntent);
        } catch (RuntimeException ignored) {
            // Nothing handled the intent, so the stored flow is removed.
            clearPendingAuth();
        }
    }

    private void clearExpiredPendingAuth() {
        final SharedPreferences preferences = getSharedPreferences(AUTH_PREFERENCES, MODE_PRIVATE);
        final long createdAtMillis = preferences.getLong(PREFERENCE_CREATED_AT, 0L);
        // The 0 check skips the write when nothing is stored.
        if (createdAtMillis != 0L && MobileAuthFlow.isPendingFlowExpired(createdAtMillis, System.currentTimeMillis())) {
            clearPendingAuth();
        }
    }

    private void clearPendingAuth() {
        getSharedPreferences(AUTH_PREFERENCES, MODE_PRIVATE)
            .edit()
            .remove(PREFERENCE_VERIFIER)
            .remove(PREFERENCE_STATE)
            .remove(PREFERENCE_CREATED_AT)
            .commit();
    }
}
