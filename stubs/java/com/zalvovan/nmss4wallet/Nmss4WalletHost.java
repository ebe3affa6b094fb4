// Part of the stand-in for libnmss4wallet (stubs/libnmss4wallet), the native security module that
// Nmss4WalletSa loads: the host's side of it. On a device the module itself finds tampering and
// reports it through the callback that Nmss4WalletSa.Init handed it; here nothing is found by itself,
// and a test or the start delivers such a report with report(code, desc). license() and userId() read
// back what the app handed the module.
package com.zalvovan.nmss4wallet;

public final class Nmss4WalletHost {

    static {
        // the library is the one Nmss4WalletSa loads, in the same class loader
        System.loadLibrary("nmss4wallet");
    }

    private Nmss4WalletHost() {
    }

    /** Delivers a detection report through the kept callback; false when no Init is open (before Init, after Close). */
    public static native boolean report(int code, String desc);

    /** The licence given to the open Init, else null. */
    public static native String license();

    /** The user id last given to SetUserId. */
    public static native String userId();
}
