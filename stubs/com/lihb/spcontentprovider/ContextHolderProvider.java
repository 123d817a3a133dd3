/*
 * Stand-in for the app author's SharedPreferences content provider library
 * (com.lihb.spcontentprovider), written for this app from its callers: a provider declared in the
 * manifest only so that it runs when the app starts and fills ContextHolder.context; it serves
 * no data.
 */
package com.lihb.spcontentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ContextHolderProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        ContextHolder.context = getContext().getApplicationContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
