package com.zalvovan.signinwithapple;

public final class BuildConfig {
}
