/*
 * Hosts a Capacitor web view and adds three native behaviours to it. Back presses are handed to a
 * page function whose answer decides whether the app moves to the background, shows a toast or
 * does nothing. The process is bound to a Wi-Fi network: a soft access point while holdSoftApBind
 * is set, otherwise the first Wi-Fi network with internet. Status and navigation bar heights are
 * pushed into CSS variables. The static flags are package-visible, so code outside the activity
 * can steer binding, and onCreate, Wi-Fi callbacks and onResume each rerun it.
 */
package com.company.AJAQUA;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Stops only the internet Wi-Fi fallback in bindPreferredWifi; a held soft-AP binding still
     * applies while this is true.
     */
    static volatile boolean pauseWifiBind = false;
    static volatile boolean holdSoftApBind = false;
    /**
     * Epoch milliseconds compared with System.currentTimeMillis; until this time passes,
     * holdSoftApBind is ignored but left set.
     */
    static volatile long suppressSoftApBindUntil = 0;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback wifiBindCallback;

    private OnBackPressedCallback backCallback;
    private long lastRootBackToastMs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Capacitor requires plugins to be registered before super.onCreate builds the bridge.
        registerPlugin(AjaquaSetupPlugin.class);
        super.onCreate(savedInstanceState);
// Any exception from these two calls is swallowed so startup continues.
try {
  AjaquaFirebaseMessagingService.ensureChannels(this);
  AtoEmgWatchService.stop(this);
} catch(Exception ignored) {}

        startWifiPreferBinding();
        applyNavBarInsetToWeb();
        // Enabled from construction, so this callback consumes back presses and the default
        // finish-on-back never runs.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Bridge bridge = getBridge();
                WebView wv = (bridge != null) ? bridge.getWebView() : null;
                if (wv == null) return;

                // Evaluates to the page handler's return value, or 'ok' when no handler exists or
                // it throws; only 'exit' and 'toast' trigger native action.
                String js =
                  "(function(){" +
                  "try{" +
                  "if(typeof window.__ajaquaOnBack==='function'){" +
                  "return window.__ajaquaOnBack();"+
                  "}" +
                  "return 'ok';" +
                  "}catch(e){return 'ok';}" +
                  "})()";

                wv.evaluateJavascript(js, (result) -> {
                    String r = "";
                    // evaluateJavascript returns a JSON-encoded value such as "\"exit\"", so
                    // quotes are stripped; a null result becomes empty and does nothing.
                    if (result != null) r = result.replaceAll("\"", "").trim();
                    if ("exit".equals(r)) {
                        moveTaskToBack(true);
                        return;
                    }
                    if ("toast".equals(r)) {
                        // Throttles the toast to one per 1500 ms: presses at 0, 1000 and 1600 ms
                        // show it at 0 and 1600 only.
                        long now = System.currentTimeMillis();
                        if (now - lastRootBackToastMs > 1500) {
                            lastRootBackToastMs = now;
                            Toast.makeText(MainActivity.this, "한 번 더 누르면 종료됩니다", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                });
            }
        };
        getOnBackPressedDispatcher().addCallback(backCallback);
    }

    /**
     * Returns the first Wi-Fi network holding an address starting 192.168.4.; otherwise the sole
     * Wi-Fi network when exactly one exists; otherwise null, also on any exception.
     */
    private Network findSoftApNetwork() {
        if (connectivityManager == null) return null;
        try {
            Network offlineWifi = null;
            Network wifi = null;
            int wifiCount = 0;
            for (Network net : connectivityManager.getAllNetworks()) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
                if (caps == null) continue;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    wifiCount++;
                    wifi = net;
                    LinkProperties lp = connectivityManager.getLinkProperties(net);
                    if (lp != null) {
                        for (LinkAddress la : lp.getLinkAddresses()) {
                            String addr = la.getAddress().getHostAddress();
                            if (addr != null && addr.startsWith("192.168.4.")) return net;
                        }
                    }
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        offlineWifi = net;
                    }
                }
            }
            // With wifiCount of 1 this and the next check return the same network, since
            // offlineWifi can only be that one.
            if (offlineWifi != null && wifiCount == 1) return offlineWifi;
            if (wifiCount == 1 && wifi != null) return wifi;
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void bindPreferredWifi() {
        if (connectivityManager == null) return;
        try {
            long now = System.currentTimeMillis();
            // A soft-AP hold is honoured only once the suppression window has ended; if no soft AP
            // is found the hold is cleared, so later calls use the fallback below.
            if (holdSoftApBind && now >= suppressSoftApBindUntil) {
                Network softAp = findSoftApNetwork();
                if (softAp != null) {
                    connectivityManager.bindProcessToNetwork(softAp);
                    return;
                }

                holdSoftApBind = false;
            }
            if (pauseWifiBind) return;

            // Binds the first Wi-Fi network with internet in getAllNetworks order; if none
            // qualifies, the current binding is left unchanged.
            for (Network net : connectivityManager.getAllNetworks()) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
                if (caps == null) continue;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    connectivityManager.bindProcessToNetwork(net);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void startWifiPreferBinding() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        // Limited to Wi-Fi, so only Wi-Fi networks appearing or disappearing trigger a rebind.
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        wifiBindCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                bindPreferredWifi();
            }

            @Override
            public void onLost(Network network) {
                bindPreferredWifi();
            }
        };

        try {
            connectivityManager.registerNetworkCallback(req, wifiBindCallback);
            // Initial bind covers a Wi-Fi network that was already connected before registration.
            bindPreferredWifi();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        if (connectivityManager != null && wifiBindCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(wifiBindCallback);
            } catch (Exception ignored) {
            }
            try {
                // Passing null clears the process binding so later traffic uses the system default
                // network.
                connectivityManager.bindProcessToNetwork(null);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    private void applyNavBarInsetToWeb() {
        final View root = findViewById(android.R.id.content);
        if (root == null) return;

        // The insets listener needs API 30; older versions push zeros once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                int top = insets.getInsets(WindowInsets.Type.statusBars()).top;
                int bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                pushSafeAreaInsets(top, bottom);
                return insets;
            });
            root.requestApplyInsets();
        } else {
            pushSafeAreaInsets(0, 0);
        }

        // Two delayed calls reread the current root window insets at 400 and 1200 ms, independent
        // of the listener.
        root.postDelayed(this::reapplyNavBarInset, 400);
        root.postDelayed(this::reapplyNavBarInset, 1200);
    }

    private void reapplyNavBarInset() {
        final View root = findViewById(android.R.id.content);
        if (root == null) return;

        int top = 0;
        int bottom = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets w = root.getRootWindowInsets();
            if (w != null) {
                top = w.getInsets(WindowInsets.Type.statusBars()).top;
                bottom = w.getInsets(WindowInsets.Type.navigationBars()).bottom;
            }
        }

        pushSafeAreaInsets(top, bottom);
    }

    private void pushSafeAreaInsets(int top, int bottom) {
        // Converts pixels to dp, with density floored at 0.5 to avoid division by zero; for
        // example 63 px at density 2.625 gives 24 dp.
        float density = getResources().getDisplayMetrics().density;
        int topDp = Math.round(top / Math.max(density, 0.5f));
        int bottomDp = Math.round(bottom / Math.max(density, 0.5f));
        // Below API 35 both insets are forced to 0 and the android-pre15 class is added, so page
        // CSS can tell the cases apart; on 35 and above the class is removed.
        boolean pre15 = Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM;
        if (pre15) {
            topDp = 0;
            bottomDp = 0;
        }

        Bridge b = getBridge();
        WebView wv = (b != null) ? b.getWebView() : null;
        if (wv == null) return;

        String js =
                "(function(){try{" +
                "var d=document.documentElement;" +
                "d.style.setProperty('--safe-area-inset-top','"+topDp+"px');" +
                "d.style.setProperty('--safe-area-inset-bottom','"+bottomDp+"px');" +
                (pre15
                        ? "d.classList.add('android-pre15');"
                        : "d.classList.remove('android-pre15');") +
                "}catch(e){}})();";
        // Posted to the web view so the script runs on its thread.
        wv.post(() -> wv.evaluateJavascript(js, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-register so this callback is the most recently added back handler.
        if (backCallback != null) {
            backCallback.remove();
            getOnBackPressedDispatcher().addCallback(backCallback);
        }
        // Network and insets may have changed while paused, so both are recomputed on each resume.
        bindPreferredWifi();
        reapplyNavBarInset();
    }
}
