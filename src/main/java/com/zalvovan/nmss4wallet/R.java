package com.zalvovan.nmss4wallet;

public final class R {
    private R() {
    }
}
