/*
 * Maps content URIs to tables through one static UriMatcher. Each method accepts only its own
 * match codes and throws for any other URI, so an unexpected URI fails instead of reaching a
 * table. Reads and writes both go through DatabaseHandler's single instance. After each write, the
 * provider notifies the collection URI, which is the URI cursors are registered on.
 */
package app.renvetra.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.renvetra.database.model.ArticleRow;
import app.renvetra.database.model.CourseworkRow;
import app.renvetra.database.model.DiscussionRow;
import app.renvetra.database.model.MessageRow;
import app.renvetra.database.model.ProfileRow;

/**
 * Content provider over DatabaseHandler's tables, so lists can follow them with CursorLoaders:
 * every cursor carries its URI as notification URI, and DatabaseHandler notifies that URI after
 * each write. Queries on each table, the profile insert and the update of one article row.
 */
public class AppContentProvider extends ContentProvider {

    /**
     * Has to equal the authority the manifest declares for this provider, or the resolver cannot
     * route these URIs here.
     */
    public static final String AUTHORITY = "renvetra.app.provider";

    public static final Uri URI_ARTICLES = Uri.parse("content://" + AUTHORITY + "/article");
    public static final Uri URI_DISCUSSION = Uri.parse("content://" + AUTHORITY + "/discussion");
    public static final Uri URI_COURSEWORK = Uri.parse("content://" + AUTHORITY + "/coursework");
    public static final Uri URI_MESSAGES = Uri.parse("content://" + AUTHORITY + "/message");
    public static final Uri URI_PROFILE = Uri.parse("content://" + AUTHORITY + "/profile");

    /**
     * These are match codes, not table ids; ARTICLE_ID is accepted only by update, and query has
     * no case for it.
     */
    private static final int ARTICLES = 1;
    private static final int ARTICLE_ID = 2;
    private static final int DISCUSSIONS = 3;
    private static final int COURSEWORKS = 4;
    private static final int MESSAGES = 5;
    private static final int PROFILE = 6;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "article", ARTICLES);
        // # matches a numeric segment only, so article/42 matches and article/abc gets NO_MATCH.
        uriMatcher.addURI(AUTHORITY, "article/#", ARTICLE_ID);
        uriMatcher.addURI(AUTHORITY, "discussion", DISCUSSIONS);
        uriMatcher.addURI(AUTHORITY, "coursework", COURSEWORKS);
        uriMatcher.addURI(AUTHORITY, "message", MESSAGES);
        uriMatcher.addURI(AUTHORITY, "profile", PROFILE);
    }

    @Override
    public boolean onCreate() {
        // No setup is needed here, because each call fetches DatabaseHandler through getInstance.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (uriMatcher.match(uri)) {
            case ARTICLES:
                table = ArticleRow.TABLE_NAME;
                break;
            case DISCUSSIONS:
                table = DiscussionRow.TABLE_NAME;
                break;
            case COURSEWORKS:
                table = CourseworkRow.TABLE_NAME;
                break;
            case MESSAGES:
                table = MessageRow.TABLE_NAME;
                break;
            case PROFILE:
                table = ProfileRow.TABLE_NAME;
                break;
            // This also catches article/42, because single-row URIs cannot be queried.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Projection, selection and sort order pass through unchanged with no grouping, so callers
        // must use the table's own column names.
        Cursor cursor = DatabaseHandler.getInstance(getContext()).getReadableDatabase()
                .query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the URI it was queried with, so a notifyChange on that URI makes a
        // CursorLoader following it reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != PROFILE) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        // SQLiteDatabase.insert returns -1 when the row is not inserted, and the returned URI then
        // ends in -1.
        long id = DatabaseHandler.getInstance(getContext()).getWritableDatabase()
                .insert(ProfileRow.TABLE_NAME, null, values);
        getContext().getContentResolver().notifyChange(URI_PROFILE, null);
        return ContentUris.withAppendedId(URI_PROFILE, id);
    }

    /**
     * Updates the article row whose _id ends the URI, e.g. .../article/42, and notifies the
     * articles URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != ARTICLE_ID) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        // The id from the URI is bound as an argument; the caller's selection and selectionArgs
        // are not used. count is 0 when no row has that _id.
        int count = DatabaseHandler.getInstance(getContext()).getWritableDatabase()
                .update(ArticleRow.TABLE_NAME, values, ArticleRow.COL_ID + " = ?", new String[] { uri.getLastPathSegment() });
        // Notifies the collection URI rather than the single-row one, because list cursors are
        // registered on the collection.
        getContext().getContentResolver().notifyChange(URI_ARTICLES, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unsupported URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
