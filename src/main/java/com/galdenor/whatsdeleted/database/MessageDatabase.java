/*
 * Stores captured chat messages in a local SQLite database with a users table (one row per sender)
 * and a messages table (one row per message), where a message's name column holds the sender's
 * users-table id as text, not a display name. Callers must call open() before any query, because
 * every query reads the connection open() stores. saveUser finds or creates the sender row and
 * then calls insertMessage, which skips a message whose time already exists and refreshes the
 * sender's time. getUsers, countMessages and getMessagesByName read data back by that id, and
 * deleteUser and clearAll remove it.
 */
package com.galdenor.whatsdeleted.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galdenor.whatsdeleted.model.DeletedItem;

import java.util.ArrayList;

import kotlin.text.StringsKt;

public final class MessageDatabase {
    /**
     * Read-only accessors for the schema constants, used by OpenHelper to name the file, the
     * tables and the CREATE statements.
     */
    public static final Companion Companion = new Companion();
    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade drop and recreate both tables, which
     * is how changed column names or CREATE statements reach an existing database file.
     */
    private static int databaseVersion = 1;
    private static String tableMessages = "table_msgs";
    private static String tableUsers = "table_users";
    private static String keyId = "id";
    private static String keyName = "name";
    /**
     * Keep this spelling as it stands: it is the column name already stored in existing database
     * files.
     */
    private static String keyMsg = "messaage";
    private static String keyTime = "time";
    private static final String keyImage = "image";
    /**
     * The name column here receives the sender's users-table id (see saveUser), and the time
     * column is what insertMessage checks for duplicates.
     */
    private static String createMessagesTable = ("create table " + tableMessages + "(" + keyId + " integer primary key autoincrement," + keyName + " string not null," + keyMsg + " string not null," + keyTime + " string not null)");
    /**
     * Time in this table is overwritten by insertMessage with the time of the newest stored
     * message for that sender.
     */
    private static String createUsersTable = ("create table " + tableUsers + "(" + keyId + " integer primary key autoincrement," + keyName + " string not null," + keyTime + " string not null)");
    /**
     * Used only as the log tag in onUpgrade; the file on disk is named by databaseFileName.
     */
    private static String databaseName = "WhatsDeletedDb";
    private static String databaseFileName = "db_whas_del";
    private final OpenHelper openHelper;
    private Context context;
    /**
     * Null until open() runs; every query method throws NullPointerException while it is null, and
     * most of them catch that and return an empty or zero result.
     */
    private SQLiteDatabase database;

    public static final class Companion {
        private Companion() {
        }

        public final String getDatabaseName() {
            return MessageDatabase.databaseName;
        }

        public final String getDatabaseFileName() {
            return MessageDatabase.databaseFileName;
        }

        public final int getDatabaseVersion() {
            return MessageDatabase.databaseVersion;
        }

        public final String getMessagesTable() {
            return MessageDatabase.tableMessages;
        }

        public final String getUsersTable() {
            return MessageDatabase.tableUsers;
        }

        public final String getCreateMessagesTableSql() {
            return MessageDatabase.createMessagesTable;
        }

        public final String getCreateUsersTableSql() {
            return MessageDatabase.createUsersTable;
        }
    }

