/*
 * Declares a Service with no behavior, whose onBind returns null so clients cannot bind to it.
 */
package com.valtavo.app.Utility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LocationTrack extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
