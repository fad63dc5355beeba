/*
 * Carries three options from the web page over the Capacitor bridge into MainActivity's static
 * fields. Pause stops rebinding when Wi-Fi changes, while hold and the suppress time decide when
 * the device's soft AP may be bound.
 */
package com.company.AJAQUA;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the page steer MainActivity's Wi-Fi binding. Its methods run on Capacitor's plugin thread,
 * which is why MainActivity's flags are volatile. A call without its option is rejected and leaves
 * the flag as it was.
 */
@CapacitorPlugin(name = "AjaquaSetup")
public class AjaquaSetupPlugin extends Plugin {

    @PluginMethod
    public void setPauseWifiBind(PluginCall call) {
        Boolean pause = call.getBoolean("pause");
        // An absent option, as with empty options {}, gives null here.
        if (pause == null) {
            call.reject("pause is required");
            return;
        }
        MainActivity.pauseWifiBind = pause;
        call.resolve();
    }

    @PluginMethod
    public void setHoldSoftApBind(PluginCall call) {
        Boolean hold = call.getBoolean("hold");
        if (hold == null) {
            call.reject("hold is required");
            return;
        }
        MainActivity.holdSoftApBind = hold;
        call.resolve();
    }

    /** Takes epoch milliseconds, as the page's Date.now() gives them. */
    @PluginMethod
    public void setSuppressSoftApBindUntil(PluginCall call) {
        // getLong answers null for numbers that fit an int, so any JSON number is taken here.
        Object until = call.getData().opt("until");
        // opt gives null for a missing key, so a missing until, a string or a boolean all fail
        // this check.
        if (!(until instanceof Number)) {
            call.reject("until is required");
            return;
        }
        // A past time such as 0 ends suppression at once, and longValue drops any fraction.
        MainActivity.suppressSoftApBindUntil = ((Number) until).longValue();
        call.resolve();
    }
}
