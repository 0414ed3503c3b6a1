package io.github.norvedor.softethervpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Tells which routing the device uses and whether a VPN is connected, so that the set-up and the
 * clean-up run the commands that match it.
 */
public final class VpnEnvironment {

    /** The platform routes through ip rules and per-network tables, as Android does from 4.4 on. */
    public static boolean usesPolicyRouting(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** The device steers traffic with forwarding rules, as Android did before Lollipop's per-network tables. */
    public static boolean usesForwardingRules(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** The system reports a connected network with VPN transport. */
    public static boolean isVpnActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo vpn = manager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        return vpn != null && vpn.isConnected();
    }
}
