// Stands in for the common library com.tds.common (not to be had): keeps one web view per URL
// and puts it into the container that asks for it.
package com.tds.common.browser;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class PreLoader {

    private static final PreLoader INSTANCE = new PreLoader();

    private final Map<String, CachedWebView> cachedViews = new HashMap<>();

    public static PreLoader getInstance() {
        return INSTANCE;
    }

    public WebView attachCachedView(ViewGroup container, Context context, String url) {
        CachedWebView webView = cachedViews.get(url);
        if (webView == null) {
            webView = new CachedWebView(new MutableContextWrapper(context));
            cachedViews.put(url, webView);
        } else {
            ((MutableContextWrapper) webView.getContext()).setBaseContext(context);
            detachCachedView(webView);
        }
        container.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    public void detachCachedView(WebView webView) {
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }
}
