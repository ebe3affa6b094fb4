package com.zalvovan.googlesignin;

public final class BuildConfig {
}
