/*
 * Stores download entries in one SQLite table, one row per model id, so the list of downloads can
 * be rebuilt later. Each write opens the writable database, copies all seven columns from the
 * model's getters and closes the database in finally. All public data methods are synchronized on
 * the provider, so reads and writes are serialized. selectAll builds models through the
 * DownloadModel constructor, which also reconciles each stored percent with the partial file on
 * disk. onCreate and onOpen both create the table when it is absent.
 */
package com.dx.download.multiplex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dx.download.FileDownload;
import com.dx.util.Logger;

import java.util.Vector;

public class DownloadModelProvider extends SQLiteOpenHelper {

    /**
     * selectAll reads columns by position 0 to 6, which relies on this CREATE order: id, url,
     * path, file name, size, priority, percent.
     */
    private static final String TABLE_DOWNLOAD_TASKS = "DownloadTaskTable";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_DOWN_URL = "down_url";
    private static final String COLUMN_SAVE_PATH = "save_path";
    private static final String COLUMN_FILE_NAME = "file_name";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_PRIORITY = "priority";
    private static final String COLUMN_DOWNLOAD_PERCENT = "download_percent";

    private static final String TAG = DownloadModelProvider.class.getName();

    public DownloadModelProvider(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDownloadInfoTable(db);
    }

    /**
     * Empty, so raising the version keeps the existing table and rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private boolean createDownloadInfoTable(SQLiteDatabase db) {
        boolean isCreate = false;
        try {
            // IF NOT EXISTS lets onCreate and onOpen run this again without error. The id column
            // has TEXT affinity, so integer ids are stored as text and read back with getInt.
            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                    + TABLE_DOWNLOAD_TASKS
                    + " ("
                    + COLUMN_ID
                    + " TEXT primary key, "
                    + COLUMN_DOWN_URL
                    + " TEXT not null, "
                    + COLUMN_SAVE_PATH
                    + " TEXT not null, "
                    + COLUMN_FILE_NAME
                    + " TEXT not null, "
                    + COLUMN_SIZE
                    + " INTEGER not null, "
                    + COLUMN_PRIORITY
                    + " INTEGER not null, "
                    + COLUMN_DOWNLOAD_PERCENT
                    + " INTEGER not null );";
            Logger.info(TAG, "DownloadProvider createTable " + CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
            // Reports only whether execSQL threw; the callers in this class ignore the result.
            isCreate = true;
        } catch (SQLException e) {
            Logger.error(TAG, "DownloadProvider createDownloadInfoTable Error:", e);
        }
        return isCreate;
    }

    /**
     * 插入新的下载任务实例数据
     *
     * @return 返回插入操作结果
     */
    public synchronized boolean insert(Vector<DownloadModel> downloadModels) {
        // All rows are written in one transaction, and null entries are skipped.
        // SQLiteDatabase.insert returns -1 instead of throwing when a row with the same id already
        // exists, so such rows are dropped and the method still returns true.
        Logger.debug(TAG, "DownloadModelProvider insertGames models size:" + downloadModels.size());
        SQLiteDatabase sd = getWritableDatabase();
        ContentValues vl = new ContentValues();
        try {
            sd.beginTransaction();
            for (DownloadModel downloadModel : downloadModels) {
                if (downloadModel != null) {
                    vl.clear();
                    vl.put(COLUMN_ID, downloadModel.getId());
                    vl.put(COLUMN_DOWN_URL, downloadModel.getInitDownloadUrl());
                    vl.put(COLUMN_SAVE_PATH, downloadModel.getSavePath());
                    vl.put(COLUMN_FILE_NAME, downloadModel.getFileName());
                    vl.put(COLUMN_SIZE, downloadModel.getSize());
                    vl.put(COLUMN_PRIORITY, downloadModel.getPriority());
                    vl.put(COLUMN_DOWNLOAD_PERCENT, downloadModel.getDownloadPercent());
                    sd.insert(TABLE_DOWNLOAD_TASKS, null, vl);
                }
            }
            Logger.debug(TAG, "DownloadModelProvider insert download models end:");
            sd.setTransactionSuccessful();
            sd.endTransaction();
        } catch (SQLException e) {
            Logger.error(TAG, "DownloadModelProvider insert downloadmodel error:", e);
            return false;
        } finally {
            // Closes the database on every path, including the error return.
            sd.close();
        }
        return true;
    }

