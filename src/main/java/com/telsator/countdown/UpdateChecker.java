/*
 * Downloads a line-based status file named by the installed version code and reads from it the
 * latest version, a package to promote and a sound-debug switch. It then picks at most one banner
 * and downloads its image into Settings. The banner choice runs in priority order: an update
 * banner when a newer version exists, a promotion when the named package is another app with
 * version code 0, otherwise a random share or rating banner. Any failure is logged with the banner
 * URL, and the reader, stream and connection are closed in finally.
 */
package com.telsator.countdown;

import android.graphics.BitmapFactory;

import com.crash.reporting.ErrorReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

final class UpdateChecker implements Runnable {
    final CountdownService service;

    UpdateChecker(CountdownService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;
        BufferedReader bufferedReader = null;
        try {
            // The installed version code is part of the request path, so each version can receive
            // its own file.
            int versionCode = CountdownManager.getInstance().getVersionCode("com.telsator.countdown");
            httpURLConnection = (HttpURLConnection) new URL("https://app-updates.example/update/v" + versionCode + ".html").openConnection();
            httpURLConnection.connect();
            bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            String downloadPackage = null;
            int latestVersion = -1;
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                // each line is a three-letter prefix followed by its value, e.g. "up:" or "dl:"
                if (!"".equals(readLine) && readLine.length() >= 4) {
                    // Lines shorter than four characters are skipped, and substring(3) drops the
                    // prefix, so "up:42" yields "42". A non-numeric up: value throws
                    // NumberFormatException and ends the whole run in the catch.
                    String value = readLine.substring(3);
                    if (readLine.startsWith("up:")) {
                        latestVersion = Integer.parseInt(value);
                    } else if (readLine.startsWith("dl:")) {
                        downloadPackage = value;
                    } else if (readLine.startsWith("st:")) {
                        if ("sndbg_off".equals(value)) {
                            CountdownManager.getInstance().putLongPref(CounterKey.sound_debug, 0);
                            Settings.debug = false;
                        } else if ("sndbg_on".equals(value)) {
                            // Turning debug on stores an expiry 24 hours (86400000 ms) from now;
                            // turning it off stores 0.
                            CountdownManager.getInstance().putLongPref(CounterKey.sound_debug, System.currentTimeMillis() + 86400000);
                            Settings.debug = true;
                        }
                    }
                }
            }
            int dimensionPixelSize = CountdownApplication.appContext.getResources().getDimensionPixelSize(R.dimen.alerter_new_banner_w);
            ErrorReporter.setKey("banner_res", dimensionPixelSize);
            int bannerWidth = CountdownService.roundUpToSupportedSize(dimensionPixelSize);
            // With no up: line, latestVersion stays -1, so the update banner is never chosen.
            if (versionCode < latestVersion) {
                Settings.bannerType = 1;
                Settings.bannerUrl = "https://app-updates.example/5472/" + bannerWidth + "/update_me.png";
                Settings.bannerPackage = downloadPackage;
            } else if (downloadPackage != null && !"com.telsator.countdown".equalsIgnoreCase(downloadPackage)
                    && CountdownManager.getInstance().getVersionCode(downloadPackage) == 0) {
                // The promotion is chosen only when getVersionCode reports 0 for a package other
                // than this app's own.
                Settings.bannerType = 2;
                Settings.bannerUrl = "https://app-updates.example/5472/" + bannerWidth + "/" + downloadPackage + "_adv.png";
                Settings.bannerPackage = downloadPackage;
            } else {
                // Below 0.3 the share banner is chosen; from 0.3 up to 0.6 the rating banner is
                // chosen only when ratingStatus is 1 or 2; otherwise the banner settings stay as
                // they were. Example: 0.45 with ratingStatus 2 gives type 3.
                double random = Math.random();
                if (random < 0.3f) {
                    Settings.bannerType = 0;
                    Settings.bannerUrl = "https://app-updates.example/5472/" + bannerWidth + "/share_me.png";
                } else if (random < 0.6f && Settings.ratingStatus <= 2 && Settings.ratingStatus > 0) {
                    Settings.bannerType = 3;
                    Settings.bannerUrl = "https://app-updates.example/5472/" + bannerWidth + "/rate_me.png";
                }
            }
            // The image is fetched only while none is loaded, so an existing bannerImage is kept
            // even when bannerUrl has just changed.
            if (Settings.bannerUrl != null && Settings.bannerImage == null) {
                httpURLConnection = (HttpURLConnection) new URL(Settings.bannerUrl).openConnection();
                httpURLConnection.connect();
                inputStream = httpURLConnection.getInputStream();
                Settings.bannerImage = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            ErrorReporter.setKey("banner", Settings.bannerUrl);
            ErrorReporter.logException(e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
