/*
 * Exposes a set of SQLite cache tables through an Android ContentProvider, with each registered
 * content URI mapped to one table. A static list of URI/table pairs gives entry i the matcher
 * codes 2i for the table path and 2i+1 for "path/<number>", so dividing a code by 2 finds the
 * entry and an odd code means one row. Every query, update and delete passes its selection through
 * appendUser, which puts a login_account equality on the uid from LocalPreferences in front of it,
 * and every write stamps login_account and table_version into the values. Writes run in a
 * transaction on the CacheDBHelper database and notify content observers when they report work
 * done, and call routes the FUNCTION_CACHE method to a combined delete-then-insert.
 */
package com.taltevo.android.cache.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.taltevo.android.preferences.LocalPreferences;

import java.util.ArrayList;

/**
 * A provider for cached tables. Every row is tagged with the uid of the current user,
 * and every selection is restricted to that user.
 */
public class CacheProvider extends ContentProvider {
    
    /**
     * Method name that call() recognizes; any other name is passed on to ContentProvider.call.
     */
    public static final String FUNCTION_CACHE = "function_cache";

    /**
     * Common prefix of every CacheUri constant, so all of them share one authority, which is the
     * authority the matcher registers.
     */
    private static final String URI_HEAD = "content://com.taltevo.android.nsyg.phoenix.cacheprovider/";
    
    /**
     * A helper to get the table name and the uri.
     *
     */
    static class ProviderItem {
        /**
         * Name of the SQLite table that backs this entry; getTableName returns it for both the
         * table URI and the row URI.
         */
        String tableName;
        /**
         * Base URI of the entry; its last path segment becomes the matched path and the MIME
         * subtype.
         */
        Uri uri;
        
        public ProviderItem(Uri uri, String tableName) {
            this.tableName = tableName;
            this.uri = uri;
        }
        
        public String getMimeType() {
            // For "draft" this gives "vnd.android.cursor.dir/vnd.taltevo.phenix.draft".
            return "vnd.android.cursor.dir/vnd.taltevo.phenix." + uri.getLastPathSegment();
        }
        
    }
    
    /**
     * The position of an entry fixes its matcher codes (2i and 2i+1), and every lookup divides the
     * matched code by 2 to index back into this list. It must be filled before the matcher is
     * built, which the static block does in that order.
     */
    static final ArrayList<ProviderItem> sItems = new ArrayList<ProviderItem>();
    
    /**
     * Built in the static block from sItems; it returns -1 (NO_MATCH) for any URI that is not
     * registered.
     */
    private static final UriMatcher sUriMatcher;
    
    /**
     * Set in onCreate; every query and write takes its database from this helper.
     */
    private CacheDBHelper cacheDBHelper;

    /**
     * Notifies the observers of a uri about a change.
     * 
     * @param uri
     *            The uri to notify the observer of.
     */
    private void notifyUriChange(Uri uri) {
        // A null observer argument means every observer registered for the URI is notified.
        getContext().getContentResolver().notifyChange(uri, null);
    }
    
	@Override
	public boolean onCreate() {
        // Obtains the helper before any request arrives; returning true reports that the provider
        // loaded.
        cacheDBHelper = CacheDBHelper.getInstance(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
        int uriType = sUriMatcher.match(uri);
        if (uriType < 0) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }

        // Both forms of a URI give the same directory MIME type: ".../draft/5" matches code 3, 3 /
        // 2 = 1, and entry 1 is the draft table.
        return sItems.get(uriType / 2).getMimeType();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
        //debug
        Log.d("cmf", "uri = " + uri);

        // Reads also use the writable database from the helper.
        SQLiteDatabase db = cacheDBHelper.getWritableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // If is one of item type uri, append the item ID to the query.
        if (sUriMatcher.match(uri) % 2 == 1) {
            // Odd Uri behind direct item access.
            String rowID = uri.getPathSegments().get(1);
            // The row id is the second path segment. SQLiteQueryBuilder ANDs this fragment with
            // the selection, so the user filter added below still applies.
            queryBuilder.appendWhere("_id=" + rowID);
        } 
        
        // An unmatched URI gives -1, and in Java -1 % 2 is -1, so it skips the row branch and is
        // rejected here with IllegalArgumentException.
        final String tableName = getTableName(uri);
        queryBuilder.setTables(tableName);
        selection = appendUser(selection);
        // An optional "limit" query parameter is passed through as the LIMIT clause, as in
        // ".../draft?limit=20". When it is absent it is null and no limit applies.
        String limit = uri.getQueryParameter("limit");
        // No GROUP BY or HAVING; the selection already carries the login_account filter.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);

        return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = cacheDBHelper.getWritableDatabase(); 

        try {
            db.beginTransaction();
            
            final String tableName = getTableName(uri);
            // The values always hold the two stamped columns below, so no null-column hack is
            // needed.
            String nullColumnHack = null;
            
            // Requires user
            values.put("login_account", LocalPreferences.getUid(getContext()));
            // Every write path in this class writes the same constant 88 into table_version.
            values.put("table_version", 88);
            // SQLiteDatabase.insert returns -1 when the row could not be inserted, which leads to
            // the null return below.
            long mainId = db.insert(tableName, nullColumnHack, values);
            db.setTransactionSuccessful();
            if (mainId > -1) {
                // The id is appended to the registered base URI and not to the incoming one, so an
                // insert through ".../draft/7" returns ".../draft/<newId>".
                Uri notifyUri = ContentUris.withAppendedId(getUri(uri), mainId);
                notifyUriChange(notifyUri);
                return notifyUri;
            }
            
        } finally {
            db.endTransaction();
        }
        
        // Reached only when insert returned -1.
        return null;
	}

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = cacheDBHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            final String tableName = getTableName(uri);
            
