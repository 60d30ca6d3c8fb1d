/*
 * Stores log records in a local SQLite table so they can be sent in batches. init creates the
 * singleton and must run before getInstance, or getInstance throws. insert adds rows with status
 * NEW. fetchLogs reads the oldest rows and marks every row up to the last id read as TO_SEND. Once
 * a batch has been handled, LogBatch either deletes all TO_SEND rows or returns them to NEW. Each
 * statement is compiled on first use and closed again in its finally block, so every call compiles
 * it afresh.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class LogDatabase {

    private final LogDbHelper helper;
    private SQLiteDatabase database;
    private SQLiteStatement insertStatement;
    private SQLiteStatement updateStatusStatement ;
    private SQLiteStatement deleteSentStatement;
    private SQLiteStatement markNewStatement;
    private SQLiteStatement countStatement;
    /**
     * Created once by init and reused from then on; a second init call leaves it unchanged.
     */
    private static LogDatabase instance;

    private LogDatabase(Context context) {
        helper = new LogDbHelper(context);
    }

    static synchronized LogDatabase getInstance() throws MIBException {
        if( instance == null )
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, "Not initialized, call init first");

        return instance;
    }

    static synchronized void init(Context context) {
        if( instance != null )
            return ; // ok initialized

        MIBLog.verbose("MIBRemoteLogServiceDb", "Initialize remote log service db", false);

        instance = new LogDatabase(context);
    }

    /**
     * One MIB_LOG row as read by fetchLogs, which fills the fields directly.
     */
    static class LogEntry {

        int     id          ;
        long    timestamp   ;
        String  level       ;
        String  tag         ;
        String  text        ;
        String  detail      ;
        String  ctxInfo     ;
        String  status      ;

        /**
         * insert stores an empty string when no context object is given, and that string fails to
         * parse here, so the error is logged and null is returned.
         */
        JSONObject parseCtxInfo() {
            JSONObject jsonObject = null ;
            try {
                jsonObject = new JSONObject(ctxInfo);
            } catch (JSONException e) {
                MIBLog.error("MIBRemoteLogServiceDb", "Cannot parse json '" + ctxInfo + "'", e, false);
            }
            return jsonObject ;
        }

        String getDetail() {
            return detail ;
        }

        int getId() {
            return id ;
        }

        String getLevel() {
            return level ;
        }

        String getStatus() {
            return status ;
        }

        String getTag() {
            return tag ;
        }

        String getText() {
            return text ;
        }

        long getTimestamp() {
            return timestamp ;
        }

        /**
         * Any exception is swallowed, so the caller may get an object with only some of the keys
         * filled.
         */
        JSONObject toJson() {
            JSONObject res = new JSONObject() ;
            try {
                res.put("id", getId());
                res.put("timestamp", getTimestamp());
                res.put("level", getLevel());
                res.put("tag", getTag());
                res.put("text", getText());
                res.put("detail", getDetail());
                res.put("ctxInfo", parseCtxInfo());
                res.put("status", getStatus());

            } catch (Exception ignored) {
            }
            return res ;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * Holds the entries from one fetchLogs call; its two methods act on every TO_SEND row in the
     * table, not only on these entries.
     */
    static class LogBatch {

        ArrayList<LogEntry> entries ;

        LogBatch() {
            entries = new ArrayList<>();
        }

        ArrayList<LogEntry> getEntries () {
            return entries ;
        }

        void deleteSent(Context context) throws MIBException {
            LogDatabase.deleteSent( context );
        }

        void markToSendAsNew( Context context ) throws MIBException {
            LogDatabase.markToSendAsNew( context );
        }
    }

    /**
     * Database and table are both named MIB_LOG, at schema version 1.
     */
    private static class LogDbHelper extends SQLiteOpenHelper {

        LogDbHelper(Context context) {
            super(context, "MIB_LOG", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            MIBLog.verbose("MIBRemoteLogServiceDb", "Create log table", false);

            db.execSQL("create table MIB_LOG(MIB_LOG_ID INTEGER PRIMARY KEY AUTOINCREMENT, MIB_LOG_TIMESTAMP INTEGER NOT NULL, MIB_LOG_LEVEL TEXT NOT NULL, MIB_LOG_TAG TEXT NOT NULL, MIB_LOG_TEXT TEXT NOT NULL, MIB_LOG_DETAIL TEXT NOT NULL, MIB_CTX_INFO TEXT NOT NULL, MIB_LOG_STATUS TEXT NOT NULL );" );

            // Indexes the status column, which the bulk update and delete filter on.
            String createIndex = String.format("CREATE INDEX %s_Idx ON %s (%s);", "MIB_LOG_STATUS", "MIB_LOG", "MIB_LOG_STATUS");

            MIBLog.verbose("MIBRemoteLogServiceDb", "Create log table index", false);
            db.execSQL(createIndex);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            MIBLog.verbose("MIBRemoteLogServiceDb", "Database version has changed, drop the table MIB_LOG", false);
            final String dropSql = String.format("DROP TABLE IF EXISTS %s;", "MIB_LOG");
            db.execSQL(dropSql);
            // .. and create new table
            onCreate(db);
        }

    }

    /**
     * Stored by name() as text in MIB_LOG_STATUS: NEW on insert, TO_SEND once fetched.
     */
    private enum LogStatus {
        TO_SEND,
        NEW
    }

    /**
     * Returns fetched rows that were not sent to NEW, so they can be picked up again. Calling init
     * first lets this work even if no one has initialised the singleton yet.
     */
    private static void markToSendAsNew(Context context) throws MIBException {

        init(context);
        LogDatabase ld = getInstance();
        ld.openDatabase();

        try {
            if (ld.markNewStatement == null) {
                // The status values come from enum names and are inlined in the SQL, so there are
                // no parameters to bind.
                final String sql = String.format("UPDATE %s SET %s = '%s' WHERE %s = '%s';", "MIB_LOG", "MIB_LOG_STATUS", LogStatus.NEW.name(), "MIB_LOG_STATUS", LogStatus.TO_SEND.name());
                ld.markNewStatement = ld.database.compileStatement(sql);
            }

            ld.markNewStatement.execute();
        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        } finally {
            if( ld.markNewStatement != null ) {
                ld.markNewStatement.close();
                ld.markNewStatement = null;
            }
        }
    }

    /**
     * Opens the writable database on first use and caches it; later calls return at once. Failures
     * are wrapped as SQL_EXCEPTION.
     */
    private void openDatabase() throws MIBException {
        if (helper == null) {
            MIBLog.error("MIBRemoteLogServiceDb", "Cannot open database", false);
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, "Cannot open database");
        }

        if (database != null )
            return; // ..already open

        try {
            MIBLog.verbose("MIBRemoteLogServiceDb", "Open db", false);
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        }
    }

    /**
     * Appends one NEW row stamped with the current time in epoch milliseconds. A null text,
     * throwable or context is stored as an empty string, but a null tag makes bindString throw,
     * and that is wrapped as SQL_EXCEPTION.
     */
    synchronized void insert(MIBLog.Level level, String tag, String text, JSONObject ctxInfo, Throwable throwable) throws MIBException {

        openDatabase();

        try {
            if (insertStatement == null) {
                final String sql = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?);",
                        "MIB_LOG",
                        "MIB_LOG_TIMESTAMP",
                        "MIB_LOG_LEVEL",
                        "MIB_LOG_TAG",
                        "MIB_LOG_TEXT",
                        "MIB_LOG_DETAIL",
                        "MIB_CTX_INFO",
                        "MIB_LOG_STATUS" );

                insertStatement = database.compileStatement(sql);
            }

            insertStatement.bindLong(1, new Date().getTime());
            insertStatement.bindString(2, level.name());
            insertStatement.bindString(3, tag);
            insertStatement.bindString(4, text != null ? text : "");
            // Stores only throwable.toString(), the class name and message, not the stack trace.
            insertStatement.bindString(5, throwable != null ? throwable.toString() : "");
            insertStatement.bindString(6, ctxInfo != null ? ctxInfo.toString() : "");
            insertStatement.bindString(7, LogStatus.NEW.name() );

            insertStatement.executeInsert();

        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        } finally {
            if( insertStatement != null ) {
                insertStatement.close() ;
                insertStatement = null;
            }
        }
    }

    /**
     * Removes every row marked TO_SEND, meaning everything fetched since the last cleanup.
     */
    private static void deleteSent(Context context) throws MIBException {

        init(context);
        LogDatabase ld = getInstance();
        ld.openDatabase();

        try {
            if (ld.deleteSentStatement == null) {
                final String sql = String.format("DELETE FROM %s WHERE %s = '%s';", "MIB_LOG", "MIB_LOG_STATUS", LogStatus.TO_SEND.name() );

                ld.deleteSentStatement = ld.database.compileStatement(sql);
            }


            ld.deleteSentStatement.execute();
        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        } finally {
            if( ld.deleteSentStatement != null ) {
                ld.deleteSentStatement.close();
                ld.deleteSentStatement = null;
            }
        }

    }

    /**
     * Sets status on every row with an id up to and including lastId. For example, lastId 9
     * updates the rows with ids 4, 7 and 9 if those are the only ones present.
     */
    private void updateStatus(int lastId, LogStatus status) throws MIBException {
        openDatabase();

        try {
            if( updateStatusStatement == null ) {
                final String sql = String.format("UPDATE %s SET %s = ? WHERE %s <= ? ;", "MIB_LOG", "MIB_LOG_STATUS", "MIB_LOG_ID");
                updateStatusStatement = database.compileStatement(sql);
            }

            updateStatusStatement.bindString(1, status.name());
            updateStatusStatement.bindLong(2, lastId);
            updateStatusStatement.execute();
        }
        catch( Exception e ) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        }
        finally {
            if( updateStatusStatement != null ) {
                updateStatusStatement.close();
                updateStatusStatement = null;
            }
        }
    }

    /**
     * Counts every row whatever its status, so rows that are already TO_SEND still count as logs.
     */
    boolean hasLogs() throws MIBException
    {
        openDatabase() ;

        try {
            if( countStatement == null ) {
                final String sql = String.format("SELECT COUNT(1) FROM %s", "MIB_LOG");
                countStatement = database.compileStatement(sql);
            }

            long count = countStatement.simpleQueryForLong() ;
            return count != 0 ;

        } catch( Exception e ) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        }
        finally {
            if( countStatement != null ) {
                countStatement.close();
                countStatement = null;
            }
        }
    }

    /**
     * Returns up to max of the oldest rows by id. Because ids come back in ascending order,
     * updateStatus with the last id read marks exactly the rows returned; for example, max 3 with
     * ids 4, 7, 9, 12 returns the first three and marks 4 to 9 as TO_SEND.
     */
    synchronized LogBatch fetchLogs(int max) throws MIBException {

        openDatabase();

        LogBatch batch = new LogBatch() ;

        Cursor cursor = null ;

        try {
            // No status filter is applied, so rows left as TO_SEND by an earlier fetch are
            // returned again.
            String sql = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s ASC LIMIT %d ;",
                    "MIB_LOG_ID",
                    "MIB_LOG_TIMESTAMP",
                    "MIB_LOG_LEVEL",
                    "MIB_LOG_TAG",
                    "MIB_LOG_TEXT",
                    "MIB_LOG_DETAIL",
                    "MIB_CTX_INFO",
                    "MIB_LOG_STATUS",
                    "MIB_LOG",
                    "MIB_LOG_ID", max);

            cursor = database.rawQuery(sql, null);

            if ( cursor != null && cursor.moveToFirst() ) {

                int lastId;
                do {
                    LogEntry entry = new LogEntry();

                    entry.id        = cursor.getInt(0) ;
                    entry.timestamp = cursor.getLong(1) ;
                    entry.level     = cursor.getString(2) ;
                    entry.tag       = cursor.getString(3) ;
                    entry.text      = cursor.getString(4) ;
                    entry.detail    = cursor.getString(5) ;
                    entry.ctxInfo   = cursor.getString(6) ;
                    // Set to TO_SEND here rather than read from the row, to match the update made
                    // after the loop.
                    entry.status    = LogStatus.TO_SEND.name() ;

                    lastId = entry.id ;

                    batch.entries.add( entry ) ;

                } while( cursor.moveToNext() );

                // Runs only when at least one row was read; an empty table gives an empty batch
                // and no update.
                updateStatus(lastId, LogStatus.TO_SEND);
            }

        }
        catch( Exception e ) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        }
        finally {
            if( cursor != null )
                cursor.close();
        }

        return batch ;
    }

}
