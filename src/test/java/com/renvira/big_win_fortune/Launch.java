/*
 * Drives the app the way a launcher would, inside Robolectric, and prints what a user would get.
 * The package manager resolves the launch intent, and the named class is loaded by reflection and
 * built with that intent. The WebView is taken by position: child 0 of the single child of the
 * content view. The URL it holds after create alone is printed. The remaining lifecycle steps then
 * run, and the registered JavaScript interface names, each root child's visibility and the last
 * loaded URL are printed.
 */
package com.renvira.big_win_fortune;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: Robolectric does the host's part. Android's way of finding the
 * launcher activity is asked for it, the activity is started, and what a user gets is printed.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        String pkg = "com.renvira.big_win_fortune";
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // and the next dereference would then throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        System.out.println("package: " + pkg);
        System.out.println("launcher activity: " + launch.getComponent().getClassName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).create();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        ShadowWebView webView = shadowOf((WebView) root.getChildAt(0));
        // Read right after create, before start and resume can load anything else into the same
        // WebView.
        System.out.println("WebView given at start: " + webView.getLastLoadedUrl());
        controller.start().postCreate(null).resume().visible();
        // The shadow keeps added interfaces in a private map, so the map is read by field name
        // through reflection.
        Map<String, Object> bridges = ReflectionHelpers.getField(webView, "javascriptInterfaces");
        System.out.println("JavaScript bridges: " + bridges.keySet());
        System.out.println("views on screen:");
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            System.out.println("  " + v.getClass().getSimpleName() + " "
                    + (v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible"));
        }
        System.out.println("after resume the page was told: " + webView.getLastLoadedUrl());
    }
}
