/*
 * Host fix, not app code: Robolectric's own ShadowTabHost keeps tabs in a list of its own and
 * never builds their views (its tab specs too), so the FragmentTabHost of the bike profile would show no tabs and
 * never switch fragments. Registered in robolectric.properties, this empty shadow takes its place
 * and lets the framework's real TabHost run, as on a phone.
 */
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty body, so the real TabHost code runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
