/*
 * Picks the billboard factory from the type extra and prints every WebCallback event, so a run
 * shows which callbacks fire and in what order. Only a type equal to SPLASH, ignoring case,
 * selects the timed splash form. Any other value, including none, selects the navigate form.
 */
package com.tapsdk.billboard.example;

import android.app.Activity;
import android.os.Bundle;

import com.tapsdk.billboard.constants.Constants.BillboardType;
import com.tapsdk.billboard.ui.TapBillboardDialogFragment;

/**
 * What an app writes to open a billboard: the URL and the rest come from the intent's extras.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String clientId = getIntent().getStringExtra("clientId");
        String type = getIntent().getStringExtra("type");
        // For example, "splash" or "Splash" gives a splash billboard with duration defaulting to
        // 3, while "navigate" or null gives a navigate one. closeImg is read only on the navigate
        // path, and duration only on the splash path.
        TapBillboardDialogFragment billboard = BillboardType.SPLASH.name().equalsIgnoreCase(type)
                ? TapBillboardDialogFragment.newInstance(url, clientId, BillboardType.SPLASH,
                        getIntent().getLongExtra("duration", 3))
                : TapBillboardDialogFragment.newInstance(url, getIntent().getStringExtra("closeImg"), clientId);
        billboard.setWebCallback(new TapBillboardDialogFragment.WebCallback() {
            @Override
            public void onPlayVoice() {
                System.out.println("callback: onPlayVoice()");
            }

            @Override
            public void onStopVoice() {
                System.out.println("callback: onStopVoice()");
            }

            // isClickRedDot carries the flag the billboard derives from the page's stored red-dot
            // data after it closes.
            @Override
            public void onDismiss(boolean isClickRedDot) {
                System.out.println("callback: onDismiss(" + isClickRedDot + ")");
            }

            @Override
            public void onClose() {
                System.out.println("callback: onClose()");
            }

            @Override
            public void onCustomUrlClick(String url) {
                System.out.println("callback: onCustomUrlClick(" + url + ")");
            }
        });
        // Showing through the fragment manager lets the lifecycle callback in BillboardExample see
        // the billboard start.
        billboard.show(getFragmentManager(), TapBillboardDialogFragment.TAG);
    }
}
