/*
 * Runs library setup when the hosting process creates this content provider. onCreate sets up the
 * reflection helper, then the RenderFilter singleton, both with the provider's context, and then
 * logs. The query and change methods do no work and return 0 or null, so the provider serves only
 * as a startup hook.
 */
package com.alnovia.renderfilter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import renderfilter.RenderFilter;

import util.ReflectionUtils;

public class InitializationProvider extends ContentProvider {
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // ReflectionUtils is initialised before RenderFilter.init, which keeps this order.
        ReflectionUtils.init(getContext());
        RenderFilter.getInstance().init(getContext());

        Log.d("RenderFilter", "RenderFilter installed");
        // Returning true tells the framework that the provider loaded; the setup calls above throw
        // rather than return a failure flag.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
