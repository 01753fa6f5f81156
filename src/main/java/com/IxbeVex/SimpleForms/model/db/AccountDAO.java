/*
 * Looks up Account rows by login plus server address or by pin code, or lists them all. Lookups
 * return null when nothing matches or the query fails, and the list comes back empty on failure,
 * so errors never reach the caller.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AccountDAO extends BaseDaoImpl<Account, String> {

    private String TAG = getClass().getSimpleName();

	protected AccountDAO(ConnectionSource cs, Class<Account> dataClass) throws SQLException {
		super(cs, dataClass);
	}

	public Account getAccountByLogin(String login, String serverAddress){

		try
		{
			QueryBuilder<Account, String> queryBuilder = queryBuilder();

            Where<Account, String> whereBuilder = queryBuilder.where();
            // Both conditions must hold; if several rows match, queryForFirst keeps only the first
            // one returned.
            whereBuilder.eq("login", login).and().eq("serverAddress", serverAddress);

			PreparedQuery<Account> preparedQuery = queryBuilder.prepare();
			return queryForFirst(preparedQuery);
		}
		catch(Exception e)
		{
			LogManager.e(TAG, "Error in DB in getAnswerForDocument !!!", e);
		}
		return null;
	}

    public Account getAccountByPin(String pin){
        try
        {
            QueryBuilder<Account, String> queryBuilder = queryBuilder();

            Where<Account, String> whereBuilder = queryBuilder.where();
            // Pins are compared by equality only; duplicates resolve to whichever row the database
            // returns first.
            whereBuilder.eq("pinCode", pin);

            PreparedQuery<Account> preparedQuery = queryBuilder.prepare();
            return queryForFirst(preparedQuery);
        }
        catch(Exception e)
        {
            LogManager.e(TAG, "Error in DB in getAnswerForDocument !!!", e);
        }
        return null;
    }

	public List<Account> getListAccount() {

		try {
			return queryBuilder().query();
		} catch (SQLException e) {
			// Printed rather than logged through LogManager, then falls through to the empty list
			// below.
			e.printStackTrace();
		}
		return new ArrayList<Account>();
	}

}
