/*
 * Creates the app's two notification channels through one static method: a default-importance
 * channel whose id the manifest hands to Firebase, and a high-importance channel for ATO emergency
 * alarms. The service itself overrides nothing.
 */
package com.company.AJAQUA;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives Firebase messages; the manifest names DEFAULT_CHANNEL as Firebase's default channel.
 */
public class AjaquaFirebaseMessagingService extends FirebaseMessagingService {
    static final String DEFAULT_CHANNEL = "ajaqua_default";
    /**
     * High importance lets posts on this channel show as heads-up alerts.
     */
    static final String ATO_EMG_CHANNEL = "ato_emg";

    /** Creates the app's notification channels; creating one that exists changes nothing. */
    public static void ensureChannels(Context context) {
        // Channels exist only from Android 8.0 (API 26), so older versions need nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(
                DEFAULT_CHANNEL, "기본 알림", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel(
                ATO_EMG_CHANNEL, "ATO 긴급 알람", NotificationManager.IMPORTANCE_HIGH));
    }
}
