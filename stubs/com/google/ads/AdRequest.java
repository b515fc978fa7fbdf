/*
 * Stand-in for the ad SDK's request (an ad service is not rebuilt): it keeps the test devices
 * that were added.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

    /** The id that marks the emulator as a test device. */
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    private final Set testDevices = new HashSet();

    public void addTestDevice(final String testDevice) {
        testDevices.add(testDevice);
    }
}
