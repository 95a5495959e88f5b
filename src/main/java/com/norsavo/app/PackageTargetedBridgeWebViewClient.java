/*
 * Both WebView navigation callbacks run the app-scheme check first and reach the Capacitor client
 * only when it declines, so a matched link never reaches the parent; returning true stops the
 * WebView from loading the URL itself.
 */
package com.norsavo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Keeps the app's own custom-scheme links inside the app. Capacitor's default path hands such a link
 * to whichever app claims the scheme; here it goes as a VIEW intent to this app's package only, so it
 * reaches MainActivity. Every other URL takes BridgeWebViewClient's own path.
 */
class PackageTargetedBridgeWebViewClient extends BridgeWebViewClient {
    private final Activity activity;

    PackageTargetedBridgeWebViewClient(Bridge bridge, Activity activity) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return openInOwnPackage(request.getUrl()) || super.shouldOverrideUrlLoading(view, request);
    }

    @Deprecated
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return openInOwnPackage(Uri.parse(url)) || super.shouldOverrideUrlLoading(view, url);
    }

    private boolean openInOwnPackage(Uri url) {
        // getScheme gives null for a URL with no scheme, which equalsIgnoreCase treats as no
        // match, so such URLs go to the parent.
        if (!MobileAuthFlow.CALLBACK_SCHEME.equalsIgnoreCase(url.getScheme())) {
            return false;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, url);
        // With a package set, only this app's components can receive the intent.
        intent.setPackage(activity.getPackageName());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // Handled all the same: the link is never offered to another app.
        }
        return true;
    }
}
