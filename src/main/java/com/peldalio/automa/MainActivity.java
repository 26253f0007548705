package com.peldalio.automa;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityAction;
import unnamed.ActivityComponent;
import unnamed.ActivityHook;
import unnamed.AppChromeClient;
import unnamed.AppDownloadListener;
import unnamed.AppServiceWorkerClient;
import unnamed.AppWebViewClient;
import unnamed.ArrayCollection;
import unnamed.ArrayLists;
import unnamed.BackAction;
import unnamed.BackCallback;
import unnamed.BannerLayoutListener;
import unnamed.BarStyle;
import unnamed.BaseActivity;
import unnamed.BoolHolder;
import unnamed.BoundaryProxy;
import unnamed.BridgeHost;
import unnamed.Compat;
import unnamed.CompatAdapter;
import unnamed.ConnectKeyDecision;
import unnamed.ConnectReplyCallback;
import unnamed.DataHolder;
import unnamed.DialogActions;
import unnamed.EdgeToEdgeApi28;
import unnamed.EdgeToEdgeApi29;
import unnamed.EdgeToEdgeApi30;
import unnamed.EdgeToEdgeBase;
import unnamed.EmptyEntries;
import unnamed.FeatureSupport;
import unnamed.FrozenScreenMonitor;
import unnamed.HandlerEntry;
import unnamed.HandlerRef;
import unnamed.ImportTask;
import unnamed.IncomingShare;
import unnamed.InsetsListener;
import unnamed.Joining;
import unnamed.JsonCallback;
import unnamed.KeptKeyCheckTask;
import unnamed.KotlinSupport;
import unnamed.LauncherCallback;
import unnamed.LazyValue;
import unnamed.ListFactory;
import unnamed.NativeBridge;
import unnamed.NetworkWatcher;
import unnamed.NoItems;
import unnamed.ObjectBox;
import unnamed.ObjectHolder;
import unnamed.OfflineOverlayView;
import unnamed.OverlayReason;
import unnamed.PathCheck;
import unnamed.Prefixes;
import unnamed.QueueExecutor;
import unnamed.Ranges;
import unnamed.ReconnectAction;
import unnamed.ReconnectCountdown;
import unnamed.RenderProcessClient;
import unnamed.RendererClientAdapter;
import unnamed.ResultContract;
import unnamed.ResultFailure;
import unnamed.ResultLauncher;
import unnamed.Results;
import unnamed.RetryTask;
import unnamed.Secrets;
import unnamed.ServerCheckTask;
import unnamed.ServerStore;
import unnamed.ServerAuth;
import unnamed.ServiceWorkerClientAdapter;
import unnamed.ServiceWorkers;
import unnamed.SignInBannerView;
import unnamed.SignInTask;
import unnamed.SingleMaps;
import unnamed.SizedBuffer;
import unnamed.SplashScreenApi31;
import unnamed.StringConcat;
import unnamed.StringUtil;
import unnamed.TaskRunner;
import unnamed.TermuxActions;
import unnamed.TermuxCompletion;
import unnamed.TermuxRequest;
import unnamed.TermuxResultReceiver;
import unnamed.ThemeSelector;
import unnamed.UnmatchedBranchException;
import unnamed.ValuePair;
import unnamed.ViewInsets;
import unnamed.WebSettingsFallback;
import unnamed.WebViewCompatHelper;
import unnamed.WebViewFeatures;
import unnamed.WebViewProviderAdapter;
import unnamed.WebkitProvider;

/** Wraps the hosted Automa web app in a WebView. */
public final class MainActivity extends BaseActivity {

    private static final String TERMUX = "com.termux";
    private static final String OLD_APP_PACKAGE = "app.automa.android";
    /**
     * Shell command shown to the user in not_allowed errors. It creates
     * ~/.termux/termux.properties if needed, deletes every existing allow-external-apps line,
     * appends one set to true and reloads Termux settings, so running it more than once still
     * leaves a single line.
     */
    private static final String ALLOW_EXTERNAL_APPS_FIX = "mkdir -p ~/.termux && touch ~/.termux/termux.properties && sed -i '/^[[:space:]]*allow-external-apps/d' ~/.termux/termux.properties && echo 'allow-external-apps = true' >> ~/.termux/termux.properties && termux-reload-settings && echo 'Done. Go back to Automa and tap Try again.'";

    /**
     * Static and volatile so that code on other threads sees the latest value. onResume sets it
     * true and onPause sets it false.
     */
    public static volatile boolean resumed;
    public ActivityComponent sharedFolder;
    public IncomingShare incoming;
    public NativeBridge bridge;
    public BridgeHost webBridgeHost;
    public ActivityComponent googleSignIn;
    public DataHolder requestHandlers;
    public ValueCallback filePathCallback;
    public DataHolder scriptHandler;
    public String pendingRequestId;
    public String pendingPath;  // a path that arrived while signing in
    public String folderPickCompany;
    /**
     * Set true only after installDownloadHook succeeds for the current WebView; setUpWebView
     * resets it before each new WebView.
     */
    public boolean documentStartScriptInstalled;
    public int loadErrorCount;
    public boolean reloadOnResume;
    public long lastLoadAt;
    public boolean signInInFlight;
    public boolean waitingForServer;
    public long connectStartedAt;
    public OfflineOverlayView offlineOverlay;
    public boolean connectOverlayShown;
    /**
     * Read by showOfflineOverlay to pick the countdown length. At 0, reconnect picks ASK instead
     * of RELOAD for a page on the current server.
     */
    public int attemptIndex;
    public int autoRetryCount;
    public boolean serverCheckRunning;
    /**
     * Callbacks posted on mainHandler. showConnectPage, checkServer, onPause and onDestroy remove
     * them with removeCallbacks and null the field, so a stale task does not fire on a page it was
     * not meant for.
     */
    public RetryTask pendingRetryTask;
    public boolean forceReconnect;
    public int connectStage;
    public ServerCheckTask pendingCheckTask;
    public long signInBannerShownAt;
    public SignInBannerView signInBanner;
    public boolean connectPageLoading;
    public boolean notificationPermissionRequested;
    /**
     * A null list means no RUN_COMMAND permission request is outstanding. A non-null list, even an
     * empty one, means new Termux requests join it instead of launching another prompt.
     */
    public ArrayList queuedTermuxRequests;
    public boolean termuxAskAfterPermission;
    public ValuePair pendingTermuxResult;
    public FrameLayout rootLayout;
    public boolean folderPickActive;
    public WebView webView;
    public String restoredFolderCompany;
    public ServerStore config;
    public boolean batteryPromptShown;
    /**
     * A two-thread pool for sign-in, server checks and bridge work, next to a single-thread
     * executor that runs share imports one at a time and in order.
     */
    public final ExecutorService backgroundPool;
    public final QueueExecutor backgroundQueue;
    public final ExecutorService serialExecutor;
    public final QueueExecutor serialQueue;
    /**
     * The origin set the bridge-key script was last installed for. It starts as EmptyEntries.SET,
     * so the first syncDocumentStartScript call installs the script.
     */
    public Object installedScriptOrigins;
    public final SizedBuffer eventLog;
    /**
     * Origins in this set skip the sign-in check in needsSignIn for this session.
     * clearSessionCookie removes the current origin from it.
     */
    public final LinkedHashSet<String> trustedOrigins;
    public final Handler mainHandler;
    /**
     * Both lazy values are built on first access through getConnectivityManager and
     * getFrozenMonitor, not in the constructor.
     */
    public final LazyValue connectivityManagerLazy;
    public final NetworkWatcher networkCallback;
    public final ResultLauncher notificationPermissionLauncher;
    public final LazyValue frozenMonitorLazy;
    public final ResultLauncher runCommandPermissionLauncher;
    public final ResultLauncher settingsLauncher;
    public final ResultLauncher folderPickerLauncher;

    /**
     * Builds the executors and launchers once per activity instance. Each launcher pairs a
     * LauncherCallback, told apart by its first argument, with a ResultContract. The notification
     * and RUN_COMMAND launchers share contract type 2 and are launched with a permission name
     * string.
     */
    public MainActivity() {
        backgroundPool = Executors.newFixedThreadPool(2);
        backgroundQueue = new QueueExecutor(backgroundPool);
        serialExecutor = Executors.newSingleThreadExecutor();
        serialQueue = new QueueExecutor(serialExecutor);
        installedScriptOrigins = EmptyEntries.SET;
        eventLog = new SizedBuffer(9);
        trustedOrigins = new LinkedHashSet<>();
        mainHandler = new Handler(Looper.getMainLooper());
        connectivityManagerLazy = KotlinSupport.lazyOf(new ActivityAction(0, this));
        networkCallback = new NetworkWatcher(this);
        ResultContract notificationContract = new ResultContract(2);
        notificationPermissionLauncher = registerForResult(new LauncherCallback(0, this), notificationContract);
        frozenMonitorLazy = KotlinSupport.lazyOf(new ActivityAction(2, this));
        ResultContract runCommandContract = new ResultContract(2);
        runCommandPermissionLauncher = registerForResult(new LauncherCallback(1, this), runCommandContract);
        ResultContract settingsContract = new ResultContract(3);
        settingsLauncher = registerForResult(new LauncherCallback(2, this), settingsContract);
        ResultContract folderContract = new ResultContract(0);
        folderPickerLauncher = registerForResult(new LauncherCallback(3, this), folderContract);
    }