            if (sUriMatcher.match(uri) % 2 != 0) {
                // Odd Uri behind direct item access.
                String rowID = uri.getPathSegments().get(1);
                // For ".../draft/5" with selection "type=?", this gives "_id=5 AND (type=?)". An
                // empty or null selection leaves just "_id=5".
                selection = "_id=" + rowID + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            }
            
            if (selection == null) {
                // With a uid of 42, appendUser turns this into "login_account=42 AND (1)", so
                // deleting everything removes only the current user's rows.
                selection = "1"; // Delete all.
            }
            selection = appendUser(selection);

            int deleteCount = db.delete(tableName, selection, selectionArgs);
            db.setTransactionSuccessful();
            if (deleteCount > 0) {
                // Observers are notified on the URI as the caller passed it, whether that is the
                // table form or the row form.
                notifyUriChange(uri);
            }
    
            return deleteCount;
        } finally {
            db.endTransaction();
        }
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = cacheDBHelper.getWritableDatabase();
        if (db == null) {
            // A null database ends the call before any transaction is opened.
            throw new IllegalStateException("Couldn't open database for " + uri);
        }
        
        final String tableName = getTableName(uri);
        db.beginTransaction();
        
        // The uid is read once and stamped on every row of the batch.
        final long userId = LocalPreferences.getUid(getContext());
        try {
            int length = values.length;
            for (int i = 0; i < length; i++) {
                // Null entries are skipped. The returned length still counts them, and it also
                // counts rows whose insert returned -1.
                if (values[i] != null) {
                    values[i].put("login_account", userId);
                    values[i].put("table_version", 88);
                    db.insert(tableName, null, values[i]);
                }
            }
            db.setTransactionSuccessful();
            // Notification depends only on the array being non-empty, not on how many inserts
            // succeeded.
            if (length > 0) {
                notifyUriChange(uri);
            }

            return length;
        } finally {
            db.endTransaction();
        }
    }
    
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
    	final Bundle outBundle;
        if (FUNCTION_CACHE.equals(method)) {
            // Reads the request from the extras under the keys "uri", "selection", "selectionArgs"
            // and "contentValues"; extras must be non-null on this path.
            final Uri uri = extras.getParcelable("uri");
            final String selection = extras.getString("selection");
            final String[] selectionArgs = extras.getStringArray("selectionArgs");
            final ContentValues[] values = (ContentValues[]) extras.getParcelableArray("contentValues");
            deleteTHENbulkInsert(uri, selection, selectionArgs, values);
            // The FUNCTION_CACHE path returns no result bundle.
            outBundle = null;
        } else {
        	outBundle = super.call(method, arg, extras);
        }
        return outBundle;
    }
    
    /**
     * Replaces the current user's rows that match the selection with the given values. The delete
     * and the inserts share one transaction, so if an exception escapes before
     * setTransactionSuccessful, neither is committed.
     */
    public synchronized void deleteTHENbulkInsert(Uri uri, String selection, String[] selectionArgs, ContentValues[] values){
        SQLiteDatabase db = cacheDBHelper.getWritableDatabase();
        if (db == null) {
            throw new IllegalStateException("Couldn't open db for " + uri);
        }
            final String tableName = getTableName(uri);
            final long userId = LocalPreferences.getUid(getContext());
            int deleteCount, insertCount;
            try {
                db.beginTransaction();
                if (sUriMatcher.match(uri) % 2 != 0) {
                    // Odd Uri behind direct item access.
                    String rowID = uri.getPathSegments().get(1);
                    // Row URIs narrow the delete the same way as in delete(), for example "_id=5
                    // AND (type=?)".
                    selection = ("_id=" + rowID + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""));
                }
                
                if (selection == null){
                    // After appendUser this becomes "login_account=<uid> AND (1)", which clears
                    // the user's rows in the table before the new ones are inserted.
                    selection = "1";            //all
                }
                selection = appendUser(selection);
                deleteCount = db.delete(tableName, selection, selectionArgs);
                // values must be non-null. insertCount is the number of array slots, including
                // null entries that are skipped.
                insertCount = values.length;
                for (int i = 0; i < insertCount; i++) {
                    if (values[i] != null) {
                        values[i].put("login_account", userId);
                        values[i].put("table_version", 88);
                        db.insert(tableName, null, values[i]);
                    }
                }
                db.setTransactionSuccessful();
                // For example, 3 deleted rows and an empty array give 3 and send a notification,
                // while 0 and 0 send none.
                int deleteAndInsertCount = deleteCount + insertCount;
                if (deleteAndInsertCount > 0) {
                    notifyUriChange(uri);
                }
            } finally {
                db.endTransaction();
            }
    }
    
	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = cacheDBHelper.getWritableDatabase();
		int updateCount;
        try {
            db.beginTransaction();
            final String tableName = getTableName(uri);

            // If is one of item type uri, append the item ID to the query.
            if (sUriMatcher.match(uri) % 2 != 0) {
                // Odd Uri behind direct item access.
                String rowID = uri.getPathSegments().get(1);
                // Same "_id=<id> AND (<selection>)" composition as in delete().
                selection = ("_id=" + rowID + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""));
            }
            
            // With a null selection this is just "login_account=<uid>", so the update covers all
            // of the user's rows in the table.
            selection = appendUser(selection);
            // The current uid and the table_version constant are written over any values the
            // caller supplied for these columns.
            values.put("login_account", LocalPreferences.getUid(getContext()));
            values.put("table_version", 88);
            // selectionArgs bind only the caller's placeholders, because the uid and the row id
            // are written into the clause as literals.
            updateCount = db.update(tableName, values, selection, selectionArgs);
            if (updateCount > 0) {
                notifyUriChange(uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        
        return updateCount;
	}

    /**
     * Append a user uid to an input selection.
     *
     * @param selection An input selection clause.
     * @return A selection clause that associates to the uid of the current authenticated user.
     */
    private String appendUser(String selection) {
        // The uid is written unquoted. With uid 42 and selection "a=1 OR b=2", the result is
        // "login_account=42 AND (a=1 OR b=2)", and the parentheses keep the OR from escaping the
        // user filter.
        StringBuilder where = new StringBuilder();
        where.append("login_account");
        where.append('=');
        where.append(LocalPreferences.getUid(getContext()));
        
        // An empty string is treated like null and leaves only the user condition.
        if (selection != null && selection.length() > 0) {
            where.append(" AND ");
            where.append('(');
            where.append(selection);
            where.append(')');
        }
        
        return where.toString();
    }
    
    static {
        
        // List order sets the codes: neighbor_group takes 0 and 1, draft takes 2 and 3, and so on.
        // CONTENT_USER_URI has no entry, so the matcher does not recognize it.
        sItems.add(new ProviderItem(CacheUri.CONTENT_NGROUP, "table_neighbor_group"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_DRAFT, "table_draft"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_GROUP_MANAGER_APPLY, "table_group_manager_apply"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_GROUP_MEMBER_APPLY, "table_group_member_apply"));
        sItems.add(new ProviderItem(CacheUri.BASE_MESSAGE, "table_base_message"));
        sItems.add(new ProviderItem(CacheUri.CONVERSATION_MESSAGE, "table_conversation_message"));
        sItems.add(new ProviderItem(CacheUri.SESSION_STORE, "table_session_store"));
        sItems.add(new ProviderItem(CacheUri.MESSAGE_SNAPSHOT, "table_message_snapshot"));
        sItems.add(new ProviderItem(CacheUri.ASSIST_INFO, "table_assist_info"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_POST, "table_post_cache"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_LAUNCHPAD_LAYOUT, "table_launchpad_layout"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_LAUNCHPAD_ITEMS, "table_launchpad_items"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_BANNER, "table_banners"));
        sItems.add(new ProviderItem(CacheUri.PATH_REFERENCE, "table_path_config"));
        sItems.add(new ProviderItem(CacheUri.QRCODE, "table_qrcode"));
        sItems.add(new ProviderItem(CacheUri.ENTITY, "table_entity"));
        sItems.add(new ProviderItem(CacheUri.SCENE, "table_scene"));
        sItems.add(new ProviderItem(CacheUri.CONTACT, "table_contact"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_TOPIC_QUERY_FILTER, "table_topic_query_filter"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_TOPIC_SEND_SCOPE, "table_topic_send_scope"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_BULLETIN_FILTER_CACHE, "table_bulletin_filter_cache"));
        sItems.add(new ProviderItem(CacheUri.ACTIVITY, "table_activity"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_WIFI_SETTING_LIST_CACHE, "table_wifi_setting_list_cache"));
        sItems.add(new ProviderItem(CacheUri.CONTENT_NEWS_CACHE, "table_news_cache"));
        sItems.add(new ProviderItem(CacheUri.ACLINK_LOG_CACHE, "table_aclink_log"));
        sItems.add(new ProviderItem(CacheUri.ACTIVITY_CATEGORY_CACHE, "table_activity_category"));
        sItems.add(new ProviderItem(CacheUri.SERVICE_ALLIANCE_CACHE, "table_service_alliance"));
        sItems.add(new ProviderItem(CacheUri.APARTMENT_CACHE, "table_apartment"));
        sItems.add(new ProviderItem(CacheUri.APPROVAL_CACHE, "table_approval"));
        sItems.add(new ProviderItem(CacheUri.GROUP_MEMBERS_CACHE, "table_group_members"));
        sItems.add(new ProviderItem(CacheUri.PROMOTION_ENTITIES_CACHE, "table_promotion_entities"));
        sItems.add(new ProviderItem(CacheUri.COMMUNITY_MAP_CACHE, "table_map"));
        sItems.add(new ProviderItem(CacheUri.PUNCH_MONTH_STATUS_CACHE, "table_punch_month_status"));
        sItems.add(new ProviderItem(CacheUri.PUNCH_DAY_STATUS_CACHE, "table_punch_day_status"));
        sItems.add(new ProviderItem(CacheUri.COMMUNITY_SCENE, "table_community_scene"));
        sItems.add(new ProviderItem(CacheUri.ORGANIZATION_CACHE, "table_organization"));
        sItems.add(new ProviderItem(CacheUri.SCENCE_CONTACT_V2_CACHE, "table_scene_contact_v2"));
        sItems.add(new ProviderItem(CacheUri.WORKFLOW_SEAERCH, "table_workflow_search"));
        sItems.add(new ProviderItem(CacheUri.ENTERPRISE_DETAIL_CACHE, "table_enterprise"));


        // NO_MATCH makes match() return -1 for unregistered URIs, which the lookups below reject.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        
        // Even codes match a table, odd codes match a single row of it.
        int len = sItems.size();
        // For i = 1 (draft), "draft" registers code 2 and "draft/#" registers code 3; "#" matches
        // one numeric path segment.
        for (int i = 0; i < len; i++) {
            ProviderItem item = sItems.get(i);
            // Only the last path segment is registered, which works because every CacheUri has a
            // single segment after the authority.
            sUriMatcher.addURI(item.uri.getAuthority(), 
                    item.uri.getLastPathSegment(), 
                    i * 2);
            sUriMatcher.addURI(item.uri.getAuthority(), 
                    item.uri.getLastPathSegment() + "/#", 
                    i * 2 + 1);
        }
    }
    
    /**
     * Get the table name of cache Uri.
     */
    private String getTableName(Uri uri) {
        // Every query and write resolves its table here, so an unregistered URI fails before the
        // database is touched.
        int uriType = sUriMatcher.match(uri);
        if (uriType < 0) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        int index = uriType / 2;
        return sItems.get(index).tableName;
    }
    
    /**
     * Returns the registered base URI of the entry, without any row id, for a table URI or a row
     * URI.
     */
    private Uri getUri(Uri uri) {
        int uriType = sUriMatcher.match(uri);
        if (uriType < 0) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        int index = uriType / 2;
        return sItems.get(index).uri;
    }

    /**
     * Content URIs built from URI_HEAD plus one path segment each. Only those added to sItems are
     * matched by the provider.
     */
    public interface CacheUri {
        static final Uri CONTENT_USER_URI = Uri.parse(URI_HEAD + "user");
        static final Uri CONTENT_NGROUP = Uri.parse(URI_HEAD + "neighbor_group");
        static final Uri CONTENT_DRAFT = Uri.parse(URI_HEAD + "draft");
        static final Uri BASE_MESSAGE = Uri.parse(URI_HEAD + "base_message");
        static final Uri CONVERSATION_MESSAGE = Uri.parse(URI_HEAD + "conversation_message");
        static final Uri SESSION_STORE = Uri.parse(URI_HEAD + "session_store");
        static final Uri MESSAGE_SNAPSHOT = Uri.parse(URI_HEAD + "message_snapshot");
        static final Uri ASSIST_INFO = Uri.parse(URI_HEAD + "assist_info");
        static final Uri CONTENT_POST = Uri.parse(URI_HEAD + "post");
        static final Uri CONTENT_GROUP_MANAGER_APPLY = Uri.parse(URI_HEAD + "group_manager_apply");
        static final Uri CONTENT_GROUP_MEMBER_APPLY = Uri.parse(URI_HEAD + "group_member_apply");
        static final Uri CONTENT_LAUNCHPAD_LAYOUT = Uri.parse(URI_HEAD + "launchpad_layout");
        static final Uri CONTENT_LAUNCHPAD_ITEMS = Uri.parse(URI_HEAD + "launchpad_items");
        static final Uri CONTENT_BANNER = Uri.parse(URI_HEAD + "banner");
        static final Uri PATH_REFERENCE = Uri.parse(URI_HEAD + "path_reference");
        static final Uri QRCODE = Uri.parse(URI_HEAD + "qrcode");
        static final Uri ENTITY = Uri.parse(URI_HEAD + "entity");
        static final Uri SCENE = Uri.parse(URI_HEAD + "scene");
        static final Uri CONTACT = Uri.parse(URI_HEAD + "contact");
        static final Uri CONTENT_TOPIC_QUERY_FILTER = Uri.parse(URI_HEAD + "topic_query_filter");
        static final Uri CONTENT_TOPIC_SEND_SCOPE = Uri.parse(URI_HEAD + "topic_send_scope");
        static final Uri CONTENT_BULLETIN_FILTER_CACHE = Uri.parse(URI_HEAD + "bulletin_filter_cache");
        static final Uri ACTIVITY = Uri.parse(URI_HEAD + "activity");
        static final Uri CONTENT_WIFI_SETTING_LIST_CACHE = Uri.parse(URI_HEAD + "wifi_setting_list_cache");
        static final Uri CONTENT_NEWS_CACHE = Uri.parse(URI_HEAD + "news_cache");
        static final Uri ACLINK_LOG_CACHE = Uri.parse(URI_HEAD + "aclink_log_cache");
        static final Uri ACTIVITY_CATEGORY_CACHE = Uri.parse(URI_HEAD + "activity_category_cache");
        static final Uri SERVICE_ALLIANCE_CACHE = Uri.parse(URI_HEAD + "service_alliance_cache");
        static final Uri APARTMENT_CACHE = Uri.parse(URI_HEAD + "apartment_cache");
        static final Uri APPROVAL_CACHE = Uri.parse(URI_HEAD + "approval_cache");
        static final Uri GROUP_MEMBERS_CACHE = Uri.parse(URI_HEAD + "group_members");
        static final Uri PROMOTION_ENTITIES_CACHE = Uri.parse(URI_HEAD + "promotion_entities_cache");
        static final Uri COMMUNITY_MAP_CACHE = Uri.parse(URI_HEAD + "community_map_cache");
        static final Uri PUNCH_MONTH_STATUS_CACHE = Uri.parse(URI_HEAD + "punch_month_status_cache");
        static final Uri PUNCH_DAY_STATUS_CACHE = Uri.parse(URI_HEAD + "punch_day_status_cache");
        static final Uri COMMUNITY_SCENE = Uri.parse(URI_HEAD + "community_scene");
        static final Uri WORKFLOW_SEAERCH = Uri.parse(URI_HEAD + "workflow_search");
        static final Uri ORGANIZATION_CACHE = Uri.parse(URI_HEAD + "organization");
        static final Uri SCENCE_CONTACT_V2_CACHE = Uri.parse(URI_HEAD + "scene_contact_v2");
        static final Uri ENTERPRISE_DETAIL_CACHE = Uri.parse(URI_HEAD + "enterprise_detail_cache");
    }

}
