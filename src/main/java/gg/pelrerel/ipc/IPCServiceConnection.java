/*
 * Binds to IPCService, either in this app by class or in another package by name, and keeps the
 * Messenger the service hands back. A bind call starts the connection, and the system later calls
 * onServiceConnected, which stores the Messenger, sets the bound flag and notifies the optional
 * listener. The Messenger and the bound flag are the shared state: getMessenger returns null until
 * that callback has run. onServiceDisconnected and unbindFromService both clear the Messenger and
 * the flag.
 */
package gg.pelrerel.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

public class IPCServiceConnection implements ServiceConnection {
    private static final String TAG = "IPCServiceConnection";
    /**
     * May be null; the connection callbacks then only log.
     */
    private final IPCServiceConnectionListener serviceConnectionListener;
    private Messenger ipcServiceMessenger;
    private boolean boundToService = false;

    public IPCServiceConnection(final IPCServiceConnectionListener serviceConnectionListener) {
        this.serviceConnectionListener = serviceConnectionListener;
    }

    private Intent getInternalServiceBindIntent(final Context applicationContext) {
        Intent intent = new Intent();
        intent.setClass(applicationContext, IPCService.class);
        return intent;
    }

    /**
     * Targets the service by package and class name, so it can reach an IPCService in another
     * installed package.
     */
    private Intent getServiceBindIntent(final String antidotePackageName) {
        Intent intent = new Intent();
        intent.setClassName(antidotePackageName, IPCService.SERVICE_CLASS_NAME);
        return intent;
    }

    public void bindToInternalService(Context context) {
        if (boundToService) {
            Logger.d(TAG, "Already bound to service.");
        } else {
            // BIND_AUTO_CREATE starts the service if it is not running. A true result means only
            // that binding began; the Messenger arrives later in onServiceConnected.
            boolean succeeded = context.bindService(this.getInternalServiceBindIntent(context), this, Context.BIND_AUTO_CREATE);
            if (!succeeded) {
                this.unbindFromService(context);
                Logger.d(TAG, "Couldn't bind to service.");
            } else {
                Logger.d(TAG, "Bound to service.");
            }
        }
    }

    public void bindToService(Context context, String antidotePackageName) {
        if (boundToService) {
            Logger.d(TAG, "Already bound to service.");
        } else {
            boolean succeeded = context.bindService(this.getServiceBindIntent(antidotePackageName), this, Context.BIND_AUTO_CREATE);
            if (!succeeded) {
                this.unbindFromService(context);
                Logger.d(TAG, "Couldn't bind to service.");
            } else {
                Logger.d(TAG, "Bound to service.");
            }
        }
    }

    public Messenger getMessenger() {
        return this.ipcServiceMessenger;
    }

    public boolean isBoundToService() {
        return this.boundToService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A second connection while a Messenger is still held is rejected, so
        // onServiceDisconnected or unbindFromService must clear the old one first.
        if (this.ipcServiceMessenger != null) {
            throw new IllegalStateException("Already bound to service.");
        }
        this.ipcServiceMessenger = new Messenger(service);
        this.boundToService = true;
        if (this.serviceConnectionListener != null) {
            this.serviceConnectionListener.onIPCServiceConnected();
            Logger.d(TAG, "Service connected.");
        } else {
            Logger.d(TAG, "Service connected. No listener.");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The system calls this when the service connection is lost, not on an explicit unbind. A
        // later reconnection goes through onServiceConnected again.
        this.ipcServiceMessenger = null;
        this.boundToService = false;
        if (this.serviceConnectionListener != null) {
            this.serviceConnectionListener.onIPCServiceDisconnected();
            Logger.d(TAG, "Service disconnected.");
        } else {
            Logger.d(TAG, "Service disconnected. No listener.");
        }
    }

    /**
     * Acts only once onServiceConnected has set the flag. The state is cleared here because
     * Android does not call onServiceDisconnected after unbindService, so the listener is not
     * notified either.
     */
    public void unbindFromService(Context context) {
        if (this.boundToService) {
            context.unbindService(this);
            this.ipcServiceMessenger = null;
            this.boundToService = false;
        }
    }

    /**
     * Callbacks run from the connection callbacks above, after the Messenger and flag have been
     * updated.
     */
    public interface IPCServiceConnectionListener {
        void onIPCServiceConnected();

        void onIPCServiceDisconnected();
    }
}
