/*
 * Queries and updates AudioRecords rows to track their sending state. Rows move through
 * readyForSending, set by setReadyForSending, and isSended, set by setIsSended; the list and count
 * queries combine these flags with orderId or accountId to pick the records that still need
 * sending. Counts use setCountOf(true) so countOf accepts the prepared query, and the long result
 * is cast to int. Each query and update method catches and logs exceptions: lookups return null or
 * an empty list, counts return 0, and updates return nothing or -1.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AudioDAO extends BaseDaoImpl<Audio, String> {

    protected AudioDAO(ConnectionSource cs, Class<Audio> dataClass) throws SQLException {
        super(cs, dataClass);
    }

    private final String TAG = "SF_AudioDAO";

    /**
     * Matches on the primary key, so documentId is compared with the audio row's own id; the row
     * is returned only if isSended is not true.
     */
    public Audio getNotSendedByDocument(String documentId) {
        try {
            QueryBuilder<Audio, String> queryBuilder = queryBuilder();
            Where<Audio, String> whereBuilder = queryBuilder.where();
            whereBuilder
                    .idEq(documentId)
                    .and()
                    .ne("isSended", true);
            PreparedQuery<Audio> preparedQuery = queryBuilder.prepare();
            return queryForFirst(preparedQuery);
        } catch (Exception e) {
            LogManager.e(TAG, "Can't get audio record for document", e);
        }
        return null;
    }

    /**
     * Selects the account's records that are ready but not yet sent and have an empty-string
     * orderId; a null orderId does not equal "" in SQL, so such rows are left out. Returns null on
     * error.
     */
    public List<Audio> GetReadyForSending(String accountId) {
        try {
            QueryBuilder<Audio, String> queryBuilder = queryBuilder();
            Where<Audio, String> whereBuilder = queryBuilder.where();
            whereBuilder
                    .eq("accountId", accountId)
                        .and().eq("readyForSending", true)
                            .and().eq("orderId", "")
                                .and().ne("isSended", true);
            PreparedQuery<Audio> preparedQuery = queryBuilder.prepare();

            return query(preparedQuery);
        } catch (Exception e) {
            LogManager.e(TAG, "Error in get ready for sending audio records by account!!!", e);
        }
        return null;
    }

    public List<Audio> getSended(String orderId) {
        try {
            QueryBuilder<Audio, String> queryBuilder = queryBuilder();
            Where<Audio, String> whereBuilder = queryBuilder.where();
            whereBuilder
                    .eq("orderId", orderId)
                    .and().eq("isSended", true);
            PreparedQuery<Audio> preparedQuery = queryBuilder.prepare();

            return query(preparedQuery);
        } catch (Exception e) {
            LogManager.e(TAG, "Error in get ready for sending audio records by account!!!", e);
        }
        return new ArrayList<>();
    }

    /**
     * Same filter as GetReadyForSending without the account condition, so it counts across all
     * accounts; e.g. two ready records for account A and one for B give 3.
     */
    public int GetReadyForSendingCount() {
        int countResult = 0;
        try {
            QueryBuilder<Audio, String> queryBuilder = queryBuilder();
            Where<Audio, String> whereBuilder = queryBuilder.where();
            whereBuilder
                    .eq("readyForSending", true)
                            .and()
                            .eq("orderId", "")
                            .and()
                            .ne("isSended", true);
            // Required for countOf, which rejects a query not built as a count.
            queryBuilder.setCountOf(true);
            PreparedQuery<Audio> preparedQuery = queryBuilder.prepare();
            
			countResult = (int) countOf(preparedQuery);
        } catch (Exception e) {
            LogManager.e(TAG, "Error in get ready for sending audio records count by account!!!", e);
        }
        return countResult;
    }

    /**
     * Matches by primary key; this method only ever sets the flag to true.
     */
    public void setReadyForSending(String documentId) {
        try {
            UpdateBuilder<Audio, String> updateBuilder = updateBuilder();
            Where<Audio, String> where = updateBuilder.where();
            where.idEq(documentId);

            updateBuilder.updateColumnValue("readyForSending", true);

            PreparedUpdate<Audio> preparedUpdate = updateBuilder.prepare();
            update(preparedUpdate);
        } catch (Exception e) {
            LogManager.e(TAG, "Error in setReadyForSending!", e);
        }
    }

    /**
     * Updates one row by primary key; unlike setReadyForSending, the flag can be set either way.
     */
    public void setIsSended(String audioId, boolean isSended) {
        try {
            UpdateBuilder<Audio, String> updateBuilder = updateBuilder();
            Where<Audio, String> where = updateBuilder.where();
            where.idEq(audioId);

            updateBuilder.updateColumnValue("isSended", isSended);

            PreparedUpdate<Audio> preparedUpdate = updateBuilder.prepare();
            update(preparedUpdate);
        } catch (Exception e) {
            LogManager.e(TAG, "Error in setReadyForSending!", e);
        }
    }

    /**
     * Writes only the hash column of the row with this id; other fields are untouched.
     */
    public void setHash(String audioId, String hash) {
        try {
            UpdateBuilder<Audio, String> updateBuilder = updateBuilder();
            Where<Audio, String> where = updateBuilder.where();
            where.idEq(audioId);

            updateBuilder.updateColumnValue("hash", hash);

            PreparedUpdate<Audio> preparedUpdate = updateBuilder.prepare();
            update(preparedUpdate);
        } catch (Exception e) {
            LogManager.e(TAG, "Error in setReadyForSending!", e);
        }
    }

    /**
     * Counts audio rows not yet marked sent. Returns 0 on error.
     */
    public int getNotSendTotal() {
        long countResult = 0;

        try {
            QueryBuilder<Audio, String> queryBuilder = queryBuilder();
            // ne excludes rows where isSended is true; there is no account or order filter, so all
            // remaining rows count.
            queryBuilder.where().ne("isSended", true);

            queryBuilder.setCountOf(true);
            PreparedQuery<Audio> preparedQuery = queryBuilder.prepare();

            countResult = countOf(preparedQuery);
        } catch (Exception e) {
            LogManager.e(TAG, "Can't get audios count total", e);
        }
        // The long count is cast to int; a count above Integer.MAX_VALUE would wrap.
        return (int) countResult;
    }

    public int getCountByOrder(String orderId) {
        long countResult = 0;
        try {
            QueryBuilder<Audio, String> queryBuilder = queryBuilder();

            Where<Audio, String> whereBuilder = queryBuilder.where();
            // Counts every record of the order whatever its flags, unlike getNotSendedCountByOrder
            // below.
            whereBuilder.eq("orderId", orderId);

            queryBuilder.setCountOf(true);
            PreparedQuery<Audio> preparedQuery = queryBuilder.prepare();

            countResult = countOf(preparedQuery);
        } catch (Exception e) {
            LogManager.e(TAG, "Can't get audios count by orderId", e);
        }
        return (int) countResult;
    }

    public int getNotSendedCountByOrder(String orderId) {
        long countResult = 0;
        try {
            QueryBuilder<Audio, String> queryBuilder = queryBuilder();

            Where<Audio, String> whereBuilder = queryBuilder.where();
            // E.g. an order with five records, two of them sent, gives 3.
            whereBuilder
                    .eq("orderId", orderId)
                    .and()
                    .ne("isSended", true);

            queryBuilder.setCountOf(true);
            PreparedQuery<Audio> preparedQuery = queryBuilder.prepare();

            countResult = countOf(preparedQuery);
        } catch (Exception e) {
            LogManager.e(TAG, "Can't get audios count by orderId", e);
        }
        return (int) countResult;
    }

    public List<Audio> getByOrder(String orderId) {
        try {
            QueryBuilder<Audio, String> queryBuilder = queryBuilder();

            Where<Audio, String> whereBuilder = queryBuilder.where();
            whereBuilder.eq("orderId", orderId);

            PreparedQuery<Audio> preparedQuery = queryBuilder.prepare();
            return query(preparedQuery);
        } catch (Exception e) {
            LogManager.e(TAG, "Can't get audios by orderId", e);
        }
        // Returns null, not an empty list, after a logged failure, so callers must check.
        return null;
    }

    public List<Audio> getReadyForSendingByOrder(String orderId) {
        try {
            QueryBuilder<Audio, String> queryBuilder = queryBuilder();

            Where<Audio, String> whereBuilder = queryBuilder.where();
            // Unlike GetReadyForSending, this takes records tied to the given order rather than
            // those with an empty orderId.
            whereBuilder
                    .eq("readyForSending", true)
                    .and()
                    .eq("orderId", orderId)
                    .and()
                    .ne("isSended", true);

            PreparedQuery<Audio> preparedQuery = queryBuilder.prepare();

            return query(preparedQuery);
        } catch (Exception e) {
            LogManager.e(TAG, "Error in get ready for sending audio records by account!!!", e);
        }
        return null;
    }

    public int updateAccountId(String oldAccountId, String accountId){
        try
        {
            UpdateBuilder<Audio, String> updateBuilder = updateBuilder();

            updateBuilder.updateColumnValue("accountId", accountId);
            Where<Audio, String> where = updateBuilder.where();
            where.eq("accountId", oldAccountId);

            PreparedUpdate<Audio> preparedUpdate = updateBuilder.prepare();
            // Returns the number of rows changed; the -1 below marks a failure.
            return update(preparedUpdate);
        }
        catch (Exception e)
        {
            LogManager.logError(TAG, "Error in updateAccountId!", e);
        }
        return -1;
    }
}
