/*
 * Shows the page whose URL is in the arguments under "url" in a full-screen dialog that holds a
 * JavaScript-enabled WebView, and tells an optional callback when the dialog is dismissed. The
 * arguments must be set before the view is built, because onCreateView reads them directly.
 */
package com.tapsdk.billboard.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TapBillboardWebFragment extends DialogFragment {

    private ShowStateCallback showStateCallback;

    public void setShowStateCallback(ShowStateCallback showStateCallback) {
        this.showStateCallback = showStateCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // A plain WebViewClient keeps followed links loading inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is resized in onStart, once the dialog has its content, so the page fills the
        // screen instead of using the dialog's default size.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (showStateCallback != null) {
            showStateCallback.onDismiss();
        }
    }

    public interface ShowStateCallback {
        void onDismiss();
    }
}
