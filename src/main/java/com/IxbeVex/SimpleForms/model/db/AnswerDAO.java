/*
 * Reads and deletes Answer rows by the document they belong to. getAnswerForDocument fetches a
 * document's answers, getAnswerMap reindexes them by field id, deleteAnswerForDocument removes
 * them, and getDocumentIds lists each document that has at least one answer. Failures are logged
 * and turned into empty or zero results, except in getAnswerForDocument, which returns null.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswerDAO extends BaseDaoImpl<Answer, String> {

    private String TAG = getClass().getSimpleName();
    protected AnswerDAO(ConnectionSource cs, Class<Answer> dataClass) throws SQLException {
		super(cs, dataClass);
	}

	public Map<String, Answer> getAnswerMap(String documentId){

		try
		{
			List<Answer> dbAnswers = getAnswerForDocument(documentId);
			Map<String, Answer> answers = new HashMap<String, Answer>();
			for(Answer answer :dbAnswers)
			{
				// Keyed by field id; if two answers share a field id, the later one in the list
				// replaces the earlier.
				answers.put(answer.getFieldId(),answer);
			}
			return answers;
		}
		catch(Exception e)
		{
            LogManager.e(TAG, "Error in DB in getAllAccount !!!", e);
			// Also reached when getAnswerForDocument returned null, since iterating null throws.
			return new HashMap<String, Answer>();
		}
	}

	public List<Answer> getAnswerForDocument(String documentId){

		try
		{
			QueryBuilder<Answer, String> queryBuilder = queryBuilder();

            Where<Answer, String> whereBuilder = queryBuilder.where();
            whereBuilder.eq("documentId", documentId);

			PreparedQuery<Answer> preparedQuery = queryBuilder.prepare();
			return query(preparedQuery);
		}
		catch(Exception e)
		{
			LogManager.e(TAG, "Error in DB in getAnswerForDocument !!!", e);
		}
		return null;
	}

	public int deleteAnswerForDocument(String documentId){

		int rez = 0;
		try
		{
			DeleteBuilder<Answer, String> deleteBuilder = deleteBuilder();
			Where<Answer, String> where = deleteBuilder.where();
			where.eq("documentId", documentId);

			// Number of rows deleted; 0 both when nothing matched and on error.
			rez = deleteBuilder.delete();
		}
		catch(Exception e)
		{
            LogManager.e(TAG, "Error in DB in deleteAnswerForDocument !!!", e);
            return 0;
		}
		return rez;
	}

    public List<String> getDocumentIds() {
        try {
            List<String> lst = new ArrayList<>();
            // Only documentId is selected, so each Answer here is a partial object with its other
            // fields unset. E.g. three answers for document A and one for B give two entries, A
            // and B.
            List<Answer> result = queryBuilder().groupBy("documentId").distinct().selectColumns("documentId").query();
            for (Answer q : result) {
                lst.add(q.getDocumentId());
            }
            return lst;
        } catch (Throwable throwable) {
            LogManager.e(TAG, "Error in DB in getDocumentIds", throwable);
            return new ArrayList<>();
        }
    }
}
