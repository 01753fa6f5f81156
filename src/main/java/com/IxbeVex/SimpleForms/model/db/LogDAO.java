/*
 * Stores log entries in the database through ORMLite and dumps them to a file. One DAO instance is
 * created lazily over the shared helper's connection source. writeLogObject inserts or updates one
 * entry, getAllLogs writes the stored entries between --LOG-- and --END-- markers, and ClearLog
 * empties the table and then logs that it did so.
 */
package com.IxbeVex.SimpleForms.model.db;

import android.content.Context;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;
import com.IxbeVex.SimpleForms.model.utils.Log.LogObject;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class LogDAO extends BaseDaoImpl<LogObject, String> {

    /**
     * Volatile, so the double-checked locking in getInctanse publishes a fully constructed
     * instance to other threads.
     */
    private static volatile LogDAO inctanse;


    protected LogDAO(ConnectionSource connectionSource, Class<LogObject> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating a DAO.
     */
    public static LogDAO getInctanse(Context context) throws SQLException {
        if (inctanse == null) {
            synchronized (LogDAO.class) {
                if (inctanse == null) {
                    inctanse = new LogDAO(DatabaseHelperFactory.GetHelper().getConnectionSource(), LogObject.class);
                }
            }
        }
        return inctanse;
    }

    /**
     * Returns true when the row was inserted or an existing row with the same id was updated; a
     * SQLException is printed and reported as false.
     */
    public boolean writeLogObject(LogObject logObject) {
        boolean recordCreaterOrUpdated = false;
        try {
            Dao.CreateOrUpdateStatus status = createOrUpdate(logObject);
            recordCreaterOrUpdated = status.isCreated() || status.isUpdated();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return recordCreaterOrUpdated;
    }

    /**
     * Tries the fast path first, loading all rows in one query. If that throws
     * IllegalStateException or OutOfMemoryError, it retries row by row. Any other failure, or a
     * failure of the retry, appends an error line with the exception message to the file instead
     * of propagating.
     */
    public void getAllLogs(File destinationFile) {
        try {
            getAllLogs(destinationFile, false);
        } catch (IllegalStateException is) {
            try {
                getAllLogs( destinationFile, true);
            } catch (Throwable e) {
                e.printStackTrace();
                FileUtil.appendStringToFile("---- ERROR. SOME LOG STRINGS LOST ----:" + e.getMessage(), destinationFile);
            }
        }
        catch (OutOfMemoryError oom) {
            try {
                getAllLogs( destinationFile, true);
            } catch (Throwable e) {
                e.printStackTrace();
                FileUtil.appendStringToFile("---- ERROR. SOME LOG STRINGS LOST ----:" + e.getMessage(), destinationFile);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            FileUtil.appendStringToFile("---- ERROR. SOME LOG STRINGS LOST ----:" + e.getMessage(), destinationFile);
        }
    }

    /**
     * When offsetQuery is true, the rows are counted first and then fetched one at a time with
     * offset i and limit 1, so only one entry is held in memory. A row that fails to load leaves
     * an error line with its offset, and the loop carries on. The same builder is reused, and each
     * pass overwrites its offset and limit.
     */
    private void getAllLogs(File destinationFile, boolean offsetQuery) throws SQLException {
        QueryBuilder<LogObject, String> queryBuilder = queryBuilder();
        if(offsetQuery){
            QueryBuilder<LogObject, String> countQueryBuilder = queryBuilder();
            countQueryBuilder.setCountOf(true);
            long count = countOf(countQueryBuilder.prepare());

            FileUtil.appendStringToFile("--LOG--\n", destinationFile);
            for (Long i = Long.valueOf(0); i < count; i++) {
                try {
                    LogObject logItem = queryBuilder.offset(i).limit(Long.valueOf(1)).queryForFirst();
                    FileUtil.appendStringToFile(logItem.toString(), destinationFile);

                } catch (Throwable e) {
                    //продолжаем читать
                    FileUtil.appendStringToFile("Error get log message from db (offset:" + String.valueOf(i) + "): " + e.getMessage(), destinationFile);
                }
            }
        }else{
            List<LogObject> list = queryBuilder.query();
            FileUtil.appendStringToFile("--LOG--\n", destinationFile);
            for(LogObject item : list){
                FileUtil.appendStringToFile(item.toString(), destinationFile);
            }
        }
        FileUtil.appendStringToFile("--END--", destinationFile);
    }

    /**
     * After every row is deleted, one system entry holding the deleted count and App.version is
     * written, so the clear itself is recorded. Its user id is null when App.getAuth() returns
     * null.
     */
    public void ClearLog() throws SQLException {
        DeleteBuilder<LogObject, String> builder = deleteBuilder();
        int deletedItemCount = builder.delete();
        LogObject deleteLog = new LogObject(App.getAuth() == null ? null : App.getAuth().getId(), String.format("Log db cleared (%d items deleted) on version %s", deletedItemCount, App.version), "system");
        writeLogObject(deleteLog);
    }
}
