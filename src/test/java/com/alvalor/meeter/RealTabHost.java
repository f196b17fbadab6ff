package com.alvalor.meeter;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

// Robolectric's own TabHost shadow finds the TabWidget only through an Activity context, while MyNewsFragment
// builds its FragmentTabHost on the application context as a device allows; these shadows (robolectric.properties)
// let TabHost run as is.
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * TabSpec also needs a shadow; it is empty so TabSpec's own code runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