    /**
     * Creates both tables on a fresh database file and rebuilds them when the version changes.
     */
    private static final class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context) {
            super(context, Companion.getDatabaseFileName(), null, Companion.getDatabaseVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(Companion.getCreateMessagesTableSql());
            sqLiteDatabase.execSQL(Companion.getCreateUsersTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Upgrading keeps no data: both tables are dropped, with IF EXISTS so a missing table
            // does not fail, and recreated empty by onCreate.
            String tag = Companion.getDatabaseName();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Upgrading database version from ");
            stringBuilder.append(oldVersion);
            stringBuilder.append(" to ");
            stringBuilder.append(newVersion);
            stringBuilder.append('!');
            Log.w(tag, stringBuilder.toString());
            stringBuilder = new StringBuilder();
            stringBuilder.append("DROP TABLE IF EXISTS ");
            stringBuilder.append(Companion.getMessagesTable());
            sqLiteDatabase.execSQL(stringBuilder.toString());
            stringBuilder = new StringBuilder();
            stringBuilder.append("DROP TABLE IF EXISTS ");
            stringBuilder.append(Companion.getUsersTable());
            sqLiteDatabase.execSQL(stringBuilder.toString());
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Only builds the helper; no database file is opened or created until open().
     */
    public MessageDatabase(Context context) {
        this.context = context;
        this.openHelper = new OpenHelper(this.context);
    }

    public final MessageDatabase open() {
        // getWritableDatabase creates the file and runs onCreate on first use, or onUpgrade when
        // the stored version is older; returning this lets construction and open be chained.
        this.database = this.openHelper.getWritableDatabase();
        return this;
    }

    // Releases the connection that open() made.
    public final void close() {
        this.openHelper.close();
    }

    // Users that still have stored messages, skipping backup and missed-call entries.
    public final ArrayList<DeletedItem> getUsers() {
        ArrayList<DeletedItem> arrayList = new ArrayList();
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" SELECT * FROM ");
            stringBuilder.append(tableUsers);
            stringBuilder.append(";");
            String query = stringBuilder.toString();
            SQLiteDatabase sqLiteDatabase = this.database;
            if (sqLiteDatabase == null) {
                throw new NullPointerException();
            }
            Cursor cursor = sqLiteDatabase.rawQuery(query, null);
            cursor.moveToFirst();
            // The first moveToFirst result is ignored; this second call decides whether any row
            // exists, so an empty table gives an empty list.
            if (cursor.moveToFirst()) {
                while (true) {
                    if (cursor.isAfterLast()) {
                        break;
                    }
                    DeletedItem deletedItem = new DeletedItem();
                    String id = cursor.getString(cursor.getColumnIndex(keyId));
                    // Counts messages stored under this user's id: user "3" with two messages is
                    // kept with count "2", while a user with no messages is left out.
                    int count = countMessages(id);
                    if (count != 0) {
                        String name = cursor.getString(cursor.getColumnIndex(keyName));
                        // Both name checks are case-sensitive, so "Backup" is skipped but "backup"
                        // is kept.
                        if (!StringsKt.contains(name, "Backup", false)) {
                            name = cursor.getString(cursor.getColumnIndex(keyName));
                            if (!StringsKt.contains(name, "Missed voice", false)) {
                                deletedItem.setCount(String.valueOf(count));
                                name = cursor.getString(cursor.getColumnIndex(keyName));
                                deletedItem.setName(name);
                                String time = cursor.getString(cursor.getColumnIndex(keyTime));
                                deletedItem.setTime(time);
                                id = cursor.getString(cursor.getColumnIndex(keyId));
                                deletedItem.setId(id);
                                arrayList.add(deletedItem);
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Stores one message unless a message with exactly the same time string already exists, in
     * which case it returns 0 and changes nothing. key goes into the messages name column and is
     * the sender's users-table id as passed by saveUser. After inserting, it updates every users
     * row whose name equals name with contentValues, so the sender's time becomes this message's
     * time. It returns the row id from SQLiteDatabase.insert, which is -1 if that insert fails, or
     * 0 when skipped or on exception.
     */
    public final long insertMessage(String key, String msg, String time, String name, ContentValues contentValues) {
        long insert;
        try {
            ContentValues values = new ContentValues();
            values.put(keyName, key);
            values.put(keyMsg, msg);
            values.put(keyTime, time);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Select * from ");
            stringBuilder.append(tableMessages);
            stringBuilder.append(" where ");
            stringBuilder.append(keyTime);
            stringBuilder.append("= ?");
            String query = stringBuilder.toString();
            Log.v("DELETED", "INNN");
            SQLiteDatabase sqLiteDatabase = this.database;
            if (sqLiteDatabase == null) {
                throw new NullPointerException();
            }
            // The time check covers all senders, so two messages from different senders with the
            // same time string keep only the first.
            Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{time});
            if (cursor.getCount() <= 0) {
                sqLiteDatabase = this.database;
                if (sqLiteDatabase == null) {
                    throw new NullPointerException();
                }
                insert = sqLiteDatabase.insert(tableMessages, null, values);
                sqLiteDatabase = this.database;
                if (sqLiteDatabase == null) {
                    throw new NullPointerException();
                }
                sqLiteDatabase.update(tableUsers, contentValues, keyName + "= ?", new String[]{name});
                cursor.close();
            } else {
                insert = 0;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            insert = 0;
        }
        return insert;
    }

    /**
     * Records one incoming message for the sender called name. With no users row of that name it
     * inserts one with name and time and passes the new row id as text to insertMessage; otherwise
     * it passes the existing row's id. It returns -1 once that path completes and -2 if an
     * exception was caught; insertMessage's result is not passed on, so a skipped duplicate also
     * gives -1.
     */
    public final int saveUser(String name, String time, String msg) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(keyName, name);
            contentValues.put(keyTime, time);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("select * from ");
            stringBuilder.append(tableUsers);
            stringBuilder.append(" WHERE ");
            stringBuilder.append(keyName);
            stringBuilder.append("= ?");
            String[] selectionArgs = new String[1];
            selectionArgs[0] = name;
            String query = stringBuilder.toString();
            SQLiteDatabase sqLiteDatabase = this.database;
            if (sqLiteDatabase == null) {
                throw new NullPointerException();
            }
            Cursor cursor = sqLiteDatabase.rawQuery(query, selectionArgs);
            if (cursor.getCount() <= 0) {
                sqLiteDatabase = this.database;
                if (sqLiteDatabase == null) {
                    throw new NullPointerException();
                }
                // insert returns the new autoincrement id, so a new sender given id 5 has this
                // message stored under "5".
                insertMessage(String.valueOf(sqLiteDatabase.insert(tableUsers, null, contentValues)), msg, time, name, contentValues);
                cursor.close();
            } else {
                while (!cursor.isAfterLast()) {
                    cursor.moveToFirst();
                    // The id is read as int and turned back into text, so messages go under the
                    // same id text as in the new-sender branch.
                    insertMessage(String.valueOf(cursor.getInt(cursor.getColumnIndex(keyId))), msg, time, name, contentValues);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        return -1;
    }

    /**
     * Removes a sender and all of that sender's messages. userKey must be the users-table id as
     * text, because it is matched against both the messages name column and the users id column.
     * Messages are deleted first, then the users row. It returns 1 when both statements ran, even
     * if they matched no rows, and 0 if either threw, in which case the messages may already be
     * gone.
     */
    public final int deleteUser(String userKey) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("delete from ");
            stringBuilder.append(tableMessages);
            stringBuilder.append(" where ");
            stringBuilder.append(keyName);
            stringBuilder.append(" = ?");
            String deleteMessages = stringBuilder.toString();
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("delete from ");
            stringBuilder2.append(tableUsers);
            stringBuilder2.append(" where ");
            stringBuilder2.append(keyId);
            stringBuilder2.append(" = ?");
            String deleteUser = stringBuilder2.toString();
            SQLiteDatabase sqLiteDatabase = this.database;
            if (sqLiteDatabase == null) {
                throw new NullPointerException();
            }
            sqLiteDatabase.execSQL(deleteMessages, new Object[]{userKey});
            sqLiteDatabase = this.database;
            if (sqLiteDatabase == null) {
                throw new NullPointerException();
            }
            sqLiteDatabase.execSQL(deleteUser, new Object[]{userKey});
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Counts the messages stored under one users-table id by selecting the matching rows and
     * reading the cursor's row count; a failed query also returns 0, the same result as a sender
     * with no messages.
     */
    public final int countMessages(String keyID) {
        int count = 0;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("select * from ");
            stringBuilder.append(tableMessages);
            stringBuilder.append(" WHERE ");
            stringBuilder.append(keyName);
            stringBuilder.append("= ?");
            String query = stringBuilder.toString();
            SQLiteDatabase sqLiteDatabase = this.database;
            if (sqLiteDatabase == null) {
                throw new NullPointerException();
            }
            Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{keyID});
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns the id of the first users row whose name equals name, or 0 when there is none, which
     * no autoincrement id uses since those start at 1. It catches nothing, so calling it before
     * open() throws.
     */
    public final int getUserIdByName(String name) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT * FROM ");
        stringBuilder.append(tableUsers);
        stringBuilder.append(" WHERE ");
        stringBuilder.append(keyName);
        stringBuilder.append("= ?");
        String query = stringBuilder.toString();
        SQLiteDatabase sqLiteDatabase = this.database;
        if (sqLiteDatabase == null) {
            throw new NullPointerException();
        }
        Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{name});
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            if (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex(keyId));
                cursor.close();
                return id;
            }
        }
        cursor.close();
        return 0;
    }

    // Messages of one user, skipping a message equal (ignoring case) to the one before it.
    public final ArrayList<DeletedItem> getMessagesByName(String keyID) {
        ArrayList<DeletedItem> arrayList = new ArrayList();
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" SELECT * FROM ");
            stringBuilder.append(tableMessages);
            stringBuilder.append(" WHERE ");
            stringBuilder.append(keyName);
            stringBuilder.append(" = ?");
            String query = stringBuilder.toString();
            SQLiteDatabase sqLiteDatabase = this.database;
            if (sqLiteDatabase == null) {
                throw new NullPointerException();
            }
            Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{keyID});
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                while (true) {
                    if (cursor.isAfterLast()) {
                        break;
                    }
                    DeletedItem deletedItem = new DeletedItem();
                    String string = cursor.getString(cursor.getColumnIndex(keyMsg));
                    deletedItem.setMessage(string);
                    string = cursor.getString(cursor.getColumnIndex(keyTime));
                    deletedItem.setTime(string);
                    // Compares only with the last kept item, so rows "Hi", "hi", "ok", "Hi" give
                    // "Hi", "ok", "Hi".
                    if (arrayList.size() != 0) {
                        string = arrayList.get(arrayList.size() - 1).getMessage();
                        if (!StringsKt.equals(string, deletedItem.getMessage(), true)) {
                            arrayList.add(deletedItem);
                        }
                    } else {
                        arrayList.add(deletedItem);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Deletes every row from both tables but keeps the tables themselves; it catches nothing, so
     * it throws if open() was not called.
     */
    public final void clearAll() {
        SQLiteDatabase sqLiteDatabase = this.database;
        if (sqLiteDatabase == null) {
            throw new NullPointerException();
        }
        sqLiteDatabase.delete(tableMessages, null, null);
        sqLiteDatabase = this.database;
        if (sqLiteDatabase == null) {
            throw new NullPointerException();
        }
        sqLiteDatabase.delete(tableUsers, null, null);
    }
}
