/*
 * Exercises the main activity's WebView wrapper under Robolectric, using the lines the Adjust
 * classes log under tag "Adjust" as the record of what was tracked. Each test builds the activity
 * with create or start and finds the WebView and its sibling views by position. It then drives
 * them through bridge methods, the clients held by the WebView shadow, or lifecycle calls. A JSON
 * config passed via shareText("ads", ...) supplies event tokens and URL rules. A loopback HTTP
 * server counts fetches to prove caching and the splash download.
 */
package com.renvira.big_win_fortune;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MMwOQoMainActivityTest {
    /**
     * As the assertions below show, ad_token starts tracking, ad_reg, ad_login, ad_pay and ad_pay2
     * are the signup, login, first deposit and repeat deposit tokens, and ua is appended to the
     * user agent. af_dev_key shows up in getSdkData and promo is a name extEvt maps to a token.
     */
    static final String EXT = "{\"ad_token\":\"app-tok\",\"ad_reg\":\"reg-tok\",\"ad_login\":\"login-tok\","
            + "\"ad_pay\":\"pay-tok\",\"ad_pay2\":\"pay2-tok\",\"ua\":\"BigWin\",\"af_dev_key\":\"dev-key\",\"promo\":\"promo-tok\"}";
    /**
     * reg, regpre, login and pay are regular expressions matched against request URLs. The first
     * group of mount is read as the deposit amount, so amount=17 is reported as revenue 17.0, and
     * js is run on page hooks.
     */
    static final String CONFIG = "{\"reg\":\".*/signup/done.*\",\"regpre\":\".*/signup/form.*\",\"login\":\".*/login/ok.*\","
            + "\"pay\":\".*/pay/.*\",\"mount\":\"amount=([0-9.]+)\",\"js\":\"window.x=1\",\"cache\":true,\"ext\":" + EXT + "}";

    ActivityController<MMwOQoMainActivity> controller;
    MMwOQoMainActivity activity;
    ViewGroup root;
    WebView webView;
    HttpServer server;
    /**
     * Atomic because the server handles exchanges on its own thread while the test thread reads
     * the count.
     */
    final AtomicInteger hits = new AtomicInteger();

    @Before
    public void resetStatics() {
        MMwOQoMainActivity.adjustLog = false;
        MMwOQoMainActivity.adjustToken = "";
        MMwOQoMainActivity.sandbox = false;
        MMwOQoMainActivity.afDevKey = "";
        MMwOQoMainActivity.splash = null;
    }

    @After
    public void stopServer() {
        // Only tests that called serve have a server; stop(0) releases the port without waiting.
        if (server != null)
            server.stop(0);
    }

    /**
     * Runs only onCreate so a test can see what was loaded before start or resume could change it.
     */
    private void create() {
        controller = Robolectric.buildActivity(MMwOQoMainActivity.class).create();
        activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
    }

    private MMwOQoMainActivity start() {
        create();
        controller.start().postCreate(null).resume().visible();
        return activity;
    }

    /**
     * Clearing the log after the config is applied drops the onCreate line, so tracked() then
     * holds only events caused by the test itself.
     */
    private MMwOQoMainActivity startConfigured(String config) {
        start().shareText("ads", config);
        ShadowLog.clear();
        return activity;
    }

    private List<String> adjustLog() {
        return ShadowLog.getLogsForTag("Adjust").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Keeps trackEvent lines and drops the 11-character prefix, e.g. "trackEvent pay-tok
     * revenue=5.0 USD" becomes "pay-tok revenue=5.0 USD"; events without a currency leave just the
     * token.
     */
    private List<String> tracked() {
        return adjustLog().stream().filter(m -> m.startsWith("trackEvent ")).map(m -> m.substring(11))
                .collect(Collectors.toList());
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView).getWebChromeClient();
    }

    /**
     * Calls the client directly with a minimal subframe GET; a null result means the WebView would
     * fetch the resource itself.
     */
    private WebResourceResponse request(String url) {
        return client().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    /**
     * Any path gets status 200 and the same body; the returned base URL carries the port the OS
     * chose for port 0.
     */
    private String serve(byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Real 4x4 PNG bytes, so the splash can be decoded and cached bytes compared exactly.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void startLoadsPortalWithBridgesCacheDirAndSavedPaidFlag() {
        // With init already true in the status preferences, even the first purchase counts as a
        // repeat, so pay2-tok is expected below.
        RuntimeEnvironment.getApplication().getSharedPreferences("status", 0).edit()
                .putBoolean("init", true).commit();
        create();
        // After create alone the loaded URL ends in a query that is an optionally negative
        // integer.
        assertTrue(lastUrl(), lastUrl().matches("https://portal\\.example/\\?-?\\d+"));
        controller.start().postCreate(null).resume().visible();
        assertSame(activity, shadowOf(webView).getJavascriptInterface("jsBridge"));
        assertSame(activity, shadowOf(webView).getJavascriptInterface("Android"));
        // The cache directory exists after start, before any resource is requested.
        assertTrue(new File(activity.getFilesDir(), "cache").isDirectory());
        activity.shareText("ads", CONFIG);
        activity.onPurchase("5", "USD", null);
        assertEquals(List.of("pay2-tok revenue=5.0 USD"), tracked());
    }

    @Test
    public void serverConfigStartsAdjustSetsUaAndTakesBridgeAndUrlCommands() {
        start();
        String ua = webView.getSettings().getUserAgentString();
        activity.shareText("ads", CONFIG);
        // Production with WARN is chosen when neither ext nor param asks for sandbox.
        assertTrue(adjustLog().contains("onCreate appToken=app-tok environment=production logLevel=WARN"));
        // ua is appended after "; " to the default agent rather than replacing it.
        assertEquals(ua + "; BigWin", webView.getSettings().getUserAgentString());
        // A "p" message registers the activity as a JavaScript interface under that name; a "0"
        // message passes a URL through the config rules, here matching login.
        activity.shareText("p", "Portal");
        assertSame(activity, shadowOf(webView).getJavascriptInterface("Portal"));
        activity.shareText("0", "https://portal.example/login/ok");
        assertEquals(List.of("login-tok"), tracked());
    }

    @Test
    public void sandboxFromExtOrParamAndFullUserAgent() {
        // Sandbox comes from ad_sandbox in ext or sandbox in param; either gives sandbox with
        // VERBOSE, and ua_full replaces the whole user agent.
        for (String config : new String[]{
                "{\"ext\":{\"ad_token\":\"t\",\"ad_sandbox\":true,\"ua_full\":\"Whole UA\"}}",
                "{\"param\":{\"sandbox\":true},\"ext\":{\"ad_token\":\"t\",\"ua_full\":\"Whole UA\"}}"}) {
            // Reset by hand because each loop pass builds a fresh activity within one test.
            resetStatics();
            ShadowLog.clear();
            start().shareText("ads", config);
            assertTrue(adjustLog().contains("onCreate appToken=t environment=sandbox logLevel=VERBOSE"));
            assertEquals("Whole UA", webView.getSettings().getUserAgentString());
        }
    }

    @Test
    public void accountEventsReportRegAndLoginTokens() {
        startConfigured(CONFIG);
        activity.postMessage("register", "{}");
        activity.postMessage("login", "{}");
        activity.onEvent("user_signup", "");
        activity.onEvent("login_done", "");
        activity.adjustEvent("reg");
        activity.adjustEvent("login");
        // Each route (postMessage, onEvent names and adjustEvent names) reports reg then login, so
        // the six tokens alternate.
        assertEquals(List.of("reg-tok", "login-tok", "reg-tok", "login-tok", "reg-tok", "login-tok"), tracked());
    }

    @Test
    public void depositsReportFirstAndRepeatTokensWithRevenue() {
        startConfigured(CONFIG);
        activity.onPurchase("5", "USD", null);
        activity.onPurchase("6", "USD", null);
        // The first purchase stored init=true, which is why the second is reported with pay2-tok.
        assertTrue(activity.getSharedPreferences("status", 0).getBoolean("init", false));
        activity.postMessage("firstrecharge", "{\"amount\":\"12.5\",\"currency\":\"EUR\"}");
        activity.postMessage("recharge", "{\"amount\":\"30\",\"currency\":\"EUR\"}");
        // adjustEvent names fix the kind whatever init holds, and with no currency given USD is
        // reported.
        activity.adjustEvent("first-deposit-success", 20);
        activity.adjustEvent("deposit-success", 20);
        assertEquals(List.of("pay-tok revenue=5.0 USD", "pay2-tok revenue=6.0 USD", "pay-tok revenue=12.5 EUR",
                "pay2-tok revenue=30.0 EUR", "pay-tok revenue=20.0 USD", "pay2-tok revenue=20.0 USD"), tracked());
    }

    @Test
    public void urlRulesReportPayRegAndLogin() {
        startConfigured(CONFIG);
        // The first pay match is a first deposit and the next a repeat. v2_first_ok and v2_ok pick
        // first or repeat whatever came before.
        request("https://portal.example/pay/done?amount=17");
        request("https://portal.example/pay/done?amount=18");
        request("https://portal.example/pay/v2_first_ok?amount=15");
        request("https://portal.example/pay/v2_ok?amount=16");
        // Of the three signup done requests, with the form request among them, only one reg-tok is
        // reported.
        request("https://portal.example/signup/done");
        request("https://portal.example/signup/form");
        request("https://portal.example/signup/done");
        request("https://portal.example/signup/done");
        request("https://portal.example/login/ok");
        assertEquals(List.of("pay-tok revenue=17.0 USD", "pay2-tok revenue=18.0 USD", "pay-tok revenue=15.0 USD",
                "pay2-tok revenue=16.0 USD", "reg-tok", "login-tok"), tracked());
    }

    @Test
    public void customEventsUseExtMappingAndExtInfo() throws Exception {
        start();
        // getExtInfo gives an empty object before any config arrives.
        assertEquals("{}", activity.getExtInfo());
        activity.shareText("ads", CONFIG);
        ShadowLog.clear();
        activity.extEvt("promo");
        activity.extEvt("promo", "{\"level\":\"3\"}");
        // A name missing from ext is tracked as itself, so "other" reaches Adjust unchanged.
        activity.extEvt("other");
        assertEquals(List.of("promo-tok", "promo-tok", "other"), tracked());
        assertEquals("promo-tok", new JSONObject(activity.getExtInfo()).getString("promo"));
    }

    @Test
    public void resourcesAreCachedOnceAndServedFromFile() throws Exception {
        byte[] body = png();
        String url = serve(body) + "/img/logo.png";
        // Registered so the lookup by extension returns image/png in the Robolectric runtime.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        startConfigured(CONFIG);
        request(url);
        // The second request is served from the cached file, so the server sees one hit.
        WebResourceResponse response = request(url);
        assertEquals(1, hits.get());
        assertEquals("image/png", response.getMimeType());
        assertEquals(200, response.getStatusCode());
        // Responses from the cache carry a wildcard CORS header so pages on other origins can read
        // them.
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertArrayEquals(body, response.getData().readAllBytes());
        // The file is expected under cache/ named by the URL's MD5 in hex; toString(16) drops
        // leading zeros, so a short name is expected when the digest starts with zero bits.
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())).toString(16);
        assertTrue(new File(activity.getFilesDir(), "cache/" + md5).isFile());

        // With cache turned off a new URL is not intercepted and nothing is fetched, so hits stays
        // 1.
        activity.shareText("ads", "{\"cache\":false}");
        assertNull(request(url.replace("logo", "banner")));
        assertEquals(1, hits.get());
    }

    @Test
    public void linksAreRoutedToHttpsOrOtherApps() {
        start();
        ShadowActivity shadow = shadowOf(activity);
        // http is cancelled and reloaded as https; https below is left to the WebView.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://portal.example/a"));
        assertEquals("https://portal.example/a", lastUrl());
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://portal.example/b"));
        for (String link : new String[]{"mailto:help@portal.example", "https://www.ephone.example/call"}) {
            // mailto and this phone host leave the app through ACTION_VIEW.
            assertTrue(client().shouldOverrideUrlLoading(webView, link));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
        // An intent URL naming an absent package, and one naming this app's own component, both
        // stay in the WebView and start nothing.
        assertFalse(client().shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.absent;end"));
        assertFalse(client().shouldOverrideUrlLoading(webView,
                "intent:#Intent;component=com.renvira.big_win_fortune/.MMwOQoMainActivity;end"));
        assertNull(shadow.getNextStartedActivity());
        // An .apk request is handed to another app instead of being loaded.
        request("https://portal.example/app.apk");
        assertEquals("https://portal.example/app.apk", shadow.getNextStartedActivity().getDataString());
        activity.openSysBrowser("https://portal.example/help");
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://portal.example/help", view.getDataString());
    }

    @Test
    public void windowsOpenInMainWebView() {
        start();
        activity.postMessage("openWindow", "{\"url\":\"https://portal.example/w\"}");
        assertEquals("https://portal.example/w", lastUrl());
        activity.openNewWebView("https://portal.example/n");
        assertEquals("https://portal.example/n", lastUrl());
        // An empty URL is ignored, so the previous one stays loaded.
        activity.openNewWebView("");
        assertEquals("https://portal.example/n", lastUrl());

        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        msg.obj = transport;
        // The popup comes back through the transport but its client sends navigation to the main
        // WebView, again upgrading http.
        assertTrue(chrome().onCreateWindow(webView, false, true, msg));
        WebView popup = transport.getWebView();
        assertNotSame(webView, popup);
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "http://portal.example/pop"));
        assertEquals("https://portal.example/pop", lastUrl());
    }

    @Test
    public void pageHooksRunJsAndShowProgressErrorsAndAlerts() {
        startConfigured(CONFIG);
        client().onPageStarted(webView, "https://portal.example/", null);
        // js is loaded as a javascript: URL on page start; the next config's js already has the
        // prefix and is used once, on page finish.
        assertEquals("javascript:window.x=1", lastUrl());
        activity.shareText("ads", "{\"js\":\"javascript:window.y=2\"}");
        client().onPageFinished(webView, "https://portal.example/");
        assertEquals("javascript:window.y=2", lastUrl());

        // Without a splash, root child 1 is the progress view; it shows below 100 and hides at
        // 100.
        View spinner = root.getChildAt(1);
        chrome().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        chrome().onProgressChanged(webView, 100);
        assertEquals(View.GONE, spinner.getVisibility());

        boolean[] confirmed = {false};
        // The alert becomes a toast and is confirmed at once, so no dialog blocks the page.
        assertTrue(chrome().onJsAlert(webView, "https://portal.example/", "Welcome", new JsResult(r -> confirmed[0] = r.getResult())));
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed[0]);

        // Code -2 is ERROR_HOST_LOOKUP; a load error hides the WebView.
        client().onReceivedError(webView, -2, "offline", "https://portal.example/");
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void fileChooserHandsPickedImagesToPage() {
        start();
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(chrome().onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // The chooser wraps a GET_CONTENT for images under request code 7301.
        assertEquals(7301, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The started intent is passed back so the shadow can match the pending request code.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));

        chrome().onShowFileChooser(webView, callback, null);
        Intent two = new Intent();
        // ClipData items are passed on in order, so the callback gets 2 then 3.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://images/2"));
        clip.addItem(new ClipData.Item(Uri.parse("content://images/3")));
        two.setClipData(clip);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, two);

        chrome().onShowFileChooser(webView, callback, null);
        // A cancel still answers the callback, with null, so the page is not left waiting.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[]{Uri.parse("content://images/1")}, received.get(0));
        assertArrayEquals(new Uri[]{Uri.parse("content://images/2"), Uri.parse("content://images/3")}, received.get(1));
        assertNull(received.get(2));
    }

    @Test
    public void backGoesBackAndResumeReachesPageAndAdjust() {
        startConfigured(CONFIG);
        shadowOf(webView).pushEntryToHistory("https://portal.example/1");
        shadowOf(webView).pushEntryToHistory("https://portal.example/2");
        // With history present back calls goBack once instead of finishing.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        controller.pause().resume();
        // Pause then resume notifies the page through a javascript: call and forwards onPause then
        // onResume to Adjust.
        assertEquals("javascript:AndroidJs&&AndroidJs?.onResume();", lastUrl());
        assertEquals(List.of("onPause", "onResume"),
                adjustLog().stream().filter(m -> m.startsWith("on")).collect(Collectors.toList()));
    }

    @Test
    public void sdkDataNamesPackageVersionAndDevKey() throws Exception {
        startConfigured(CONFIG);
        JSONObject data = new JSONObject(activity.getSdkData());
        assertEquals("com.renvira.big_win_fortune", data.getString("af_bundleIdentifier"));
        // versionCode is read from the installed package, 1 in this test build.
        assertEquals(1, data.getInt("versionCode"));
        assertEquals("dev-key", data.getString("af_dev_key"));
    }

    @Test
    public void splashShowsIconThenDownloadedImageUntilFirstPage() throws Exception {
        MMwOQoMainActivity.splash = serve(png()) + "/splash.png";
        List<Runnable> downloads = new ArrayList<>();
        // Queuing the download lets the icon state be checked before the image arrives.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        start();
        ImageView splash = (ImageView) root.getChildAt(1);
        Drawable icon = splash.getDrawable();
        assertTrue(icon != null && splash.getVisibility() == View.VISIBLE);
        // The icon is centred first, and root child 2 stays gone while the splash shows.
        assertEquals(ImageView.ScaleType.CENTER, splash.getScaleType());
        assertEquals(View.GONE, root.getChildAt(2).getVisibility());

        downloads.forEach(Runnable::run);
        // Running the queued task and idling the main looper fetches once and swaps in the image,
        // cropped to fill.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hits.get());
        assertNotSame(icon, splash.getDrawable());
        assertEquals(ImageView.ScaleType.CENTER_CROP, splash.getScaleType());

        client().onPageFinished(webView, "https://portal.example/");
        shadowOf(Looper.getMainLooper()).idle();
        // The splash hides at the first onPageFinished.
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void adsStatusIsSavedAndReadBack() {
        start();
        MMwOQoMainActivity.saveAdsStatus("channel", "organic", activity);
        assertEquals("organic", MMwOQoMainActivity.getAdsStatus("channel", activity));
        // An unknown key yields an empty string rather than null.
        assertEquals("", MMwOQoMainActivity.getAdsStatus("unknown", activity));
    }
}
