/*
 * Declares the ATO emergency watch as a started service with a static stop helper, and binding
 * always yields no binder.
 */
package com.company.AJAQUA;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** The ATO emergency watch, which MainActivity stops at start. */
public class AtoEmgWatchService extends Service {

    public static void stop(Context context) {
        // stopService on a service that is not running does nothing.
        context.stopService(new Intent(context, AtoEmgWatchService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
