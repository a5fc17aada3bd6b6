/*
 * Stand-in for the device: under Robolectric the Visualizer reports no capture size range and a
 * max capture rate of 0, which a real device never does. This shadow answers as a device does and
 * keeps the rest of Robolectric's ShadowVisualizer. It is registered for every run through
 * src/test/resources/robolectric.properties.
 */
package com.velrazo.musicplayer.stubs;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Both answers are fixed here; Android's Visualizer asks the device for them.
 */
@Implements( Visualizer.class )
public class ShadowDeviceVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] { 128, 1024 };
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
