/*
 * Stores each finished report as a row in an SQLite table with an uploaded flag, and later POSTs
 * the rows whose flag is still 0. save() takes the key from the report's own JSON, so only text
 * with a string "id" field is stored. Both uploadPending() and submitObservation() queue on the
 * one shared upload thread, and the flag is set only after a 2xx answer. Every read goes through
 * first(), which gives an empty string both when no row matches and when SQLite fails.
 */
package com.ralderen.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps finished reports on the phone, keyed by report id, and uploads those the server has not
 * accepted yet to the line in use, as POST <line>/api/diagnostics/<id> with the report text.
 * Uploads run one at a time on a single thread, so overlapping calls send no report twice.
 */
final class DiagnosticStore {
    static final String UPLOAD_PATH = "/api/diagnostics/";
    private static final int TIMEOUT = 10000;
    /**
     * Static, so every DiagnosticStore in the process queues on this one thread; a second
     * uploadPending reads the table only after the first has marked its rows, which is what
     * prevents double sends.
     */
    private static final ExecutorService UPLOADS = Executors.newSingleThreadExecutor();

    private final Context context;
    private final SQLiteOpenHelper db;
    /**
     * Used only to run the uploadPending callback on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    DiagnosticStore(Context context) {
        this.context = context.getApplicationContext();
        db = new SQLiteOpenHelper(this.context, "diagnostics.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                // uploaded is 0 until the server has answered 2xx for the row, then 1.
                database.execSQL("CREATE TABLE reports (id TEXT PRIMARY KEY, body TEXT NOT NULL,"
                        + " uploaded INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Returns false for non-JSON text, a missing id or a failed insert. With CONFLICT_REPLACE a
     * row with the same id is deleted and reinserted, so its uploaded flag goes back to 0 and it
     * gets a new rowid, which makes it the latest.
     */
    boolean save(String reportText) {
        try {
            ContentValues values = new ContentValues();
            values.put("id", new JSONObject(reportText).getString("id"));
            values.put("body", reportText);
            return db.getWritableDatabase().insertWithOnConflict("reports", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (JSONException | SQLiteException e) {
            return false;
        }
    }

    String text(String id) {
        return first("SELECT body FROM reports WHERE id = ?", id);
    }

    /**
     * The highest rowid is the most recently inserted row; an empty table gives "".
     */
    String latestID() {
        return first("SELECT id FROM reports ORDER BY rowid DESC LIMIT 1");
    }

    boolean uploaded(String id) {
        // The column comes back as text; an unknown id gives "", which reads as not uploaded.
        return "1".equals(first("SELECT uploaded FROM reports WHERE id = ?", id));
    }

    boolean observationsEnabled() {
        return true;
    }

    void uploadPending(Runnable done) {
        UPLOADS.execute(() -> {
            // All pending rows are read, and the cursor closed, before any network call; the
            // LinkedHashMap keeps rowid order, so the oldest report is sent first.
            Map<String, String> pending = new LinkedHashMap<>();
            try (Cursor cursor = db.getReadableDatabase().rawQuery(
                    "SELECT id, body FROM reports WHERE uploaded = 0 ORDER BY rowid", null)) {
                while (cursor.moveToNext()) pending.put(cursor.getString(0), cursor.getString(1));
            } catch (SQLiteException ignored) {
            }
            for (Map.Entry<String, String> report : pending.entrySet()) {
                // A failed send leaves the flag at 0, so the next call tries that report again.
                if (send(report.getKey(), report.getValue(), null)) markUploaded(report.getKey());
            }
            // Posted even when the query or every send failed, so callers waiting on done are
            // always released.
            main.post(done);
        });
    }

    /** Keeps an "observed" report and sends it through the network it describes. */
    void submitObservation(String id, String reportText, Network network) {
        UPLOADS.execute(() -> {
            // Nothing is sent unless the save succeeded, so an uploaded observation always has its
            // row.
            if (save(reportText) && send(id, reportText, network)) markUploaded(id);
        });
    }

    private boolean send(String id, String body, Network network) {
        HttpURLConnection connection = null;
        try {
            // The base is the line in use at send time, not the one the report describes; the id
            // is URL-encoded into the last path segment.
            URL url = new URL(LineResolver.currentBase(context) + UPLOAD_PATH + Uri.encode(id));
            // A null network takes the default route; otherwise the connection is bound to the
            // given network.
            connection = (HttpURLConnection) (network == null
                    ? url.openConnection() : network.openConnection(url));
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length sends a Content-Length header and streams the body without chunking.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299 counts as not accepted.
            return status >= 200 && status < 300;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void markUploaded(String id) {
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        try {
            // If this update fails the row stays pending and the report is sent again on the next
            // call.
            db.getWritableDatabase().update("reports", values, "id = ?", new String[]{id});
        } catch (SQLiteException ignored) {
        }
    }

    private String first(String sql, String... args) {
        try (Cursor cursor = db.getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } catch (SQLiteException e) {
            return "";
        }
    }
}
