/*
 * Stores records of locked media files, a trash list and a login row in one SQLite database
 * reached through a single cached connection. Every method opens that connection through
 * getDatabase, which opens it on first use and opens it again after it has been closed. Read
 * methods walk a cursor row by row into lists of strings or LockedFileBean objects, reading
 * columns by position. Write methods build ContentValues keyed by column name, or take them from
 * the caller. Each method other than getDatabase catches exceptions from the database work, prints
 * them, and returns what it had collected so far (an empty list, a partial list or "") instead of
 * throwing; null arguments still throw from the Intrinsics checks, which run before the try.
 */
package app.storage;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import utils.AppLogger;
import utils.StringUtils;

/**
 * Holds no per-object state: all methods are static and share the static connection below, so
 * calls from anywhere in the process use the same database handle.
 */
public final class LockedFileDatabase {

    /**
     * Cached connection, null until the first getDatabase call and replaced whenever it is found
     * closed.
     */
    private static SQLiteDatabase database;
    /**
     * Sole instance, created when the class loads; the private constructor prevents any other, and
     * the static methods never read it.
     */
    public static final LockedFileDatabase INSTANCE = new LockedFileDatabase();

    private LockedFileDatabase() {
    }

    /**
     * Removes every lockedfiles row whose filepath equals folderName exactly and whose type
     * matches; the insert methods write "image" or "video" into type, so other values match
     * nothing. The values are bound as arguments, and zero matches is not an error.
     */
    public static void deleteLockedFilesByFolder(Context context, String folderName, String type) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(folderName, "folderName");
        Intrinsics.checkNotNullParameter(type, "type");
        try {
            getDatabase(context).delete("lockedfiles", "filepath=? and type=?", new String[]{folderName, type});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Removes every lockedfiles row with this fileid; if duplicates exist they all go.
     */
    public static void deleteLockedFileById(Context context, String id) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        try {
            getDatabase(context).delete("lockedfiles", "fileid=?", new String[]{id});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A null where clause deletes all rows of logininfo, so getLoginInfo returns "" afterwards.
     */
    public static void deleteLoginInfo(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            getDatabase(context).delete("logininfo", null, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Removes trash rows by fileid only; the matching lockedfiles row, if any, is left as it is.
     */
    public static void deleteTrashById(Context context, String id) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        try {
            getDatabase(context).delete("trashtable", "fileid=?", new String[]{id});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns each folder path of the given type once, because of distinct; the query has no order
     * clause, so callers should not rely on the order.
     */
    public static ArrayList<String> getLockedFolderPaths(Context context, String type) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(type, "type");
        ArrayList arrayList = new ArrayList();
        try {
            Cursor cursor = getDatabase(context).rawQuery("select distinct filepath from lockedfiles where type=?", new String[]{type});
            // Guards against a null cursor so the loop below is never reached without one.
            if (cursor == null) {
                return arrayList;
            }

            try {
                // The count check matters because the do-while runs its body once before testing
                // moveToNext; on an empty cursor, reading column 0 would throw.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        arrayList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } catch (Throwable rethrown) {
                    kotlin.io.CloseableKt.closeFinally(cursor, throwable);
                    throw rethrown;
                }
            }
            // The cursor was already closed above; this mirrors the end of a use block
            kotlin.io.CloseableKt.closeFinally(cursor, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Returned in every path, so a failure yields an empty or partial list, never null.
        return arrayList;
    }

    /**
     * Lists the files of one media type in one folder, sorted by fileid, descending when asked and
     * otherwise in SQLite's default ascending order (the clause ends in a bare space). Rows whose
     * file name is empty are left out of the result.
     */
    public static ArrayList<LockedFileBean> getLockedFiles(Context context, boolean isImage, String folderName, boolean descending) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(folderName, "folderName");
        ArrayList arrayList = new ArrayList();
        try {
            String type = isImage ? "image" : "video";
            SQLiteDatabase db = getDatabase(context);
            // Only folderName passes through StringUtils.prepareForQuery before it is placed in
            // quotes; type is always one of the two literals set above. Example: isImage true,
            // folder A, descending true gives select * from lockedfiles where type='image' and
            // filepath='A' order by fileid desc, with A as prepareForQuery returns it.
            String query = "select * from lockedfiles where type='" + type + "' and filepath='" + StringUtils.prepareForQuery(folderName) + "' order by fileid " + (descending ? "desc" : "");
            Cursor cursor = db.rawQuery(query, null);
            if (cursor == null) {
                return arrayList;
            }

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        LockedFileBean lockedFileBean = new LockedFileBean();
                        // Columns are read by position: 0 file id, 1 folder path, 2 file name, 4
                        // duration, 5 file size. Column 3 is not read, so a change to the table
                        // layout must be matched here and in the other readers.
                        String fileId = cursor.getString(0);
                        // A null id becomes "" so the bean never holds null; the else branch only
                        // asserts what the branch test already proved.
                        if (fileId == null) {
                            fileId = "";
                        } else {
                            Intrinsics.checkNotNull(fileId);
                        }
                        lockedFileBean.setFileId(fileId);
                        String filePath = cursor.getString(1);
                        if (filePath == null) {
                            filePath = "";
                        } else {
                            Intrinsics.checkNotNull(filePath);
                        }
                        lockedFileBean.setFolderName(filePath);
                        String fileName = cursor.getString(2);
                        if (fileName == null) {
                            fileName = "";
                        } else {
                            Intrinsics.checkNotNull(fileName);
                        }
                        lockedFileBean.setFileName(fileName);
                        // Numeric fields default to "0" rather than "" so that later code can read
                        // them as numbers.
                        String duration = cursor.getString(4);
                        if (duration == null) {
                            duration = "0";
                        } else {
                            Intrinsics.checkNotNull(duration);
                        }
                        lockedFileBean.setDuration(duration);
                        String fileSize = cursor.getString(5);
                        if (fileSize == null) {
                            fileSize = "0";
                        } else {
                            Intrinsics.checkNotNull(fileSize);
                        }
                        lockedFileBean.setFileSize(fileSize);
                        lockedFileBean.setImage(isImage);
                        // Catches values stored as empty strings, which the null checks above let
                        // through. Example: a filesize of "" ends as "0", and so does a null
                        // filesize.
                        if (lockedFileBean.getDuration().length() == 0) {
                            lockedFileBean.setDuration("0");
                        }
                        if (lockedFileBean.getFileSize().length() == 0) {
                            lockedFileBean.setFileSize("0");
                        }
                        String storedName = lockedFileBean.getFileName();
                        Intrinsics.checkNotNullExpressionValue(storedName, "getString(...)");
                        // Rows with an empty name still count in getGroupedLockedFiles, where they
                        // make a folder group appear; here they are skipped.
                        if (storedName.length() > 0) {
                            arrayList.add(lockedFileBean);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } catch (Throwable rethrown) {
                    kotlin.io.CloseableKt.closeFinally(cursor, throwable);
                    throw rethrown;
                }
            }
            kotlin.io.CloseableKt.closeFinally(cursor, null);
            return arrayList;
        } catch (Exception exception) {
            exception.printStackTrace();
            return arrayList;
        }
    }

    /**
     * Returns column 0 of every lockedfiles row of both types, the same column the other readers
     * store as the file id, in the order the query returns them.
     */
    public static ArrayList<String> getLockedFilePaths(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList arrayList = new ArrayList();
        try {
            Cursor cursor = getDatabase(context).rawQuery("select * from lockedfiles", null);
            if (cursor == null) {
                return arrayList;
            }

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        arrayList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } catch (Throwable rethrown) {
                    kotlin.io.CloseableKt.closeFinally(cursor, throwable);
                    throw rethrown;
                }
            }
            kotlin.io.CloseableKt.closeFinally(cursor, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Same as getLockedFilePaths but over trashtable, giving column 0 of each trash row.
     */
    public static ArrayList<String> getTrashPaths(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList arrayList = new ArrayList();
        try {
            Cursor cursor = getDatabase(context).rawQuery("select * from trashtable", null);
            if (cursor == null) {
                return arrayList;
            }

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        arrayList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } catch (Throwable rethrown) {
                    kotlin.io.CloseableKt.closeFinally(cursor, throwable);
                    throw rethrown;
                }
            }
            kotlin.io.CloseableKt.closeFinally(cursor, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Reads all trash rows into beans the same way as getLockedFiles, but without a folder or type
     * filter or an order clause, and it keeps rows with an empty file name.
     */
    public static ArrayList<LockedFileBean> getTrashFiles(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList arrayList = new ArrayList();
        try {
            Cursor cursor = getDatabase(context).rawQuery("select * from trashtable", null);
            if (cursor == null) {
                return arrayList;
            }

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        LockedFileBean lockedFileBean = new LockedFileBean();
                        String fileId = cursor.getString(0);
                        if (fileId == null) {
                            fileId = "";
                        } else {
                            Intrinsics.checkNotNull(fileId);
                        }
                        lockedFileBean.setFileId(fileId);
                        String filePath = cursor.getString(1);
                        if (filePath == null) {
                            filePath = "";
                        } else {
                            Intrinsics.checkNotNull(filePath);
                        }
                        lockedFileBean.setFolderName(filePath);
                        String fileName = cursor.getString(2);
                        if (fileName == null) {
                            fileName = "";
                        } else {
                            Intrinsics.checkNotNull(fileName);
                        }
                        lockedFileBean.setFileName(fileName);
                        String duration = cursor.getString(4);
                        if (duration == null) {
                            duration = "0";
                        } else {
                            Intrinsics.checkNotNull(duration);
                        }
                        lockedFileBean.setDuration(duration);
                        String fileSize = cursor.getString(5);
                        if (fileSize == null) {
                            fileSize = "0";
                        } else {
                            Intrinsics.checkNotNull(fileSize);
                        }
                        lockedFileBean.setFileSize(fileSize);
                        // The media flag comes from column 6 rather than a parameter; areEqual
                        // compares without failing on null, so null or any value other than
                        // "image" gives false, meaning video.
                        lockedFileBean.setImage(Intrinsics.areEqual(cursor.getString(6), "image"));
                        if (lockedFileBean.getDuration().length() == 0) {
                            lockedFileBean.setDuration("0");
                        }
                        if (lockedFileBean.getFileSize().length() == 0) {
                            lockedFileBean.setFileSize("0");
                        }
                        arrayList.add(lockedFileBean);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } catch (Throwable rethrown) {
                    kotlin.io.CloseableKt.closeFinally(cursor, throwable);
                    throw rethrown;
                }
            }
            kotlin.io.CloseableKt.closeFinally(cursor, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Returns the shared open connection, creating it through DatabaseHelper when there is none or
     * it has been closed. The helper gets the application context, so the static field never holds
     * a shorter-lived context such as the one the caller passed.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Opened lazily and reopened whenever the cached connection has been closed
        if (database == null || (database != null && !database.isOpen())) {
            // Logged each time the connection is created, so repeated lines show it is being
            // closed and reopened.
            AppLogger.INSTANCE.log("Creating new DB");
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            database = new DatabaseHelper(applicationContext).getWritableDatabase();
        }
        // Read into a local after the possible assignment so the non-null check and the return use
        // the same reference.
        SQLiteDatabase openDatabase = database;
        Intrinsics.checkNotNull(openDatabase);
        return openDatabase;
    }

    /**
     * Groups the files of one media type by folder. The pair's first list holds folder names in
     * the order each is first met, and the second holds one FolderState per name at the same
     * index. Example: rows (A,f1),(B,f2),(A,f3) give names [A,B] and groups [A:[f1,f3], B:[f2]];
     * with descending true the row order is reversed first, so B may come first.
     */
    public static Pair<ArrayList<String>, ArrayList<FolderState>> getGroupedLockedFiles(Context context, boolean isImage, boolean descending) {
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList folderNames = new ArrayList();
        ArrayList groups = new ArrayList();
        try {
            String type = isImage ? "image" : "video";
            SQLiteDatabase db = getDatabase(context);
            // No folder filter here, so every row of the type is read; the clause ends in a bare
            // space when ascending, as in getLockedFiles.
            String query = "select * from lockedfiles where type='" + type + "' order by fileid " + (descending ? "desc" : "");
            Cursor cursor = db.rawQuery(query, null);
            if (cursor == null) {
                return new Pair(folderNames, groups);
            }

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        LockedFileBean lockedFileBean = new LockedFileBean();
                        String fileId = cursor.getString(0);
                        if (fileId == null) {
                            fileId = "";
                        } else {
                            Intrinsics.checkNotNull(fileId);
                        }
                        lockedFileBean.setFileId(fileId);
                        String filePath = cursor.getString(1);
                        if (filePath == null) {
                            filePath = "";
                        } else {
                            Intrinsics.checkNotNull(filePath);
                        }
                        lockedFileBean.setFolderName(filePath);
                        String fileName = cursor.getString(2);
                        if (fileName == null) {
                            fileName = "";
                        } else {
                            Intrinsics.checkNotNull(fileName);
                        }
                        lockedFileBean.setFileName(fileName);
                        String duration = cursor.getString(4);
                        if (duration == null) {
                            duration = "0";
                        } else {
                            Intrinsics.checkNotNull(duration);
                        }
                        lockedFileBean.setDuration(duration);
                        String fileSize = cursor.getString(5);
                        if (fileSize == null) {
                            fileSize = "0";
                        } else {
                            Intrinsics.checkNotNull(fileSize);
                        }
                        lockedFileBean.setFileSize(fileSize);
                        lockedFileBean.setImage(isImage);
                        if (lockedFileBean.getDuration().length() == 0) {
                            lockedFileBean.setDuration("0");
                        }
                        if (lockedFileBean.getFileSize().length() == 0) {
                            lockedFileBean.setFileSize("0");
                        }
                        // One group per folder; the group's position matches the folder's position in folderNames
                        if (folderNames.contains(lockedFileBean.getFolderName())) {
                            // Both contains and indexOf scan folderNames, so each row costs a
                            // linear search over the folders seen so far.
                            int index = folderNames.indexOf(lockedFileBean.getFolderName());
                            ArrayList items = ((FolderState) groups.get(index)).getItems();
                            // A row with an empty name adds nothing to an existing group.
                            if (lockedFileBean.getFileName().length() > 0) {
                                items.add(lockedFileBean);
                            }
                        } else {
                            folderNames.add(lockedFileBean.getFolderName());
                            FolderState folderState = new FolderState();
                            folderState.setName(lockedFileBean.getFolderName());
                            ArrayList groupItems = new ArrayList();
                            // A folder whose only rows have empty names still gets a group, with
                            // an empty item list, so it is listed even though getLockedFiles would
                            // return nothing for it.
                            if (lockedFileBean.getFileName().length() > 0) {
                                groupItems.add(lockedFileBean);
                            }
                            folderState.setItems(groupItems);
                            groups.add(folderState);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } catch (Throwable rethrown) {
                    kotlin.io.CloseableKt.closeFinally(cursor, throwable);
                    throw rethrown;
                }
            }
            kotlin.io.CloseableKt.closeFinally(cursor, null);
            return new Pair(folderNames, groups);
        } catch (Exception exception) {
            exception.printStackTrace();
            return new Pair(folderNames, groups);
        }
    }

    /**
     * Returns column 0 of the first logininfo row, or "" when the table is empty or a failure
     * occurs; with several rows only the first in the query's unspecified order is seen.
     */
    public static String getLoginInfo(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String result = "";
        try {
            Cursor cursor = getDatabase(context).rawQuery("select * from logininfo", null);
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String string = cursor.getString(0);
                    // If that column is null this check throws a NullPointerException; the inner
                    // catch closes the cursor and rethrows, the outer catch prints it, and the
                    // method returns "" because result has not been set yet.
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    result = string;
                }
                cursor.close();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable throwable) {
                try {
                    throw throwable;
                } catch (Throwable rethrown) {
                    kotlin.io.CloseableKt.closeFinally(cursor, throwable);
                    throw rethrown;
                }
            }
            kotlin.io.CloseableKt.closeFinally(cursor, null);
            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
            return result;
        }
    }

    /**
     * Writes the bean as a new lockedfiles row, turning isImage back into the "image"/"video" text
     * the readers filter on. SQLiteDatabase.insert reports failure by returning -1 rather than
     * throwing, and that result is discarded, so a failed insert is silent.
     */
    public static void insertLockedFile(Context context, LockedFileBean lockedFileBean) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(lockedFileBean, "fileBean");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("fileid", lockedFileBean.getFileId());
            contentValues.put("filepath", lockedFileBean.getFolderName());
            contentValues.put("filename", lockedFileBean.getFileName());
            contentValues.put("duration", lockedFileBean.getDuration());
            contentValues.put("filesize", lockedFileBean.getFileSize());
            contentValues.put("type", lockedFileBean.isImage() ? "image" : "video");
            SQLiteDatabase db = getDatabase(context);
            String table = "lockedfiles";
            db.insert(table, null, contentValues);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Inserts caller-built values as they are; the keys must be the column names used in
     * insertLockedFile for the readers to find them.
     */
    public static void insertLockedFileValues(Context context, ContentValues contentValues) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(contentValues, "contentValues");
        try {
            getDatabase(context).insert("lockedfiles", null, contentValues);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Adds a row without removing existing ones; because getLoginInfo reads only the first row,
     * replacing the stored value needs deleteLoginInfo first.
     */
    public static void insertLoginInfo(Context context, String password, String timeStamp) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(password, "password");
        Intrinsics.checkNotNullParameter(timeStamp, "timeStamp");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("password", password);
            contentValues.put("datetxt", timeStamp);
            getDatabase(context).insert("logininfo", null, contentValues);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same column mapping as insertLockedFile, but into trashtable. The lockedfiles row is not
     * touched, so moving a file to trash also needs deleteLockedFileById.
     */
    public static void insertTrashFile(Context context, LockedFileBean lockedFileBean) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(lockedFileBean, "fileBean");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("fileid", lockedFileBean.getFileId());
            contentValues.put("filepath", lockedFileBean.getFolderName());
            contentValues.put("filename", lockedFileBean.getFileName());
            contentValues.put("duration", lockedFileBean.getDuration());
            contentValues.put("filesize", lockedFileBean.getFileSize());
            contentValues.put("type", lockedFileBean.isImage() ? "image" : "video");
            SQLiteDatabase db = getDatabase(context);
            String table = "trashtable";
            db.insert(table, null, contentValues);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Caller-built values inserted into trashtable without changes; keys must match the trash
     * column names.
     */
    public static void insertTrashValues(Context context, ContentValues contentValues) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(contentValues, "contentValues");
        try {
            getDatabase(context).insert("trashtable", null, contentValues);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Moves a single file, matched by fileid, to another folder by rewriting only its filepath;
     * type and the other columns keep their values.
     */
    public static void updateLockedFilePath(Context context, String folderName, String fileId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(folderName, "folderName");
        Intrinsics.checkNotNullParameter(fileId, "fileId");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("filepath", folderName);
            getDatabase(context).update("lockedfiles", contentValues, "fileid=?", new String[]{fileId});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Renames a folder for one media type only, by rewriting filepath on every matching row.
     * Example: renaming A to B with type "image" leaves video rows under A, so renaming both
     * requires two calls. No rows match if folderNameOld is absent, and nothing else checks
     * whether B already exists, so the renamed rows merge with any rows already under B.
     */
    public static void renameLockedFolder(Context context, String folderNameNew, String folderNameOld, String type) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(folderNameNew, "folderNameNew");
        Intrinsics.checkNotNullParameter(folderNameOld, "folderNameOld");
        Intrinsics.checkNotNullParameter(type, "type");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("filepath", folderNameNew);
            getDatabase(context).update("lockedfiles", contentValues, "filepath=? and type=?", new String[]{folderNameOld, type});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
