/*
 * Robolectric tests drive MainActivity through its real start-up and the Capacitor bridge, then
 * check the page load, back handling, the safe-area script, the notification channels and the
 * Wi-Fi binding rules. Networks are faked through the shadow ConnectivityManager, and network
 * callbacks are fired by hand with changed, so each test decides exactly when the activity sees a
 * network appear or vanish. Plugin options travel the way the page sends them: as a message on the
 * androidBridge interface, run on the bridge's plugin thread.
 */
package com.company.AJAQUA;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ConnectivityManager cm;
    private ShadowConnectivityManager networks;

    @Before
    public void setUp() {
        // These flags are static and outlive any activity, so without this reset one test's
        // settings would leak into the next.
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        MainActivity.suppressSoftApBindUntil = 0;
        cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        networks = shadowOf(cm);
        // The shadow starts with networks of its own; clearing them leaves only the networks each
        // test adds with wifi.
        networks.clearAllNetworks();
    }

    /** Job 1; it also prints what the start did, as the README's start command shows. */
    @Test
    public void startsThroughTheBridgeAndLoadsThePage() {
        // setup() runs create, start, post-create and resume, so the bridge, plugins and page load
        // are all in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        assertNotNull(activity.getBridge().getPlugin("AjaquaSetup"));
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());

        // These prints are for a person reading the run; nothing asserts on them.
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Safe-area script: " + shadowOf(webView).getLastEvaluatedJavascript());
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Channel: " + channel.getId() + " \"" + channel.getName() + "\", importance " + channel.getImportance());
        }
    }

    @Test
    public void backFollowsThePagesAnswer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Four answers in a row: the page handled back itself, no answer, then two toasts. The
        // assertions below hold that only one toast appears and the task is never moved to the
        // back.
        for (String answer : new String[] {"\"ok\"", null, "\"toast\"", "\"toast\""}) {
            back(activity).onReceiveValue(answer);
        }
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("한 번 더 누르면 종료됩니다", ShadowToast.getTextOfLatestToast());

        // The exit answer is given after the activity has been paused and resumed again.
        controller.pause().resume();
        back(activity).onReceiveValue("\"exit\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void safeAreaInsetsReachThePageInDp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // xxhdpi is 3 px per dp, so the 72 px status bar becomes 24 dp on top and the 144 px
        // navigation bar becomes 48 dp at the bottom.
        activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 144)).build());
        String script = lastScript(activity);
        assertTrue(script, script.contains("'--safe-area-inset-top','24px'") && script.contains("'--safe-area-inset-bottom','48px'"));
        // On API 35 and up the page loses the pre-15 class.
        assertTrue(script.contains("classList.remove('android-pre15')"));
    }

    @Test
    public void safeAreaInsetsAreZeroBelowApi35() {
        // Faking API 34 sends the activity down the older path, where both insets go out as 0px
        // and the pre-15 class is added.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        String script = lastScript(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(script, script.contains("'--safe-area-inset-top','0px'") && script.contains("'--safe-area-inset-bottom','0px'"));
        assertTrue(script.contains("classList.add('android-pre15')"));
    }

    @Test
    public void startMakesTheChannelsAndStopsTheAtoWatch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(AjaquaFirebaseMessagingService.DEFAULT_CHANNEL).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(AjaquaFirebaseMessagingService.ATO_EMG_CHANNEL).getImportance());
        // The shadow application records each stopService intent, so this reads the stop that
        // start-up sent.
        assertEquals(AtoEmgWatchService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bindsTheFirstWifiWithInternetUnlessThePagePausesIt() {
        // Network 1 is Wi-Fi without internet and is passed over; network 2 has internet and is
        // the one expected to be bound.
        wifi(1, false, null);
        Network home = wifi(2, true, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(home, cm.getBoundNetworkForProcess());

        // With pause set, losing home and gaining office must not move the binding.
        assertTrue(call(activity, "setPauseWifiBind", "{\"pause\":true}").contains("\"success\":true"));
        networks.removeNetwork(home);
        Network office = wifi(3, true, null);
        changed(office, false);
        // Empty options are rejected, so pause stays true and the binding stays on home even
        // though home is gone.
        assertTrue(call(activity, "setPauseWifiBind", "{}").contains("\"success\":false"));
        changed(office, true);
        assertEquals(home, cm.getBoundNetworkForProcess());

        // Once the pause is lifted, the next available Wi-Fi with internet is bound.
        call(activity, "setPauseWifiBind", "{\"pause\":false}");
        changed(office, true);
        assertEquals(office, cm.getBoundNetworkForProcess());
    }

    @Test
    public void softApHoldBindsTheDeviceNetworkOnceItsSuppressTimePasses() {
        Network home = wifi(1, true, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        call(activity, "setHoldSoftApBind", "{\"hold\":true}");
        // Suppression runs 60 seconds past now, so the soft AP must not be bound yet.
        call(activity, "setSuppressSoftApBindUntil", "{\"until\":" + (System.currentTimeMillis() + 60000) + "}");
        Network device = wifi(2, false, "192.168.4.2/24");
        changed(device, true);
        assertEquals(home, cm.getBoundNetworkForProcess());

        // An until of 0 lies in the past, so the same callback now binds the device network.
        call(activity, "setSuppressSoftApBindUntil", "{\"until\":0}");
        changed(device, true);
        assertEquals(device, cm.getBoundNetworkForProcess());

        networks.removeNetwork(device);
        networks.removeNetwork(home);
        // With only a plain Wi-Fi left, having neither internet nor that address, it is still
        // bound while hold is set.
        Network only = wifi(3, false, null);
        changed(only, true);
        assertEquals(only, cm.getBoundNetworkForProcess());

        networks.removeNetwork(only);
        changed(only, false);
        // Losing the held network clears hold.
        assertFalse(MainActivity.holdSoftApBind);
        changed(wifi(4, false, "192.168.4.2/24"), true);
        // With hold off, a new device-address Wi-Fi is not bound, and the process stays bound to
        // the lost network.
        assertEquals(only, cm.getBoundNetworkForProcess());
    }

    @Test
    public void leavingUnregistersAndUnbinds() {
        wifi(1, true, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(cm.getBoundNetworkForProcess());
        controller.destroy();
        // Destroying the activity must unregister every network callback and clear the process
        // binding.
        assertTrue(networks.getNetworkCallbacks().isEmpty());
        assertNull(cm.getBoundNetworkForProcess());
    }

    private ValueCallback<String> back(MainActivity activity) {
        // Running the main looper's pending work first means the callback captured afterwards
        // belongs to this press.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The returned callback stands in for the page's reply to the back script; a test feeds it
        // the answer string.
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback();
    }

    private String lastScript(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** Calls the plugin as the page does and returns the bridge's answer. */
    private String call(MainActivity activity, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"AjaquaSetup\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        // Bridge keeps its plugin thread in a private field, read here by reflection. Idling that
        // looper runs the plugin method, and lastScript then drains the main looper to catch the
        // bridge's reply script.
        HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
        shadowOf(plugins.getLooper()).idle();
        return lastScript(activity);
    }

    /**
     * Builds a Wi-Fi network, adding the internet capability and a link address only when asked,
     * and registers it with the shadow.
     */
    private Network wifi(int id, boolean internet, String address) {
        Network network = ShadowNetwork.newInstance(id);
        networks.addNetwork(network, null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        networks.setNetworkCapabilities(network, caps);
        if (address != null) {
            LinkProperties lp = new LinkProperties();
            lp.addLinkAddress(new LinkAddress(address));
            networks.setLinkProperties(network, lp);
        }
        return network;
    }

    /**
     * Delivers the change to every registered callback, as the system would to each listener.
     */
    private void changed(Network network, boolean available) {
        for (ConnectivityManager.NetworkCallback callback : networks.getNetworkCallbacks()) {
            if (available) callback.onAvailable(network); else callback.onLost(network);
        }
    }
}
