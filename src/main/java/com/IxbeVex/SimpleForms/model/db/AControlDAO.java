/*
 * Reads and rewrites AControl rows through ORMLite. getInfo loads every row sorted by its date
 * column, and updateAccountId moves rows from one account id to another in a single UPDATE. Both
 * catch database errors and log them, so callers get a fallback value rather than an exception.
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

public class AControlDAO extends BaseDaoImpl<AControl, String> {

    private final String TAG = "SF_AControlDAO";
    public AControlDAO(ConnectionSource cs, Class<AControl> dataClass) throws SQLException {
        super(cs, dataClass);
    }

    public List<AControl> getInfo(){
        try {
            QueryBuilder<AControl, String> queryBuilder = queryBuilder();
            // Ascending order, so the oldest date comes first; no where clause is added, so all
            // rows are returned.
            queryBuilder.orderBy("date", true);

            PreparedQuery<AControl> preparedQuery = queryBuilder.prepare();
            return query(preparedQuery);
        }
        catch (SQLException e) {
            LogManager.e(TAG, "Can't get advanced control info by account Id", e);
        }
        // Reached only after a logged SQLException, so an empty list means either no rows or a
        // failed query.
        return new ArrayList<AControl>();
    }

    public int updateAccountId(String oldAccountId, String accountId){
        try
        {
            UpdateBuilder<AControl, String> updateBuilder = updateBuilder();

            updateBuilder.updateColumnValue("accountId", accountId);
            Where<AControl, String> where = updateBuilder.where();
            where.eq("accountId", oldAccountId);

            PreparedUpdate<AControl> preparedUpdate = updateBuilder.prepare();
            // Returns the number of rows changed, 0 when no row held oldAccountId.
            return update(preparedUpdate);
        }
        catch (Exception e)
        {
            LogManager.logError(TAG, "Error in updateAccountId!", e);
        }
        // -1 signals a failure, distinct from the 0 of an update that matched nothing.
        return -1;
    }
}
