/*
 * SurveyPoint rows are read and deleted by order, with a point looked up by its pointId together
 * with its orderId. The inherited queryForId is blocked with an exception, so single lookups must
 * go through queryByPointId. Every method logs a database failure instead of throwing it, and the
 * query methods then return null.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.exceptions.NotImplementedException;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class SurveyPointDAO extends BaseDaoImpl<SurveyPoint, String> {
    private String TAG = getClass().getSimpleName();

    protected SurveyPointDAO(ConnectionSource connectionSource, Class<SurveyPoint> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns all points of the order, an empty list when none match, or null if the query fails.
     */
    public List<SurveyPoint> getByOrderId(String orderId) {
        List<SurveyPoint> result = null;
        try {
            QueryBuilder<SurveyPoint, String> qb = queryBuilder();
            Where<SurveyPoint, String> where = qb.where();
            where.eq("orderId", orderId);
            PreparedQuery<SurveyPoint> pq = qb.prepare();
            result = query(pq);
        } catch (Exception e) {
            LogManager.e(TAG, "getByOrderId error", e);
        }

        return result;
    }

    /**
     * Keeps only points with TotalCount strictly above 0, so rows with 0 or a negative count are
     * left out.
     */
    public List<SurveyPoint> getActualByOrderId(String orderId) {
        List<SurveyPoint> result = null;
        try {
            QueryBuilder<SurveyPoint, String> qb = queryBuilder();
            Where<SurveyPoint, String> where = qb.where();
            where.eq("orderId", orderId)
                    .and()
                    .gt("TotalCount", 0);
            PreparedQuery<SurveyPoint> pq = qb.prepare();
            result = query(pq);
        } catch (Exception e) {
            LogManager.e(TAG, "getByOrderId error", e);
        }

        return result;
    }

    /**
     * Every call throws the unchecked NotImplementedException, so code that reaches a point by id
     * alone fails at once.
     */
    @Override
    @Deprecated
    public SurveyPoint queryForId(String id) throws SQLException {
        throw new NotImplementedException("Id is not point id at now");
    }

    public SurveyPoint queryByPointId(String pointId, String orderId) {
        SurveyPoint result = null;
        try {
            QueryBuilder<SurveyPoint, String> qb = queryBuilder();
            Where<SurveyPoint, String> where = qb.where();
            where.eq("orderId", orderId)
                    .and()
                    .eq("pointId", pointId);
            // queryForFirst returns null when nothing matches, so a null result means either no
            // such point or a logged error.
            result = qb.queryForFirst();
        } catch (Exception e) {
            LogManager.e(TAG, "queryForPointId error", e);
        }

        return result;
    }

    /**
     * A single DELETE removes every point of the order, and a failure is only logged.
     */
    public void deleteByOrderId(String orderId) {
        try {
            DeleteBuilder<SurveyPoint, String> deleteBuilder = deleteBuilder();
            Where<SurveyPoint, String> where = deleteBuilder.where();
            where.eq("orderId", orderId);
            deleteBuilder.delete();
        } catch (Exception e) {
            LogManager.logError(TAG, String.format("delete failed by order id [%s]", orderId), e);
        }
    }
}
