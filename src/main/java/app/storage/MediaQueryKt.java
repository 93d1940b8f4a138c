/*
 * Reads the image or video rows the app can see in the shared media store and turns them into
 * LockedFileBean objects, both as one flat list and grouped by folder. loadImages and loadVideos
 * each run one content-resolver query sorted newest first. They copy the columns of each row into
 * a new bean and collect each row's bucket_id into an insertion-ordered set. Both then pass that
 * set and the flat list to groupByFolder, which builds one FolderState per distinct id. Each
 * loader returns a Pair of the flat list and the folder list. The cursor is closed on normal and
 * exceptional exit, and a null cursor gives an empty list and an empty folder list.
 */
package app.storage;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kk.gallery.DeviceListActivity;

import app.files.FileStorage;

import app.ui.DialogUtils;

import kotlin.io.CloseableKt;

/**
 * Holds only static helpers and keeps no state between calls, so each load starts from fresh
 * collections; being abstract, it cannot be instantiated directly.
 */
public abstract class MediaQueryKt {
    /**
     * Returns a Pair whose first value is the ArrayList of beans in newest-first order and whose
     * second value is the ArrayList of FolderState built by groupByFolder. The receiver is used
     * only for the content resolver, the version check and the root path lookup.
     * ContentResolver.query runs synchronously on the calling thread.
     */
    public static final Pair loadImages(DeviceListActivity deviceListActivity) {
        Cursor cursor;
        Intrinsics.checkNotNullParameter(deviceListActivity, "<this>");
        // Insertion-ordered set of bucket ids. Because rows arrive newest first, folder groups
        // come out ordered by each folder's most recent item, and a repeated id keeps only its
        // first position.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        ArrayList<LockedFileBean> arrayList = new ArrayList<>();
        // relative_path is only requested on the newer storage model
        if (DialogUtils.isAndroidQOrLater(deviceListActivity)) {
            // Each column is located by name below, so the order of this projection does not
            // matter; adding a column means listing it here and fetching its index.
            String[] strArr = {"_id", "_data", "_display_name", "bucket_display_name", "bucket_id", "relative_path", "date_modified"};
            // A null selection and null arguments request all rows, and the sort clause puts the
            // most recently modified first. The provider may return null, in which case nothing is
            // read.
            cursor = deviceListActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strArr, null, null, "date_modified desc");
            if (cursor != null) {
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException if a projected column
                    // is absent. That exception leaves through the catch below, which still closes
                    // the cursor.
                    int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
                    int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("_data");
                    int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("_display_name");
                    int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("bucket_display_name");
                    int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("bucket_id");
                    int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("relative_path");
                    int columnIndexOrThrow7 = cursor.getColumnIndexOrThrow("date_modified");
                    while (cursor.moveToNext()) {
                        LockedFileBean mediaFileItem = new LockedFileBean();
                        // Builds a content uri by appending the row's _id to the images collection
                        // uri; this uri, not the file path, identifies the item to the provider.
                        String uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(columnIndexOrThrow)).toString();
                        Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");
                        mediaFileItem.setUriString(uri);
                        String string = cursor.getString(columnIndexOrThrow2);
                        // A null _data path becomes an empty string, so the string fields set here
                        // are never null. An empty path also never matches the root-path prefix in
                        // groupByFolder.
                        if (string == null) {
                            string = "";
                        } else {
                            Intrinsics.checkNotNull(string);
                        }
                        mediaFileItem.setFilePath(string);
                        String string2 = cursor.getString(columnIndexOrThrow3);
                        if (string2 == null) {
                            string2 = "";
                        }
                        mediaFileItem.setFileName(string2);
                        // The bucket_id, read as an int, is stored as the bean's position.
                        // groupByFolder uses it as the key to find the item's folder, so the same
                        // value must go into linkedHashSet below.
                        mediaFileItem.setPosition(cursor.getInt(columnIndexOrThrow5));
                        String string3 = cursor.getString(columnIndexOrThrow4);
                        if (string3 == null) {
                            string3 = "";
                        }
                        mediaFileItem.setFolderName(string3);
                        String string4 = cursor.getString(columnIndexOrThrow6);
                        if (string4 == null) {
                            string4 = "";
                        }
                        mediaFileItem.setRelativePath(string4);
                        // date_modified is read as a string and stored through setFileId; a
                        // missing value becomes empty.
                        String string5 = cursor.getString(columnIndexOrThrow7);
                        if (string5 == null) {
                            string5 = "";
                        }
                        mediaFileItem.setFileId(string5);
                        arrayList.add(mediaFileItem);
                        // Each bean's position is added to the set right after the bean is added
                        // to the list. This gives groupByFolder its precondition: every position
                        // in the list is also in the set.
                        linkedHashSet.add(Integer.valueOf(mediaFileItem.getPosition()));
                    }
                    Unit unit2 = Unit.INSTANCE;
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(cursor, th);
                    }
                }
                // Normal exit: closes the cursor once with no pending cause.
                CloseableKt.closeFinally(cursor, null);
            }
        } else {
            // Same flow without relative_path, so setRelativePath is never called here and those
            // beans keep whatever value LockedFileBean starts with for that field.
            String[] strArr3 = {"_id", "_data", "_display_name", "bucket_display_name", "bucket_id", "date_modified"};
            Cursor query2 = deviceListActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strArr3, null, null, "date_modified desc");
            if (query2 != null) {
                try {
                    int columnIndexOrThrow14 = query2.getColumnIndexOrThrow("_id");
                    int columnIndexOrThrow15 = query2.getColumnIndexOrThrow("_data");
                    int columnIndexOrThrow16 = query2.getColumnIndexOrThrow("_display_name");
                    int columnIndexOrThrow17 = query2.getColumnIndexOrThrow("bucket_display_name");
                    int columnIndexOrThrow18 = query2.getColumnIndexOrThrow("bucket_id");
                    int columnIndexOrThrow19 = query2.getColumnIndexOrThrow("date_modified");
                    while (query2.moveToNext()) {
                        LockedFileBean mediaFileItem3 = new LockedFileBean();
                        String uri3 = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, query2.getLong(columnIndexOrThrow14)).toString();
                        Intrinsics.checkNotNullExpressionValue(uri3, "toString(...)");
                        mediaFileItem3.setUriString(uri3);
                        String string10 = query2.getString(columnIndexOrThrow15);
                        if (string10 == null) {
                            string10 = "";
                        } else {
                            Intrinsics.checkNotNull(string10);
                        }
                        mediaFileItem3.setFilePath(string10);
                        String string11 = query2.getString(columnIndexOrThrow16);
                        if (string11 == null) {
                            string11 = "";
                        }
                        mediaFileItem3.setFileName(string11);
                        mediaFileItem3.setPosition(query2.getInt(columnIndexOrThrow18));
                        String string12 = query2.getString(columnIndexOrThrow17);
                        if (string12 == null) {
                            string12 = "";
                        }
                        mediaFileItem3.setFolderName(string12);
                        String string13 = query2.getString(columnIndexOrThrow19);
                        if (string13 == null) {
                            string13 = "";
                        }
                        mediaFileItem3.setFileId(string13);
                        arrayList.add(mediaFileItem3);
                        linkedHashSet.add(Integer.valueOf(mediaFileItem3.getPosition()));
                    }
                    Unit unit6 = Unit.INSTANCE;
                } catch (Throwable th3) {
                    try {
                        throw th3;
                    } finally {
                        CloseableKt.closeFinally(query2, th3);
                    }
                }
                CloseableKt.closeFinally(query2, null);
            }
        }
        // The folder items are the same bean objects as the flat list, so a change to a bean
        // through one list is visible through the other.
        return new Pair(arrayList, groupByFolder(deviceListActivity, linkedHashSet, arrayList));
    }

    /**
     * Same steps as loadImages but against the video collection. Both the query uri and the uri
     * built for each row use MediaStore.Video, so the stored uris point at video items.
     */
    public static final Pair loadVideos(DeviceListActivity deviceListActivity) {
        Intrinsics.checkNotNullParameter(deviceListActivity, "<this>");
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        ArrayList<LockedFileBean> arrayList = new ArrayList<>();
        // relative_path is only requested on the newer storage model
        if (DialogUtils.isAndroidQOrLater(deviceListActivity)) {
            String[] strArr = {"_id", "_data", "_display_name", "bucket_display_name", "bucket_id", "relative_path", "date_modified"};
            // Rows arrive newest first here too, so folder and item order follow the same rules as
            // for images.
            Cursor query = deviceListActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, strArr, null, null, "date_modified desc");
            if (query != null) {
                try {
                    int columnIndexOrThrow = query.getColumnIndexOrThrow("_id");
                    int columnIndexOrThrow2 = query.getColumnIndexOrThrow("_data");
                    int columnIndexOrThrow3 = query.getColumnIndexOrThrow("_display_name");
                    int columnIndexOrThrow4 = query.getColumnIndexOrThrow("bucket_display_name");
                    int columnIndexOrThrow5 = query.getColumnIndexOrThrow("bucket_id");
                    int columnIndexOrThrow6 = query.getColumnIndexOrThrow("relative_path");
                    int columnIndexOrThrow7 = query.getColumnIndexOrThrow("date_modified");
                    while (query.moveToNext()) {
                        LockedFileBean mediaFileItem = new LockedFileBean();
                        String uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, query.getLong(columnIndexOrThrow)).toString();
                        Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");
                        mediaFileItem.setUriString(uri);
                        String string = query.getString(columnIndexOrThrow2);
                        if (string == null) {
                            string = "";
                        } else {
                            Intrinsics.checkNotNull(string);
                        }
                        mediaFileItem.setFilePath(string);
                        String string2 = query.getString(columnIndexOrThrow3);
                        if (string2 == null) {
                            string2 = "";
                        }
                        mediaFileItem.setFileName(string2);
                        // As in the image path, bucket_id becomes the position that groupByFolder
                        // matches against the set.
                        mediaFileItem.setPosition(query.getInt(columnIndexOrThrow5));
                        String string3 = query.getString(columnIndexOrThrow4);
                        if (string3 == null) {
                            string3 = "";
                        }
                        mediaFileItem.setFolderName(string3);
                        String string4 = query.getString(columnIndexOrThrow6);
                        if (string4 == null) {
                            string4 = "";
                        }
                        mediaFileItem.setRelativePath(string4);
                        String string5 = query.getString(columnIndexOrThrow7);
                        if (string5 == null) {
                            string5 = "";
                        }
                        mediaFileItem.setFileId(string5);
                        arrayList.add(mediaFileItem);
                        // Keeps the set in step with the list, so every video bean can be resolved
                        // to a group.
                        linkedHashSet.add(Integer.valueOf(mediaFileItem.getPosition()));
                    }
                    Unit unit2 = Unit.INSTANCE;
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(query, th);
                    }
                }
                CloseableKt.closeFinally(query, null);
            }
        } else {
            // Branch without relative_path: that column is neither projected nor read.
            String[] strArr3 = {"_id", "_data", "_display_name", "bucket_display_name", "bucket_id", "date_modified"};
            Cursor query3 = deviceListActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, strArr3, null, null, "date_modified desc");
            if (query3 != null) {
                try {
                    int columnIndexOrThrow14 = query3.getColumnIndexOrThrow("_id");
                    int columnIndexOrThrow15 = query3.getColumnIndexOrThrow("_data");
                    int columnIndexOrThrow16 = query3.getColumnIndexOrThrow("_display_name");
                    int columnIndexOrThrow17 = query3.getColumnIndexOrThrow("bucket_display_name");
                    int columnIndexOrThrow18 = query3.getColumnIndexOrThrow("bucket_id");
                    int columnIndexOrThrow19 = query3.getColumnIndexOrThrow("date_modified");
                    while (query3.moveToNext()) {
                        LockedFileBean mediaFileItem3 = new LockedFileBean();
                        String uri3 = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, query3.getLong(columnIndexOrThrow14)).toString();
                        Intrinsics.checkNotNullExpressionValue(uri3, "toString(...)");
                        mediaFileItem3.setUriString(uri3);
                        String string10 = query3.getString(columnIndexOrThrow15);
                        if (string10 == null) {
                            string10 = "";
                        } else {
                            Intrinsics.checkNotNull(string10);
                        }
                        mediaFileItem3.setFilePath(string10);
                        String string11 = query3.getString(columnIndexOrThrow16);
                        if (string11 == null) {
                            string11 = "";
                        }
                        mediaFileItem3.setFileName(string11);
                        mediaFileItem3.setPosition(query3.getInt(columnIndexOrThrow18));
                        String string12 = query3.getString(columnIndexOrThrow17);
                        if (string12 == null) {
                            string12 = "";
                        }
                        mediaFileItem3.setFolderName(string12);
                        String string13 = query3.getString(columnIndexOrThrow19);
                        if (string13 == null) {
                            string13 = "";
                        }
                        mediaFileItem3.setFileId(string13);
                        arrayList.add(mediaFileItem3);
                        linkedHashSet.add(Integer.valueOf(mediaFileItem3.getPosition()));
                    }
                    Unit unit6 = Unit.INSTANCE;
                } catch (Throwable th3) {
                    try {
                        throw th3;
                    } finally {
                        CloseableKt.closeFinally(query3, th3);
                    }
                }
                CloseableKt.closeFinally(query3, null);
            }
        }
        // An empty or null query still reaches groupByFolder, which then returns an empty list.
        return new Pair(arrayList, groupByFolder(deviceListActivity, linkedHashSet, arrayList));
    }

    /**
     * Builds one FolderState per id in allFolders and fills each one with the files whose position
     * equals that id, in allFiles order. Every file's position must be present in allFolders;
     * otherwise indexOf returns -1 and get throws IndexOutOfBoundsException. Example: positions 7,
     * 3, 7 give the set [7, 3] and groups at index 0 and 1. The first and third files go to group
     * 0 and the second file goes to group 1.
     */
    public static final ArrayList groupByFolder(DeviceListActivity deviceListActivity, Set allFolders, ArrayList allFiles) {
        Intrinsics.checkNotNullParameter(deviceListActivity, "<this>");
        Intrinsics.checkNotNullParameter(allFolders, "allFolders");
        Intrinsics.checkNotNullParameter(allFiles, "allFiles");
        ArrayList<FolderState> arrayList2 = new ArrayList<>();

        // one group per distinct folder id, in the set's order
        for (Object obj : allFolders) {
            ((Number) obj).intValue();
            // A group starts with an empty item list and no name or flag; the second pass fills
            // these in.
            FolderState folderState = new FolderState();
            folderState.setItems(new ArrayList<>());
            arrayList2.add(folderState);
        }

        // The root path is fetched once for all files. When it is empty, the flag check below is
        // skipped, so flagged stays null for every group.
        String rootPath = FileStorage.INSTANCE.getRootPath(deviceListActivity);

        for (Object obj2 : allFiles) {
            LockedFileBean mediaFileItem = (LockedFileBean) obj2;
            // indexOf walks the set in iteration order, which matches the order the groups were
            // added, so the index found is that folder's group. This is a linear scan for each
            // file.
            int indexOf = CollectionsKt.indexOf(allFolders, mediaFileItem.getPosition());
            ArrayList items = arrayList2.get(indexOf).getItems();
            // Every file in the group overwrites the name, so the last file processed sets the
            // final name.
            arrayList2.get(indexOf).setName(mediaFileItem.getFolderName());
            // The flag is set at most once per group, from the first file reached (the newest,
            // given how the loaders sort). It is true when that file's path starts with rootPath,
            // compared case-sensitively. Example: rootPath "/a/b" and path "/a/b/x.jpg" give true;
            // an empty path gives false.
            if (arrayList2.get(indexOf).getFlagged() == null && rootPath.length() > 0) {
                arrayList2.get(indexOf).setFlagged(StringsKt.startsWith(mediaFileItem.getFilePath(), rootPath, false));
            }
            // Appending keeps each group in the same order as allFiles.
            items.add(mediaFileItem);
        }
        return arrayList2;
    }
}
