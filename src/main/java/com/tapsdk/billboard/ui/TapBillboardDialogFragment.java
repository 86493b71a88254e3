/*
 * Shows a web billboard in a full-screen dialog fragment. The page view is taken from a shared
 * preloaded-view cache and sized to a fixed dp box for the current orientation, shrunk to fit the
 * window. Factory arguments are read in onViewCreated before views are bound, so the billboard
 * type decides close-button, back-key and error-page behaviour, and an optional duration arms a
 * timer that closes the billboard by itself. Page links go to the system browser, a nested web
 * dialog or the host callback. Every close path funnels through dismissAndUpdateRedDot, which
 * reports the red-dot state, stops voice and releases the cached view.
 */
package com.tapsdk.billboard.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.billboard.R;
import com.tapsdk.billboard.constants.Constants.BillboardType;
import com.tapsdk.billboard.utils.TapBillboardLogger;
import com.tds.common.browser.CachedWebView;
import com.tds.common.browser.PreLoader;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.JsonUtil;
import com.tds.common.utils.NetworkUtil;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.HoloThemeHelper;
import com.tds.common.widgets.dialog.SafeDialogFragment;
import com.tds.common.widgets.image.TdsImage;

import java.net.URLDecoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TapBillboardDialogFragment extends SafeDialogFragment {

    public static final String TAG = TapBillboardDialogFragment.class.getSimpleName();

    /**
     * Box sizes in dp, chosen by orientation in getStableWidth and getStableHeight and turned into
     * pixels with dp2px in bindView.
     */
    private final int LANDSCAPE_WIDTH = 584;
    private final int LANDSCAPE_HEIGHT = 335;
    private final int PORTRAIT_WIDTH = 336;
    private final int PORTRAIT_HEIGHT = 484;

    private RelativeLayout netErrorContainer;
    private TextView retryLoadButton;
    private ImageView retryLoadImage;

    private CachedWebView billboardWebView;
    private FrameLayout containerFrameLayout;

    private ImageView closeButton;
    private Timer timer;
    private TimerTask timerTask;

    private static final String ARGUMENT_BILLBOARD_URL = "argument_billboard_url";
    private static final String ARGUMENT_CLOSE_BUTTON_IMG_URL = "argument_close_button_img_url";
    private static final String ARGUMENT_DURATION = "argument_duration";
    private static final String ARGUMENT_CLIENT_ID = "argument_client_id";
    private static final String ARGUMENT_TYPE = "argument_type";

    private String webEntranceUrl;
    private String closeButtonImgUrl;
    private String clientId;
    /**
     * Defaults to the navigate type, so a fragment built by the three-argument factory, which
     * stores no type, behaves as navigate.
     */
    private String type = BillboardType.NAVIGATE.value;

    /**
     * Set by the first audible marker link and cleared on dismiss, so onPlayVoice fires at most
     * once per showing and onStopVoice is sent only when voice was started.
     */
    private boolean hasPlayVoice = false;

    private WebCallback webCallback;

    /**
     * May be left unset; every use of the callback checks for null first.
     */
    public void setWebCallback(WebCallback webCallback) {
        this.webCallback = webCallback;
    }

    /**
     * Empty or null strings are not stored, so initArguments later reads them back as empty
     * strings. No type or duration is stored, which means the navigate type and no auto-close
     * timer.
     */
    public static TapBillboardDialogFragment newInstance(
            String webEntranceUrl, String closeButtonImgUrl, String clientId) {
        Bundle arguments = new Bundle();
        TapBillboardDialogFragment fragment = new TapBillboardDialogFragment();
        fragment.setArguments(arguments);
        if (!TextUtils.isEmpty(webEntranceUrl)) {
            arguments.putString(ARGUMENT_BILLBOARD_URL, webEntranceUrl);
        }
        if (!TextUtils.isEmpty(closeButtonImgUrl)) {
            arguments.putString(ARGUMENT_CLOSE_BUTTON_IMG_URL, closeButtonImgUrl);
        }
        if (!TextUtils.isEmpty(clientId)) {
            arguments.putString(ARGUMENT_CLIENT_ID, clientId);
        }
        return fragment;
    }

    /**
     * Stores no close-image URL, so the close button keeps the image from the layout. The type is
     * always stored, and a duration of zero or less means no timer; type must not be null because
     * its value is read directly.
     */
    public static TapBillboardDialogFragment newInstance(
            String webEntranceUrl,
            String clientId,
            BillboardType type,
            long duration
    ) {
        Bundle arguments = new Bundle();
        TapBillboardDialogFragment fragment = new TapBillboardDialogFragment();
        fragment.setArguments(arguments);
        if (!TextUtils.isEmpty(webEntranceUrl)) {
            arguments.putString(ARGUMENT_BILLBOARD_URL, webEntranceUrl);
        }
        if (!TextUtils.isEmpty(clientId)) {
            arguments.putString(ARGUMENT_CLIENT_ID, clientId);
        }
        arguments.putString(ARGUMENT_TYPE, type.value);
        arguments.putLong(ARGUMENT_DURATION, duration);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Closing with the back key first lets the dialog dismiss itself, then runs the shared
        // close path. For the splash type the key listener added in onStart consumes back, so this
        // path is not reached there.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                dismissAndUpdateRedDot();
            }
        };
        Window window = dialog.getWindow();
        // The window feature must be requested before the dialog content is set, which is why it
        // happens here, while the dialog is being created.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate so it is in place when onCreateDialog builds the
        // dialog with getTheme().
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public void onStart() {
        // The hardware flag is set before super.onStart(), which is where the dialog window is
        // shown.
        accelerateWebView();
        super.onStart();

        final Activity activity = getActivity();
        final Dialog dialog = getDialog();
        // onStart can run while the host activity is finishing or the dialog has no window. In
        // that case the full-screen and key setup are skipped.
        if (ActivityUtils.isActivityNotAlive(activity) || dialog == null || dialog.getWindow() == null) {
            return;
        }
        setFullScreen();

        //阻止闪屏页后退
        if (type.equals(BillboardType.SPLASH.value)) {
            // The splash type has no close button, so it can only end through its timer or the
            // host. Returning true for back stops the dialog from handling the key at all.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        HoloThemeHelper.fixHoloDialogBlueLine(dialog);
    }


    /**
     * Returns dp, not pixels. Any orientation other than portrait, including undefined, uses the
     * landscape size.
     */
    private int getStableHeight() {
        return getActivity().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT_HEIGHT : LANDSCAPE_HEIGHT;
    }

    private int getStableWidth() {
        return getActivity().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT_WIDTH : LANDSCAPE_WIDTH;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.billboard_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters here: initArguments sets type and the URLs that bindView and initView
        // read.
        super.onViewCreated(view, savedInstanceState);
        initArguments();
        bindView(view);
        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        accelerateWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Tells the host activity its window has focus again after the dialog is resumed.
            getActivity().onWindowFocusChanged(true);
        }
    }

    /**
     * Sets only the window flag and does nothing if the dialog or its window is not yet present.
     * It is called from onStart and again on every configuration change.
     */
    private void accelerateWebView() {
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }
    }

    private void bindView(final View view) {
        final Activity activity = getActivity();
        if (null == activity) {
            return;
        }
        containerFrameLayout = view.findViewById(R.id.containerFrameLayout);
        // The web view comes from the shared preloader, which places it in the container keyed by
        // the entrance URL. dismissIfShowing detaches it again.
        billboardWebView = (CachedWebView) PreLoader.getInstance().attachCachedView(containerFrameLayout, getActivity(), webEntranceUrl);
        if (billboardWebView.getBackground() != null) {
            // The page sits over the dimmed dialog, so both the existing background drawable and
            // the background colour are made transparent.
            billboardWebView.getBackground().setAlpha(0);
        }
        billboardWebView.setBackgroundColor(Color.TRANSPARENT);
        // The limits keep a 15 dp margin against the window. Example: with a converted height of
        // 670 px, a 15 dp margin of 30 px and a window 600 px tall, maxHeight is 570. The height
        // is clamped to 570, while a width that fits keeps its own value.
        int maxWidth = UIUtils.getWindowWidth(getActivity()) - UIUtils.dp2px(getActivity(), 15);
        int maxHeight = UIUtils.getWindowHeight(getActivity()) - UIUtils.dp2px(getActivity(), 15);
        int width = UIUtils.dp2px(getActivity(), getStableWidth());
        int height = UIUtils.dp2px(getActivity(), getStableHeight());
        if (width > maxWidth || height > maxHeight) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) containerFrameLayout.getLayoutParams();
            layoutParams.width = Math.min(maxWidth, width);
            layoutParams.height = Math.min(maxHeight, height);
            containerFrameLayout.setLayoutParams(layoutParams);

            // The outer root frame gets the same clamped size as the inner container, so the two
            // stay aligned.
            FrameLayout root = view.findViewById(R.id.containerFrameLayoutRoot);
            FrameLayout.LayoutParams rootLayoutParams = (FrameLayout.LayoutParams) root.getLayoutParams();
            rootLayoutParams.width = Math.min(maxWidth, width);
            rootLayoutParams.height = Math.min(maxHeight, height);
            root.setLayoutParams(rootLayoutParams);
        }

        // File choosing is declined: the legacy hook does nothing and the newer one returns false.
        billboardWebView.setWebChromeClientDelegate(new CachedWebView.CachedWebChromeClientDelegate() {
            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String s, String s2) {
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                return false;
            }
        });

        billboardWebView.setWebViewClientDelegate(new CachedWebView.CachedWebViewClientDelegate() {
            @Override
            public boolean shouldOverrideUrlLoading(final String url) {
                // Returning true means this code handled the link and the web view must not
                // navigate to it. Returning false lets the web view load it.
                TapBillboardLogger.d("intercept url = " + url);
                // The marker check ignores case, but the audible check below is case-sensitive on
                // the raw URL. Marker links are always consumed, audible or not.
                if (url.toLowerCase().contains("#com_taptap_tdsbillboard_")) {
                    if (url.contains("audible") && !hasPlayVoice) {
                        hasPlayVoice = true;
                        if (webCallback != null) {
                            webCallback.onPlayVoice();
                        }
                    }
                    return true;
                } else if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
                    try {
                        // A link carrying the browser target parameter is handed to an external
                        // browsable activity. Any other web or javascript link opens in a nested
                        // TapBillboardWebFragment dialog on the host activity.
                        if (url.contains("tdsTarget=browser")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } else {
                            final TapBillboardWebFragment dialogFragment = new TapBillboardWebFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            dialogFragment.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
                            dialogFragment.setShowStateCallback(new TapBillboardWebFragment.ShowStateCallback() {
                                @Override
                                public void onDismiss() {
                                    // The nested dialog can change the window state, so
                                    // full-screen is applied again when it closes.
                                    setFullScreen();
                                }
                            });
                            dialogFragment.setArguments(bundle);
                            dialogFragment.show(activity.getFragmentManager(), TapBillboardWebFragment.class.getName());
                        }
                        return true;
                    } catch (Exception ignore) {
                        // Any failure, such as no activity able to take the intent, falls back to
                        // letting this web view load the link itself.
                        return false;
                    }
                } else {
                    // Links with other schemes go to the host. Without a callback the web view is
                    // left to handle them.
                    if (webCallback != null) {
                        webCallback.onCustomUrlClick(url);
                        return true;
                    }
                    return false;
                }
            }

            @Override
            public void showErrorView() {
            }

            @Override
            public void onPageLoadingCompleted() {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                TapBillboardLogger.d("onReceivedError code = " + errorCode + " desc = " + description + " failUrl = " + failingUrl);
                // The error page and close button are shown only when the device is offline and
                // the type is navigate. Errors while online, or in other types, leave the view
                // unchanged.
                if (!NetworkUtil.isNetworkAvailable(view.getContext())
                        && type.equals(BillboardType.NAVIGATE.value)) {
                    closeButton.setVisibility(View.VISIBLE);
                    if (netErrorContainer != null) {
                        netErrorContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedTitle(String title) {

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                return null;
            }
        });

        closeButton = view.findViewById(R.id.closeButton);
        if (closeButton != null) {
            if (type.equals(BillboardType.NAVIGATE.value)) {
                // A custom close image is fetched only when a URL was given and the device is
                // online, with the bundled icon used as placeholder and on failure. Offline, the
                // bundled icon is set directly.
                if (closeButtonImgUrl != null && !closeButtonImgUrl.isEmpty()) {
                    if (NetworkUtil.isNetworkAvailable(getActivity())) {
                        TdsImage.get(getActivity())
                                .load(closeButtonImgUrl)
                                .placeholder(R.drawable.tds_billboard_ic_close)
                                .error(R.drawable.tds_billboard_ic_close)
                                .into(closeButton);
                    } else {
                        closeButton.setImageResource(R.drawable.tds_billboard_ic_close);
                    }
                }
                // The touch listener consumes every event and does the closing itself on release,
                // so no click listener is needed.
                closeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                closeButton.setScaleX(0.8f);
                                closeButton.setScaleY(0.8f);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                break;
                            case MotionEvent.ACTION_UP:
                                // Release plays a 200 ms grow from 1 to 1.25 about the button
                                // centre and keeps the end frame. The dialog closes only when the
                                // animation ends.
                                ScaleAnimation scaleAnimation = new ScaleAnimation(
                                        1f, 1.25f,
                                        1f, 1.25f,
                                        closeButton.getWidth() / 2f, closeButton.getHeight() / 2f);
                                scaleAnimation.setDuration(200);
                                scaleAnimation.setRepeatCount(0);
                                scaleAnimation.setFillAfter(true);
                                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        dismissAndUpdateRedDot();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                closeButton.startAnimation(scaleAnimation);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                // A cancelled gesture undoes the 0.8 press scale without closing.
                                closeButton.setScaleX(1.0f);
                                closeButton.setScaleY(1.0f);
                                break;
                        }
                        return true;
                    }
                });
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }

        netErrorContainer = view.findViewById(R.id.rl_error_container);
        retryLoadButton = view.findViewById(R.id.tv_retry_load);
        retryLoadImage = view.findViewById(R.id.iv_error_tip);

        retryLoadButton.setText(UIUtils.getLocalizedString(
                retryLoadButton.getContext(),
                R.string.billboard_network_error_retry));

        // Retry shows a loading label and icon for 2000 ms. It reloads the page only if the
        // network was up at click time, and that same captured state decides whether the error
        // page is hidden afterwards.
        retryLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoadButton.setText(
                        UIUtils.getLocalizedString(retryLoadButton.getContext(),
                                R.string.billboard_loading));
                retryLoadImage.setImageResource(R.drawable.tds_billboard_loading);
                boolean netState = NetworkUtil.isNetworkAvailable(retryLoadButton.getContext());
                if (netState) {
                    billboardWebView.reload();
                }
                retryLoadButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed runnable may fire after the fragment has left its activity;
                        // then it stops before touching views or loading images.
                        if (null == getActivity()) {
                            return;
                        }
                        retryLoadButton.setText(
                                UIUtils.getLocalizedString(retryLoadButton.getContext(),
                                        R.string.billboard_network_error_retry));
                        retryLoadImage.setImageResource(R.drawable.tds_billboard_ic_refresh);
                        if (netState) {
                            netErrorContainer.setVisibility(View.GONE);
                            if (type.equals(BillboardType.NAVIGATE.value)) {
                                // Reloads the close image after recovery, since it may have fallen
                                // back to the bundled icon while offline.
                                TdsImage.get(getActivity())
                                        .load(closeButtonImgUrl)
                                        .placeholder(R.drawable.tds_billboard_ic_close)
                                        .error(R.drawable.tds_billboard_ic_close)
                                        .into(closeButton);
                            }
                        }
                    }
                }, 2000);
            }
        });

        // Online at bind time hides the error page. Offline it keeps whatever visibility the
        // layout gives it until a load error or a retry changes it.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            netErrorContainer.setVisibility(View.GONE);
        }
    }

    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            webEntranceUrl = arguments.getString(ARGUMENT_BILLBOARD_URL, "");
            closeButtonImgUrl = arguments.getString(ARGUMENT_CLOSE_BUTTON_IMG_URL, "");
            clientId = arguments.getString(ARGUMENT_CLIENT_ID, "");
            // A missing type falls back to navigate, and a missing duration becomes -1 so no timer
            // is armed. A new timer is armed each time the view is created, and onDestroyView
            // cancels it.
            type = arguments.getString(ARGUMENT_TYPE, BillboardType.NAVIGATE.value);
            long duration = arguments.getLong(ARGUMENT_DURATION, -1);
            if (duration > 0) {
                initTimer(duration);
            }
        }
    }

    protected void initView() {
        if (null == getActivity()) {
            return;
        }

        if (billboardWebView != null) {
            WebSettings settings = billboardWebView.getSettings();
            // DOM storage is turned on because the close path reads the red-dot state from the
            // page's local storage.
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        loadWebView(webEntranceUrl);
    }

    private boolean isDisappear() {
        // True when there is no dialog or it is already hidden, so dismissIfShowing does not try
        // to dismiss twice.
        return null == getDialog() || !getDialog().isShowing();
    }

    public void dismissAndUpdateRedDot() {
        // Only the navigate type reads the red-dot state from the page, and the script result
        // arrives later, so onDismiss for this type comes after onClose and the dismissal below.
        // Other types report false at once.
        if (type.equals(BillboardType.NAVIGATE.value)) {
            final String js = "javascript:window.localStorage.getItem('local_red_dot')";
            try {
                // The value returned by the script is handled in the callback below. If
                // evaluateJavascript itself throws, the exception is swallowed and no onDismiss is
                // sent for this close.
                billboardWebView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        boolean redDotHidden = false;
                        try {
                            // The result is treated as Base64 text, then URL-decoded, then parsed as a
                            // JSON object keyed by client id.
                            // Any failure in this chain, including a null value, leaves
                            // redDotHidden false. Only an explicit false stored under clientId
                            // sets it true.
                            String decodeValue = URLDecoder.decode(new String(Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT)), "utf-8");
                            Map<String, Object> redDotMap = JsonUtil.jsonToMap(new JSONObject(decodeValue));
                            if (redDotMap.containsKey(clientId)) {
                                Boolean flag = (Boolean) redDotMap.get(clientId);
                                if (flag != null && !flag) {
                                    redDotHidden = true;
                                }
                            }
                        } catch (Exception ignore) {

                        }
                        if (webCallback != null) {
                            webCallback.onDismiss(redDotHidden);
                        }
                    }
                });
            } catch (Exception ignore) {

            }
        } else {
            if (webCallback != null) {
                webCallback.onDismiss(false);
            }
        }
        // Voice is stopped only if a marker link started it, and the flag is reset so a later
        // close does not stop it twice.
        if (webCallback != null) {
            if (hasPlayVoice) {
                webCallback.onStopVoice();
                hasPlayVoice = false;
            }
            webCallback.onClose();
        }
        // Runs on every close path: the back key, the close button, the timer and any external
        // caller.
        dismissIfShowing();
    }

    private void dismissIfShowing() {
        // The cached view is detached before the showing check, so it is given back to the
        // preloader even when the dialog is already gone.
        PreLoader.getInstance().detachCachedView(billboardWebView);
        if (isDisappear()) {
            return;
        }
        try {
            // Allowing state loss lets the dismiss go through after the activity has saved its
            // state, which the timer can trigger. Any other failure is ignored.
            dismissAllowingStateLoss();
        } catch (Exception ignore) {
        }
    }

    private void loadWebView(String url) {
        if (null == getActivity()) {
            return;
        }

        // Empty URLs are skipped, which covers a fragment built without an entrance URL.
        if (!TextUtils.isEmpty(url) && billboardWebView != null) {
            billboardWebView.loadUrl(url);
        }
    }

    /**
     * The duration is in seconds: 5 schedules the task after 5000 ms. The task runs on the timer's
     * own thread, so it posts the close to the main looper, where the views and the dialog must be
     * touched.
     */
    private void initTimer(long duration) {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissAndUpdateRedDot();
                    }
                });
            }
        };
        timer.schedule(timerTask, duration * 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is cancelled together with the view, so a late task cannot fire against a
        // destroyed view.
        clearTimer();
    }

    private void clearTimer() {
        try {
            if (timerTask != null) {
                // The task and the timer are both cancelled and nulled, which makes a second call
                // do nothing.
                timerTask.cancel();
                timerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the type string read from the arguments, or the navigate default before
     * initArguments has run.
     */
    public String getType() {
        return type;
    }

    /**
     * Called from onStart and again when the nested web dialog closes. It does nothing when there
     * is no dialog or window.
     */
    private void setFullScreen() {
        if (null == getDialog()) {
            return;
        }
        Window window = getDialog().getWindow();
        if (window != null) {
            //设置全屏并清除周围颜色防止用户之前设置有背景
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View view = window.getDecorView();
            view.setPadding(0, 0, 0, 0);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The width and height take effect only when attributes is passed to setAttributes
            // further down.
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;

            //LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES 刘海屏矩形显示 全面屏异形屏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            // setSystemUiVisibility replaces the whole flag set, so the immersive flags set below
            // are the final system UI state on every version.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            window.setAttributes(attributes);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //隐藏导航栏
                            | View.SYSTEM_UI_FLAG_FULLSCREEN //全屏
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
            );
        }
    }

    /**
     * Host hooks for this billboard; all of them are called on the main thread.
     */
    public interface WebCallback {
        /**
         * Called once per showing, when a page link with the audible marker is first seen.
         */
        void onPlayVoice();

        void onStopVoice();

        /**
         * isClickRedDot is true only when the page's stored red-dot map holds an explicit false
         * for this client id. Every other outcome, including any parse failure and all types other
         * than navigate, reports false.
         */
        void onDismiss(boolean isClickRedDot);

        /**
         * Called on every close, after onStopVoice if voice was playing.
         */
        void onClose();

        /**
         * Receives links whose scheme is neither web nor javascript. The web view does not load
         * them when this callback is set.
         */
        void onCustomUrlClick(String url);
    }
}
