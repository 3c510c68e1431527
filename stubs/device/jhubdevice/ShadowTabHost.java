package jhubdevice;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the device's part (stubs/device): the platform's TabHost, as a device runs it.
 * Robolectric's own shadow keeps each tab's spec aside, adds its indicator to the TabHost rather
 * than to its TabWidget and never shows a tab's content. This shadow and its TabSpec shadow
 * implement nothing, so that the platform's own TabHost and TabSpec code runs: indicators go into
 * the TabWidget, and the current tab's content (a view, or an Intent started through the group's
 * LocalActivityManager, see ShadowLocalActivityManager) goes into the tab content frame.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

	/** The platform's TabSpec: indicator and content strategies as the TabHost reads them. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}
}
