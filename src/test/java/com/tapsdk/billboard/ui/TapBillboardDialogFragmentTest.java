/*
 * Drives TapBillboardDialogFragment under Robolectric inside a bare activity. It checks panel
 * sizing, close and back handling, the splash timer, link routing, the error panel with retry, and
 * close-button image loading. Each test opens a billboard through open(), which records
 * WebCallback events as short strings in the shared events list, so a test can assert their exact
 * order. The paused main looper is advanced by hand with idle or idleFor. Real sleeps are added
 * where work runs on other threads or on wall-clock timers. setOnline switches connectivity
 * through the shadow ConnectivityManager.
 */
package com.tapsdk.billboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.billboard.R;
import com.tapsdk.billboard.constants.Constants.BillboardType;
import com.tds.common.browser.CachedWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TapBillboardDialogFragmentTest {

    private Activity activity;
    /**
     * Filled by the callback that open() installs. JUnit creates a new instance for each test
     * method, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The active network first reported by the shadow, kept so that going back online can restore
     * it.
     */
    private NetworkInfo onlineInfo;

    @Before
    public void setUp() {
        // A plain Activity taken through setup() to resumed is enough to host the dialog fragment.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shows the fragment, runs pending transactions and idles the main looper, so the dialog is
     * showing and its view built before the test inspects it. With withCallback false no
     * WebCallback is set, which the link test uses to show how custom schemes behave without one.
     */
    private TapBillboardDialogFragment open(TapBillboardDialogFragment fragment, boolean withCallback) {
        if (withCallback) {
            fragment.setWebCallback(new TapBillboardDialogFragment.WebCallback() {
                @Override
                public void onPlayVoice() {
                    events.add("play");
                }

                @Override
                public void onStopVoice() {
                    events.add("stop");
                }

                @Override
                public void onDismiss(boolean isClickRedDot) {
                    events.add("dismiss:" + isClickRedDot);
                }

                @Override
                public void onClose() {
                    events.add("close");
                }

                @Override
                public void onCustomUrlClick(String url) {
                    events.add("custom:" + url);
                }
            });
        }
        fragment.show(activity.getFragmentManager(), TapBillboardDialogFragment.TAG);
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private TapBillboardDialogFragment openNavigate(String url) {
        // No custom close image, and client id cid, which the red-dot test keys its JSON by.
        return open(TapBillboardDialogFragment.newInstance(url, null, "cid"), true);
    }

    /**
     * The billboard adds its CachedWebView as the first child of this container.
     */
    private static CachedWebView webView(TapBillboardDialogFragment fragment) {
        ViewGroup container = fragment.getView().findViewById(R.id.containerFrameLayout);
        return (CachedWebView) container.getChildAt(0);
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the first call saves the default network, so later calls cannot overwrite it with
        // the null set while offline.
        if (onlineInfo == null) {
            onlineInfo = manager.getActiveNetworkInfo();
        }
        // Offline is modelled as no active network at all.
        shadowOf(manager).setActiveNetworkInfo(online ? onlineInfo : null);
    }

    @Test
    public void opensNavigateBillboardInClampedPanel() {
        TapBillboardDialogFragment fragment = openNavigate("https://billboard.test/open");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        CachedWebView webView = webView(fragment);
        assertEquals("https://billboard.test/open", shadowOf(webView).getLastLoadedUrl());
        // DOM storage must be on, because closing reads the red-dot data from localStorage.
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.closeButton).getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.rl_error_container).getVisibility());
        assertEquals(BillboardType.NAVIGATE.value, fragment.getType());
        float density = activity.getResources().getDisplayMetrics().density;
        // Each dimension of the portrait design size of 336 x 484 dp is capped at the screen size
        // minus 15 dp. For example, at density 1 on a 320 x 470 px screen the panel is min(305,
        // 336) = 305 by min(455, 484) = 455 px.
        int maxWidth = activity.getResources().getDisplayMetrics().widthPixels - Math.round(15 * density);
        int maxHeight = activity.getResources().getDisplayMetrics().heightPixels - Math.round(15 * density);
        // Portrait sizing is read from the root panel layout, while the landscape test reads the
        // inner container.
        ViewGroup.LayoutParams params = fragment.getView().findViewById(R.id.containerFrameLayoutRoot).getLayoutParams();
        assertEquals(Math.min(maxWidth, Math.round(336 * density)), params.width);
        assertEquals(Math.min(maxHeight, Math.round(484 * density)), params.height);
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp-land")
    public void landscapePanelKeepsItsSizeWhenItFits() {
        TapBillboardDialogFragment fragment = openNavigate("https://billboard.test/land");
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = fragment.getView().findViewById(R.id.containerFrameLayout).getLayoutParams();
        assertEquals(Math.round(584 * density), params.width);
        assertEquals(Math.round(335 * density), params.height);
    }

    @Test
    public void splashBillboardHasNoCloseButtonSwallowsBackAndTimesOut() throws Exception {
        TapBillboardDialogFragment fragment = open(TapBillboardDialogFragment.newInstance(
                "https://billboard.test/splash", "cid", BillboardType.SPLASH, 2), true);
        Dialog dialog = fragment.getDialog();
        // A splash billboard has no close button.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.closeButton).getVisibility());
        // A full back press, down then up, is swallowed: the dialog stays open and no callback
        // fires.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        assertTrue(events.isEmpty());
        // Gives the duration-2 timer up to 80 rounds of a 100 ms real sleep plus a looper idle to
        // close the dialog.
        for (int i = 0; i < 80 && dialog.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        // A timed close reports dismiss with false, then close.
        assertEquals("[dismiss:false, close]", events.toString());
    }

    @Test
    public void zeroDurationStartsNoTimer() throws Exception {
        TapBillboardDialogFragment fragment = open(TapBillboardDialogFragment.newInstance(
                "https://billboard.test/untimed", "cid", BillboardType.SPLASH, 0), true);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getDialog().isShowing());
        assertTrue(events.isEmpty());
    }

    /**
     * Builds the value evaluateJavascript would return for a stored string: the JSON is
     * URL-encoded, Base64-encoded without line breaks, and wrapped in double quotes as a
     * JavaScript string result.
     */
    private static String redDot(String json) throws Exception {
        return "\"" + Base64.encodeToString(URLEncoder.encode(json, "UTF-8").getBytes("UTF-8"), Base64.NO_WRAP) + "\"";
    }

    @Test
    public void closeButtonClosesWhenGrowAnimationEndsAndReportsRedDot() throws Exception {
        TapBillboardDialogFragment fragment = openNavigate("https://billboard.test/close");
        CachedWebView webView = webView(fragment);
        View closeButton = fragment.getView().findViewById(R.id.closeButton);
        // Pressing the button shrinks it to 0.8 as touch feedback.
        closeButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0.8f, closeButton.getScaleX(), 0f);
        // Release starts the close, but the dialog stays open until the grow-back animation ends,
        // so no event has fired yet.
        closeButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(fragment.getDialog().isShowing());
        assertTrue(events.isEmpty());
        // 300 ms of looper time lets the animation end. The dialog is then gone, the web view
        // detached, and close reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(fragment.getDialog());
        assertNull(webView.getParent());
        assertEquals("[close]", events.toString());
        ShadowWebView shadow = shadowOf(webView);
        // On close the billboard evaluates JavaScript that reads local_red_dot, and the captured
        // callback lets the test play back the page's replies.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("localStorage.getItem('local_red_dot')"));
        ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
        // Each reply yields one dismiss. Only an entry for this client id cid that is false gives
        // true. cid true, a missing cid, a non-Base64 string and null all give false.
        callback.onReceiveValue(redDot("{\"cid\":false}"));
        callback.onReceiveValue(redDot("{\"cid\":true}"));
        callback.onReceiveValue(redDot("{\"other\":false}"));
        callback.onReceiveValue("\"not base64 json\"");
        callback.onReceiveValue(null);
        assertEquals("[close, dismiss:true, dismiss:false, dismiss:false, dismiss:false, dismiss:false]",
                events.toString());
    }

    @Test
    public void backKeyClosesNavigateBillboard() {
        TapBillboardDialogFragment fragment = openNavigate("https://billboard.test/back");
        CachedWebView webView = webView(fragment);
        // Back closes a navigate billboard after a single idle, with no button animation. Only
        // close is reported, because no red-dot reply is delivered here.
        fragment.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.getDialog());
        assertNull(webView.getParent());
        assertEquals("[close]", events.toString());
    }

    @Test
    public void markerUrlPlaysVoiceOnceWithoutNavigatingAndStopsOnClose() {
        TapBillboardDialogFragment fragment = openNavigate("https://billboard.test/voice");
        WebView webView = webView(fragment);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A URL carrying this marker fragment is intercepted rather than loaded.
        String marker = "https://billboard.test/voice#COM_TAPTAP_TDSBILLBOARD_audible";
        assertTrue(client.shouldOverrideUrlLoading(webView, marker));
        // It is sent twice, yet only one play is recorded, so a repeated marker does not start the
        // voice again.
        assertTrue(client.shouldOverrideUrlLoading(webView, marker));
        shadowOf(Looper.getMainLooper()).idle();
        // The last loaded URL is still the page, and no activity was started, so the marker causes
        // no navigation.
        assertEquals("https://billboard.test/voice", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[play]", events.toString());
        // Closing while the voice plays reports stop before close.
        fragment.getDialog().onBackPressed();
        assertEquals("[play, stop, close]", events.toString());
    }

    @Test
    public void linksGoToBrowserInAppPageOrHost() {
        TapBillboardDialogFragment fragment = openNavigate("https://billboard.test/links");
        WebView webView = webView(fragment);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // tdsTarget=browser sends the link to an external ACTION_VIEW activity with the full URL,
        // query included.
        String external = "https://billboard.test/page?tdsTarget=browser";
        assertTrue(client.shouldOverrideUrlLoading(webView, external));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(external, intent.getDataString());

        // A plain http link opens in TapBillboardWebFragment, tagged with its class name, with the
        // URL passed in its arguments.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://billboard.test/inapp"));
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        TapBillboardWebFragment page = (TapBillboardWebFragment) activity.getFragmentManager()
                .findFragmentByTag(TapBillboardWebFragment.class.getName());
        assertEquals("http://billboard.test/inapp", page.getArguments().getString("url"));
        assertEquals("http://billboard.test/inapp", shadowOf((WebView) page.getView()).getLastLoadedUrl());
        Window window = fragment.getDialog().getWindow();
        // The flag is cleared first to show that dismissing the page puts the billboard window
        // back into full screen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        page.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Other schemes go to onCustomUrlClick and count as handled. With no callback set, the
        // same URL is not overridden.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tapsdk://reward"));
        assertEquals("[custom:tapsdk://reward]", events.toString());
        TapBillboardDialogFragment silent = open(TapBillboardDialogFragment.newInstance(
                "https://billboard.test/silent", null, "cid"), false);
        WebView silentView = webView(silent);
        assertFalse(shadowOf(silentView).getWebViewClient().shouldOverrideUrlLoading(silentView, "tapsdk://reward"));
    }

    @Test
    public void offlineLoadErrorShowsErrorPanelAndRetryRecovers() {
        TapBillboardDialogFragment fragment = openNavigate("https://billboard.test/offline");
        WebView webView = webView(fragment);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View panel = fragment.getView().findViewById(R.id.rl_error_container);
        View closeButton = fragment.getView().findViewById(R.id.closeButton);
        TextView retry = fragment.getView().findViewById(R.id.tv_retry_load);
        // While the network is up, a load error leaves the error panel hidden.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://billboard.test/offline");
        assertEquals(View.GONE, panel.getVisibility());

        setOnline(false);
        // The close button is hidden first to show that an offline error makes it visible again
        // along with the panel.
        closeButton.setVisibility(View.GONE);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://billboard.test/offline");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        String retryText = activity.getString(R.string.billboard_network_error_retry);
        assertEquals(retryText, retry.getText().toString());

        // Retry while offline shows the loading text for about 2 seconds of looper time, then
        // restores the retry text. It keeps the panel up and never reloads.
        retry.performClick();
        assertEquals(activity.getString(R.string.billboard_loading), retry.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(retryText, retry.getText().toString());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        setOnline(true);
        // Once online, retry reloads at once. The panel is still up at 1900 ms and gone by 2100
        // ms, so it lingers about 2 seconds after a successful retry.
        retry.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(retryText, retry.getText().toString());
    }

    @Test
    public void splashLoadErrorOfflineShowsNoErrorPanel() {
        setOnline(false);
        TapBillboardDialogFragment fragment = open(TapBillboardDialogFragment.newInstance(
                "https://billboard.test/splash-offline", "cid", BillboardType.SPLASH, 0), true);
        WebView webView = webView(fragment);
        View panel = fragment.getView().findViewById(R.id.rl_error_container);
        // The panel is forced hidden so the assertion shows that the error does not reveal it. A
        // splash billboard keeps both the panel and the close button hidden even when offline.
        panel.setVisibility(View.GONE);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "lookup", "https://billboard.test/splash-offline");
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.closeButton).getVisibility());
    }

    @Test
    public void closeButtonShowsFetchedImageOnlineAndDefaultOffline() throws Exception {
        // The PNG is served from a loopback HTTP server on a free port, and every request is
        // counted.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/tds_billboard_loading.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger fetches = new AtomicInteger();
        server.createContext("/close.png", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String imageUrl = "http://localhost:" + server.getAddress().getPort() + "/close.png";
            TapBillboardDialogFragment fragment = open(TapBillboardDialogFragment.newInstance(
                    "https://billboard.test/image", imageUrl, "cid"), true);
            ImageView closeButton = fragment.getView().findViewById(R.id.closeButton);
            // Waits up to 5 seconds for the image, which is fetched off the main thread, until the
            // button holds a bitmap not created from a resource.
            for (int i = 0; i < 50 && !(closeButton.getDrawable() instanceof BitmapDrawable
                    && shadowOf(closeButton.getDrawable()).getCreatedFromResId() <= 0); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A resource id of -1 means the drawable was not built from a resource, so it came
            // from the server. The asserted width of 48 is the served PNG's width.
            assertEquals(-1, shadowOf(closeButton.getDrawable()).getCreatedFromResId());
            assertEquals(48, ((BitmapDrawable) closeButton.getDrawable()).getBitmap().getWidth());
            fragment.getDialog().onBackPressed();

            // Offline, the billboard keeps the built-in close icon instead of fetching the image.
            setOnline(false);
            TapBillboardDialogFragment offline = open(TapBillboardDialogFragment.newInstance(
                    "https://billboard.test/image-offline", imageUrl, "cid"), true);
            ImageView offlineButton = offline.getView().findViewById(R.id.closeButton);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.tds_billboard_ic_close, shadowOf(offlineButton.getDrawable()).getCreatedFromResId());

            WebView webView = webView(offline);
            // An offline error, then a retry once back online, then an immediate close, with the
            // retry delay let run out. None of these fetch the image again, so the count stays at
            // the single online fetch.
            shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "lookup", "https://billboard.test/image-offline");
            setOnline(true);
            offline.getView().findViewById(R.id.tv_retry_load).performClick();
            offline.getDialog().onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            Thread.sleep(300);
            assertEquals(1, fetches.get());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