    /**
     * A null model writes nothing and still returns true; a duplicate id is rejected by insert
     * without an exception.
     */
    synchronized public boolean insert(DownloadModel downloadModel) {
        SQLiteDatabase sd = getWritableDatabase();
        ContentValues vl = new ContentValues();
        try {
            if (downloadModel != null) {
                vl.clear();
                Logger.debug(TAG, "DownloadModelProvider insert downloadModel id:"
                        + downloadModel.getId()
                        + "|url:" + downloadModel.getInitDownloadUrl() + "|path:" + downloadModel.getSavePath()
                        + "|size:" + downloadModel.getSize() + "|init priority:" + downloadModel.getPriority()
                        + "|download percent:" + downloadModel.getDownloadPercent());

                vl.put(COLUMN_ID, downloadModel.getId());
                vl.put(COLUMN_DOWN_URL, downloadModel.getInitDownloadUrl());
                vl.put(COLUMN_SAVE_PATH, downloadModel.getSavePath());
                vl.put(COLUMN_FILE_NAME, downloadModel.getFileName());
                vl.put(COLUMN_SIZE, downloadModel.getSize());
                vl.put(COLUMN_PRIORITY, downloadModel.getPriority());
                vl.put(COLUMN_DOWNLOAD_PERCENT, downloadModel.getDownloadPercent());
                sd.insert(TABLE_DOWNLOAD_TASKS, null, vl);
                Logger.debug(TAG, "insert download model end:");
            }
        } catch (SQLException e) {
            Logger.error(TAG, "DownloadModelProvider insert downloadmodel error:", e);
            return false;
        } finally {
            sd.close();
        }
        return true;
    }

    /**
     * Rewrites every column of the row whose id matches. If no row matches, nothing changes and it
     * still returns true.
     */
    synchronized public boolean update(DownloadModel downloadModel) {
        SQLiteDatabase sd = getWritableDatabase();
        ContentValues vl = new ContentValues();
        try {
            if (downloadModel != null) {
                vl.clear();
                vl.put(COLUMN_ID, downloadModel.getId());
                vl.put(COLUMN_DOWN_URL, downloadModel.getInitDownloadUrl());
                vl.put(COLUMN_SAVE_PATH, downloadModel.getSavePath());
                vl.put(COLUMN_FILE_NAME, downloadModel.getFileName());
                vl.put(COLUMN_SIZE, downloadModel.getSize());
                vl.put(COLUMN_PRIORITY, downloadModel.getPriority());
                vl.put(COLUMN_DOWNLOAD_PERCENT, downloadModel.getDownloadPercent());
                // The id is bound as a string, which matches values stored in the TEXT id column.
                sd.update(TABLE_DOWNLOAD_TASKS, vl, "id=?", new String[]{String.valueOf(downloadModel.getId())});
                Logger.debug(TAG, "DownloadProvider update taskinfo = " + downloadModel.toString());
            }
        } catch (SQLException e) {
            Logger.error(TAG, "DownloadProvider update downloadmodel error : ", e);
            return false;
        } finally {
            sd.close();
        }
        return true;
    }

    /**
     * 从数据库中删除下载实例数据
     *
     * @param downloadModel 需要删除的下载实例
     * @return 返回删除操作结果
     */
    synchronized public boolean delete(DownloadModel downloadModel) {
        SQLiteDatabase sd = getWritableDatabase();
        try {
            if (downloadModel != null) {
                // The id is an int, so the condition built here holds only digits and an optional
                // minus sign.
                sd.delete(TABLE_DOWNLOAD_TASKS, COLUMN_ID + "=" + downloadModel.getId(), null);
                Logger.info(TAG, "DownloadProvider delete models id : " + downloadModel.getId());
            }
        } catch (SQLException e) {
            Logger.error(TAG, "DownloadModelProvider delete downloadmodel error:", e);
            return false;
        } finally {
            sd.close();
        }
        return true;
    }

    /**
     * Returns an empty Vector when the table has no rows, and null when an SQLException is thrown.
     * Building each model can delete or measure that model's partial file.
     */
    synchronized public Vector<DownloadModel> selectAll() {
        SQLiteDatabase sd = getReadableDatabase();
        Vector<DownloadModel> list = null;
        try {
            list = new Vector<DownloadModel>();

            Cursor cursor = sd.query(TABLE_DOWNLOAD_TASKS, null, null, null, null, null, null);
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(0);
                String initUrl = cursor.getString(1);
                String savePath = cursor.getString(2);
                String fileName = cursor.getString(3);
                long size = cursor.getLong(4);
                byte priority = (byte) cursor.getInt(5);
                int downloadPercent = cursor.getInt(6);

                // Each model gets whatever FileDownload.manager holds at this moment as its
                // manager.
                DownloadModel downloadModel = new DownloadModel(id, initUrl,
                        savePath, fileName, size, priority, downloadPercent, FileDownload.manager);
                list.add(downloadModel);
                Logger.debug(TAG, "DownloadModelProvider load DownloadModel data = " + downloadModel);
                cursor.moveToNext();
            }

            cursor.close();
            if (list != null) {
                Logger.debug(TAG, "DownloadModelProvider select all list.size = " + list.size());
            }
        } catch (SQLException e) {
            Logger.error(TAG, "DownloadModelProvider --selectAll-- error:", e);
            list = null;
        } finally {
            sd.close();
        }
        return list;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Looks the table up in sqlite_master and creates it only when no row comes back, covering
        // database files that lack the table.
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                + TABLE_DOWNLOAD_TASKS + "'";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return;
            }
            cursor.close();
        }

        createDownloadInfoTable(db);
    }
}
