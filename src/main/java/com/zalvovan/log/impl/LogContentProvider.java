/*
 * Content provider that serves no data: every query and change method, and getType, throws
 * UnsupportedOperationException. Android creates it during app startup, and onCreate uses that to
 * store the application context in ActivityManager2. It then schedules the foreground-gated app
 * open log through AppOpenLogManager.
 */
package com.zalvovan.log.impl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.auth.ActivityManager2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LogContentProvider extends ContentProvider {
    private static final String TAG = LogContentProvider.class.getName();
    public static final LogContentProvider.Companion companion = new LogContentProvider.Companion(null);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {

        Log.d("LCP", "init");

        // getContext() can be null; in that case null is stored, and AppOpenLogManager later only
        // logs a warning instead of sending.
        Context applicationContext = this.getContext();
        if(applicationContext != null) {
            applicationContext = applicationContext.getApplicationContext();
        } else {
            applicationContext = null;
        }

        ActivityManager2.getInstance().setApplicationContext(applicationContext);

        new Thread();

        // First use of AppOpenLogManager.instance here runs its static configuration setup; the
        // app open log is then checked 500 ms later, when the foreground state has had time to
        // settle.
        AppOpenLogManager.instance.sendAppOpenLogWhenForeground(500L);

        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
