package com.alvalor.meeter.creation;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

// Robolectric's TabHost shadow keeps tabs in a list and adds no indicator views, so SearchPlace_Activity's
// getTabWidget().getChildAt(i) is null. These let the real TabHost run.
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
