/*
 * Turns system properties into intent extras, starts the activity, and prints what the billboard
 * showed: its type, panel size, loaded URL, close-button image, and whether it is still open at
 * the end. A fragment lifecycle callback is registered before setup, because setup drives the
 * activity through onCreate and onStart, which is when the billboard is shown and started. When
 * the billboard starts, printShown stores its dialog and close button in fields. The polling loop
 * and the final report then read those fields.
 */
package com.tapsdk.billboard.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.billboard.R;
import com.tapsdk.billboard.ui.TapBillboardDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Hosts ExampleActivity under Robolectric: mvn test -Dtest=BillboardExample -Durl=... (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class BillboardExample {

    private Dialog dialog;
    private ImageView closeButton;

    @Test
    public void run() throws Exception {
        // Properties that are not set fall back: url to an example page and duration to 3. The
        // others stay null, and a null type makes ExampleActivity open a navigate billboard.
        Intent intent = new Intent()
                .putExtra("url", System.getProperty("url", "https://www.example.com/"))
                .putExtra("closeImg", System.getProperty("closeImg"))
                .putExtra("clientId", System.getProperty("clientId"))
                .putExtra("type", System.getProperty("type"))
                .putExtra("duration", Long.getLong("duration", 3));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent);
        // false limits the callback to fragments of this activity's own manager, not nested child
        // fragments.
        controller.get().getFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                        if (fragment instanceof TapBillboardDialogFragment) {
                            printShown((TapBillboardDialogFragment) fragment);
                        }
                    }
                }, false);
        controller.setup();
        // The run is capped at the seconds property, 5 by default, so a billboard that nothing
        // closes is reported as still showing.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 5);
        // Each pass sleeps 100 ms of real time and advances the paused main looper by 100 ms. This
        // way both wall-clock timers and delayed posted tasks make progress.
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A button that is not visible prints hidden. Otherwise the drawable's source resource id
        // separates the built-in close icon from an image fetched from closeImg.
        System.out.println("close button: " + (closeButton.getVisibility() != View.VISIBLE ? "hidden"
                : shadowOf(closeButton.getDrawable()).getCreatedFromResId() == R.drawable.tds_billboard_ic_close
                ? "default image" : "image from " + System.getProperty("closeImg")));
        System.out.println(dialog.isShowing() ? "still showing" : "closed");
    }

    private void printShown(TapBillboardDialogFragment billboard) {
        dialog = billboard.getDialog();
        closeButton = billboard.getView().findViewById(R.id.closeButton);
        // The panel's layout params carry the pixel size the billboard worked out for this screen.
        FrameLayout container = billboard.getView().findViewById(R.id.containerFrameLayout);
        System.out.println("shown: " + dialog.isShowing() + ", type " + billboard.getType()
                + ", panel " + container.getLayoutParams().width + "x" + container.getLayoutParams().height + " px");
        // The web view is the container's first child, as the tests also expect.
        System.out.println("web view loaded: " + shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());
    }
}
