package sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zalvevik.gbc.sync.SyncClientService;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns sync on and off through SyncClientService. Messages sent before the service connects are
 * kept and sent once it does.
 */
public class SyncHelper implements ServiceConnection {

    private final Context context;
    private final List<Message> pending = new ArrayList<>();
    private Messenger service;

    public SyncHelper(Context context) {
        this.context = context;
        context.bindService(new Intent(context, SyncClientService.class), this,
                Context.BIND_AUTO_CREATE);
    }

    /** Sets up the sync account for the Google account of that name. */
    public void enable(String accountName) {
        // Code 1 carries the account name under "account" in its data bundle; code 2 carries
        // nothing.
        Message message = Message.obtain(null, 1);
        message.getData().putString("account", accountName);
        send(message);
    }

    /** Removes the sync account. */
    public void disable() {
        send(Message.obtain(null, 2));
    }

    public void release() {
        context.unbindService(this);
        // Cleared so that later sends are queued in pending instead of going to the unbound
        // service.
        service = null;
    }

    private void send(Message message) {
        if (service == null) {
            pending.add(message);
            return;
        }
        try {
            service.send(message);
        } catch (RemoteException e) {
            // A failed send is logged and dropped, not queued again.
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        // The service is set before the loop, so each send() here delivers instead of queueing
        // again.
        for (Message message : pending) {
            send(message);
        }
        pending.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Messages sent from now until the service reconnects wait in pending.
        service = null;
    }

}
