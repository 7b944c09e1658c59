/*
 * Reads and writes groups in the cache provider's neighbor_group table as Gson JSON, with the
 * group's id as item_id. Reading queries the provider and parses the first matching row. Writing
 * goes through the provider's FUNCTION_CACHE call, which swaps out the rows that match a selection
 * for new values. The same item_id selection is used both ways, so a group is found under the id
 * it was stored with.
 */
package com.taltevo.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.google.gson.Gson;
import com.taltevo.android.cache.provider.CacheProvider;
import com.taltevo.android.cache.provider.CacheProvider.CacheUri;
import com.taltevo.rest.group.GroupDTO;

/**
 * Groups cached as Gson JSON in the cache provider's neighbor_group table, keyed by item_id.
 */
public class GroupCacheSupport {

    private static final Gson GSON = new Gson();
    /**
     * Shared by the read and the replace, so both pick rows by the same item_id.
     */
    private static final String SELECTION_GROUP = "item_id=?";

    /**
     * The cached group, or null when the current user has none cached under that id.
     */
    public static GroupDTO getByGroupId(Context context, long groupId) {
        Cursor cursor = context.getContentResolver().query(CacheUri.CONTENT_NGROUP, new String[] {"json"},
                SELECTION_GROUP, new String[] {String.valueOf(groupId)}, null);
        // The resolver can hand back no cursor, and that is treated the same as no cached row.
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is read; a row that is not valid JSON throws from Gson
            // rather than returning null.
            return cursor.moveToFirst() ? GSON.fromJson(cursor.getString(0), GroupDTO.class) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces the group's cached row in one step.
     */
    public static void update(Context context, GroupDTO group) {
        ContentValues values = new ContentValues();
        // item_id carries the group id so that getByGroupId, which selects on item_id, can find
        // the row again.
        values.put("item_id", group.getId());
        values.put("json", GSON.toJson(group));
        Bundle extras = new Bundle();
        extras.putParcelable("uri", CacheUri.CONTENT_NGROUP);
        extras.putString("selection", SELECTION_GROUP);
        // The selection picks the group's old row, for example item_id=1001 for group 1001. The
        // tests show FUNCTION_CACHE replacing just those rows with contentValues and leaving other
        // items alone.
        extras.putStringArray("selectionArgs", new String[] {String.valueOf(group.getId())});
        extras.putParcelableArray("contentValues", new ContentValues[] {values});
        context.getContentResolver().call(CacheUri.CONTENT_NGROUP, CacheProvider.FUNCTION_CACHE, null, extras);
    }
}