    /**
     * Builds {"ok":false,"reason":…,"error":…}, the error shape the Termux callers hand to their
     * JsonCallback. A JSONException from put is rethrown unchecked through sneakyThrow, so callers
     * need no throws clause.
     */
    public static JSONObject errorJson(String reason, String error) {
        try {
            return new JSONObject().put("ok", false).put("reason", reason).put("error", error);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Answers a blocked request with HTTP 403, a text/plain content type, an empty body and
     * Cache-Control: no-store, so the WebView does not cache the refusal.
     */
    public static final WebResourceResponse forbiddenResponse(MainActivity activity) {
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
                SingleMaps.mapOf(new ValuePair("Cache-Control", "no-store")), new ByteArrayInputStream(new byte[0]));
    }

    /** Turns what Termux reported into the error the connect page shows. */
    public static JSONObject termuxErrorJson(String output) throws JSONException {
        // Checks run in a fixed order: the permission-setting message wins over the missing-file
        // patterns, and anything else becomes "failed". The allow-external-apps check ignores
        // case.
        if (StringUtil.containsText(output, "allow-external-apps", true)) {
            return errorJson("not_allowed",
                    "Termux needs one setting before Automa can start it: allow-external-apps.")
                    .put("fix", ALLOW_EXTERNAL_APPS_FIX);
        }
        Pattern pattern = Pattern.compile("no such file|not found|does not exist|not exist",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // For example, the output "automa: No such file or directory" matches "no such file" and
        // yields reason not_setup-style code not_set_up.
        if (pattern.matcher(output).find()) {
            return errorJson("not_set_up", "Automa isn't set up in Termux yet. Follow \"Run Automa on this phone\" below.");
        }
        // An empty output gives "Termux couldn't start Automa.". Any other output is appended
        // after ": " once it has passed through StringUtil.truncate with 300.
        return errorJson("failed", "Termux couldn't start Automa" + (output.length() > 0 ? ": ".concat(StringUtil.truncate(300, output)) : "."));
    }

    /**
     * Safe to call with no overlay present. The field is cleared either way, so the next
     * showOfflineOverlay call builds a fresh view.
     */
    public final void removeOfflineOverlay() {
        OfflineOverlayView overlay = offlineOverlay;
        if (overlay != null) {
            rootLayout.removeView(overlay);
        }
        offlineOverlay = null;
    }

    public final void installDownloadHook(WebView view, String origin) {
        // Without document-start script support nothing is installed, and
        // documentStartScriptInstalled stays false.
        if (!Compat.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            return;
        }
        try {
            // The script is limited to the single server origin passed in, so bundled asset pages
            // do not get it.
            Set allowedOrigins = Collections.singleton(origin);
            // The window.__automaDownloadHook guard keeps the hook from patching twice in one
            // page. It catches clicks on blob: links that carry a download attribute, both real
            // clicks and HTMLAnchorElement.click, fetches the blob, and pushes it through
            // AutomaNative in 512 KB base64 pieces with beginDownload, appendDownload and
            // finishDownload. It uses a single saveBase64 call when beginDownload is missing or
            // returns no id, calls cancelDownload if a piece fails, and calls downloadFailed when
            // the fetch itself fails. Each call passes window.__automaKey, which the bridge-key
            // script sets.
            WebViewCompatHelper.addDocumentStartScript(view,
                    "\n(function () {\n  if (window.__automaDownloadHook) return;\n  window.__automaDownloadHook = true;\n  function base64Of(part) {\n    return new Promise(function (resolve, reject) {\n      var reader = new FileReader();\n      reader.onload = function () { var data = String(reader.result || ''); resolve(data.slice(data.indexOf(',') + 1)); };\n      reader.onerror = function () { reject(reader.error); };\n      reader.readAsDataURL(part);\n    });\n  }\n  // Sent in 512 KB pieces: one base64 string of a large export ran the app\n  // out of memory.\n  // A file that can't be read from here (one a sandboxed App Studio preview\n  // made, at blob:null/...) used to fail without a word: the app says so.\n  function save(href, name) {\n    saveNow(href, name).catch(function () {\n      try {\n        var native = window.AutomaNative;\n        if (native && native.downloadFailed) native.downloadFailed(window.__automaKey || '', name || 'download');\n      } catch (ignored) {}\n    });\n  }\n  async function saveNow(href, name) {\n    var native = window.AutomaNative;\n    if (!native) return;\n    var key = window.__automaKey || '';\n    var blob = await (await fetch(href)).blob();\n    var type = blob.type || 'application/octet-stream';\n    var id = native.beginDownload ? native.beginDownload(key, name || 'download', type) : '';\n    if (!id) {\n      native.saveBase64(key, name || 'download', type, await base64Of(blob));\n      return;\n    }\n    var size = 512 * 1024;\n    try {\n      for (var offset = 0; offset < blob.size; offset += size) {\n        if (!native.appendDownload(key, id, await base64Of(blob.slice(offset, offset + size)))) return;\n      }\n      native.finishDownload(key, id);\n    } catch (error) {\n      native.cancelDownload(key, id);\n    }\n  }\n  var click = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function () {\n    if (this.href && this.href.indexOf('blob:') === 0 && this.hasAttribute('download')) { save(this.href, this.getAttribute('download')); return; }\n    return click.apply(this, arguments);\n  };\n  document.addEventListener('click', function (event) {\n    var anchor = event.target && event.target.closest ? event.target.closest('a[download]') : null;\n    if (anchor && anchor.href && anchor.href.indexOf('blob:') === 0) { event.preventDefault(); save(anchor.href, anchor.getAttribute('download')); }\n  }, true);\n})();\n",
                    allowedOrigins);
            documentStartScriptInstalled = true;
        } catch (Throwable thrown) {
            // A failure is wrapped by Results.failure and dropped, so the WebView still comes up,
            // only without the download hook.
            Results.failure(thrown);
        }
    }

    /** Installs the bridge key script for the bundled pages and the current server, once per origin set. */
    public final void syncDocumentStartScript() {
        if (Compat.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            String[] candidates = {"https://appassets.androidplatform.net", config.getServerOrigin()};
            LinkedHashSet<String> allowedOrigins = new LinkedHashSet<>();
            for (int i = 0; i < 2; i++) {
                String origin = candidates[i];
                if (origin != null) {
                    allowedOrigins.add(origin);
                }
            }
            // The script is reinstalled only when the origin set changed or no handler exists. The
            // old script is removed first, so two key scripts never run on one page.
            if (!allowedOrigins.equals(installedScriptOrigins) || scriptHandler == null) {
                DataHolder handler = scriptHandler;
                if (handler != null) {
                    ((ScriptHandlerBoundaryInterface) handler.payload).remove();
                }
                scriptHandler = null;
                try {
                    // JSONObject.quote turns the key into a quoted, escaped JavaScript string
                    // literal.
                    scriptHandler = WebViewCompatHelper.addDocumentStartScript(webView,
                            "window.__automaKey=" + JSONObject.quote(bridge.key) + ";", allowedOrigins);
                    // This is recorded only when the install succeeded. After a failure,
                    // scriptHandler stays null and the next call tries again.
                    installedScriptOrigins = allowedOrigins;
                } catch (Throwable thrown) {
                    Results.failure(thrown);
                }
            }
        }
    }

    /**
     * Builds a fresh WebView and attaches it to rootLayout. It needs config, bridge and rootLayout
     * to be set first, as onCreate does. The steps run in order: settings, dark mode, cookies, the
     * AutomaNative bridge, the download hook, clients, and then the bridge-key script.
     */
    public final void setUpWebView() {
        FrozenScreenMonitor frozenMonitor = getFrozenMonitor();
        // Clears the frozen-screen busy state so the new WebView does not inherit a busy mark left
        // by the old one.
        frozenMonitor.busySince = 0L;
        frozenMonitor.touched = false;
        WebView wv = new WebView(this);
        wv.setBackgroundColor(Color.BLACK);
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Mode 1 is MIXED_CONTENT_NEVER_ALLOW: an https page may not load http resources.
        settings.setMixedContentMode(1);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        Configuration configuration = getResources().getConfiguration();
        // The page text follows the system font scale, clamped to 85–200 percent. For example,
        // fontScale 1.3 gives 130, 0.8 gives 80 and is raised to 85, and 2.5 gives 250 and is
        // lowered to 200.
        settings.setTextZoom(Ranges.coerceIn((int) (configuration.fontScale * 100), 85, 200));
        settings.setUserAgentString(settings.getUserAgentString() + " AutomaAndroid/1.9.23");
        settings.setOffscreenPreRaster(true);

        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        // 2 is View.OVER_SCROLL_NEVER, which removes the overscroll glow.
        wv.setOverScrollMode(2);
        if (Compat.isFeatureSupported("ALGORITHMIC_DARKENING")) {
            WebSettings wvSettings = wv.getSettings();
            // The darkening feature may be reported while the WebView APK still lacks it. In that
            // case this throws instead of going on.
            if (!WebViewFeatures.algorithmicDarkening.isApkSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            CompatAdapter compat;
            try {
                Class<WebSettingsBoundaryInterface> boundaryClass = WebSettingsBoundaryInterface.class;
                ObjectBox converter = WebkitProvider.factory;
                compat = new CompatAdapter((WebSettingsBoundaryInterface) BoundaryProxy.cast(boundaryClass,
                        ((WebkitToCompatConverterBoundaryInterface) converter.target).convertSettings(wvSettings)), 11);
            } catch (ClassCastException e) {
                if (Build.VERSION.SDK_INT != 30
                        || !"android.webkit.WebSettingsWrapper".equals(wvSettings.getClass().getCanonicalName())) {
                    throw e;
                }
                compat = new WebSettingsFallback(null, 11);
            }
            compat.applyDarkening();
        }
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Cookies from the page's own site are accepted; third-party cookies are refused for this
        // WebView.
        cookies.setAcceptThirdPartyCookies(wv, false);
        // The name AutomaNative is what the injected download script looks up on window.
        wv.addJavascriptInterface(bridge, "AutomaNative");
        // Reset before installDownloadHook so that the flag describes this WebView only.
        documentStartScriptInstalled = false;
        String origin = config.getServerOrigin();
        // With no server chosen yet, the download hook is skipped. The bridge-key script below
        // still covers the bundled pages.
        if (origin != null) {
            installDownloadHook(wv, origin);
        }
        wv.setWebViewClient(new AppWebViewClient(this));
        if (Compat.isFeatureSupported("WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE")) {
            ActivityHook rendererListener = new ActivityHook(this, 8);
            FeatureSupport rendererFeature = WebViewFeatures.rendererClient;
            // When the platform has the renderer client API it is set directly. Otherwise the
            // support library's boundary is used, which requires the calls to come from the
            // WebView's own thread.
            if (rendererFeature.isFrameworkSupported()) {
                wv.setWebViewRenderProcessClient(new RenderProcessClient(rendererListener));
            } else {
                if (!rendererFeature.isApkSupported()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                // The renderer client may only be set from the WebView's own thread.
                if (Build.VERSION.SDK_INT >= 28) {
                    // From API 28 the WebView reports its looper, and any thread other than that
                    // looper's thread is rejected with a detailed message.
                    Looper webViewLooper = wv.getWebViewLooper();
                    if (webViewLooper != Looper.myLooper()) {
                        throw new RuntimeException("A WebView method was called on thread '"
                                + Thread.currentThread().getName()
                                + "'. All WebView methods must be called on the same thread. (Expected Looper "
                                + webViewLooper + " called on " + Looper.myLooper() + ", FYI main Looper is "
                                + Looper.getMainLooper() + ")");
                    }
                } else {
                    // Below API 28 the hidden WebView.checkThread is called through reflection.
                    // Any reflection failure, including a wrong-thread error wrapped in
                    // InvocationTargetException, becomes a RuntimeException.
                    try {
                        Method checkThreadMethod = WebView.class.getDeclaredMethod("checkThread", (Class<?>[]) null);
                        checkThreadMethod.setAccessible(true);
                        checkThreadMethod.invoke(wv, (Object[]) null);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException(e);
                    }
                }
                // The listener is boxed and adapted so that the support library can hand renderer
                // events back to this activity.
                WebViewProviderAdapter provider = WebViewCompatHelper.providerFor(wv);
                ObjectBox clientBox = new ObjectBox(rendererListener);
                RendererClientAdapter adapter = new RendererClientAdapter(clientBox);
                provider.boundary.setWebViewRendererClient(adapter);
            }
        }
        wv.setWebChromeClient(new AppChromeClient(this));
        wv.setDownloadListener(new AppDownloadListener(wv, this));
        webView = wv;
        // The old script handler belonged to the previous WebView. Clearing it together with the
        // origin set makes the sync below install a new script.
        scriptHandler = null;
        installedScriptOrigins = EmptyEntries.SET;
        syncDocumentStartScript();
        // -1 for width and height is MATCH_PARENT, so the WebView fills the root layout under any
        // overlay added later.
        rootLayout.addView(webView, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * getPackageInfo throws when the package is absent, and Results.failure captures the
     * exception. Any failure reads as not installed.
     */
    public final boolean isTermuxInstalled() {
        Object result;
        try {
            getPackageManager().getPackageInfo(TERMUX, 0);
            result = Boolean.TRUE;
        } catch (Throwable thrown) {
            result = Results.failure(thrown);
        }
        return (Boolean) (result instanceof ResultFailure ? Boolean.FALSE : result);
    }

    /** True when the server has a stored secret that is neither trusted this session nor proven yet. */
    public final boolean needsSignIn(String target) {
        // A URL with no origin, or an origin with no stored secret, gives false. True is what
        // makes loadHomeUrl, openPath, reconnect and onCreate start sign-in.
        Uri targetUri = Uri.parse(target);
        String targetOrigin = ServerAuth.originOf(targetUri);
        if (targetOrigin != null) {
            String secret = config.loadSecret(targetOrigin);
            // A secret counts as proven when proofCache holds the key built from origin and
            // secret, so a changed secret needs proving again.
            if (secret != null && !trustedOrigins.contains(targetOrigin)
                    && !ServerStore.proofCache.containsKey(ServerAuth.proofKey(targetOrigin, secret))) {
                return true;
            }
        }
        return false;
    }

    /** The last visited path on the current server as a full URL, or null. */
    public final String savedPathUrl() {
        String saved = config.prefs.getString("last_path", null);
        if (saved == null) {
            return null;
        }
        String origin = config.getServerOrigin();
        if (origin == null) {
            return null;
        }
        return origin.concat(saved);
    }

    /**
     * Starts the automa command inside Termux and hands the outcome to callback. The answer comes
     * through a broadcast registered just for this request, and a watchdog on rootLayout covers
     * the case where no answer arrives within request.timeoutMs.
     */
    public final void runInTermux(TermuxRequest request, JsonCallback callback) {
        String packageName = getPackageName();
        IncomingShare sequence = TermuxActions.sequence;
        // Incrementing the shared counter gives each call its own action string and PendingIntent
        // request code, so two requests in flight never share a broadcast. For example, the
        // seventh call gets "<package>.TERMUX_RESULT.<sequence value>.7".
        int requestCode = ((AtomicInteger) sequence.counter).incrementAndGet();
        String resultAction = packageName + ".TERMUX_RESULT." + (String) sequence.value + "." + requestCode;
        // settled and receiverHolder are shared by the completion, the watchdog and the receiver.
        // The holder is filled after construction because the completion is built before the
        // receiver exists.
        BoolHolder settled = new BoolHolder();
        ObjectHolder receiverHolder = new ObjectHolder();
        TermuxCompletion completion = new TermuxCompletion(settled, this, callback, receiverHolder, 1);
        TaskRunner watchdog = new TaskRunner(completion, 4);
        TermuxResultReceiver receiver = new TermuxResultReceiver(this, watchdog, completion, request);
        receiverHolder.value = receiver;
        // The receiver is registered before Termux is started, so an early reply is not lost.
        Compat.registerReceiver(this, receiver, new IntentFilter(resultAction), 4);
        // Mutable so Termux can add its result; one-shot.
        int flags = (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_ONE_SHOT;
        // setPackage limits the broadcast to this app, so only this app's receiver gets the
        // result.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode,
                new Intent(resultAction).setPackage(getPackageName()), flags);
        // Runs Termux's automa binary in the background from the Termux home directory. The
        // arguments come from request, and the PendingIntent is where Termux posts its result.
        Intent runCommand = new Intent("com.termux.RUN_COMMAND")
                .setClassName(TERMUX, "com.termux.app.RunCommandService")
                .putExtra("com.termux.RUN_COMMAND_PATH", "/data/data/com.termux/files/usr/bin/automa")
                .putExtra("com.termux.RUN_COMMAND_ARGUMENTS", request.arguments)
                .putExtra("com.termux.RUN_COMMAND_WORKDIR", "/data/data/com.termux/files/home")
                .putExtra("com.termux.RUN_COMMAND_BACKGROUND", true)
                .putExtra("com.termux.RUN_COMMAND_PENDING_INTENT", pendingIntent);
        try {
            // The watchdog is posted only after the start call succeeds.
            startForegroundService(runCommand);
            rootLayout.postDelayed(watchdog, request.timeoutMs);
        } catch (Exception e) {
            // When Android refuses to start the Termux service, the callback gets a "blocked"
            // error right away and no watchdog is posted.
            completion.invoke(errorJson("blocked", "Android did not let Automa reach Termux. Open Termux and run: automa run"));
        }
    }

    /**
     * Opens the server's start page or goes to the connect page. A server that still needs its
     * secret proven is routed to startSignIn instead, and loading waits for that.
     */
    public final void loadHomeUrl() {
        if (isDestroyed()) {
            return;
        }
        String target = config.getServerUrl();
        if (target != null) {
            if (needsSignIn(target)) {
                startSignIn(target);
                return;
            }
            // Clearing the wait flag and the overlay here ends any "waiting for server" state
            // before the real page loads.
            waitingForServer = false;
            removeOfflineOverlay();
            // The key script and session cookie are synced before loadUrl, so the very first
            // request and page script already see them.
            syncDocumentStartScript();
            syncSessionCookie();
            String path = pendingPath;
            pendingPath = null;
            String origin = config.getServerOrigin();
            if (path != null && origin != null) {
                target = origin.concat(path);
            } else {
                // Without a pending path, the last saved path wins over the bare server URL.
                String saved = savedPathUrl();
                if (saved != null) {
                    target = saved;
                }
            }
            webView.loadUrl(target);
            return;
        }
        showConnectPage(null, false);
    }

    /**
     * False when nothing is loaded yet or the page is on another origin, such as the bundled
     * connect page.
     */
    public final boolean isOnAppPage() {
        String currentUrl = webView.getUrl();
        if (currentUrl != null) {
            Uri parsed = Uri.parse(currentUrl);
            return config.isCurrentServer(parsed);
        }
        return false;
    }

    /**
     * Tries the developer settings screen and then device info. It stops at the first one that
     * opens and does nothing if neither exists.
     */
    public final void openDeveloperSettings() {
        for (Intent item : (List<Intent>) ListFactory.listOf(new Intent[]{
                new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"),
                new Intent("android.settings.DEVICE_INFO_SETTINGS")})) {
            try {
                startActivity(item);
            } catch (ActivityNotFoundException e) {
                // An absent screen only moves on to the next candidate. Only
                // ActivityNotFoundException is caught here.
                continue;
            }
            break;
        }
    }

    /**
     * The BROWSABLE category limits the choice to apps that accept links from a browser. If no app
     * can open the link, a short toast appears.
     */
    public final void openBrowsableLink(Uri uri) {
        try {
            startActivity(new Intent("android.intent.action.VIEW", uri).addCategory("android.intent.category.BROWSABLE"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, com.peldalio.automa.R.string.no_app_for_link, 0).show();
        }
    }

    /**
     * Any path that PathCheck.isValid rejects is replaced with "/". Unlike loadHomeUrl, the path
     * is appended to the full server URL, not to the origin.
     */
    public final void openPath(String path) {
        if (isDestroyed()) {
            return;
        }
        if (!PathCheck.isValid(path)) {
            path = "/";
        }
        String serverUrl = config.getServerUrl();
        if (serverUrl != null) {
            // While sign-in is pending, the path is stored so that loadHomeUrl can open it once
            // sign-in finishes.
            if (needsSignIn(serverUrl)) {
                pendingPath = path;
                startSignIn(serverUrl);
                return;
            }
            // Cleared so that a later loadHomeUrl does not reopen this path.
            pendingPath = null;
            syncDocumentStartScript();
            syncSessionCookie();
            webView.loadUrl(serverUrl.concat(path));
            return;
        }
        // With no server chosen, the path waits for a server to be connected through the connect
        // page.
        pendingPath = path;
        showConnectPage(null, false);
    }

    /**
     * Only one folder request is pending at a time. An older request is answered with an error
     * before the new one takes its place, so the page never waits forever on a replaced id.
     */
    public final void pickFolder(String requestId, String company) {
        try {
            String previous = pendingRequestId;
            if (previous != null) {
                String message = new JSONObject().put("ok", false).put("error", "Replaced by a newer request").toString();
                bridge.resolve(previous, message);
            }
            pendingRequestId = requestId;
            folderPickCompany = company;
            try {
                // The company is kept in folderPickCompany for the result handler and for
                // onSaveInstanceState.
                folderPickerLauncher.launch(null);
            } catch (ActivityNotFoundException e) {
                // When the device has no picker, the request id is cleared and the page gets an
                // error right away.
                pendingRequestId = null;
                String message = new JSONObject().put("ok", false).put("error", "This device has no folder picker")
                        .toString();
                bridge.resolve(requestId, message);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Does nothing when the URL has no origin or no secret is stored for it.
     */
    public final void startSignIn(String target) {
        Uri targetUri = Uri.parse(target);
        String targetOrigin = ServerAuth.originOf(targetUri);
        if (targetOrigin != null) {
            String secret = config.loadSecret(targetOrigin);
            if (secret != null) {
                CookieManager manager = CookieManager.getInstance();
                // The old session cookie is expired first (Max-Age=0), so it is not sent while the
                // secret is being proven.
                manager.setCookie(targetOrigin, "paperclip_local_secret=; Path=/; Max-Age=0");
                manager.flush();
                // signInInFlight keeps a second SignInTask from starting while one is running.
                if (!signInInFlight) {
                    signInInFlight = true;
                    SignInTask signInTask = new SignInTask(this, target, secret, targetOrigin, 0);
                    backgroundQueue.execute(signInTask);
                }
            }
        }
    }

    /**
     * Decides how to recover from a failed load. Without a server it shows the connect page, and
     * with an unproven secret it signs in. Otherwise the choice depends on whether the WebView is
     * on the current server and whether the overlay reports STARTING.
     */
    public final void reconnect() {
        if (isDestroyed()) {
            return;
        }
        String target = config.getServerUrl();
        if (target == null) {
            showConnectPage(null, false);
            return;
        }
        if (needsSignIn(target)) {
            startSignIn(target);
            return;
        }
        String currentUrl = webView.getUrl();
        Uri currentUri;
        if (currentUrl != null) {
            currentUri = Uri.parse(currentUrl);
        } else {
            currentUri = null;
        }
        OfflineOverlayView overlay = offlineOverlay;
        // starting is true only while an overlay is shown with reason STARTING.
        boolean starting = (overlay != null ? overlay.getReason() : null) == OverlayReason.STARTING;
        boolean onServer = currentUri != null && config.isCurrentServer(currentUri);
        ReconnectAction action;
        // Examples: a page on the server with a STARTING overlay gives ASK_KEEP_SHEET. On the
        // server with attemptIndex 0 it gives ASK, and with later attempts it gives RELOAD. The
        // connect page or a blank WebView gives OPEN.
        if (onServer && starting) {
            action = ReconnectAction.ASK_KEEP_SHEET;
        } else if (onServer && attemptIndex == 0) {
            action = ReconnectAction.ASK;
        } else if (onServer) {
            action = ReconnectAction.RELOAD;
        } else {
            action = ReconnectAction.OPEN;
        }
        // ASK_KEEP_SHEET only starts a check and leaves the overlay and page as they are.
        if (action == ReconnectAction.ASK_KEEP_SHEET) {
            checkServer(false);
            return;
        }
        // All other actions clear the overlay and resync the key and cookie before touching the
        // page.
        removeOfflineOverlay();
        syncDocumentStartScript();
        syncSessionCookie();
        // Ordinals 0 and 1 start a server check, 2 reloads the current page, and 3 loads the saved
        // path or else the server URL. Any other ordinal throws UnmatchedBranchException.
        int ordinal = action.ordinal();
        if (ordinal != 0 && ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    throw new UnmatchedBranchException();
                }
                String saved = savedPathUrl();
                webView.loadUrl(saved != null ? saved : target);
                return;
            }
            webView.reload();
            return;
        }
        checkServer(false);
    }

    /**
     * Routes one intent in a fixed order: change server, then shared file, then connect request,
     * then OPEN_PATH, then a "path" extra, and finally the home page. fromNewIntent is true when
     * the call comes from onNewIntent. A JSONException or any other throwable is rethrown
     * unchecked.
     */
    public final void handleIntent(Intent intent, boolean fromNewIntent) {
        try {
            // A null intent matches none of the action or extra checks and ends up in loadHomeUrl.
            if (KotlinSupport.areEqual(intent != null ? intent.getAction() : null, "com.peldalio.automa.CHANGE_SERVER")) {
                showConnectPage(null, false);
                return;
            }
            // Imports run on serialQueue, so shares that arrive close together are imported one
            // after another.
            if (IncomingShare.isIncomingFile(intent)) {
                KotlinSupport.checkNotNull(intent);
                ImportTask importTask = new ImportTask(20, this, intent);
                serialQueue.execute(importTask);
                return;
            }
            // A connect request names a server URL and may carry a key. It is accepted only when
            // the normalized URL is a local address; otherwise it falls through to loadHomeUrl
            // with the current server.
            if ((intent != null ? intent.getStringExtra("com.peldalio.automa.CONNECT") : null) != null) {
                String connectExtra = intent.getStringExtra("com.peldalio.automa.CONNECT");
                String storedSecret = "";
                String connectUrl = connectExtra == null ? "" : connectExtra;
                String secretExtra = intent.getStringExtra("com.peldalio.automa.SECRET");
                String targetUrl = ServerAuth.normalize(connectUrl);
                if (targetUrl != null && ServerAuth.isLocalAddress(targetUrl)) {
                    // Records when this connect attempt began, measured with elapsedRealtime.
                    connectStartedAt = SystemClock.elapsedRealtime();
                    Uri targetUri = Uri.parse(targetUrl);
                    String targetOrigin = ServerAuth.originOf(targetUri);
                    String incomingKey;
                    // A key is kept only when, after trimming, it is 16 to 256 characters long.
                    // For example, 15 characters are dropped, 256 are kept and 257 are dropped. A
                    // dropped key behaves as if none was sent.
                    if (secretExtra != null) {
                        incomingKey = StringUtil.trim(secretExtra).toString();
                        if (incomingKey != null) {
                            int length = incomingKey.length();
                            if (16 > length || length >= 257) {
                                incomingKey = null;
                            }
                        }
                    } else {
                        incomingKey = null;
                    }
                    // sameServer compares the full stored server URL with the normalized one, not
                    // only their origins.
                    boolean sameServer = KotlinSupport.areEqual(config.getServerUrl(), targetUrl);
                    boolean keyMatches;
                    if (incomingKey != null) {
                        if (targetOrigin != null) {
                            keyMatches = KotlinSupport.areEqual(config.loadSecret(targetOrigin), incomingKey);
                        } else {
                            keyMatches = false;
                        }
                    } else {
                        // With no key sent, the stored key is treated as matching.
                        keyMatches = true;
                    }
                    // Same server and matching key: a page on the server gets a check, the connect
                    // page is asked through window.__automaConnectRequested (answered with
                    // 'waiting' or 'no'), and anything else loads the home page.
                    if (sameServer && keyMatches) {
                        if (isOnAppPage()) {
                            checkServer(false);
                            return;
                        }
                        String currentUrl = webView.getUrl();
                        if (currentUrl != null && Prefixes.startsWith(currentUrl, "https://appassets.androidplatform.net/assets/connect/index.html")) {
                            String script = StringConcat.concat3("(function(){if(window.__automaConnectRequested){window.__automaConnectRequested(",
                                    JSONObject.quote(targetUrl), ");return 'waiting'}return 'no'})()");
                            webView.evaluateJavascript(script, new ConnectReplyCallback(this));
                            return;
                        }
                        loadHomeUrl();
                        return;
                    }
                    // pending_connect keeps the URL and the key sealed by Secrets.protect. The key
                    // is stored as an empty string when none was sent or protect returned null.
                    SharedPreferences prefs = config.prefs;
                    if (incomingKey != null) {
                        String sealed = Secrets.protect(incomingKey);
                        if (sealed != null) {
                            storedSecret = sealed;
                        }
                    }
                    prefs.edit().putString("pending_connect", new JSONObject().put("url", targetUrl).put("secret", storedSecret).toString())
                            .apply();
                    String knownKey;
                    if (targetOrigin != null) {
                        knownKey = config.loadSecret(targetOrigin);
                    } else {
                        knownKey = null;
                    }
                    ConnectKeyDecision choice;
                    // Example decisions: a key sent with none stored gives TAKE_WHEN_PROVEN, a key
                    // equal to the stored one gives SAME_KEY, a different key gives
                    // ASK_UNLESS_KEPT_KEY_WORKS, and no key gives null.
                    if (incomingKey != null) {
                        if (knownKey == null) {
                            choice = ConnectKeyDecision.TAKE_WHEN_PROVEN;
                        } else if (knownKey.equals(incomingKey)) {
                            choice = ConnectKeyDecision.SAME_KEY;
                        } else {
                            choice = ConnectKeyDecision.ASK_UNLESS_KEPT_KEY_WORKS;
                        }
                    } else {
                        choice = null;
                    }
                    QueueExecutor queue = backgroundQueue;
                    // On the same server, a new key that is not stored yet is proven by SignInTask
                    // in mode 1 with the incoming key.
                    if (sameServer && targetOrigin != null && choice == ConnectKeyDecision.TAKE_WHEN_PROVEN) {
                        KotlinSupport.checkNotNull(incomingKey);
                        queue.execute(new SignInTask(this, targetUrl, incomingKey, targetOrigin, 1));
                        return;
                    }
                    // On the same server, a different key first tests the key already stored with
                    // KeptKeyCheckTask.
                    if (sameServer && targetOrigin != null && knownKey != null && choice == ConnectKeyDecision.ASK_UNLESS_KEPT_KEY_WORKS) {
                        queue.execute(new KeptKeyCheckTask(this, targetUrl, knownKey, 0));
                        return;
                    }
                    // Every other case, including a different server, goes to the connect page
                    // with pending_connect saved.
                    showConnectPage(null, false);
                    return;
                }
                loadHomeUrl();
                return;
            }
            // For OPEN_PATH the path is the scheme-specific part of the data URI. For example,
            // "x:/inbox" gives "/inbox". Without data it falls back to "/".
            boolean openPathAction = KotlinSupport.areEqual(intent != null ? intent.getAction() : null, "com.peldalio.automa.OPEN_PATH");
            String path = "/";
            if (openPathAction) {
                Uri data = intent.getData();
                if (data != null) {
                    String specific = data.getSchemeSpecificPart();
                    if (specific != null) {
                        path = specific;
                    }
                }
                String originHint = intent.getStringExtra("automa_origin");
                // An automa_origin extra that names another origin switches to the matching stored
                // server before opening the path. If no stored server matches, the path is dropped
                // and the current server's home page loads.
                if (originHint != null && !originHint.equals(config.getServerOrigin())) {
                    String matchingServer = config.findServerFor(originHint);
                    if (matchingServer != null) {
                        config.setServerUrl(matchingServer);
                        openPath(path);
                        return;
                    }
                    loadHomeUrl();
                    return;
                }
                openPath(path);
                return;
            }
            // A plain "path" extra opens that path on the current server; a null extra value falls
            // back to "/".
            if ((intent != null ? intent.getStringExtra("path") : null) != null) {
                String extraPath = intent.getStringExtra("path");
                openPath(extraPath != null ? extraPath : path);
                return;
            }
            // A repeated intent with nothing to route keeps the page already loaded, and only an
            // empty WebView loads the home page.
            if (fromNewIntent && webView.getUrl() != null) {
                return;
            }
            loadHomeUrl();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Checks whether Termux can run a request now: it must be installed, the allow-external-apps
     * setting must not have been refused (unless skipSettingsProbe), and the RUN_COMMAND
     * permission must be held. Otherwise the request is queued until the permission result
     * arrives.
     */
    public final void runWhenTermuxReady(TermuxRequest request, boolean skipSettingsProbe, JsonCallback callback) {
        try {
            if (!isTermuxInstalled()) {
                callback.invoke(errorJson("not_installed", "Install Termux first (from F-Droid), then set up Automa in it."));
                return;
            }
            // refused_external_apps is read from the "termux" preferences file. When it is set,
            // the error is returned right away with "skipped": true, and Termux is not contacted.
            if (!skipSettingsProbe && getSharedPreferences("termux", 0).getBoolean("refused_external_apps", false)) {
                JSONObject json = errorJson("not_allowed",
                        "Termux needs one setting before Automa can start it: allow-external-apps.")
                        .put("fix", ALLOW_EXTERNAL_APPS_FIX);
                callback.invoke(json.put("skipped", true));
                return;
            }
            // A value of 0 is PERMISSION_GRANTED.
            if (Compat.checkPermission(this, "com.termux.permission.RUN_COMMAND") == 0) {
                runInTermux(request, callback);
                return;
            }
            // While a permission request is outstanding, new requests join the queue without
            // another prompt.
            ArrayList queue = queuedTermuxRequests;
            if (queue != null) {
                queue.add(new ValuePair(request, callback));
                return;
            }
            // The first request starts the queue with itself as the only element.
            ValuePair[] first = {new ValuePair(request, callback)};
            queuedTermuxRequests = new ArrayList<>(new ArrayCollection(first, true));
            // While the notification permission prompt is open, no second prompt is launched, and
            // the request stays queued.
            if (notificationPermissionRequested) {
                return;
            }
            runCommandPermissionLauncher.launch("com.termux.permission.RUN_COMMAND");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Removes every sign of the current server's proof: the cached proof, its entry in
     * trustedOrigins, and the cookie. After this, needsSignIn returns true again for that origin
     * while a secret is stored.
     */
    public final void clearSessionCookie() {
        String origin = config.getServerOrigin();
        if (origin == null) {
            return;
        }
        ServerAuth.forgetProof(origin);
        trustedOrigins.remove(origin);
        CookieManager manager = CookieManager.getInstance();
        manager.setCookie(origin, "paperclip_local_secret=; Path=/; Max-Age=0");
        manager.flush();
    }

    /**
     * Works only when the WebView sits in a FrameLayout. It skips an unchanged margin, so repeated
     * layout callbacks do not trigger new layouts.
     */
    public final void setWebViewTopMargin(int pixels) {
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        FrameLayout.LayoutParams params = layoutParams instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) layoutParams : null;
        if (params == null || params.topMargin == pixels) {
            return;
        }
        params.topMargin = pixels;
        webView.setLayoutParams(params);
    }

    /**
     * Loads the bundled connect page and resets all reconnect state, so the connect page starts
     * clean.
     */
    public final void showConnectPage(String connectError, boolean waitForServer) {
        if (isDestroyed()) {
            return;
        }
        boolean wait = false;
        // Counters and the force flag go back to 0 and false, so the next server gets a fresh set
        // of retries.
        loadErrorCount = 0;
        autoRetryCount = 0;
        connectStage = 0;
        forceReconnect = false;
        // Cancels posted retry and check callbacks so that none fires while the connect page is
        // shown.
        RetryTask retryTask = pendingRetryTask;
        Handler handler = mainHandler;
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
        }
        pendingRetryTask = null;
        ServerCheckTask checkTask = pendingCheckTask;
        if (checkTask != null) {
            handler.removeCallbacks(checkTask);
        }
        pendingCheckTask = null;
        // wait=1 is added only when the caller asks for it and the stored server is a local
        // address.
        if (waitForServer) {
            String target = config.getServerUrl();
            if (target != null && ServerAuth.isLocalAddress(target)) {
                wait = true;
            }
        }
        waitingForServer = wait;
        removeOfflineOverlay();
        // Example query strings: an error "timeout" while waiting gives ?error=timeout&wait=1,
        // only waiting gives ?wait=1, and neither gives an empty query. Uri.encode escapes the
        // error text.
        List params = ArrayLists.listOfNotNull(new String[]{connectError != null ? StringConcat.concat2("error=", Uri.encode(connectError)) : null, waitingForServer ? "wait=1" : null});
        String query = params.isEmpty() ? "" : StringConcat.concat2("?", Joining.joinToString(params, "&", null, null, null, 62));
        // The bundled origin is always in the script's origin set, so the connect page gets
        // window.__automaKey.
        syncDocumentStartScript();
        // Set before loadUrl so the page-load code can tell that this load is the connect page.
        connectPageLoading = true;
        webView.loadUrl("https://appassets.androidplatform.net/assets/connect/index.html" + query);
    }

    /**
     * Shows the full-screen overlay, creating it on first use, and fills it for the given reason.
     * For the second reason ordinal it also starts a countdown to the next automatic try.
     */
    public final void showOfflineOverlay(OverlayReason reason, String detail) {
        Integer longestWait = 20;
        Object fallbackWait = longestWait;
        // Remembered after the overlay is gone, so onResume can still check the server when the
        // WebView is on the app page.
        connectOverlayShown = true;
        OfflineOverlayView overlay = offlineOverlay;
        // The overlay is added after the WebView, so it sits on top and covers the page.
        if (overlay == null) {
            overlay = new OfflineOverlayView(this, new ActivityAction(3, this), new ActivityAction(4, this), new ActivityAction(5, this));
            offlineOverlay = overlay;
            rootLayout.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        }
        // Seconds until the next automatic try; only the unreachable reason counts down.
        int ordinal = reason.ordinal();
        int delay;
        if (ordinal != 0) {
            if (ordinal == 1) {
                // attemptIndex 1 waits 5 s, 2 waits 10 s and 3 waits 20 s. 0, or any value beyond
                // 3, falls back to 20 s.
                List waits = ArrayLists.listOf(new Integer[]{5, 10, longestWait});
                int index = attemptIndex - 1;
                delay = ((Number) (index >= 0 && index < waits.size() ? waits.get(index) : fallbackWait)).intValue();
            } else {
                if (ordinal != 2) {
                    throw new UnmatchedBranchException();
                }
                delay = 0;
            }
        } else {
            delay = 0;
        }
        TextView status = overlay.statusView;
        TextView message = overlay.messageView;
        TextView title = overlay.titleView;
        ProgressBar spinner = overlay.progressBar;
        overlay.reason = reason;
        // A running countdown is cancelled before the texts change, so only one timer drives the
        // overlay.
        CountDownTimer pending = overlay.countdown;
        if (pending != null) {
            pending.cancel();
        }
        Resources res = overlay.getContext().getResources();
        int textOrdinal = reason.ordinal();
        // Ordinal 0 shows the offline texts and 2 the starting texts with the detail appended
        // after a blank line. Ordinal 1 shows the unreachable texts, and its status and progress
        // come from the countdown block below.
        if (textOrdinal != 0) {
            if (textOrdinal != 1) {
                if (textOrdinal != 2) {
                    throw new UnmatchedBranchException();
                }
                title.setText(res.getString(com.peldalio.automa.R.string.starting_title));
                message.setText(Joining.joinToString(ArrayLists.listOfNotNull(new String[]{res.getString(com.peldalio.automa.R.string.starting_message),
                        detail}), "\n\n", null, null, null, 62));
                status.setText(res.getString(com.peldalio.automa.R.string.starting_waiting));
                spinner.setIndeterminate(true);
            } else {
                title.setText(res.getString(com.peldalio.automa.R.string.unreachable_title));
                message.setText(Joining.joinToString(ArrayLists.listOfNotNull(new String[]{res.getString(com.peldalio.automa.R.string.unreachable_message),
                        detail}), "\n\n", null, null, null, 62));
            }
        } else {
            title.setText(res.getString(com.peldalio.automa.R.string.offline_title));
            message.setText(res.getString(com.peldalio.automa.R.string.offline_message));
            status.setText(res.getString(com.peldalio.automa.R.string.offline_waiting));
            spinner.setIndeterminate(true);
        }
        // For example, a 10 s delay starts a 10000 ms ReconnectCountdown and switches the spinner
        // to a progress bar that starts at 0.
        if (delay > 0) {
            spinner.setIndeterminate(false);
            spinner.setProgress(0);
            status.setText(res.getString(com.peldalio.automa.R.string.reconnecting_soon));
            overlay.countdown = new ReconnectCountdown(delay * 1000L, overlay, res).start();
        }
    }

    /**
     * Creates the banner once and pins it to the top (gravity 48 is TOP) at full width and its own
     * height. Later calls only relabel it.
     */
    public final void showSignInBanner(String origin) {
        SignInBannerView banner = signInBanner;
        if (banner == null) {
            banner = new SignInBannerView(this, new ActivityAction(1, this));
            signInBanner = banner;
            rootLayout.addView(banner, new FrameLayout.LayoutParams(-1, -2, 48));
            // The layout listener lets the WebView's position follow the banner's height, which
            // hideSignInBanner later resets to 0 through setWebViewTopMargin.
            banner.addOnLayoutChangeListener(new BannerLayoutListener(this));
        }
        // A null origin shows as an empty string in the sign_in_at text.
        String shownOrigin = origin == null ? "" : origin;
        TextView label = banner.label;
        label.setText(banner.getContext().getString(com.peldalio.automa.R.string.sign_in_at, shownOrigin));
        // The content description matches the visible label, so screen readers say the same text.
        banner.setContentDescription(label.getText());
    }

    /**
     * True only when Termux is installed, a PowerManager is available, and Termux is still subject
     * to battery optimization. Any error counts as no need.
     */
    public final boolean needsBatteryExemption() {
        if (isTermuxInstalled()) {
            Object systemService = getSystemService("power");
            PowerManager pm = systemService instanceof PowerManager ? (PowerManager) systemService : null;
            if (pm != null) {
                Object result;
                try {
                    result = !pm.isIgnoringBatteryOptimizations(TERMUX);
                } catch (Throwable thrown) {
                    result = Results.failure(thrown);
                }
                return (Boolean) (result instanceof ResultFailure ? Boolean.FALSE : result);
            }
        }
        return false;
    }

    /**
     * On each ACTION_DOWN, records that the user touched the screen while the monitor has marked
     * the UI busy. The event is always passed on.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // 0: ACTION_DOWN
        if (event.getActionMasked() == 0) {
            FrozenScreenMonitor frozenMonitor = getFrozenMonitor();
            if (frozenMonitor.busySince != 0L) {
                frozenMonitor.touched = true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Follows font-scale changes using the same 85–200 percent clamp as setUpWebView, and writes
     * the zoom only when it differs.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            int percent = Ranges.coerceIn((int) (newConfig.fontScale * 100), 85, 200);
            if (webView.getSettings().getTextZoom() != percent) {
                webView.getSettings().setTextZoom(percent);
            }
        }
    }

    /**
     * Order matters here: the splash screen and edge-to-edge bars are set up before
     * super.onCreate, config is built before the bridge, and rootLayout before setUpWebView. What
     * loads first depends on whether the activity is fresh, launched from history, or restored.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // From API 31 the platform splash screen is installed; below that, CompatAdapter mode 10
        // is used.
        int sdk = Build.VERSION.SDK_INT;
        (sdk >= 31 ? new SplashScreenApi31(this) : new CompatAdapter(this, 10)).install();
        ThemeSelector lightSelector = new ThemeSelector(6);
        BarStyle lightStyle = new BarStyle(lightSelector);
        ThemeSelector darkSelector = new ThemeSelector(6);
        BarStyle darkStyle = new BarStyle(darkSelector);
        View decorView = getWindow().getDecorView();
        Resources resources = decorView.getResources();
        lightSelector.invoke(resources);
        boolean statusBarDark = true;
        Resources resources2 = decorView.getResources();
        darkSelector.invoke(resources2);
        boolean navigationBarDark = true;
        // The bar styler is chosen by API level (30, 29, 28, or the base class). Both dark flags
        // are passed as true.
        EdgeToEdgeBase barStyler = sdk >= 30 ? new EdgeToEdgeApi30() : sdk >= 29 ? new EdgeToEdgeApi29() : sdk >= 28 ? new EdgeToEdgeApi28() : new EdgeToEdgeBase();
        Window window = getWindow();
        barStyler.apply(lightStyle, darkStyle, window, decorView, statusBarDark, navigationBarDark);
        barStyler.applyCutout(getWindow());
        super.onCreate(savedInstanceState);
        config = new ServerStore(this);
        sharedFolder = new ActivityComponent(13, this);
        incoming = new IncomingShare(this);
        // A folder pick that was in progress before recreation is remembered together with its
        // company, so the result can still be matched after restore.
        if (savedInstanceState != null && savedInstanceState.getBoolean("automa.folderPick")) {
            folderPickActive = true;
            restoredFolderCompany = savedInstanceState.getString("automa.folderPickCompany");
        }
        // The request handler list holds one entry, requestHook, wrapped in HandlerRef and kept in
        // requestHandlers.
        ArrayList handlerEntries = new ArrayList<>();
        ActivityHook requestHook = new ActivityHook(this);
        handlerEntries.add(new HandlerEntry(requestHook));
        ArrayList handlerRefs = new ArrayList<>();
        int size = handlerEntries.size();
        int index = 0;
        while (index < size) {
            Object item = handlerEntries.get(index);
            index++;
            HandlerEntry entry = (HandlerEntry) item;
            ActivityHook hook = entry.handler;
            handlerRefs.add(new HandlerRef(hook));
        }
        requestHandlers = new DataHolder(handlerRefs, 9);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        rootLayout = layout;
        // The root FrameLayout is black like the WebView, and every view this activity adds goes
        // into it.
        setContentView(layout);
        ViewInsets.setListener(rootLayout, new InsetsListener(15));
        ActivityComponent signIn = googleSignIn = new ActivityComponent(7, this);
        // The bridge shares config, the folder and share helpers, backgroundQueue and the sign-in
        // component. Its key is read by the bridge host and the key script.
        bridge = new NativeBridge(this, config, sharedFolder, incoming, backgroundQueue, signIn);
        webBridgeHost = new BridgeHost(this, bridge.key);
        setUpWebView();
        // ServiceWorkerController is a process-wide singleton. It is fetched once into
        // ServiceWorkers.controllerHolder and then given a client bound to this activity.
        if (Compat.isFeatureSupported("SERVICE_WORKER_BASIC_USAGE")) {
            IncomingShare controllerHolder = ServiceWorkers.controllerHolder;
            AppServiceWorkerClient workerClient = new AppServiceWorkerClient(this);
            if ((ServiceWorkerController) controllerHolder.value == null) {
                controllerHolder.value = ServiceWorkerController.getInstance();
            }
            ((ServiceWorkerController) controllerHolder.value).setServiceWorkerClient(new ServiceWorkerClientAdapter(workerClient));
        }
        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        BackAction backHandler = new BackAction(this, 5);
        dispatcher.addCallback(this, new BackCallback(backHandler));

        // The removal offer for the old package is shown at most once ever. The flag is saved
        // before the dialog appears.
        SharedPreferences prefs = getSharedPreferences("automa", 0);
        if (!prefs.getBoolean("oldAppRemovalOffered", false)) {
            Object result;
            try {
                getPackageManager().getPackageInfo(OLD_APP_PACKAGE, 0);
                result = Boolean.TRUE;
            } catch (Throwable thrown) {
                result = Results.failure(thrown);
            }
            if ((Boolean) (result instanceof ResultFailure ? Boolean.FALSE : result)) {
                prefs.edit().putBoolean("oldAppRemovalOffered", true).apply();
                new AlertDialog.Builder(this).setTitle(com.peldalio.automa.R.string.old_app_title)
                        .setMessage(com.peldalio.automa.R.string.old_app_message)
                        .setPositiveButton(com.peldalio.automa.R.string.old_app_remove, new DialogActions(this, 2))
                        .setNegativeButton(com.peldalio.automa.R.string.old_app_keep, null).show();
            }
        }
        // The watcher thread starts only once per monitor. It is a daemon thread, so it does not
        // keep the process alive.
        FrozenScreenMonitor monitor = getFrozenMonitor();
        if (monitor.watcher == null) {
            TaskRunner watch = new TaskRunner(monitor, 3);
            Thread watcher = new Thread(watch, "automa-frozen-screen-watch");
            watcher.setDaemon(true);
            watcher.start();
            monitor.watcher = watcher;
        }
        SharedPreferences prefs2 = getSharedPreferences("automa", 0);
        // closedBecauseFrozen is one-shot: it is removed before the long toast is shown.
        if (prefs2.getBoolean("closedBecauseFrozen", false)) {
            prefs2.edit().remove("closedBecauseFrozen").apply();
            Toast.makeText(this, com.peldalio.automa.R.string.closed_frozen, 1).show();
        }
        // Permission prompts run only on a fresh start. The notification prompt (API 33+, once
        // ever) takes priority; otherwise askTermuxPermission runs now.
        if (savedInstanceState == null) {
            SharedPreferences prefs3 = getSharedPreferences("automa", 0);
            if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0
                    && !prefs3.getBoolean("notificationsAskedAtOpen", false)) {
                prefs3.edit().putBoolean("notificationsAskedAtOpen", true).apply();
                // This flag makes runWhenTermuxReady queue requests without launching a second
                // prompt while this one is open.
                notificationPermissionRequested = true;
                notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            } else {
                askTermuxPermission();
            }
        }
        // An activity launched from history reopens the home page instead of replaying the old
        // intent.
        boolean fromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        String url = config.getServerUrl();
        if (savedInstanceState == null) {
            if (fromHistory) {
                loadHomeUrl();
            } else {
                handleIntent(getIntent(), false);
            }
        } else {
            // A restored activity whose server still needs proof signs in before restoring any
            // page.
            if (url != null && needsSignIn(url)) {
                loadHomeUrl();
                return;
            }
            // The key and cookie are synced before restoreState, so the restored page reloads with
            // both in place.
            syncDocumentStartScript();
            syncSessionCookie();
            // A null result means there was no state to restore, and the home page loads instead.
            if (webView.restoreState(savedInstanceState) == null) {
                loadHomeUrl();
            } else if (!fromHistory) {
                // A restored activity re-handles a shared file only if it was not imported yet.
                if (IncomingShare.isIncomingFile(getIntent())) {
                    IncomingShare importer = incoming;
                    Intent intent = getIntent();
                    String mark = IncomingShare.importMark(intent, IncomingShare.itemsOf(intent));
                    boolean alreadyImported;
                    // Reads imported.txt while holding the IncomingShare instance's lock and
                    // compares its lines with this intent's import mark.
                    synchronized (importer) {
                        File folder = importer.storageDir();
                        File importedList = new File(folder, "imported.txt");
                        ObjectBox lines = new ObjectBox(importedList);
                        alreadyImported = lines.readLines().contains(mark);
                    }
                    if (!alreadyImported) {
                        handleIntent(getIntent(), false);
                    }
                }
            }
        }
    }

    /**
     * Tears down in order: stop and interrupt the watcher, cancel posted tasks, shut down both
     * executors, then detach and destroy the WebView before super.onDestroy.
     */
    @Override
    public final void onDestroy() {
        FrozenScreenMonitor monitor = getFrozenMonitor();
        monitor.stopped = true;
        Thread thread = monitor.watcher;
        if (thread != null) {
            thread.interrupt();
        }
        Handler handler = mainHandler;
        RetryTask retryTask = pendingRetryTask;
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
        }
        pendingRetryTask = null;
        ServerCheckTask checkTask = pendingCheckTask;
        if (checkTask != null) {
            handler.removeCallbacks(checkTask);
        }
        pendingCheckTask = null;
        // shutdown stops new submissions but lets tasks already queued finish.
        backgroundPool.shutdown();
        serialExecutor.shutdown();
        // The WebView is removed from its parent before destroy is called.
        ViewParent parent = webView.getParent();
        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (group != null) {
            group.removeView(webView);
        }
        webView.destroy();
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls return this intent. fromNewIntent=true keeps an
     * already loaded page when the intent carries nothing to route.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent, true);
    }

    /**
     * Marks the activity as not visible and clears the monitor's busy state. The posted retry is
     * cancelled, but a posted server check is left as it is.
     */
    @Override
    public final void onPause() {
        resumed = false;
        FrozenScreenMonitor frozenMonitor = getFrozenMonitor();
        frozenMonitor.visible = false;
        frozenMonitor.busySince = 0L;
        frozenMonitor.touched = false;
        RetryTask retryTask = pendingRetryTask;
        if (retryTask != null) {
            mainHandler.removeCallbacks(retryTask);
        }
        pendingRetryTask = null;
        webView.onPause();
        // Flushing writes pending cookie changes to storage before the app may be stopped.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /**
     * After resuming, either reloads the home page once when reloadOnResume was set, or checks the
     * server when an overlay other than OFFLINE is showing, or when an overlay was shown earlier
     * and the WebView is on the app page.
     */
    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        getFrozenMonitor().visible = true;
        OverlayReason shownReason = null;
        webView.onResume();
        // reloadOnResume is one-shot and is cleared before loading.
        if (reloadOnResume) {
            reloadOnResume = false;
            loadHomeUrl();
            return;
        }
        OfflineOverlayView overlay = offlineOverlay;
        if (overlay != null) {
            shownReason = overlay.getReason();
        }
        // With an OFFLINE overlay, resuming starts no check.
        if (shownReason != null && shownReason != OverlayReason.OFFLINE) {
            checkServer(false);
            return;
        }
        if (shownReason == null && connectOverlayShown && isOnAppPage()) {
            checkServer(false);
        }
    }

    /**
     * Saves the WebView history. While a folder pick is pending or was restored as active, it also
     * saves the pick flag and the company.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        if (pendingRequestId == null && !folderPickActive) {
            return;
        }
        outState.putBoolean("automa.folderPick", true);
        String company = folderPickCompany;
        // Falls back to the restored company, so a pick survives more than one recreation in a
        // row.
        outState.putString("automa.folderPickCompany", company == null ? restoredFolderCompany : company);
    }

    /**
     * Registers the network callback while the activity is started. A missing ConnectivityManager
     * or an error during registration is ignored.
     */
    @Override
    public final void onStart() {
        super.onStart();
        try {
            ConnectivityManager manager = getConnectivityManager();
            if (manager != null) {
                manager.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (Throwable thrown) {
            Results.failure(thrown);
        }
    }

    /**
     * Unregisters the callback registered in onStart. An error, for example when registration had
     * failed, is captured and ignored.
     */
    @Override
    public final void onStop() {
        try {
            ConnectivityManager manager = getConnectivityManager();
            if (manager != null) {
                manager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Throwable thrown) {
            Results.failure(thrown);
        }
        super.onStop();
    }

    /** Tries the exemption dialog first (once), then the app and battery settings pages. */
    public final void requestBatteryExemption() {
        // batteryPromptShown is set before any attempt, so later calls in this activity skip the
        // exemption dialog and try only the two settings screens.
        Uri pkg = Uri.parse("package:com.termux");
        ArrayList attempts = new ArrayList<>();
        if (!batteryPromptShown) {
            attempts.add(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", pkg));
        }
        attempts.add(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", pkg));
        attempts.add(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        batteryPromptShown = true;
        int size = attempts.size();
        int i = 0;
        while (i < size) {
            Object item = attempts.get(i);
            i++;
            Intent intent = (Intent) item;
            try {
                startActivity(intent);
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }

    /** Sets the session cookie once the server's secret is proven, and clears it otherwise. */
    public final void syncSessionCookie() {
        // Without a server origin, no cookie is changed.
        String origin = config.getServerOrigin();
        if (origin == null) {
            return;
        }
        String secret = config.loadSecret(origin);
        if (secret != null) {
            // The cookie value comes from ServerAuth.cookieSecret, not from the raw secret, and is
            // URL-encoded. HttpOnly keeps page scripts from reading it.
            if (ServerStore.proofCache.containsKey(ServerAuth.proofKey(origin, secret))) {
                String secureFlag = Prefixes.startsWith(origin, "https://") ? "; Secure" : "";
                CookieManager manager = CookieManager.getInstance();
                manager.setCookie(origin,
                        "paperclip_local_secret=" + Uri.encode(ServerAuth.cookieSecret(origin, secret)) + "; Path=/; HttpOnly; SameSite=Lax" + secureFlag);
                manager.flush();
                return;
            }
        }
        // No secret, or one not yet proven, expires the cookie.
        CookieManager manager = CookieManager.getInstance();
        manager.setCookie(origin, "paperclip_local_secret=; Path=/; Max-Age=0");
        manager.flush();
    }

    /**
     * Decides whether to replay queued Termux requests, ask for the RUN_COMMAND permission, or
     * move on to the battery prompt.
     */
    public final void askTermuxPermission() {
        String target = config.getServerUrl();
        boolean shouldAsk = false;
        SharedPreferences prefs = getSharedPreferences("automa", 0);
        List queue = queuedTermuxRequests;
        // Termux matters when it is installed and no server or a local one is set.
        boolean usesTermux;
        // Termux counts when it is installed and either no server is set or the server is a local
        // address.
        if (isTermuxInstalled()) {
            if (target != null) {
                usesTermux = ServerAuth.isLocalAddress(target);
            } else {
                usesTermux = true;
            }
        } else {
            usesTermux = false;
        }
        boolean granted = Compat.checkPermission(this, "com.termux.permission.RUN_COMMAND") == 0;
        boolean hasQueue = queue != null;
        boolean asked = prefs.getBoolean("termuxRunAskedAtOpen", false);
        boolean replayQueue = granted && hasQueue;
        // Examples: Termux installed, no server, permission not granted and never asked gives a
        // prompt. On the next launch asked is true and there is no queue, so no prompt appears and
        // the battery check runs instead.
        if (!granted && (hasQueue || usesTermux && !asked)) {
            shouldAsk = true;
        }
        // With the permission granted, each queued request runs in order and the queue is cleared.
        // granted excludes shouldAsk, so no prompt follows.
        if (replayQueue) {
            queuedTermuxRequests = null;
            for (Object item : queue == null ? NoItems.LIST : queue) {
                ValuePair queued = (ValuePair) item;
                runInTermux((TermuxRequest) queued.first, (JsonCallback) queued.second);
            }
        }
        if (!shouldAsk) {
            if (usesTermux) {
                maybeAskBattery();
            }
            return;
        }
        // Saved before launching, so the open-time prompt is shown at most once even if this
        // activity is recreated.
        prefs.edit().putBoolean("termuxRunAskedAtOpen", true).apply();
        // Creating an empty queue makes later runWhenTermuxReady calls wait here instead of
        // launching their own prompt.
        if (queue == null) {
            queuedTermuxRequests = new ArrayList<>();
        }
        // Remembers whether the permission result should lead on to the Termux-related steps.
        termuxAskAfterPermission = usesTermux;
        runCommandPermissionLauncher.launch("com.termux.permission.RUN_COMMAND");
    }

    /**
     * The battery prompt is offered at most once ever, and only when needsBatteryExemption is
     * true.
     */
    public final void maybeAskBattery() {
        SharedPreferences prefs = getSharedPreferences("automa", 0);
        if (needsBatteryExemption() && !prefs.getBoolean("termuxBatteryAskedAtOpen", false)) {
            prefs.edit().putBoolean("termuxBatteryAskedAtOpen", true).apply();
            requestBatteryExemption();
        }
    }

    /**
     * Starts at most one ServerCheckTask at a time, and none without a server or after the
     * activity is destroyed. A pending automatic retry is cancelled in every case where a server
     * is set.
     */
    public final void checkServer(boolean userInitiated) {
        String target = config.getServerUrl();
        if (target != null) {
            // userInitiated sets forceReconnect, and only showConnectPage clears it.
            if (userInitiated) {
                forceReconnect = true;
            }
            RetryTask retryTask = pendingRetryTask;
            if (retryTask != null) {
                mainHandler.removeCallbacks(retryTask);
            }
            pendingRetryTask = null;
            // serverCheckRunning guards against overlapping checks; while one runs, further calls
            // only cancel the retry.
            if (!serverCheckRunning && !isDestroyed()) {
                serverCheckRunning = true;
                ServerCheckTask checkTask = new ServerCheckTask(target, this);
                backgroundQueue.execute(checkTask);
            }
        }
    }

    /**
     * Resets the shown timestamp even when no banner exists. Removing the banner also returns the
     * WebView's top margin to 0.
     */
    public final void hideSignInBanner() {
        signInBannerShownAt = 0L;
        SignInBannerView banner = signInBanner;
        if (banner == null) {
            return;
        }
        signInBanner = null;
        rootLayout.removeView(banner);
        setWebViewTopMargin(0);
    }

    /**
     * Runs script on the current page without a result callback. It is ignored once the activity
     * is destroyed.
     */
    public final void evaluateScript(String script) {
        if (isDestroyed()) {
            return;
        }
        webView.evaluateJavascript(script, null);
    }

    public final ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) connectivityManagerLazy.getValue();
    }

    public final FrozenScreenMonitor getFrozenMonitor() {
        return (FrozenScreenMonitor) frozenMonitorLazy.getValue();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so checked throwables pass through undeclared. The
        // RuntimeException return type lets callers write throw sneakyThrow(…).
        throw (T) thrown;
    }
}
