package gg.pelrerel.ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

/** Speaks for one party of the IPC protocol in tests (the game's recording activity or screen recording
 *  service, or a raw app): records what it receives, and sends to the game's IPCService. */
public class GamePeer extends Handler {
    public final List<IPCMessageFactory.MessageType> received = new ArrayList<>();
    public final List<Bundle> data = new ArrayList<>();
    /**
     * Sent as replyTo, so the service's answers come back to handleMessage.
     */
    public final Messenger messenger = new Messenger(this);
    private final Messenger service;

    public GamePeer(IBinder serviceBinder) {
        // On the main looper, so Robolectric's idle() delivers both the service's messages and the
        // replies.
        super(Looper.getMainLooper());
        service = new Messenger(serviceBinder);
    }

    /** Creates the game's IPCService and lets bindService reach it for the given package, as Android would. */
    public static IPCService bindableService(Intent bindIntent) {
        IPCService service = Robolectric.buildService(IPCService.class).create().get();
        // Robolectric returns this binder to any bindService call that matches bindIntent.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent, bindIntent.getComponent(), service.onBind(bindIntent));
        return service;
    }

    public static Intent gameIntent(String gamePackage) {
        return new Intent().setComponent(new ComponentName(gamePackage, IPCService.SERVICE_CLASS_NAME));
    }

    public void send(IPCMessageFactory.MessageType type, Bundle bundle) throws RemoteException {
        Message msg = type.buildMessage(bundle);
        msg.replyTo = messenger;
        service.send(msg);
        // Runs the service's handler and the replies now, so callers can assert right after send.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void handleMessage(Message msg) {
        received.add(IPCMessageFactory.MessageType.fromWhatId(msg.what));
        // Copied because a Message and its data are recycled once handleMessage returns.
        data.add(new Bundle(msg.getData()));
    }
}
