/*
 * postUrl only records the URL and body and loads nothing, unlike a real WebView.
 */
package com.norsavo.app.device;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Device stand-in: Robolectric's web view, which records loadUrl, made to record postUrl too. The
 * body is copied, as a real WebView has copied it before the caller may zero its array.
 */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    private String lastPostedUrl;
    private String lastPostedBody;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostedUrl = url;
        lastPostedBody = new String(postData, StandardCharsets.UTF_8);
    }

    public String getLastPostedUrl() {
        return lastPostedUrl;
    }

    public String getLastPostedBody() {
        return lastPostedBody;
    }
}
