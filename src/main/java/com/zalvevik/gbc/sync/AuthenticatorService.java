package com.zalvevik.gbc.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import auth.SyncAuthHelper;

/**
 * A service that returns the binder of the account authenticator.
 */
public class AuthenticatorService extends Service {

    private SyncAuthHelper authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        // The authenticator is built in onCreate, which the framework runs before onBind, so this
        // never sees a null field.
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new SyncAuthHelper(this);
    }

}
