/*
 * Exercises CacheProvider through the ContentResolver on the draft table. The tests check that
 * every row is stamped with the signed-in uid, and that queries, updates and deletes touch only
 * that user's rows. They also cover bulk insert, the FUNCTION_CACHE replace call and getType.
 * Users are switched by writing KEY_UID straight into the default preferences, and one row of user
 * 7 is kept as a witness that user 42 can't reach.
 */
package com.taltevo.android.cache.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.taltevo.android.cache.provider.CacheProvider.CacheUri;
import com.taltevo.android.preferences.LocalPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheProviderTest {

    private static final Uri DRAFT = CacheUri.CONTENT_DRAFT;

    private Application context;
    private ContentResolver resolver;
    /**
     * The row owned by user 7, which user 42 must never see or change.
     */
    private Uri otherUsersRow;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // The database helper is one for the process, so rows of earlier tests are still there.
        signIn(42);
        // Both users' leftover rows are removed, each while signed in as that user, because a
        // delete only reaches the signed-in user's rows.
        resolver.delete(DRAFT, null, null);
        signIn(7);
        resolver.delete(DRAFT, null, null);
        // The witness row is inserted as user 7; the tests then run as user 42.
        otherUsersRow = resolver.insert(DRAFT, row(1, "seven"));
        signIn(42);
    }

    private void signIn(long uid) {
        // commit, so the provider's next call reads the new uid.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LocalPreferences.KEY_UID, uid).commit();
    }

    private static ContentValues row(long itemId, String json) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("json", json);
        return values;
    }

    private int count(Uri uri, String selection) {
        Cursor cursor = resolver.query(uri, null, selection, null, null);
        try {
            // Closed in finally, so a failed count doesn't leak the cursor.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** The other user's row, read as that user: it must stay as it was. */
    private void assertOtherUsersRowUntouched() {
        // Reads as user 7, because user 42 gets no row back for this URI.
        signIn(7);
        Cursor cursor = resolver.query(otherUsersRow, new String[] {"json"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("seven", cursor.getString(0));
        cursor.close();
        signIn(42);
    }

    @Test
    public void insertStampsTheUserAndVersionAndNotifies() {
        Uri first = resolver.insert(DRAFT, row(1, "a"));
        // An id already on the URI is ignored on insert: the row still gets a fresh id under the
        // bare table URI.
        Uri second = resolver.insert(Uri.withAppendedPath(DRAFT, "3"), row(2, "b"));

        assertEquals(DRAFT, ContentUris.removeId(first));
        assertEquals(DRAFT, ContentUris.removeId(second));
        // The insert notifies observers of the new row's URI.
        assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(first)));
        Cursor cursor = resolver.query(first, new String[] {"login_account", "table_version", "json"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // login_account is the uid that was signed in, and table_version is stamped as 88 without
        // the caller supplying it.
        assertEquals(42, cursor.getLong(0));
        assertEquals(88, cursor.getInt(1));
        assertEquals("a", cursor.getString(2));
        cursor.close();
    }

    @Test
    public void queryGivesTheUsersRowsARowOrALimit() {
        Uri first = resolver.insert(DRAFT, row(1, "a"));
        resolver.insert(DRAFT, row(2, "b"));

        // 2, not 3: user 7's row in the same table is not counted.
        assertEquals(2, count(DRAFT, null));
        assertEquals(1, count(first, null));
        // The limit query parameter caps the result, so 2 rows come back as 1.
        assertEquals(1, count(DRAFT.buildUpon().appendQueryParameter("limit", "1").build(), null));
        // The row exists, but under another user, so the count is 0.
        assertEquals(0, count(otherUsersRow, null));
    }

    @Test
    public void updateChangesOnlyTheUsersRows() {
        Uri first = resolver.insert(DRAFT, row(1, "a"));
        resolver.insert(DRAFT, row(2, "b"));

        assertEquals(1, resolver.update(first, row(1, "a2"), null, null));
        // Counts 2 although user 7's row also has item_id 1 > 0, because the selection is combined
        // with the user filter.
        assertEquals(2, resolver.update(DRAFT, row(5, "all"), "item_id>0", null));
        assertEquals(0, resolver.update(otherUsersRow, row(1, "x"), null, null));
        assertEquals(2, count(DRAFT, "item_id=5"));
        assertOtherUsersRowUntouched();
    }

    @Test
    public void deleteRemovesOnlyTheUsersRows() {
        Uri first = resolver.insert(DRAFT, row(1, "a"));
        resolver.insert(DRAFT, row(2, "b"));
        resolver.insert(DRAFT, row(3, "c"));

        // A row URI deletes that row, a selection deletes what matches, and the bare URI deletes
        // the rest; here 3 rows go as 1 + 1 + 1.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, resolver.delete(DRAFT, "item_id=?", new String[] {"2"}));
        // 0 and no exception: another user's row is simply not matched.
        assertEquals(0, resolver.delete(otherUsersRow, null, null));
        assertEquals(1, resolver.delete(DRAFT, null, null));
        assertEquals(0, count(DRAFT, null));
        assertOtherUsersRowUntouched();
    }

    @Test
    public void bulkInsertAddsEveryRow() {
        // bulkInsert reports the number of rows it added.
        assertEquals(3, resolver.bulkInsert(DRAFT, new ContentValues[] {row(1, "a"), row(2, "b"), row(3, "c")}));
        assertEquals(3, count(DRAFT, null));
    }

    @Test
    public void functionCacheReplacesTheMatchingRows() {
        resolver.insert(DRAFT, row(1, "old"));
        resolver.insert(DRAFT, row(2, "kept"));
        Bundle extras = new Bundle();
        extras.putParcelable("uri", DRAFT);
        extras.putString("selection", "item_id=?");
        extras.putStringArray("selectionArgs", new String[] {"1"});
        extras.putParcelableArray("contentValues", new ContentValues[] {row(1, "new")});

        // FUNCTION_CACHE returns no Bundle, and its effect is checked through the rows instead.
        assertNull(resolver.call(DRAFT, CacheProvider.FUNCTION_CACHE, null, extras));
        // Sorted by item_id: the row for item 1 now holds "new", and item 2 is untouched, so the
        // count is still 2.
        Cursor cursor = resolver.query(DRAFT, new String[] {"json"}, null, null, "item_id");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("new", cursor.getString(0));
        cursor.moveToNext();
        assertEquals("kept", cursor.getString(0));
        cursor.close();
        assertOtherUsersRowUntouched();
    }

    @Test
    public void getTypeNamesTheTableAndRefusesAnUnknownUri() {
        // The type names the table for both the table URI and a row URI under it.
        assertEquals("vnd.android.cursor.dir/vnd.taltevo.phenix.draft", resolver.getType(DRAFT));
        assertEquals("vnd.android.cursor.dir/vnd.taltevo.phenix.neighbor_group",
                resolver.getType(Uri.withAppendedPath(CacheUri.CONTENT_NGROUP, "7")));
        try {
            // A URI the provider doesn't serve must throw IllegalArgumentException; reaching the
            // next line fails the test.
            resolver.getType(CacheUri.CONTENT_USER_URI);
            throw new AssertionError("an unknown uri was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
