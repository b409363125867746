package com.fenvilia.util;

import java.util.Arrays;

/**
 * Stand-in for the array helper of the Bixolon SDK (package-renamed, no artifact).
 */
public final class BXLUtility {

    public static byte[] copyOfRange(byte[] original, int from, int to) {
        return Arrays.copyOfRange(original, from, to);
    }
}
