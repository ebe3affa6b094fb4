/*
 * Holds only a singleton instance, with no state or behaviour.
 */
package com.zalvovan.signinwithapple;

public final class SiwaResult {
    public static final SiwaResult instance = new SiwaResult();

    private SiwaResult() {
    }
}
