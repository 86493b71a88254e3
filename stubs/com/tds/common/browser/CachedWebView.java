// Stands in for the common library com.tds.common (not to be had): a WebView that hands its
// client and chrome client events on to the delegates that its user sets.
package com.tds.common.browser;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CachedWebView extends WebView {

    private CachedWebViewClientDelegate webViewClientDelegate;
    private CachedWebChromeClientDelegate webChromeClientDelegate;

    public CachedWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new DelegatingWebViewClient());
        setWebChromeClient(new DelegatingWebChromeClient());
    }

    public void setWebViewClientDelegate(CachedWebViewClientDelegate delegate) {
        this.webViewClientDelegate = delegate;
    }

    public void setWebChromeClientDelegate(CachedWebChromeClientDelegate delegate) {
        this.webChromeClientDelegate = delegate;
    }

    private class DelegatingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return webViewClientDelegate != null && webViewClientDelegate.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (webViewClientDelegate != null) {
                webViewClientDelegate.onPageLoadingCompleted();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (webViewClientDelegate != null) {
                webViewClientDelegate.onReceivedError(view, errorCode, description, failingUrl);
                webViewClientDelegate.showErrorView();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return webViewClientDelegate == null ? null : webViewClientDelegate.shouldInterceptRequest(view, request);
        }
    }

    private class DelegatingWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (webViewClientDelegate != null) {
                webViewClientDelegate.onReceivedTitle(title);
            }
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            if (webChromeClientDelegate != null) {
                webChromeClientDelegate.openFileChooser(valueCallback, acceptType, capture);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            return webChromeClientDelegate != null
                    && webChromeClientDelegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }

    public interface CachedWebViewClientDelegate {
        boolean shouldOverrideUrlLoading(String url);

        void showErrorView();

        void onPageLoadingCompleted();

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        void onReceivedTitle(String title);

        WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest);
    }

    public interface CachedWebChromeClientDelegate {
        void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture);

        boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                  WebChromeClient.FileChooserParams fileChooserParams);
    }
}
