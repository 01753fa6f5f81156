/*
 * Runs the queries and column updates for Document rows through ORMLite, filtering by account,
 * order and survey point and by the send-state fields. currentSendStatus splits rows into those
 * still being filled (STATUS_IN_PROCESS), those being saved (STATUS_ON_SAVING) and those with
 * status zero or above. isSended, isContinuous and the three quality flags narrow the lists and
 * counts further. Most methods catch failures, log them and return null, an empty list, zero,
 * false or -1 depending on the method, so callers must handle that value; recoverSaveError throws
 * instead.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DocumentDAO extends BaseDaoImpl<Document, String> {
    private String TAG = getClass().getSimpleName();

    protected DocumentDAO(ConnectionSource connectionSource,
                          Class<Document> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Lists an account's documents whose status is anything but STATUS_IN_PROCESS, so saving and
     * finished ones appear but the one being filled does not; returns null, not an empty list, on
     * error.
     */
    public List<Document> GetByAccount(String accountId){
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder.where().eq("accountId", accountId).and().ne("currentSendStatus", Document.STATUS_IN_PROCESS);
            return query(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Can't get documents by accountId", exc);
            return null;
        }
    }

    /**
     * Filters on the account of the current App authorization rather than a parameter; on an
     * SQLException, the empty list made up front is returned.
     */
    public List<Document> getAllByOrder(String orderId){
        List<Document> result = new ArrayList<Document>();
        QueryBuilder<Document, String> queryBuilder = this.queryBuilder();
        try {
            queryBuilder.where().eq("orderId", orderId).and().eq("accountId", App.getAuth().getId());
            result = this.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as getAllByOrder with a survey point filter added; there is no status filter, so
     * in-process documents are included.
     */
    public List<Document> getAllBySurveyPoint(String orderId, String surveyPointId){
        List<Document> result = new ArrayList<Document>();
        QueryBuilder<Document, String> queryBuilder = this.queryBuilder();
        try {
            queryBuilder.where().eq("orderId", orderId).and().eq("surveyPointID", surveyPointId).and().eq("accountId", App.getAuth().getId());
            result = this.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Documents of an order still to be sent: not in process, not yet sent and not continuous;
     * returns null on error, whereas getByOrder gives an empty list.
     */
    public List<Document> getNoSendedByOrder(String orderId){
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder
                    .where()
                    .eq("orderId", orderId).and().ne("currentSendStatus", Document.STATUS_IN_PROCESS).and()
                    .eq("isSended", false).and()
                    .eq("isContinuous", false);
            return query(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Can't get documents by orderId", exc);
            return null;
        }
    }

    public List<Document> getByOrder(String orderId){
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder
                    .where()
                    .eq("orderId", orderId).and().ne("currentSendStatus", Document.STATUS_IN_PROCESS);
            return query(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Can't get documents by orderId", exc);
            return new ArrayList<Document>();
        }
    }

    /**
     * Here gt STATUS_ON_SAVING keeps only status zero or above, so unlike the ne filters it also
     * drops rows being saved: for statuses -2, -1, 0 and 22 it counts two.
     */
    public int GetCountByOrder(String orderId){
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder.setCountOf(true);
            queryBuilder
                    .where()
                    .eq("orderId", orderId).and().gt("currentSendStatus", Document.STATUS_ON_SAVING);
            return (int) countOf(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Can't get documents count by orderId", exc);
            return 0;
        }
    }

    /**
     * There is no status filter; isSended alone decides which rows are returned.
     */
    public List<Document> getSended(String orderId) {
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder
                    .where()
                    .eq("orderId", orderId).and().eq("isSended", true);

            return query(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Error in get ready for sending audio records by account!!!", exc);
            return new ArrayList<Document>();
        }
    }

    /**
     * Counts sent documents that pass the same three flags as Document.isGood, without any status
     * check.
     */
    public int getCountSendedGoodByOrder(String orderId) {
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder.setCountOf(true);
            queryBuilder
                    .where()
                    .eq("orderId", orderId).and()
                    .eq("IsScreener", false).and().eq("IsOverQuote", false).and()
                    .eq("isIncomplete", false).and().eq("isSended", true);
            return (int)countOf(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Error in get ready for sending audio records by account!!!", exc);
            return 0;
        }
    }

    /**
     * Get not sended documents count by order
     * @param orderId: order id
     * @return not sended docs count
     */
    public int getNotSendedCountByOrder(String orderId){
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder.setCountOf(true);
            // getNoSendedByOrder uses ne STATUS_IN_PROCESS, while this uses gt STATUS_ON_SAVING,
            // so a document in the saving state is listed there but not counted here.
            queryBuilder
                    .where()
                    .eq("orderId", orderId).and().gt("currentSendStatus", Document.STATUS_ON_SAVING).and().eq("isSended", false).and()
                    .eq("isContinuous", false);
            return (int) countOf(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Can't get documents count by orderId", exc);
            return 0;
        }
    }

    /**
     * Combines the not-sent filters with the isGood flags; a document is counted only if every
     * condition holds.
     */
    public int GetNotSendedCountGoodByOrder(String orderId){
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder.setCountOf(true);
            queryBuilder
                    .where()
                    .eq("orderId", orderId)
                    .and().gt("currentSendStatus", Document.STATUS_ON_SAVING)
                    .and().eq("IsScreener", false)
                    .and().eq("IsOverQuote", false)
                    .and().eq("isIncomplete", false)
                    .and().eq("isSended", false)
                    .and().eq("isContinuous", false);
            return (int) countOf(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Can't get documents count by orderId", exc);
            return 0;
        }
    }

    /**
     * Counts all good documents of the order with status zero or above, whether sent or not.
     */
    public int GetCountGoodByOrder(String orderId){
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder.setCountOf(true);
            queryBuilder
                    .where()
                    .eq("orderId", orderId)
                    .and().gt("currentSendStatus", Document.STATUS_ON_SAVING)
                    .and().eq("IsScreener", false)
                    .and().eq("IsOverQuote", false)
                    .and().eq("isIncomplete", false);
            return (int) countOf(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Can't get documents count by orderId", exc);
            return 0;
        }
    }

    /**
     * Applies per account the same filters that getNoSendedByOrder applies per order.
     */
    public int GetUnsendCount(String accountId){
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder.setCountOf(true);
            queryBuilder
                    .where()
                    .eq("accountId", accountId).and().ne("currentSendStatus", Document.STATUS_IN_PROCESS).and()
                    .eq("isSended", false).and().eq("isContinuous", false);

            return (int) countOf(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Can't get documents by accountId", exc);
            return 0;
        }
    }

    /**
     * Return total count of documents
     */
    public int GetUnsendTotal(){
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder.setCountOf(true);
            // No where clause is set, so this counts every row of every account and state.
            return (int) countOf(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Can't get documents by accountId", exc);
            return 0;
        }
    }

    /**
     * Постановка статуса отправки документа
     * @param id ид документа
     * @param sendStatus статус отправки
     */
    public void setSendStatus(String id, Integer sendStatus){
        try{
            UpdateBuilder<Document, String> updateBuilder = updateBuilder();
            updateBuilder.where().idEq(id);
            // Only this column is written, and the rest of the row stays as stored; an id with no
            // row changes nothing, and errors are only logged, so callers cannot tell that an
            // update failed.
            updateBuilder.updateColumnValue("currentSendStatus", sendStatus);
            updateBuilder.update();
        } catch (Exception exc){
            LogManager.e(TAG, "Error in setSendStatus!", exc);
        }
    }

    /**
     * Проверка наличия не отправленных данных
     * @param accountId ид пользователя
     * @return true - есть не отправленные данные
     */
    public boolean hasInterruptedDocument(String accountId){
        try{
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder.setCountOf(true);
            queryBuilder
                    .where()
                    .eq("accountId", accountId).and().eq("currentSendStatus", Document.STATUS_IN_PROCESS);

            // Any document of the account still in STATUS_IN_PROCESS counts; recoverSaveError
            // turns rows left in the saving state back into this state.
            return countOf(queryBuilder.prepare()) > 0;
        } catch (Exception exc){
            LogManager.e(TAG, "Can't get interrupted documents count", exc);
            return false;
        }
    }

    /**
     * получение документа который не был отправлен
     * @param orderId ид заказа
     * @return null - если документ не найден
     */
    public Document getInterruptedDocument(String orderId){
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder
                    .where()
                    .eq("orderId", orderId).and().eq("currentSendStatus", Document.STATUS_IN_PROCESS);

            // No ordering is set, so when an order has several in-process documents the row
            // returned is whichever the database yields first; returns null when none matches or
            // on error.
            return queryForFirst(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Error in setSendStatus!", exc);
            return null;
        }
    }

    /**
     * Список незаполненных документов
     * @param orderId ид заказа
     * @return список документов
     */
    public List<Document> getIncompleteByOrder(String orderId){
        // There is no status filter, so documents still being filled that are flagged incomplete
        // are included too.
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder
                    .where()
                    .eq("orderId", orderId).and().eq("isIncomplete", true);

            return query(queryBuilder.prepare());
        } catch (Exception exc){
            LogManager.e(TAG, "Error in getIncompleteByOrder", exc);
            return new ArrayList<Document>();
        }
    }

    public Document getDocumentById(String id) {
        try{
            // Returns null both when no row has this id and when the lookup fails.
            return queryForId(id);
        } catch (Exception exc){
            LogManager.e(TAG, "", exc);
        }
        return null;
    }

    public void setIsSended(String id, boolean isSended){
        try{
            UpdateBuilder<Document, String> updateBuilder = updateBuilder();
            updateBuilder.where().idEq(id);
            // Writes only isSended; errors are only logged, as in setSendStatus.
            updateBuilder.updateColumnValue("isSended", isSended);
            updateBuilder.update();
        } catch (Exception exc){
            LogManager.e(TAG, "Error in setSendStatus!", exc);
        }
    }

    /**
     * Get list of unnumbered documents
     *
     * @return List<Document>
     */
    public List<Document> GetUnnumbered(String accountId) {
        try {
            QueryBuilder<Document, String> queryBuilder = queryBuilder();
            queryBuilder
                    .where()
                    .eq("accountId", accountId).and().eq("isSended", true).and().lt("number", 0);
            // A sent document whose number is still the -1 set by the Document constructor matches
            // lt 0; returns null on error.
            return query(queryBuilder.prepare());
        } catch (Exception exc) {
            LogManager.e(TAG, "Can't get unnumbered documents by accountId", exc);
            return null;
        }
    }

    /**
     * Set number to document
     */
    public boolean SetNumber(String id, int number) {
        try {
            UpdateBuilder<Document, String> updateBuilder = updateBuilder();
            updateBuilder.where().idEq(id);
            updateBuilder.updateColumnValue("number", number);
            updateBuilder.update();
            // Returns true once the update runs, whatever number of rows it changed, so an unknown
            // id also returns true.
            return true;
        } catch (Exception exc) {
            LogManager.e(TAG, "Can't update number for document " + id, exc);
            return false;
        }
    }

    /**
     * Moves every document left in STATUS_ON_SAVING, across all accounts, back to
     * STATUS_IN_PROCESS, so hasInterruptedDocument and getInterruptedDocument find it again. This
     * is the only method here that declares SQLException and lets it reach the caller.
     */
    public void recoverSaveError() throws SQLException {
        UpdateBuilder<Document, String> updateBuilder = updateBuilder();
        updateBuilder.where()
                .eq("currentSendStatus", Document.STATUS_ON_SAVING);
        updateBuilder.updateColumnValue("currentSendStatus", Document.STATUS_IN_PROCESS);
        updateBuilder.update();
    }

    /**
     * Moves all documents from one account id to another and returns the number of rows changed: 0
     * if none had the old id, or -1 if the update failed.
     */
    public int updateAccountId(String oldAccountId, String newAccountId) {
        int result = -1;
        try{
            UpdateBuilder<Document, String> updateBuilder = updateBuilder();
            updateBuilder.updateColumnValue("accountId", newAccountId);
            updateBuilder.where().eq("accountId", oldAccountId);
            result = updateBuilder.update();
        } catch (Exception exc){
            LogManager.logError(TAG, "Error in updateAccountId!", exc);
        }
        return result;
    }
}
