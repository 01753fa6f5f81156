/*
 * Stores and reads Order rows through ORMLite. It lists an account's orders sorted by deadline and
 * then by name, and bumps per-order counters with SQL column expressions so the arithmetic runs in
 * the database. It also rewrites single columns and bulk-updates orders by account. The overridden
 * update runs in a transaction: it first reads the stored localCount, screenerCount and
 * rotationSeed, hands them to the Order through updateLocalCounter, and only then writes the full
 * row. Each public method catches its failures and logs them through LogManager. Instead of
 * throwing, it returns a fallback such as 0, -1, null, an empty list or true, so callers must
 * check the result.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class OrderDAO extends BaseDaoImpl<Order, String> {
	/**
	 * Log tag taken from the runtime class's simple name, so a subclass would log under its own
	 * name.
	 */
	private String TAG = getClass().getSimpleName();
    protected OrderDAO(final ConnectionSource connectionSource, final Class<Order> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns 1 when the transaction commits and 0 when any step inside it throws; the exception
     * is only logged, so callers learn of a failure only through the 0.
     */
    @Override
    public int update(final Order order) throws SQLException {
        try {
            Callable<Void> callable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    QueryBuilder<Order, String> queryBuilder = queryBuilder();
                    queryBuilder.where().idEq(order.getId());
                    // Only the three counter columns are selected, so fromDao carries just those
                    // values and serves only as the source for updateLocalCounter. The read
                    // happens in the same transaction as the write that follows.
                    Order fromDao = queryBuilder.selectColumns("localCount", "screenerCount", "rotationSeed")
                        .queryForFirst();
                    order.updateLocalCounter(fromDao);
                    // Calls the base implementation explicitly, because a plain update(order)
                    // would re-enter this override and recurse without end.
                    OrderDAO.super.update(order);
                    return null;
                }
            };
            TransactionManager.callInTransaction(connectionSource, callable);
            return 1;
        } catch (Exception e) {
            LogManager.e(TAG, "Error in order dao, at update transaction", e);
        }
        return 0;
    }

    /**
     * Tries to load every order in one query first. If that throws IllegalStateException or
     * OutOfMemoryError, it reloads the rows one at a time. Returns null when the retry fails or
     * any other Throwable is caught.
     */
    public List<Order> GetByAccountId(String accountId) {
        List<Order> result = null;
        try {
            result = getByAccountId(accountId, false);
        } catch (IllegalStateException | OutOfMemoryError ex) {
            // Retry by loading the rows one at a time
            try {
                result = getByAccountId(accountId, true);
            } catch (Exception e) {
                LogManager.e(TAG, "Error in DB in GetByAccountId, at one by one method", e);
            }
        } catch (Throwable th) {
            LogManager.e(TAG, "Error in DB in GetByAccountId !!!", th);
        }
        return result;
    }

    /**
     * With oneByOne false the whole result comes from one query. With oneByOne true the rows are
     * first counted and then fetched one per query, so only one row is materialised per database
     * call.
     */
    private List<Order> getByAccountId(String accountId, boolean oneByOne) throws SQLException {
        List<Order> result;
        QueryBuilder<Order, String> queryBuilder = queryBuilder();
        Where<Order, String> where = queryBuilder.where();
        where.eq("accountId", accountId);
        // Ascending deadline, ties broken by orderName; the paging path reuses this ordering, so
        // offset i always addresses the i-th row of the same sorted list.
        queryBuilder.orderBy("deadline", true).orderBy("orderName", true);
        if (oneByOne) {
            result = new ArrayList<>();
            // A separate builder is needed for the count, because calling setCountOf on
            // queryBuilder would turn the ordered row query into a count query.
            QueryBuilder<Order, String> countBuilder = queryBuilder();
            where = countBuilder.where();
            where.eq("accountId", accountId);
            countBuilder.setCountOf(true);
            long rows = countOf(countBuilder.prepare());
            // The count is read once before the loop; for example, rows = 3 issues offsets 0, 1
            // and 2 with limit 1. If rows change between the count and the reads, an entry can
            // come back null.
            for (Long i = 0L; i < rows; i++) {
                Order current = queryBuilder.offset(i).limit(1L).queryForFirst();
                result.add(current);
            }
        } else {
            PreparedQuery<Order> query = queryBuilder.prepare();
            result = query(query);
        }
        return result;
    }

    public void incrementScreenerCounter(String orderId) {
        try {
            UpdateBuilder<Order, String> updBuilder = updateBuilder();
            // The increment is done by the SQL expression, so it does not depend on a value read
            // earlier; an unknown id updates nothing and raises no error.
            updBuilder.updateColumnExpression("screenerCount", "screenerCount + 1");
            updBuilder.where().idEq(orderId);
            updBuilder.update();
        } catch (Exception e) {
            LogManager.logError(TAG, "Error in increment screener counter!", e);
        }
    }

    /**
     * Increments localCount and then reads back the new value. Both statements run outside a
     * transaction, so the value read back includes any other increment applied before the read. An
     * unknown id makes fromDb null, and the resulting exception is caught, so the method returns
     * -1.
     */
    public Integer incrementLocalCounter(String orderId) {
        try {
            UpdateBuilder<Order, String> updBuilder = updateBuilder();
            updBuilder.updateColumnExpression("localCount", "localCount + 1");
            updBuilder.where().idEq(orderId);
            updBuilder.update();
            QueryBuilder<Order, String> queryBuilder = queryBuilder();
            queryBuilder.where().idEq(orderId);
            Order fromDb = queryBuilder.selectColumns("localCount")
                                            .queryForFirst();
            return fromDb.getLocalCount();
        } catch (Exception e) {
            LogManager.logError(TAG, "Can't increment local counter" + orderId, e);
        }
        return -1;
    }

    public void incrementRotationSeed(String orderId) {
        try {
            UpdateBuilder<Order, String> updBuilder = updateBuilder();
            // The seed wraps around. A seed of ROTATION_SEED_MAX - 1 becomes ROTATION_SEED_MAX,
            // and a seed of ROTATION_SEED_MAX (or more) becomes 0, so stored values stay in
            // 0..ROTATION_SEED_MAX. Locale.ENGLISH keeps the %d digits ASCII whatever the device
            // locale is, so the SQL text stays valid.
            String expr = String.format(Locale.ENGLISH,
                                        "CASE WHEN `rotationSeed` > %d THEN 0 ELSE `rotationSeed` + 1 END",
                                        Order.ROTATION_SEED_MAX - 1);
            updBuilder.updateColumnExpression("rotationSeed", expr);
            updBuilder.where().idEq(orderId);
            updBuilder.update();
        } catch (Exception e) {
            LogManager.logError(TAG, "Can't increment RotationSeed: " + orderId, e);
        }
    }

    public void incrementRequiredTestCount(String orderId) {
        try {
            UpdateBuilder<Order, String> updBuilder = updateBuilder();
            updBuilder.updateColumnExpression("requiredTestCount", "requiredTestCount + 1");
            updBuilder.where().idEq(orderId);
            updBuilder.update();
        } catch (Exception e) {
            LogManager.logError(TAG, "Can't increment required test counter " + orderId, e);
        }
    }

    /**
     * Counts the orders that use the template. If the count query fails it returns true, so an
     * unknown answer reads as the template still being in use.
     */
    public boolean existOrdersWithTemplate(String templateId) {
        try {
            QueryBuilder<Order, String> builder = queryBuilder();
            builder.setCountOf(true).where().eq("templateId", templateId);
            PreparedQuery<Order> query = builder.prepare();
            int count = (int) countOf(query);
            return count > 0;
        } catch (Exception e) {
            LogManager.logError(TAG, "Error in existOrdersWithTemplate!", e);
        }
        return true;
    }

    /**
     * Loads the whole order and replaces or adds the size for one field in its map. It then writes
     * back only the serialized fieldsFontSize column. Read and write are not in a transaction, and
     * an unknown orderId leads to a caught exception that is only logged.
     */
    public void updateFieldFontSize(String orderId, String fieldId, Integer fontSize) {
        try {
            Order order = queryForId(orderId);
            HashMap<String, Integer> fontSizes = order.getFieldsFontSize();
            fontSizes.put(fieldId, fontSize);
            order.setFieldsFontSize(fontSizes);
            UpdateBuilder<Order, String> updBuilder = updateBuilder();
            updBuilder.updateColumnValue("fieldsFontSize", order.getFieldsFontSizeRaw());
            updBuilder.where().idEq(orderId);
            updBuilder.update();
        } catch (Exception e) {
            LogManager.logError(TAG, "Error in updateFieldFontSize!", e);
        }
    }

    public void clearFontSizes(String orderId) {
        try {
            UpdateBuilder<Order, String> updBuilder = updateBuilder();
            // Wipes every stored font size for the order at once by overwriting the serialized
            // column with an empty string.
            updBuilder.updateColumnValue("fieldsFontSize", "");
            updBuilder.where().idEq(orderId);
            updBuilder.update();
        } catch (Exception e) {
            LogManager.logError(TAG, "Error in clearFontSizes!", e);
        }
    }

    /**
     * Orders whose required test is confirmed but whose confirmation is not yet sent. Only the id
     * column is selected, so the returned Orders carry just their ids; the list is empty on
     * failure.
     */
    public List<Order> findUnsendedConfirmation() {
        List<Order> result = new ArrayList<>();
        try {
            QueryBuilder<Order, String> queryBuilder = queryBuilder();
            Where<Order, String> where = queryBuilder.where();
            where.eq("requiredTestConfirmSended", false)
                    .and()
                    .eq("requiredTestConfirmed", true);
            result = queryBuilder.selectColumns("id").query();
        } catch (Exception e) {
            LogManager.logError(TAG, "Error in find unsent confirmation", e);
        }
        return result;
    }

    /**
     * Moves every order of currAccountId to newAccountId; returns the number of rows changed, or
     * -1 when the update throws.
     */
    public int updateAccountId(String currAccountId, String newAccountId) {
        int updated = -1;
        try {
            UpdateBuilder<Order, String> updBuilder = updateBuilder();
            updBuilder.updateColumnValue("accountId", newAccountId);
            updBuilder.where().eq("accountId", currAccountId);
            updated = updBuilder.update();
        } catch (Exception e) {
            LogManager.logError(TAG, "Error in updateAccountId!", e);
            return updated;
        }
        return updated;
    }

    /**
     * Sets localCount to 0 on every order whose accountId matches; returns the number of rows
     * changed, or -1 on failure.
     */
    public int clearLocalCountById(String accountId) {
        int updated = -1;
        try {
            UpdateBuilder<Order, String> updBuilder = updateBuilder();
            updBuilder.updateColumnValue("localCount", 0);
            updBuilder.where().eq("accountId", accountId);
            updated = updBuilder.update();
        } catch (Exception e) {
            LogManager.logError(TAG, "Error in updateAccountId!", e);
        }
        return updated;
    }

    /**
     * Orders flagged as closed on the server, loaded with only their id column; an empty list on
     * failure.
     */
    public List<Order> findClosedOnServer() {
        List<Order> result = new ArrayList<>();
        try {
            QueryBuilder<Order, String> queryBuilder = queryBuilder();
            Where<Order, String> where = queryBuilder.where();
            where.eq("isClosedOnServer", true);
            result = queryBuilder.selectColumns("id").query();
        } catch (Exception e) {
            LogManager.logError(TAG, "Error in findClosedOnServer", e);
        }
        return result;
    }
}
