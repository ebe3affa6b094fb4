package com.zalvovan.log;

public final class BuildConfig {
}
