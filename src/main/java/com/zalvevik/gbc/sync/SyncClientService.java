/*
 * Receives Messenger requests on the main thread and turns them into sync setup, teardown,
 * download and progress-listener calls on SyncAdapterHelper. Enabling clears preferences, stores
 * the account name, registers one fixed account and schedules automatic and periodic syncs.
 * Disabling undoes those steps and clears preferences again.
 */
package com.zalvevik.gbc.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * A service that receives messages from internal components.
 */
public class SyncClientService extends Service {

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Codes are matched by number: 1 enables with the bundle's "account" string, 2
            // disables, 3 downloads the "name" entry, and 4 or 5 adds or removes the sender's
            // replyTo as a progress listener.
            switch (msg.what) {
                case 1:
                    enableSync(msg.getData().getString("account"));
                    break;
                case 2:
                    disableSync();
                    break;
                case 4:
                    SyncAdapterHelper.getInstance(getApplicationContext()).addProgressListener(
                            msg.replyTo);
                    break;
                case 3:
                    SyncAdapterHelper.getInstance(getApplicationContext()).download(
                            msg.getData().getString("name"));
                    break;
                case 5:
                    SyncAdapterHelper.getInstance(getApplicationContext()).removeProgressListener(
                            msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    /**
     * A new Account is built on each call, but always with the same name and type, so enable and
     * disable act on one account.
     */
    public static Account getAccount() {
        return new Account("default", "com.zalvevik.gbc");
    }

    void enableSync(String accountName) {
        // clear user data
        SyncAdapterHelper.getPreferences(this).edit().clear().putString("account", accountName).apply();

        // Create sync account
        Account account = getAccount();
        AccountManager accountManager = AccountManager.get(this);
        // The boolean result is ignored, so enabling again for an existing account still goes on
        // to set the sync flags.
        accountManager.addAccountExplicitly(account, null, null);
        ContentResolver.setIsSyncable(account, "com.zalvevik.gbc.sync.provider", 1);
        ContentResolver
                .setSyncAutomatically(account, "com.zalvevik.gbc.sync.provider", true);
        // The period is in seconds: 3600 * 2 = 7200, a sync every two hours.
        ContentResolver
                .addPeriodicSync(account, "com.zalvevik.gbc.sync.provider", Bundle.EMPTY,
                        3600 * 2);
    }

    void disableSync() {
        Account account = getAccount();

        // remove sync from this account
        ContentResolver.cancelSync(account, "com.zalvevik.gbc.sync.provider");
        ContentResolver.setIsSyncable(account, "com.zalvevik.gbc.sync.provider", 0);
        ContentResolver
                .setSyncAutomatically(account, "com.zalvevik.gbc.sync.provider", false);
        ContentResolver.removePeriodicSync(account, "com.zalvevik.gbc.sync.provider", Bundle.EMPTY);

        // remove sync account
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // removeAccountExplicitly is only available from API 22, so on older devices the
            // account stays registered with syncing switched off.
            AccountManager accountManager = AccountManager.get(this);
            accountManager.removeAccountExplicitly(account);
        }

        // clear user data
        SyncAdapterHelper.getPreferences(this).edit().clear().apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach this service only through the Messenger, so requests run one at a time on
        // the main looper.
        return messenger.getBinder();
    }

}
