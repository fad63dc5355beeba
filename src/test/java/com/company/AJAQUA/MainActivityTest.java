package com.company.AJAQUA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Job 1; it also prints what the start did, as the README's start command shows. */
    @Test
    public void startsThroughTheBridgeAndLoadsThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        assertNotNull(activity.getBridge().getPlugin("AjaquaSetup"));
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());

        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Safe-area script: " + shadowOf(webView).getLastEvaluatedJavascript());
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Channel: " + channel.getId() + " \"" + channel.getName() + "\", importance " + channel.getImportance());
        }
    }
}
