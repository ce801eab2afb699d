/*
 * Tests IPCService's ping timeout and IPCServiceConnection's binding. Robolectric's main looper is
 * driven by hand so that timed messages fire on demand, and GamePeer stands in for the remote app,
 * recording each message type it receives.
 */
package gg.pelrerel.ipc;

import static gg.pelrerel.ipc.IPCMessageFactory.MessageType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPCServiceTest {
    /**
     * One ping interval as a Duration, so the looper can be advanced by whole multiples of it.
     */
    private static final Duration PING = Duration.ofMillis(IPCService.PING_FREQUENCY_MILLISECONDS);

    @Test
    public void appThatStopsAnsweringPingsIsDroppedAndServiceStops() throws Exception {
        Intent intent = GamePeer.gameIntent("com.example.game");
        IPCService service = GamePeer.bindableService(intent);
        GamePeer app = new GamePeer(service.onBind(intent));
        app.send(ACTION_REGISTER_ANTIDOTE_APP, new IPCMessageFactory.AntidoteAppRegistrationMessage(1, "s1").toBundle());

        // The peer records messages but never replies, so after two intervals it has received the
        // registration answer and two pings, and the service is still running.
        shadowOf(Looper.getMainLooper()).idleFor(PING.multipliedBy(2));
        assertEquals(List.of(EVENT_ANTIDOTE_APP_REGISTERED, ACTION_PING, ACTION_PING), app.received);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A third interval without any reply makes the service drop the app and stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(PING);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bindToInternalServiceHandsOverItsMessenger() {
        Context context = RuntimeEnvironment.getApplication();
        IPCService service = GamePeer.bindableService(new Intent().setComponent(new ComponentName(context, IPCService.class)));
        boolean[] connected = {false};
        IPCServiceConnection connection = new IPCServiceConnection(new IPCServiceConnection.IPCServiceConnectionListener() {
            @Override
            public void onIPCServiceConnected() {
                connected[0] = true;
            }

            @Override
            public void onIPCServiceDisconnected() {
            }
        });
        // The binding is answered through the main looper, so the listener only sees the
        // connection after the idle below.
        connection.bindToInternalService(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected[0]);
        assertSame(service.onBind(null), connection.getMessenger().getBinder());
    }
}
