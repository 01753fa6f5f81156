/*
 * Reads and deletes FormSource rows keyed by an order id plus a template id, on top of ORMLite's
 * generic DAO. getForm first asks the database for the length of the json column. Records up to
 * one million characters are loaded whole; larger ones are loaded without json, and
 * getLongJsonByOrderId then pulls the json in one-million-character slices and joins them. Each
 * public method catches exceptions and OutOfMemoryError, logs them, and returns null, false or
 * nothing instead of throwing.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class FormSourceDAO extends BaseDaoImpl<FormSource, Integer> {
    private final String TAG = "SF_FormSourceDAO";


    public FormSourceDAO(ConnectionSource connectionSource, Class<FormSource> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FormSource getForm(String orderId, String templateId) {
        FormSource formSource = null;
        try {
            long stringLength = 0;
            String query = "select length(json) from " + getTableInfo().getTableName() + " where orderId = ? and templateId = ?";
            // The length is read before any row, so a huge json never has to come back whole in
            // one query result.
            stringLength = queryRawValue(query, orderId, templateId);

            int maxSize = 1000000;
            // The threshold equals the slice size used by getLongJsonByOrderId; a length of
            // exactly 1,000,000 still takes this single-query path.
            if(stringLength <= maxSize) {

                QueryBuilder<FormSource, Integer> queryBuilder2 = queryBuilder();
                queryBuilder2.where().eq("orderId", orderId).and().eq("templateId", templateId);
                formSource = queryBuilder2.queryForFirst();

                return formSource;
            }

            // Large json: load the record without it, then read the json in chunks
            QueryBuilder<FormSource, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().eq("orderId", orderId).and().eq("templateId", templateId);
            // Only the two key columns are selected, so the returned object's other fields keep
            // their defaults, apart from json, which is set below.
            formSource = queryBuilder.selectColumns("orderId", "templateId").queryForFirst();

            String longJson = getLongJsonByOrderId(orderId, templateId, stringLength);

            formSource.setJson(longJson);

        } catch (Exception | OutOfMemoryError e) {
            LogManager.e(TAG, "Get form info error:", e);
            formSource = null;
        }
        return formSource;
    }

    /**
     * SQL substr is 1-based, so start begins at 1, and each pass advances by the length actually
     * returned. For a length of 2,500,000 the slices start at 1, 1,000,001 and 2,000,001. The last
     * slice returns 500,000 characters, start becomes 2,500,001 and the loop ends.
     */
    private String getLongJsonByOrderId(String orderId, String templateId, long stringLength) throws SQLException {
        StringBuilder resultJsonString = new StringBuilder();
        int start = 1;
        int maxSize = 1000000;

        while (start <= stringLength) {
            String query = String.format("select substr(json, %1$d, %2$d) from %3$s where orderId = ? and templateId = ?",
                    start, maxSize, getTableInfo().getTableName());
            GenericRawResults<String[]> rawResult = queryRaw(query, orderId, templateId);
            String[] firstResult = rawResult.getFirstResult();
            String jsonPart = firstResult[0];

            start += jsonPart.length();
            resultJsonString.append(jsonPart);
        }

        return resultJsonString.toString();
    }

    public boolean existForm(String orderId, String templateId) {
        try {
            QueryBuilder<FormSource, Integer> queryBuilder = queryBuilder();
            // Because of the ne filter, a row whose json is empty does not count; in SQL a NULL
            // json also fails the comparison.
            queryBuilder.where().eq("orderId", orderId).and().eq("templateId", templateId).and().ne("json", "");
            queryBuilder.setCountOf(true);
            return countOf(queryBuilder.prepare()) > 0;
        } catch (Exception | OutOfMemoryError e) {
            LogManager.e(TAG, "Get existForm error:", e);
            return false;
        }
    }
    /**
     * Removes only the row for this order and template, whereas deleteAllForOrder below drops the
     * rows of every template for the order. Failures are logged and swallowed, so callers cannot
     * tell whether anything was deleted.
     */
    public void deleteForOrder(String id, String templateId) {
        try {
            DeleteBuilder<FormSource, Integer> deleteBuilder = this.deleteBuilder();
            deleteBuilder.where().eq("orderId", id).and().eq("templateId", templateId);
            this.delete(deleteBuilder.prepare());
        } catch (Exception | OutOfMemoryError e) {
            LogManager.logError(TAG, "deleteForOrder " + id + "(template: " + templateId + ") error:", e);
        }
    }

    public void deleteAllForOrder(String id) {
        try {
            DeleteBuilder<FormSource, Integer> deleteBuilder = this.deleteBuilder();
            deleteBuilder.where().eq("orderId", id);
            this.delete(deleteBuilder.prepare());
        } catch (Exception | OutOfMemoryError e) {
            LogManager.logError(TAG, "deleteForOrder " + id + " error:", e);
        }
    }
}
