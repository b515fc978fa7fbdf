/*
 * Stand-in for the ad SDK's request (an ad service is not rebuilt): it keeps the test devices
 * that were added.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class c {

    /** The id that marks the emulator as a test device. */
    public static final String a = "TEST_EMULATOR";

    private final Set testDevices = new HashSet();

    public void b(final String testDevice) {
        testDevices.add(testDevice);
    }
}
