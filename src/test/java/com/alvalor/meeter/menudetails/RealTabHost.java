package com.alvalor.meeter.menudetails;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

// Robolectric's own TabHost shadow keeps tabs in a list and finds the TabWidget only through an Activity context,
// so a FragmentTabHost built on the application context (MyNewsFragment) has none. These let the real TabHost run.
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
