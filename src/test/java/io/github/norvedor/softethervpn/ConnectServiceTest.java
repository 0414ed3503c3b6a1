/*
 * Checks what ConnectService does when its task is removed, and that it starts sticky. connectVpn
 * sets the VPN state through Robolectric's ConnectivityManager shadow, which is what
 * VpnEnvironment.isVpnActive reads. removeTask records eight commands, posts notification 1, sets
 * the state and removes the task. It returns the commands that ran, in the order they ran. The
 * test compares three cases: a connected VPN at the default SDK, a disconnected VPN, and a
 * connected VPN at KitKat.
 */
package io.github.norvedor.softethervpn;

import static io.tables.LookupTables.lookupString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {

    /**
     * Sets both the state and the detailed state, because NetworkInfo.isConnected looks at the
     * state; TYPE_VPN is passed with subtype 0 and isAvailable true.
     */
    static void connectVpn(Context context, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_VPN,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_VPN, 0, true, state));
    }

    /** Removes the app's task with the VPN in the given state and tells which commands ran. */
    private static List<String> removeTask(ConnectService service, boolean vpn) throws Exception {
        // Every command that can run on removal is recorded, so the returned list shows both which
        // of them ran and in what order.
        String[] commands = {lookupString(69), lookupString(70) + 11000, lookupString(71) + 11000,
                lookupString(72) + 11000 + lookupString(73), lookupString(74) + 11000, lookupString(75) + 11000,
                lookupString(76), lookupString(77)};
        File record = Shells.record(service.getFilesDir().getAbsolutePath() + lookupString(81), commands);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted first, so that finding none afterwards shows that
        // onTaskRemoved cancelled it.
        notifications.notify(1, new Notification());
        connectVpn(service, vpn);

        service.onTaskRemoved(new Intent());

        assertNull(shadowOf(notifications).getNotification(1));
        return Shells.recorded(record);
    }

    @Test
    public void taskRemovalStopsTheClientAndUndoesTheRoutingOfTheDevice() throws Exception {
        ConnectService service = Robolectric.buildService(ConnectService.class).create().get();
        // START_STICKY asks the system to recreate the service if its process is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));

        assertEquals(Arrays.asList(lookupString(69), lookupString(70) + 11000, lookupString(71) + 11000,
                lookupString(72) + 11000 + lookupString(73), lookupString(74) + 11000, lookupString(75) + 11000),
                removeTask(service, true));
        // With the VPN disconnected, only the first and the last of the eight commands run.
        assertEquals(Arrays.asList(lookupString(69), lookupString(77)), removeTask(service, false));

        int sdk = Build.VERSION.SDK_INT;
        // At KitKat both VpnEnvironment checks are true, since it is at least KitKat and below
        // Lollipop; only the first and the seventh command are expected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            assertEquals(Arrays.asList(lookupString(69), lookupString(76)), removeTask(service, true));
        } finally {
            // Restored in finally, so a failed assertion does not leave the lowered SDK for later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
