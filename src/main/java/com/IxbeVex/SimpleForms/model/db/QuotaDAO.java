/*
 * Quota rows, keyed by a String id, are read, grouped, updated and deleted by order through
 * ORMLite. getQuotasMap builds on getQuotasForOrder, and deleteForOrder fetches the order's rows
 * first and then deletes them one by one. Most methods log a failure and carry on, returning an
 * empty map, null or nothing. createOrUpdateBatch and deleteZeroByOrder instead pass SQLException
 * to the caller.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class QuotaDAO extends BaseDaoImpl<Quota, String> {
    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private String TAG = getClass().getSimpleName();

    protected QuotaDAO(ConnectionSource connectionSource, Class<Quota> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @param orderId Id of order
     * @return Map object, where key - FieldId, value - List
     */
    public Map<String, List<Quota>> getQuotasMap(String orderId) {
        // Groups by fieldId in query order: quotas with field ids A, B, A give {A:[q1,q3],
        // B:[q2]}.
        Map<String, List<Quota>> result = new HashMap<>();
        List<Quota> quotas;

        try {
            // On a failed query this returns null, so the loop throws into the catch below and the
            // map comes back empty.
            quotas = getQuotasForOrder(orderId);
            for (Quota quota : quotas) {
                String fieldId = quota.getFieldId();

                List<Quota> listByFieldId;
                if (result.containsKey(fieldId)) {
                    listByFieldId = result.get(fieldId);
                } else {
                    listByFieldId = new ArrayList<>();
                    result.put(fieldId, listByFieldId);
                }

                listByFieldId.add(quota);
            }
        } catch (Exception e) {
            LogManager.e(TAG, "Error in DB in getQuotasMap !!!", e);
        }

        return result;
    }

    public List<Quota> getQuotasForOrder(String orderId) {
        List<Quota> result;

        try {
            QueryBuilder<Quota, String> qb = queryBuilder();
            qb.where()
                    .eq("orderId", orderId);
            // ORMLite returns an empty list when no row has this orderId; null is returned only on
            // error.
            result = query(qb.prepare());
            return result;
        } catch (Exception e) {
            LogManager.e(TAG, "Error in DB in getQuotasForOrder !!!", e);
            return null;
        }
    }

    public void deleteForOrder(String orderId) {
        try {
            List<Quota> existingQuotas = getQuotasForOrder(orderId);
            for (Quota quota : existingQuotas) {
                // Each delete is its own statement, so a failure partway leaves the earlier rows
                // deleted and skips the rest.
                delete(quota);
            }
        } catch (Exception ex) {
            LogManager.e(TAG, "Error in DB in delete!!!", ex);
        }
    }

    public void updateQuotaInfo(String quotaId, Integer totalAmount, Integer currentAmount) {
        try {
            UpdateBuilder<Quota, String> updateBuilder = updateBuilder();
            // idEq matches the single row with this primary key, and the column names must match
            // the Quota table's columns exactly.
            updateBuilder.where().idEq(quotaId);
            updateBuilder.updateColumnValue("TotalAmount", totalAmount);
            updateBuilder.updateColumnValue("CurrentAmount", currentAmount);
            updateBuilder.update();
        } catch (Exception ex) {
            LogManager.e(TAG, "Error updateQuotaInfo in DB", ex);
        }
    }

    public void createOrUpdateBatch(final List<Quota> quotas) throws SQLException {
        // callBatchTasks runs the loop as one batch, and an exception from any createOrUpdate
        // surfaces as SQLException.
        this.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Quota q : quotas) {
                    // createOrUpdate inserts a quota whose id is not yet stored and updates the
                    // one that is.
                    QuotaDAO.this.createOrUpdate(q);
                }

                return null;
            }
        });
    }

    /**
     * Removes only this order's quotas whose TotalAmount equals 0, in one DELETE statement.
     */
    public void deleteZeroByOrder(String orderId) throws SQLException {
        DeleteBuilder<Quota, String> deleteBuilder = deleteBuilder();
        deleteBuilder
                .where()
                .eq("orderId", orderId)
                .and()
                .eq("TotalAmount", 0);
        deleteBuilder.delete();
    }
}
