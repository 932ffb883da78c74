/*
 * Gives binding clients the sync adapter binder held by the application-wide SyncAdapterHelper
 * instance.
 */
package com.zalvevik.gbc.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return SyncAdapterHelper.getInstance(getApplicationContext()).getSyncAdapterBinder();
    }

}
