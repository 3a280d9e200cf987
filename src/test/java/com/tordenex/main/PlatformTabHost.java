package com.tordenex.main;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's TabHost shadow keeps tab specs to itself and never puts a text tab's indicator
 * into the TabWidget, so screens that style their tab titles (the book overview, the enrichment
 * filter) find no tab views. With this shadow (and PlatformTabSpec), TabHost runs the platform's
 * own code: @Config(shadows = {PlatformTabHost.class, PlatformTabHost.PlatformTabSpec.class}).
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {

    /** Lets TabSpec keep its indicator and content as the platform does. */
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }
}
