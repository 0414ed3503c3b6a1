/*
 * Checks under Robolectric that VpnEnvironment's routing choices follow the platform API level,
 * and that its VPN check follows connections made through ConnectServiceTest. The first test
 * overwrites Build.VERSION.SDK_INT for each case and then restores it.
 */
package io.github.norvedor.softethervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnEnvironmentTest {

    @Test
    public void routingFollowsThePlatformVersion() {
        Context context = RuntimeEnvironment.getApplication();
        // Saved so that the finally block can put it back; without that, later tests would see
        // LOLLIPOP.
        int sdk = Build.VERSION.SDK_INT;
        // Each row holds an API level, then the expected policy routing and forwarding rules as 1
        // or 0; KITKAT expects both.
        int[][] cases = {
                {Build.VERSION_CODES.JELLY_BEAN_MR2, 0, 1},
                {Build.VERSION_CODES.KITKAT, 1, 1},
                {Build.VERSION_CODES.LOLLIPOP, 1, 0}};
        try {
            for (int[] platform : cases) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", platform[0]);
                assertEquals("policy routing on " + platform[0], platform[1] == 1, VpnEnvironment.usesPolicyRouting(context));
                assertEquals("forwarding rules on " + platform[0], platform[2] == 1, VpnEnvironment.usesForwardingRules(context));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aVpnIsActiveOnlyWhileConnected() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(VpnEnvironment.isVpnActive(context));
        // The true and false calls bracket the only span in which the check must pass.
        ConnectServiceTest.connectVpn(context, true);
        assertTrue(VpnEnvironment.isVpnActive(context));
        ConnectServiceTest.connectVpn(context, false);
        assertFalse(VpnEnvironment.isVpnActive(context));
    }
}
