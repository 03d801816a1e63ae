/*
 * Runs the app as a Cordova web view whose start URL carries query parameters taken from the
 * launching intent: a page name from an extra or a link containing BerlinMobil, and coordinates
 * from geo: or google.navigation: URIs. The three getAppLink helpers each read the current intent,
 * so onNewIntent stores the new intent first and then calls JavaScript handlers on the loaded page
 * instead of reloading it. Pause and resume are forwarded to the page as app.onPause and
 * app.onResume.
 */
package com.zenlavel.berlinapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the Cordova web view before loadUrl below uses it.
        super.init();

        // URL Parameters
        Map<String, String> params = new HashMap<String, String>();

        StringBuffer url = new StringBuffer();
        url.append(Config.getStartUrl());
        // Counts appended parameters so the first is prefixed with "?" and every later one with
        // "&".
        int i = 0;

        // Add Page param if any
        String page = getAppLinkPage();
        if (page != null) {
            params.put("page", page);
        }

        // Add Geo coordinates if any
        Map<String, String> geo = getAppLinkGeoCoords();
        final Map<String, String> navigation = getAppLinkNavigationCoords();
        // Only one mode is sent; a geo link is checked first, so its coordinates are used whenever
        // both maps hold lat and lng.
        if (geo != null && geo.get("lat") !=  null && geo.get("lng") != null) {
            params.put("mode", "geo");
            params.put("lat", geo.get("lat"));
            params.put("lng", geo.get("lng"));
        } else if (navigation != null && navigation.get("lat") != null && navigation.get("lng") != null) {
            params.put("mode", "navigation");
            params.put("lat", navigation.get("lat"));
            params.put("lng", navigation.get("lng"));
        }

        // Create the url
        if(params.size() > 0) {
            // Order follows HashMap iteration, not insertion; for example page=news, mode=geo,
            // lat=52.5, lng=13.4 may appear in any order after the start URL.
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (i == 0) {
                    url.append("?");
                } else {
                    url.append("&");
                }
                url.append(e.getKey());
                url.append("=");
                url.append(e.getValue());
                i++;
            }
        }
        super.loadUrl(url.toString());

        // Prevent screen lock on app open
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private Map<String, String> getAppLinkGeoCoords() {
        String scheme, dataString;
        String[] geo, coordinates;
        Uri intentData = this.getIntent().getData();
        Map<String, String> result = null;

        if (intentData != null) {
            dataString = intentData.toString();
            scheme = intentData.getScheme();
            // Example: geo:52.52,13.40 splits on ":" to 52.52,13.40 and then on "," to lat 52.52
            // and lng 13.40; text after the longitude, such as ?z=11, stays in lng.
            if (scheme.equals("geo")) {
                geo = dataString.split(":");
                if (geo.length > 1) {
                    coordinates = geo[1].split(",");
                    if (coordinates.length > 1) {
                        result = new HashMap<String, String>();
                        result.put("lat", coordinates[0]);
                        result.put("lng", coordinates[1]);
                    }

                }
            }
        }

        return result;
    }

    private Map<String, String> getAppLinkNavigationCoords() {
        String scheme, dataString;
        String[] navigation, coordinates;
        Uri intentData = this.getIntent().getData();
        Map<String, String> result = null;

        if (intentData != null) {
            dataString = intentData.toString();
            scheme = intentData.getScheme();
            if (scheme.equals("google.navigation")) {
                navigation = dataString.split(":");
                if (navigation.length > 1) {
                    coordinates = navigation[1].split(",");
                    if (coordinates.length > 1) {
                        result = new HashMap<String, String>();
                        // Example: google.navigation:q=52.52,13.40 gives q=52.52,13.40 after the
                        // colon, and removing "q=" leaves lat 52.52 and lng 13.40.
                        result.put("lat", coordinates[0].replaceAll("q=", ""));
                        result.put("lng", coordinates[1]);
                    }

                }
            }
        }

        return result;
    }

    private String getAppLinkPage() {
        String result = null;

        Bundle b = getIntent().getExtras();

        // Any extras bundle takes priority: the URL is then not read, and the result is null if
        // the bundle has no "page" key.
        if (b != null) {
            result = b.getString("page");
        } else {
            // Url params
            String init = getIntent().getDataString();
            if(init != null && init.contains("BerlinMobil")) {
                // First element after split is the part before the query,
                // next (second element) looks like param_name=param_value
                String str[] = init.split("\\?");
                if(str.length > 1 && str[1].contains("page")) {
                    // Example: a link ending in BerlinMobil?page=news yields news; with
                    // page=news&x=1 the value is the text between the first and second "=", here
                    // news&x.
                    String[] pageArray = str[1].split("=");

                    if (pageArray.length > 1) {
                        result = pageArray[1];
                    }

                }
            }
        }

        return result;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Save the new calling intent so the app link helpers below read it
        setIntent(intent);

        String page = getAppLinkPage();
        Map<String, String> geo = getAppLinkGeoCoords();
        Map<String, String> navigation = getAppLinkNavigationCoords();

        // A page takes priority over coordinates, and at most one handler is called per intent.
        if(page != null) {
            // Quote the page so it stays a plain JavaScript string literal
            loadUrl("javascript:app.onNewIntentWithPage(" + JSONObject.quote(page) + ");");
        }
        else if(geo != null) {
            // Both coordinates must parse as finite numbers, otherwise no handler is called.
            String lat = toJsNumber(geo.get("lat"));
            String lng = toJsNumber(geo.get("lng"));
            if (lat != null && lng != null) {
                loadUrl("javascript:app.onNewIntentWithGeoCoords("+ lat + "," + lng + ");");
            }
        } else if(navigation != null) {
            String lat = toJsNumber(navigation.get("lat"));
            String lng = toJsNumber(navigation.get("lng"));
            if (lat != null && lng != null) {
                loadUrl("javascript:app.onNewIntentWithNavigationCoords("+ lat + "," + lng + ");");
            }
        }
    }

    /**
     * Returns the parsed value in Java's double form, so " 52.5 " gives 52.5 and 1e3 gives 1000.0;
     * null, unparsable, NaN or infinite input gives null, so only numeric text is placed in the
     * script.
     */
    private static String toJsNumber(String value) {
        if (value == null) {
            return null;
        }
        try {
            double d = Double.parseDouble(value.trim());
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            return Double.toString(d);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs after Cordova's own pause handling so the page is told once the activity is
        // pausing.
        loadUrl("javascript:app.onPause();");
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUrl("javascript:app.onResume();");
    }

}
