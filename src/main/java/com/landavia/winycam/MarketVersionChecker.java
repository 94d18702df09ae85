/*
 * Downloads the store page for a package name and takes the first version number out of it. The
 * whole body is read as UTF-8 into one string, then searched with a single pattern.
 */
package com.landavia.winycam;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the app's version from its store page.
 */
public class MarketVersionChecker {
    private static final String LOG_TAG = MarketVersionChecker.class.getSimpleName();
    /**
     * Group 1 takes the run of digits and dots between the tag's end and the next '<', skipping
     * spaces, so itemprop="softwareVersion"> 1.2.3 < yields 1.2.3.
     */
    private static final Pattern SOFTWARE_VERSION = Pattern.compile("itemprop=\"softwareVersion\">\\s*([0-9.]+)\\s*<");

    public static String getUri(String packageName) {
        return WinyCamGlobal.getInstance().getStoreURL() + packageName;
    }

    /**
     * Returns the version the store page carries, or null when the page can't be read or has none.
     */
    public static String getMarketVersion(String packageName) {
        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(getUri(packageName)).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "getMarketVersion IOException");
            // A failed connection, or an HTTP error status that makes getInputStream throw, ends
            // here with null.
            return null;
        }
        Matcher matcher = SOFTWARE_VERSION.matcher(page);
        return matcher.find() ? matcher.group(1) : null;
    }
}
