/*
 * Every served row lives in one static list shared by all instances. serve writes a value's chunks
 * from last to first, so each row can carry the URI of the one after it. query returns a one-row
 * MatrixCursor, or null for an unknown URI.
 */
package scanner;

// Stand-in for the content provider of the device's scanner service (DataWedge), which can't be
// had here. It serves the rows of the scans handed to it, at content URIs that it hands out.

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScannerProvider extends ContentProvider {

    public static final String AUTHORITY = "scanner.standin";

    // Raw data longer than this is split into chunks, a row each
    public static final int BUFFER_SIZE = 4096;

    // Every row served so far; a row's URI ends with its index here
    private static final List<Map<String, Object>> sRows = new ArrayList<>();

    /**
     * Serves a row with these values and its raw data under rawColumn, split into chunks of
     * BUFFER_SIZE bytes chained through next_data_uri, and returns the first chunk's URI.
     */
    public static synchronized String serve(Map<String, Object> values, String rawColumn, byte[] rawData) {
        String nextDataUri = "";
        for (int start = (rawData.length - 1) / BUFFER_SIZE * BUFFER_SIZE; start >= 0; start -= BUFFER_SIZE) {
            Map<String, Object> row = new LinkedHashMap<>(values);
            byte[] chunk = Arrays.copyOfRange(rawData, start, Math.min(rawData.length, start + BUFFER_SIZE));
            row.put(rawColumn, chunk);
            row.put("next_data_uri", nextDataUri);
            row.put("full_data_size", rawData.length);
            row.put("data_buffer_size", chunk.length);
            sRows.add(row);
            nextDataUri = "content://" + AUTHORITY + "/" + (sRows.size() - 1);
        }
        return nextDataUri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int index;
        try {
            index = Integer.parseInt(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            return null;
        }
        if (!AUTHORITY.equals(uri.getAuthority()) || index < 0 || index >= sRows.size()) {
            return null;
        }
        Map<String, Object> row = sRows.get(index);
        MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
        cursor.addRow(row.values());
        return cursor;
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
