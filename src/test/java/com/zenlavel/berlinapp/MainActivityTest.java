/*
 * Robolectric tests for how MainActivity turns its launch intent into the start URL of its WebView
 * and later intents and lifecycle steps into JavaScript calls. Each helper builds an intent, takes
 * the WebView as the first child of the content view, and reads the shadow's last loaded URL.
 * Query parameters are compared as sets, so their order does not matter.
 */
package com.zenlavel.berlinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "file:///android_asset/www/index.html";

    /**
     * A null argument gives a launcher-style ACTION_MAIN intent with no data; anything else gives
     * ACTION_VIEW with the parsed URI as data.
     */
    private static Intent launch(String data) {
        Intent intent = new Intent(data == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        return intent;
    }

    /**
     * This assumes the activity's only or first content child is the WebView; any other layout
     * makes the cast fail.
     */
    private static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    /** Starts the activity as Android does up to onCreate and returns the URL it loaded. */
    private static String startUrl(Intent intent) {
        // Only create() runs here, so no later onResume call replaces the start URL as the last
        // loaded one.
        return shadowOf(webView(Robolectric.buildActivity(MainActivity.class, intent).create().get()))
                .getLastLoadedUrl();
    }

    /**
     * For example, "…index.html?mode=geo&lat=52.52&lng=13.40" gives {mode=geo, lat=52.52,
     * lng=13.40}. A URL without a query gives an empty set, so a call with no params asserts that
     * nothing was added.
     */
    private static void assertQuery(String url, String... params) {
        String[] parts = url.split("\\?");
        assertEquals(START, parts[0]);
        Set<String> query = parts.length > 1 ? new HashSet<>(Arrays.asList(parts[1].split("&"))) : new HashSet<>();
        assertEquals(new HashSet<>(Arrays.asList(params)), query);
    }

    /** What a new intent makes the running activity load. */
    private static String newIntentUrl(Intent intent) {
        // setup() runs through onResume first, so when the new intent makes no call, the last URL
        // stays "javascript:app.onResume();", and rulesTheJobsRestOn depends on that.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch(null)).setup();
        controller.newIntent(intent);
        return shadowOf(webView(controller.get())).getLastLoadedUrl();
    }

    @Test
    public void launcherLoadsStartPageAndKeepsScreenOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch(null)).create().get();
        assertEquals(START, shadowOf(webView(activity)).getLastLoadedUrl());
        int flags = activity.getWindow().getAttributes().flags;
        // FLAG_KEEP_SCREEN_ON must be set by onCreate alone, because only create() has run.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void pageFromExtraOrLink() {
        assertQuery(startUrl(launch(null).putExtra("page", "map")), "page=map");
        // The page parameter is taken from a link only when its path contains BerlinMobil.
        assertQuery(startUrl(launch("https://example.org/BerlinMobil?page=lines")), "page=lines");
    }

    @Test
    public void geoDataOpensAtPlace() {
        assertQuery(startUrl(launch("geo:52.52,13.40")), "mode=geo", "lat=52.52", "lng=13.40");
    }

    @Test
    public void navigationDataOpensRoute() {
        assertQuery(startUrl(launch("google.navigation:q=52.52,13.40")), "mode=navigation", "lat=52.52", "lng=13.40");
    }

    @Test
    public void newIntentCallsPage() {
        assertEquals("javascript:app.onNewIntentWithPage(\"map\");", newIntentUrl(launch(null).putExtra("page", "map")));
        // Here the coordinates are passed as numbers, so "13.40" arrives as 13.4, while the start
        // URL in geoDataOpensAtPlace keeps the text "13.40".
        assertEquals("javascript:app.onNewIntentWithGeoCoords(52.52,13.4);", newIntentUrl(launch("geo:52.52,13.40")));
        assertEquals("javascript:app.onNewIntentWithNavigationCoords(52.52,13.4);",
                newIntentUrl(launch("google.navigation:q=52.52,13.40")));
    }

    @Test
    public void pauseAndResumeCallPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch(null)).setup();
        WebView webView = webView(controller.get());
        // Even the plain launch intent leaves onResume as the last call after setup, and pause
        // then replaces it.
        assertEquals("javascript:app.onResume();", shadowOf(webView).getLastLoadedUrl());
        controller.pause();
        assertEquals("javascript:app.onPause();", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rulesTheJobsRestOn() {
        // An extras bundle wins over a link.
        assertQuery(startUrl(launch("https://example.org/BerlinMobil?page=lines").putExtra("page", "map")), "page=map");
        // A link without BerlinMobil adds nothing.
        assertQuery(startUrl(launch("https://example.org/other?page=lines")));
        // A geo: with one part adds nothing.
        assertQuery(startUrl(launch("geo:52.52")));
        // Coordinates that are not finite numbers make no call.
        assertEquals("javascript:app.onResume();", newIntentUrl(launch("geo:NaN,13.40")));
        // A non-numeric longitude behaves like NaN, so no navigation call is made.
        assertEquals("javascript:app.onResume();", newIntentUrl(launch("google.navigation:q=52.52,abc")));
    }
}
