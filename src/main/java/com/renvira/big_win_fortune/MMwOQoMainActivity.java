/*
 * Runs a full-screen WebView that loads a remote page and connects it to native code and to Adjust
 * event tracking. onCreate stacks the WebView, an optional splash image and a progress spinner in
 * one RelativeLayout. initWebView then attaches the page clients and loads the start URL, and
 * initCheck starts Adjust once a token is known. Page scripts call the @JavascriptInterface
 * methods, and intercepted request URLs pass through checkParams; both paths end in onEvent or
 * amountCheck, which send login, registration and payment events. checkConfig fills in the URL
 * patterns, injected script and event tokens those checks read, and the "init" boolean in the
 * "status" preferences records whether a payment has been seen.
 */
package com.renvira.big_win_fortune;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MMwOQoMainActivity
        extends Activity {


    /**
     * Base of the start page. initWebView appends "/?" and a random int, so each launch asks for a
     * different URL, for example one ending in "/?-1234".
     */
    public static String adsLoadingURL = "https://portal.example";
    /**
     * Selects the Adjust sandbox environment with verbose logging. checkConfig can only set it to
     * true and never back to false.
     */
    public static boolean sandbox = false;
    /**
     * Returned to page scripts by getSdkData under "af_newid". Nothing in this class assigns it.
     */
    public static String newid = "";
    /**
     * checkConfig writes it from "param" and then again from "ext", so the "ext" block replaces
     * the "param" value, with an empty string when "ext" lacks the key.
     */
    public static String afDevKey = "";
    /**
     * Image URL drawn over the app icon while the first page loads. When it is null or empty, no
     * overlay is added and the spinner shows from the start.
     */
    public static String splash = null;
    /**
     * Adjust app token. initCheck does nothing while it is empty, so Adjust starts only after
     * checkConfig supplies "ad_token". Because it is static, it survives into later instances in
     * the same process.
     */
    public static String adjustToken = "";
    /**
     * Adjust event tokens for login, registration, first payment and later payments. A call that
     * uses an empty token sends nothing.
     */
    public String adjustEventLogin = "";
    public String adjustEventActive = "";
    public String adjustEventFirst = "";
    public String adjustEventNormal = "";
    /**
     * Gates every Adjust call in this class. checkConfig sets it to true when "ext" carries a
     * non-empty "ad_token".
     */
    public static boolean adjustLog;
    /**
     * When true, amountCheck and adjustLogin build an event-value map. Nothing in this class sets
     * it.
     */
    public static boolean afEventOn;
    private ProgressBar progressbar;
    /**
     * Pending file-chooser callbacks. Each must be answered once and then cleared, because WebView
     * waits on the answer before it can open another chooser.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Second name under which page scripts can reach this activity, alongside "jsBridge".
     */
    private String eventObjectName = "Android";
    private WebView webView;
    /**
     * Turns on the disk cache for static assets in shouldInterceptRequest. The "cache" key in
     * checkConfig sets it, and a value that is not a boolean reads as false.
     */
    public boolean isCacheResources = true;
    /**
     * Subfolder of getFilesDir(). The slashes on both sides let it be concatenated directly
     * between the files path and an MD5 file name.
     */
    private static String cacheDir = "/cache/";
    /**
     * Regex set by the "regpre" key. Once a request URL matches it, srvRegPreClicked stays true
     * until a srvReg match consumes it.
     */
    public String srvRegPre = null;
    public boolean srvRegPreClicked = false;
    /**
     * Regex patterns from checkConfig for registration, login, payment and payment amount.
     * checkParams tests them against request URLs.
     */
    public String srvReg = null;
    public String srvLoginReg = null;
    public String srvPayReg = null;
    public String srvPayAmountReg = null;
    /**
     * Script run in the page at every page start and finish, through config.
     */
    public String srvJs = null;
    /**
     * The "ext" object from checkConfig. extEvt uses it to map page event names to Adjust tokens,
     * and getExtInfo returns it.
     */
    public JSONObject extJson = null;

    private final String TAG = "MainActivity";
    /**
     * Amount text captured from a URL by srvPayAmountReg or from a postMessage payload. It is read
     * when a payment is detected, and postMessage resets it to "0" after its own payments.
     */
    public String lastAmount = "0";
    /**
     * Mirrors "init" in the preferences. In non-js mode, amountCheck uses it to choose between the
     * first-payment and normal-payment event.
     */
    private boolean isPayed = false;
    private boolean mainError = false;
    private ImageView iconImageView = null;
    /**
     * Set on the first finished page. After that the splash overlay stays hidden and a late splash
     * download is ignored.
     */
    private boolean iconHidded = false;
    /**
     * Keeps this instance from configuring Adjust twice.
     */
    private boolean eventInited = false;

    /**
     * Starts Adjust at most once per instance. If adjustLog is off or no token exists, it returns
     * with eventInited still false, so the later call from checkConfig can still start it.
     */
    public void initCheck(Application application) {
        if (eventInited)
            return;
        if (adjustLog) {
            if (TextUtils.isEmpty(adjustToken))
                return;
            eventInited = true;
            String environment = sandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(application, adjustToken, environment);
            config.setLogLevel(sandbox ? LogLevel.VERBOSE : LogLevel.WARN);
            Adjust.onCreate(config);
            // Adjust measures sessions from onResume/onPause calls. These callbacks forward those
            // calls for every activity in the application.
            application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // This must run before setContentView. Any failure is ignored so the layout is still
            // built.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Throwable throwable) {
        }

        // Children of the RelativeLayout stack in the order they are added: the WebView first,
        // then the splash image over it, then the spinner on top.
        this.webView = new WebView(this);
        RelativeLayout rl = new RelativeLayout(this);

        // Pads the layout so the page is not drawn under the system bars.
        rl.setFitsSystemWindows(true);
        rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        setContentView(rl);

        rl.addView(this.webView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The app icon shows at once, and AsyncDownload replaces it with the splash bitmap when
        // the download arrives. onPageFinished hides the whole overlay.
        if (!TextUtils.isEmpty(splash)) {
            try {
                PackageManager packageManager = MMwOQoMainActivity.this.getPackageManager();
                Drawable iconDrawable = packageManager.getApplicationIcon(packageManager
                        .getApplicationInfo(MMwOQoMainActivity.this.getPackageName(), 0));
                this.iconImageView = new ImageView(this);
                this.iconImageView.setImageDrawable(iconDrawable);
                AsyncDownload downloadIcon = new AsyncDownload(iconImageView);
                downloadIcon.execute(splash);
                // CENTER keeps the icon at its natural size. onPostExecute switches to CENTER_CROP
                // for the downloaded image.
                iconImageView.setScaleType(ImageView.ScaleType.CENTER);
                rl.addView(this.iconImageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        try {
            this.progressbar = new ProgressBar(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.progressbar.setLayoutParams(layoutParams);
            this.progressbar.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // ProgressBar's min/max size setters exist only from API 29, so the 160 px size is
            // fixed only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.progressbar.setMinHeight(160);
                this.progressbar.setMinWidth(160);
                this.progressbar.setMaxHeight(160);
                this.progressbar.setMaxWidth(160);
            }
            this.progressbar.setMax(100);
            // In indeterminate mode the spinner ignores the progress value. onProgressChanged
            // reads the value only to decide visibility.
            this.progressbar.setIndeterminate(true);
            // setMin exists from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.progressbar.setMin(0);
            this.progressbar.setProgress(0);
            rl.addView(this.progressbar);
            // With a splash image the spinner starts hidden. onProgressChanged reveals it only
            // once the overlay is gone.
            if (!TextUtils.isEmpty(splash))
                this.progressbar.setVisibility(View.GONE);
        } catch (Exception exception) {
        }

        // The page is requested before initCheck runs. On a fresh process initCheck returns early
        // here, because the token arrives later through checkConfig.
        initWebView();
        initCheck(getApplication());
        // Restores the paid flag that save wrote in an earlier run.
        SharedPreferences settings = getSharedPreferences("status", MODE_PRIVATE);
        if (settings != null)
            this.isPayed = settings.getBoolean("init", false);
    }

    /**
     * Back steps through WebView history first. Only on the first page does it reach exit(), which
     * needs two presses within 2 seconds.
     */
    public void onBackPressed() {
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return;
        }
        exit();
    }

    /**
     * Sends the login token when Adjust is on. It is called from checkParams on a srvLoginReg
     * match and from onEvent for names containing "login".
     */
    private void adjustLogin() {
        if (adjustLog && !TextUtils.isEmpty(this.adjustEventLogin)) {
            Adjust.trackEvent(new AdjustEvent(this.adjustEventLogin));
        }
        if (afEventOn) {
            Map<String, Object> eventValue = new HashMap<>();
        }
    }

    /**
     * Sends the registration event, then save(false) clears the paid flag, so the next non-js
     * payment counts as a first payment.
     */
    private void fireEventActive() {
        if (adjustLog && !TextUtils.isEmpty(this.adjustEventActive)) {
            Adjust.trackEvent(new AdjustEvent(this.adjustEventActive));
        }
        save(false);
    }

    /**
     * Sends the token that extJson maps this name to, or the raw name when there is no mapping.
     * Before any "ext" config arrives, extJson is null and nothing is sent.
     */
    @JavascriptInterface
    public void extEvt(String evtName) {
        if (this.extJson != null) {
            if (this.extJson.has(evtName)) {
                logExtEvent(this.extJson.optString(evtName));
            } else {
                logExtEvent(evtName);
            }
        }
    }

    /**
     * Returns "{}" until checkConfig has stored an "ext" object.
     */
    @JavascriptInterface
    public String getExtInfo() {
        return (this.extJson != null) ? this.extJson.toString() : "{}";
    }

    /**
     * Reads the payload JSON into a map of string values, skipping any single value that cannot be
     * read as a string. It then applies the same name mapping as extEvt. A payload that is not
     * JSON ends the call with no event.
     */
    @JavascriptInterface
    public void extEvt(String evtName, String payload) {
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            JSONObject jdata = new JSONObject(payload);
            Iterator<String> keys = jdata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    eventValue.put(key, jdata.getString(key));
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            if (this.extJson.has(evtName)) {
                logEventPayload(this.extJson.optString(evtName), eventValue);
            } else {
                logEventPayload(evtName, eventValue);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Only the event name reaches Adjust. An empty name, for example from a mapping to "", is
     * skipped.
     */
    private void logEventPayload(String evtName, Map<String, Object> eventValue) {
        if (adjustLog) {
            if (TextUtils.isEmpty(evtName))
                return;
            AdjustEvent event = new AdjustEvent(evtName);
            Adjust.trackEvent(event);
        }
    }

    private void logExtEvent(String evtName) {
        if (adjustLog) {
            if (TextUtils.isEmpty(evtName))
                return;
            AdjustEvent event = new AdjustEvent(evtName);
            Adjust.trackEvent(event);
        }
    }

    /**
     * commit writes synchronously, so the flag is on disk before this returns and onCreate reads
     * it in the next run.
     */
    private void save(boolean pay) {
        this.isPayed = pay;
        try {
            SharedPreferences settings = getSharedPreferences("status", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("init", pay);
                    editor.commit();
                }
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Runs srvJs in the current page by loading it as a javascript: URL, adding the scheme when
     * missing; "foo()" becomes "javascript:foo()". It is called at both page start and page
     * finish, so the script runs twice per load.
     */
    private void config(WebView webView) {
        try {
            if (srvJs != null && !TextUtils.isEmpty(this.srvJs)) {
                String jsStrUrl = this.srvJs;
                if (!jsStrUrl.startsWith("javascript:"))
                    jsStrUrl = "javascript:" + srvJs;
                webView.loadUrl(jsStrUrl);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void initWebView() {
        WebSettings webSettings = this.webView.getSettings();
        // Together with the next line, this routes window.open from page scripts to onCreateWindow
        // below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(true);
        // The random query makes each start URL unique, for example "/?913".
        String u = adsLoadingURL + "/?" + new Random().nextInt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        // This same activity is exposed here and again under eventObjectName below, so both names
        // reach every @JavascriptInterface method.
        this.webView.addJavascriptInterface(this, "jsBridge");
        this.webView.loadUrl(u);
        try {
            // mkdirs returns false when the folder already exists; that result and any error are
            // ignored.
            String cachePath = getFilesDir().getAbsoluteFile() + cacheDir;
            File dir = new File(cachePath);
            dir.mkdirs();
        } catch (Throwable throwable) {
        }

        this.webView.addJavascriptInterface(this,
                this.eventObjectName);
        this.webView.setWebViewClient(new WebViewClient() {
            // WebView calls this off the UI thread. Static assets go to the disk cache. Any other
            // URL either opens in the system browser (.apk) or passes through checkParams, and
            // WebView still loads it, because super returns null.
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String u;
                String fext = "";
                try {
                    u = request.getUrl().toString();
                    // A URL is a cache candidate only if it ends in one of these extensions, with
                    // no query string after it. fext becomes the extension with its dot, for
                    // example ".png".
                    if (u.endsWith(".webp") || u.endsWith(".svg") || u.endsWith(".gif") || u.endsWith(".woff2") || u.endsWith(".png") || u.endsWith(".ttf") || u.endsWith(".jpg") || u.endsWith(".mp3") || u.endsWith(".ogg") || u.endsWith(".js") || u.endsWith(".css")) {
                        fext = u.substring(u.lastIndexOf("."));
                        if (fext.lastIndexOf("?") > -1)
                            fext = fext.substring(0, fext.lastIndexOf("?"));
                    } else {
                        if (u.contains(".apk")) {
                            openSysBrowser(u);
                            return super.shouldInterceptRequest(view, request);
                        }
                        // Every non-asset request passes through here, including subresources and
                        // XHR calls. This is how registration, login and payment URLs are
                        // detected.
                        checkParams(u);
                        return super.shouldInterceptRequest(view, request);
                    }
                } catch (Throwable throwable) {
                    return super.shouldInterceptRequest(view, request);
                }
                // Only http(s) GETs whose extension has a MIME type qualify. The lookup drops the
                // dot, so ".png" becomes "png" and then "image/png".
                if (isCacheResources && !TextUtils.isEmpty(u) && u.startsWith("http")) {
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fext.substring(1));
                    if (request.getMethod().equalsIgnoreCase("GET") && !TextUtils.isEmpty(mime)) {
                        // The file name is the MD5 hex of the full URL, so each distinct URL maps
                        // to one file, and repeat requests for it read that file.
                        String fname = md5(u);
                        File filesDir = MMwOQoMainActivity.this.getFilesDir();
                        if (filesDir == null)
                            return super.shouldInterceptRequest(view, request);
                        File cacheFile = new File(filesDir.getAbsoluteFile() + cacheDir + fname);
                        // Stored files never expire. Once cached, a URL is served from disk every
                        // time.
                        if (!cacheFile.exists()) {
                            try {
                                URL url = new URL(u);
                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setConnectTimeout(5000);
                                urlConnection.setRequestMethod("GET");
                                urlConnection.setDoInput(true);
                                int rCode = urlConnection.getResponseCode();
                                // Any status other than 200 leaves no file, so the request falls
                                // through to the "failed" log and a normal network load.
                                if (rCode == HttpURLConnection.HTTP_OK) {
                                    try (FileOutputStream fs = new FileOutputStream(cacheFile); InputStream in = urlConnection.getInputStream()) {
                                        int ln;
                                        byte[] buff = new byte[1024];
                                        while ((ln = in.read(buff)) != -1) {
                                            fs.write(buff, 0, ln);
                                        }
                                    }

                                }
                            } catch (IOException e) {
                                // Deletes a partly written file so a truncated asset is never
                                // served later.
                                File partFile = new File(filesDir.getAbsoluteFile() + cacheDir + fname);
                                if (partFile.exists()) {
                                    try {
                                        partFile.delete();
                                    } catch (Throwable throwable) {
                                    }
                                }
                                e.printStackTrace();
                            }
                        }
                        File fsFile = new File(filesDir.getAbsoluteFile() + cacheDir + fname);
                        if (fsFile.exists()) {
                            try {
                                // The Date header uses the HTTP date layout in GMT with English
                                // day and month names, which Locale.US guarantees.
                                Date date = new Date();
                                SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);
                                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                String dt = dateFormat.format(date);
                                // The response body is a stream over the cached file, which
                                // WebView reads.
                                WebResourceResponse webResourceResponse = new WebResourceResponse(mime, "UTF-8", new FileInputStream(new File(filesDir.getAbsoluteFile() + cacheDir + fname)));
                                Map<String, String> headers = webResourceResponse.getResponseHeaders();
                                if (headers == null)
                                    headers = new HashMap<String, String>();
                                headers.put("Connection", "close");
                                headers.put("Date", dt + " GMT");
                                // These CORS headers let pages from any origin read the cached
                                // response.
                                headers.put("Access-Control-Allow-Origin", "*");
                                headers.put("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS");
                                headers.put("Content-Type", "text/plain");
                                headers.put("Access-Control-Max-Age", "600");
                                headers.put("Access-Control-Allow-Credentials", "true");
                                headers.put("Access-Control-Allow-Headers", "accept, authorization, Content-Type");
                                headers.put("Via", "via: 1.1 varnish");
                                webResourceResponse.setResponseHeaders(headers);
                                webResourceResponse.setStatusCodeAndReasonPhrase(200, "OK");
                                return webResourceResponse;
                            } catch (Exception e) {
                                Log.d(TAG, "Exception " + e);
                                return super.shouldInterceptRequest(view, request);
                            }
                        }
                        Log.d(TAG, "failed " + u);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Any reported load error hides the whole WebView, leaving only the overlay and
            // spinner visible.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (MMwOQoMainActivity.this.webView != null)
                    MMwOQoMainActivity.this.webView.setVisibility(View.GONE);
            }

            // Returning true means the URL was handled natively and WebView should not load it.
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                return MMwOQoMainActivity.this.checkUrlIsApp(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                MMwOQoMainActivity.this.config(view);
            }

            // The overlay is hidden on the first finished page. Posting to the view's queue keeps
            // the change on the UI thread. iconHidded becomes true even when no overlay exists.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!MMwOQoMainActivity.this.iconHidded) {
                    view.post(new Runnable() {
                        public void run() {
                            iconHidded = true;
                            if (MMwOQoMainActivity.this.iconImageView != null && MMwOQoMainActivity.this.iconImageView.getVisibility() != View.GONE)
                                MMwOQoMainActivity.this.iconImageView.setVisibility(View.GONE);
                        }
                    });
                }
                MMwOQoMainActivity.this.config(view);
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            // The popup WebView is never shown. Its first navigation is redirected into the main
            // WebView, upgraded to https, and returning true there keeps the popup blank.
            // Returning true here tells WebView a window was supplied through the transport.
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.toLowerCase().startsWith("http://"))
                            url = url.replace("http://", "https://");
                        MMwOQoMainActivity.this.webView.loadUrl(url);
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            // The spinner is hidden at 100. Below 100 it shows only when there is no splash or the
            // splash is already gone, so it never covers the overlay.
            public void onProgressChanged(WebView view, int newProgress) {
                MMwOQoMainActivity.this.progressbar.setProgress(newProgress);
                if (newProgress == 100) {
                    MMwOQoMainActivity.this.progressbar.setVisibility(View.GONE);
                } else if (TextUtils.isEmpty(splash) || MMwOQoMainActivity.this.iconHidded) {
                    MMwOQoMainActivity.this.progressbar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }

            // Shows the alert as a long toast and confirms it at once, so the script continues
            // without a dialog.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Context context = MMwOQoMainActivity.this.getApplicationContext();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                result.confirm();
                return true;
            }

            // Returning true promises an answer. onActivityResultAboveL later delivers the chosen
            // URIs, or null on cancel.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                MMwOQoMainActivity.this.openImageChooserActivity();
                return true;
            }

            // These older-signature hooks take no action, so uploadMessage stays null in this
            // class.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){

            }

        });
    }

    /**
     * Opens an image-only chooser. Request code 7301 ties the result back in onActivityResult.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Upload File Chooser"), 7301);
    }

    /**
     * For any other request code, a pending callback is answered with null, so the page's chooser
     * does not wait forever.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 7301) {
            if (this.uploadMessage != null) {
                this.uploadMessage.onReceiveValue(null);
                this.uploadMessage = null;
            } else if (this.uploadMessageAboveL != null) {
                this.uploadMessageAboveL.onReceiveValue(null);
                this.uploadMessageAboveL = null;
            }
            return;
        }
        if (this.uploadMessage == null && this.uploadMessageAboveL == null)
            return;
        Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
        if (this.uploadMessageAboveL != null) {
            onActivityResultAboveL(requestCode, resultCode, data);
        } else if (this.uploadMessage != null) {
            this.uploadMessage.onReceiveValue(result);
            this.uploadMessage = null;
        }
    }

    /**
     * A ClipData selection gives one URI per item, but a non-null data string then replaces the
     * array with that single URI. A cancel or missing data gives null, which WebView treats as no
     * file chosen.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 7301 || this.uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};
        }
        this.uploadMessageAboveL.onReceiveValue(results);
        this.uploadMessageAboveL = null;
    }

    private boolean checkUrlIsApp(WebView view, String urlStr) {
        if (TextUtils.isEmpty(urlStr))
            return false;
        try {
            Uri url = Uri.parse(urlStr);
            // A URL without a host makes getHost return null. The resulting exception is caught,
            // and the checks below still run.
            if (url.getHost().contains("ephone")) {
                openSysBrowser(urlStr);
                return true;
            }
        } catch (Throwable throwable) {
        }
        try {
            if (urlStr.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector stops the URI from naming an explicit
                    // target, so only browsable activities can receive it.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        return true;
                    }
                    // If nothing handles the intent, this opens the store page for the intent's
                    // package through a market: details URL.
                    intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        return true;
                    }
                    return false;
                } catch (Throwable e) {
                    return false;
                }
            }
            // Any scheme outside http/ftp/file, such as tel: or market:, is handed to whatever app
            // handles ACTION_VIEW.
            if (!urlStr.startsWith("http") && !urlStr.startsWith("https") && !urlStr.startsWith("ftp") && !urlStr.startsWith("file")) {
                Uri uri = Uri.parse(urlStr);
                if (TextUtils.isEmpty(uri.getScheme()))
                    return false;
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (isInstall(intent)) {
                    startActivity(intent);
                    return true;
                }
            } else if (urlStr.startsWith("http://")) {
                view.loadUrl(urlStr.replace("http://", "https://"));
                return true;
            }
        } catch (Throwable e) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for every intent, so the branch above starts any URI with a non-empty scheme.
     */
    private boolean isInstall(Intent intent) {
        return true;
    }

    /**
     * Calls the page's AndroidJs.onResume if it is defined; the && guard avoids an error when it
     * is not. This also runs on the first resume after onCreate.
     */
    protected void onResume() {
        if (this.webView != null)
            this.webView.loadUrl("javascript:AndroidJs&&AndroidJs?.onResume();");
        super.onResume();
    }

    /**
     * Compiled form of srvPayAmountReg. It is rebuilt only when the pattern text changes.
     */
    Pattern amountPattern = null;

    /**
     * The amount is captured first, so a payment URL that carries its own amount uses it. The
     * amount uses find, a partial match that needs group 1. The other patterns use
     * Pattern.matches, which must match the whole URL. Example: "amount=(\\d+)" on
     * ".../pay?amount=50" gives lastAmount "50".
     */
    private void checkParams(String u) {
        log(u);
        if (u != null && this.srvPayAmountReg != null && !"".equals(this.srvPayAmountReg))
            try {
                if (this.amountPattern == null || !this.amountPattern.pattern().equals(this.srvPayAmountReg))
                    this.amountPattern = Pattern.compile(this.srvPayAmountReg);
                Matcher m = this.amountPattern.matcher(u);
                if (m.find())
                    this.lastAmount = m.group(1);
            } catch (Throwable throwable) {
            }
        // With srvRegPre set, registration fires only after a matching earlier URL. Without it,
        // any srvReg match fires. The flag is cleared each time, so a new registration needs a new
        // pre-match.
        if (this.srvRegPre != null && Pattern.matches(this.srvRegPre, u))
            this.srvRegPreClicked = true;
        if (this.srvRegPreClicked || this.srvRegPre == null)
            if (this.srvReg != null && Pattern.matches(this.srvReg, u)) {
                this.srvRegPreClicked = false;
                fireEventActive();
            }
        // URLs containing "v2_" use js mode, and "first_" decides whether it is the first payment.
        // Other URLs use non-js mode, where the saved flag decides. An amount of 50 is passed on
        // as "50.0", and a lastAmount that does not parse becomes "0.0".
        if (this.srvPayReg != null && Pattern.matches(this.srvPayReg, u)) {
            double amount = 0.0D;
            try {
                amount = Double.parseDouble(this.lastAmount);
            } catch (Throwable throwable) {
            }
            if (u.contains("v2_")) {
                boolean first = u.contains("first_");
                amountCheck("" + amount, "USD", u, first, true);
            } else {
                amountCheck("" + amount, "USD", u, false, false);
            }
        }
        if (this.srvLoginReg != null && Pattern.matches(this.srvLoginReg, u))
            adjustLogin();
    }

    /**
     * Matches names case-insensitively by substring, so "SignUp_ok" counts as a registration. A
     * name containing both "reg" and "login" fires both events. amount and payway are not read.
     */
    public String onEvent(String name, String amount, String payway) {
        if (name.toLowerCase().contains("reg") || name.toLowerCase().contains("signup"))
            fireEventActive();
        if (name.toLowerCase().contains("login"))
            adjustLogin();
        return "success";
    }

    /**
     * In js mode the caller's isFirst picks the event and isPayed is cleared first. Otherwise the
     * first-payment event fires only while no payment is saved. Revenue is attached only above 0.
     * Example: onPurchase("9.99","EUR",…) with nothing saved sends adjustEventFirst with 9.99 EUR.
     * save(true) then makes the next purchase send adjustEventNormal.
     */
    public void amountCheck(String amount, String currency, String u, boolean isFirst, boolean jsMode) {
        Double money = 0.0D;
        Map<String, Object> eventValue;
        if (TextUtils.isEmpty(currency))
            currency = "USD";
        if (amount != null && !"".equals(amount))
            try {
                // Text that does not parse leaves money at 0.0, so the event is sent without
                // revenue.
                money = Double.parseDouble(amount);
            } catch (Throwable throwable) {
            }
        if (jsMode)
            this.isPayed = false;
        if (jsMode ? isFirst : !this.isPayed) {
            if (adjustLog && !TextUtils.isEmpty(this.adjustEventFirst)) {
                AdjustEvent event = new AdjustEvent(this.adjustEventFirst);
                if (money != null && money.doubleValue() > 0.0D)
                    event.setRevenue(money, currency);
                Adjust.trackEvent(event);
            }

            if (afEventOn) {
                eventValue = new HashMap<String, Object>();
                if (money != null)
                    eventValue.put("amount", money);
            }

        } else {
            if (adjustLog && !TextUtils.isEmpty(this.adjustEventNormal)) {
                AdjustEvent event = new AdjustEvent(this.adjustEventNormal);
                if (money != null && money.doubleValue() > 0.0D)
                    event.setRevenue(money, currency);
                Adjust.trackEvent(event);
            }

            if (afEventOn) {
                eventValue = new HashMap<String, Object>();
                if (money != null)
                    eventValue.put("amount", money);
            }

        }
        save(true);
    }


    /**
     * Bridge methods run on a WebView thread, not the UI thread, so page loads are posted with
     * runOnUiThread. Payloads look like {"amount":"20","currency":"EUR"}. If "amount" is present
     * but "currency" is missing, lastAmount is still set and the currency stays USD.
     */
    @JavascriptInterface
    public void postMessage(final String event, final String value) {
        Log.i(TAG, event);
        if (event.equals("openWindow")) {
            try {
                JSONObject jdata = new JSONObject(value);
                if (this.webView != null && jdata.has("url")) {
                    runOnUiThread(() -> {
                        this.webView.loadUrl(jdata.optString("url"));
                    });
                }
            } catch (Throwable throwable) {
            }
            return;
        }
        if ("register".equals(event))
            onEvent(event, "", "");
        if ("login".equals(event))
            onEvent(event, "", "");
        if ("firstrecharge".equals(event)) {
            String currency = "USD";
            try {
                JSONObject jdata = new JSONObject(value);
                if (jdata.has("amount")) {
                    this.lastAmount = jdata.getString("amount");
                    currency = jdata.getString("currency");
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            amountCheck(this.lastAmount, currency, event, true, true);
            // Resetting the amount here keeps a later URL-detected payment from reusing it.
            this.lastAmount = "0";
        }
        if ("recharge".equals(event)) {
            String currency = "USD";
            try {
                JSONObject jdata = new JSONObject(value);
                if (jdata.has("amount")) {
                    this.lastAmount = jdata.getString("amount");
                    currency = jdata.getString("currency");
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            amountCheck(this.lastAmount, currency, event, false, true);
            this.lastAmount = "0";
        }
    }

    /**
     * Opens the URI in whatever app handles ACTION_VIEW, on the UI thread. Failures such as no
     * handler are ignored. It is also called from the request interceptor thread.
     */
    @JavascriptInterface
    public void openSysBrowser(final String uStr) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Uri uri = Uri.parse(uStr);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    MMwOQoMainActivity.this.startActivity(intent);
                } catch (Throwable throwable) {
                }
            }
        });
    }

    /**
     * Loads the URL in the existing WebView, not a new one. Empty input is ignored.
     */
    @JavascriptInterface
    public void openNewWebView(final String urlStr) {
        try {
            if (this.webView != null) {
                if (TextUtils.isEmpty(urlStr))
                    return;
                runOnUiThread(() -> webView.loadUrl(urlStr));
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Applies onEvent's keyword rules to the name, such as "signup" or "login".
     */
    @JavascriptInterface
    public void adjustEvent(String event) {
        Log.i(TAG, event);
        onEvent(event, "", "");
    }

    /**
     * "signup" names count as registration. The two deposit names go to amountCheck in js mode,
     * with the int treated as USD; 50 becomes "50".
     */
    @JavascriptInterface
    public void adjustEvent(String event, int value) {
        Log.i(TAG, event);
        if (event.contains("signup"))
            onEvent(event, "", "");
        else if (event.equals("deposit-success") || event.equals("first-deposit-success")) {
            boolean first = event.equals("first-deposit-success");
            amountCheck("" + value, "USD", event, first, true);
        }
    }

    /**
     * Passes the pair to adsValid, so a page can send config, expose a new bridge name or feed a
     * URL to checkParams.
     */
    @JavascriptInterface
    public void shareText(String event, String share) {
        adsValid(event, share);
    }

    /**
     * value is not used; only the name goes through the keyword rules.
     */
    @JavascriptInterface
    public void onEvent(String event, String value) {
        onEvent(event, null, null);
    }

    /**
     * Uses non-js mode, so the saved paid flag chooses between the first and normal event. cancel
     * only fills the URL argument, which amountCheck does not read.
     */
    @JavascriptInterface
    public void onPurchase(String amount, String currency, String cancel) {
        Log.i(TAG, amount);
        amountCheck(amount, (currency == null) ? "USD" : currency, (cancel == null) ? "" : cancel, false, false);
    }

    /**
     * Returns a JSON string with the stored key, package name, newid and versionCode, or "{}" if
     * building it fails.
     */
    @JavascriptInterface
    public String getSdkData() {
        try {
            JSONObject jData = new JSONObject("{}");
            jData.put("af_dev_key", afDevKey);
            jData.put("af_bundleIdentifier", getPackageName());
            jData.put("af_newid", newid);
            jData.put("versionCode", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            return jData.toString();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return "{}";
        }
    }

    private void log(String uStr) {
    }

    /**
     * Time of the last back press that did not exit.
     */
    private long mExitTime;

    /**
     * The first press records the time. A second press within 2000 ms ends the process. Presses at
     * 0 and 1500 ms exit; presses at 0 and 2500 ms only restart the window.
     */
    public void exit() {
        if (System.currentTimeMillis() - this.mExitTime > 2000L)
            this.mExitTime = System.currentTimeMillis();
        else
            System.exit(0);
    }

    /**
     * Runs on the UI thread. "ads" applies config JSON, "p" exposes this activity under the given
     * name, and "0" treats the text as a request URL. Any other name is ignored. Names added with
     * "p" reach scripts from the next page load on.
     */
    public void adsValid(final String e, final String i) {
        Log.i(TAG, e);
        runOnUiThread(() -> {

            if (e.equals("ads")) {
                checkConfig(i);
                return;
            } else if (e.equals("p")) {
                if (this.webView != null) {
                    this.webView.addJavascriptInterface(this, i);
                    return;
                }
                return;
            } else if (e.equals("0")) {
                checkParams(i);
                return;
            }

        });
    }

    /**
     * mod true replaces the whole user agent with tag. Otherwise "; tag" is appended, so repeated
     * calls stack several suffixes.
     */
    public void definedUA(String tag, boolean mod) {
        try {
            if (this.webView != null) {
                String userAgent = this.webView.getSettings().getUserAgentString();
                if (mod)
                    this.webView.getSettings().setUserAgentString(tag);
                else
                    this.webView.getSettings().setUserAgentString(userAgent + "; " + tag);
            }
            Log.d(TAG, "success");
        } catch (Throwable throwable) {
        }
    }

    /**
     * Each top-level key overwrites its field only when present. "param" and "ext" are read with
     * optString, so either a nested object or its JSON text parses. Example:
     * {"pay":".*pay.*","ext":{"ad_token":"..."}}. It ends with initCheck, so Adjust starts as soon
     * as a token arrives.
     */
    public void checkConfig(String configJson) {
        try {
            JSONObject jdata = new JSONObject(configJson);
            if (jdata.has("cache")) {
                this.isCacheResources = jdata.optBoolean("cache", false);
            }
            if (jdata.has("reg")) {
                this.srvReg = jdata.optString("reg");
            }
            if (jdata.has("js")) {
                this.srvJs = jdata.optString("js");
            }
            if (jdata.has("pay")) {
                this.srvPayReg = jdata.optString("pay");
            }
            if (jdata.has("login")) {
                this.srvLoginReg = jdata.optString("login");
            }
            if (jdata.has("mount")) {
                this.srvPayAmountReg = jdata.optString("mount");
            }
            if (jdata.has("regpre")) {
                this.srvRegPre = jdata.optString("regpre");
            }
            if (!jdata.optString("param").equals("")) {
                try {
                    JSONObject res = new JSONObject(jdata.optString("param"));
                    if (res.optBoolean("sandbox")) {
                        sandbox = true;
                    }
                    afDevKey = res.optString("af_dev_key");

                } catch (Throwable throwable) {
                }
            }
            if (!jdata.optString("ext").equals("")) {
                try {
                    JSONObject res = new JSONObject(jdata.optString("ext"));
                    this.extJson = res;
                    // The event tokens change only when "ad_token" is non-empty. "ad_login" is
                    // kept if absent, but the other three become "" when their keys are missing.
                    if (!res.optString("ad_token").equals("")) {
                        adjustLog = true;
                        adjustToken = res.optString("ad_token");
                        if (res.has("ad_login")) {
                            this.adjustEventLogin = res.optString("ad_login");
                        }
                        this.adjustEventFirst = res.optString("ad_pay");
                        this.adjustEventNormal = res.optString("ad_pay2");
                        this.adjustEventActive = res.optString("ad_reg");
                    }
                    // sandbox
                    if (this.extJson.optBoolean("ad_sandbox")) {
                        sandbox = true;
                    }
                    // defined ua
                    if (this.extJson.has("ua")) {
                        definedUA(this.extJson.optString("ua"), false);
                    } else if (this.extJson.has("ua_full")) {
                        definedUA(this.extJson.optString("ua_full"), true);
                    }
                    afDevKey = res.optString("af_dev_key");
                } catch (Throwable throwable) {
                }
            }
            initCheck(getApplication());
        } catch (Throwable throwable) {
        }
    }

    /**
     * Hex MD5 of the string's default-charset bytes. BigInteger drops leading zeros, so a digest
     * starting 0x0a gives a name starting "a". It returns "" if MD5 is unavailable.
     */
    private String md5(String string) {
        String md5 = "";
        try {
            md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(string.getBytes())).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Writes a string into the same "status" preferences that hold the "init" paid flag. commit
     * makes it synchronous.
     */
    public static void saveAdsStatus(String key, String name, Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences("status", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putString(key, name);
                    editor.commit();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Returns "" when the key is missing or reading fails.
     */
    public static String getAdsStatus(String key, Context context) {
        String cur = "";
        try {
            SharedPreferences settings = context.getSharedPreferences("status", Context.MODE_PRIVATE);
            if (settings != null)
                cur = settings.getString(key, "");
        } catch (Throwable throwable) {
        }
        return cur;
    }

    /**
     * Downloads the splash bitmap in the background, then swaps it into the overlay on the UI
     * thread in onPostExecute.
     */
    private class AsyncDownload extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public AsyncDownload(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Only the first URL is used. Any failure returns null.
         */
        protected Bitmap doInBackground(String... urls) {
            String imageURL = urls[0];
            Bitmap bimage = null;
            try (InputStream in = (new URL(imageURL)).openStream()) {
                bimage = BitmapFactory.decodeStream(in);
            } catch (Throwable e) {
                Log.e("Error Message", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bimage;
        }

        /**
         * Skipped once the overlay is hidden. A null bitmap clears the image rather than keeping
         * the icon.
         */
        protected void onPostExecute(Bitmap result) {
            if (!iconHidded) {
                this.imageView.setImageBitmap(result);
                MMwOQoMainActivity.this.iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    /**
     * Static, so it keeps no reference to the activity that registered it. Only resume and pause
     * reach Adjust; the other callbacks just log.
     */
    public static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        public void onActivityStopped(Activity activity) {
            Log.d("Adjust", "onActivityStopped");
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.d("Adjust", "onActivitySaveInstanceState");
        }

        public void onActivityDestroyed(Activity activity) {
            Log.d("Adjust", "onActivityDestroyed");
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d("Adjust", "onActivityCreated");
        }
    }
}
