/*
 * Reads and changes Photo rows by order, document or field through ORMLite. It counts photos,
 * lists them, lists the distinct documents of an order, deletes them, and sets their
 * readyForSending and isSended flags. getPhotoMap builds on getByDocumentId to group a document's
 * photos by field. Failures are logged under a fixed tag and answered with 0, an empty list or,
 * for getByOrder, null.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoDAO extends BaseDaoImpl<Photo, String> {

    private final String TAG = "SF_PhotoDAO";

    protected PhotoDAO(final ConnectionSource connectionSource, final Class<Photo> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public int getCountByOrder(String orderId) {
        try {
            QueryBuilder<Photo, String> queryBuilder = queryBuilder();
            Where<Photo, String> where = queryBuilder.where();
            where.eq("orderId", orderId);
            queryBuilder.setCountOf(true);
            PreparedQuery<Photo> query = queryBuilder.prepare();
            return (int) countOf(query);
        } catch (Exception ex) {
            LogManager.e(TAG, "Can't get photos count by orderId", ex);
        }
        return 0;
    }

    /**
     * Counts the order's photos whose isSended is not true, using ne rather than eq(false).
     */
    public int getNotSendedCountByOrder(String orderId) {
        try {
            QueryBuilder<Photo, String> queryBuilder = queryBuilder();
            Where<Photo, String> where = queryBuilder.where();
            where.eq("orderId", orderId).and().ne("isSended", true);
            queryBuilder.setCountOf(true);
            PreparedQuery<Photo> query = queryBuilder.prepare();
            return (int) countOf(query);
        } catch (Exception ex) {
            LogManager.e(TAG, "Can't get photos count by orderId", ex);
        }
        return 0;
    }

    /**
     * Unlike the other list methods, this returns null when the query fails, so callers must check
     * for null.
     */
    public List<Photo> getByOrder(String orderId) {
        try {
            QueryBuilder<Photo, String> queryBuilder = queryBuilder();
            Where<Photo, String> where = queryBuilder.where();
            where.eq("orderId", orderId);
            PreparedQuery<Photo> query = queryBuilder.prepare();
            return query(query);
        } catch (Exception ex) {
            LogManager.e(TAG, "Can't get photos count by orderId", ex);
        }
        return null;
    }

    /**
     * Returns the distinct document ids among an order's photos. With readyOnly the list is
     * narrowed to photos that are ready for sending and not yet sent. Only documentId is selected,
     * so each Photo read here carries just that value.
     */
    public List<String> getDocumentsByOrder(String orderId, boolean readyOnly) {
        try {
            List<String> result = new ArrayList<>();
            QueryBuilder<Photo, String> queryBuilder = queryBuilder();
            Where<Photo, String> where = queryBuilder.where();
            where = where.eq("orderId", orderId);
            if(readyOnly) {
                where = where.and().eq("readyForSending", true).and().eq("isSended", false);
            }
            List<Photo> photos = queryBuilder
                    .groupBy("documentId")
                    .distinct()
                    .selectColumns("documentId")
                    .query();
            for (Photo photo : photos) {
                result.add(photo.getDocumentId());
            }
            return result;
        } catch (Exception ex) {
            LogManager.e(TAG, "Can't get photo documents id by orderId", ex);
        }
        return new ArrayList<>();
    }

    public List<Photo> getByDocumentId(String documentId) {
        try {
            QueryBuilder<Photo, String> queryBuilder = queryBuilder();
            Where<Photo, String> where = queryBuilder.where();
            where.eq("documentId", documentId);
            PreparedQuery<Photo> query = queryBuilder.prepare();
            return query(query);
        } catch (SQLException ex) {
            LogManager.e(TAG, "Can't get photos by document Id", ex);
        }
        return new ArrayList<>();
    }

    public List<Photo> getNotSendedByDocumentId(String documentId) {
        try {
            QueryBuilder<Photo, String> queryBuilder = queryBuilder();
            Where<Photo, String> where = queryBuilder.where();
            where.eq("documentId", documentId).and().ne("isSended", true);
            PreparedQuery<Photo> query = queryBuilder.prepare();
            return query(query);
        } catch (SQLException ex) {
            LogManager.e(TAG, "Can't get photos by document Id", ex);
        }
        return new ArrayList<>();
    }

    public int deleteByDocumentId(String documentId) {
        try {
            DeleteBuilder<Photo, String> deleteBuilder = deleteBuilder();
            Where<Photo, String> where = deleteBuilder.where();
            where.eq("documentId", documentId);
            PreparedDelete<Photo> delete = deleteBuilder.prepare();
            return delete(delete);
        } catch (Exception ex) {
            LogManager.e(TAG, "Can't remove photos by document Id", ex);
        }
        return 0;
    }

    /**
     * Deletes only the photos matching both the document and the field. Returns the number
     * deleted, or 0 on failure, which looks the same as deleting nothing.
     */
    public int deleteByFieldId(String documentId, String fieldId) {
        try {
            DeleteBuilder<Photo, String> deleteBuilder = deleteBuilder();
            Where<Photo, String> where = deleteBuilder.where();
            where.eq("documentId", documentId)
                 .and()
                 .eq("fieldId", fieldId);
            PreparedDelete<Photo> delete = deleteBuilder.prepare();
            return delete(delete);
        } catch (Exception ex) {
            LogManager.e(TAG, "Can't remove photos by field Id", ex);
        }
        return 0;
    }

    /**
     * Groups a document's photos by fieldId, keeping query order inside each list. For example,
     * photos with fields A, A, B give {A: [p1, p2], B: [p3]}. getByDocumentId never returns null,
     * so the loop needs no check; a null fieldId becomes a key of its own.
     */
    public Map<String, List<Photo>> getPhotoMap(String documentId) {
        Map<String, List<Photo>> result = new HashMap<>();
        List<Photo> total = getByDocumentId(documentId);
        for (Photo photo : total) {
            String fieldId = photo.getFieldId();
            if (!result.containsKey(fieldId)) {
                    result.put(fieldId, new ArrayList<Photo>());
            }
            result.get(fieldId).add(photo);
        }
        return result;
    }

    /**
     * Marks every photo of the document ready, whatever its isSended value.
     */
    public void setReadyForSending(String documentId) {
        try {
            UpdateBuilder<Photo, String> updateBuilder = updateBuilder();
            updateBuilder.where().eq("documentId", documentId);
            updateBuilder.updateColumnValue("readyForSending", true);
            updateBuilder.update();
        } catch (SQLException ex) {
            LogManager.e(TAG, "Can't set ready for sending status to photos by document Id", ex);
        }
    }

    /**
     * Changes the flag of a single photo selected by its id.
     */
    public void setIsSended(String photoId, boolean isSended) {
        try {
            UpdateBuilder<Photo, String> updateBuilder = updateBuilder();
            updateBuilder.where().idEq(photoId);
            updateBuilder.updateColumnValue("isSended", isSended);
            updateBuilder.update();
        } catch (SQLException ex) {
            LogManager.e(TAG, "Can't set isSended for sending status to photos by document Id", ex);
        }
    }

    /**
     * Photos of the order already marked sent; an empty list on failure.
     */
    public List<Photo> getSended(String orderId) {
        try {
            QueryBuilder<Photo, String> queryBuilder = queryBuilder();
            Where<Photo, String> where = queryBuilder.where();
            where.eq("orderId", orderId).and().eq("isSended", true);
            PreparedQuery<Photo> query = queryBuilder.prepare();
            return query(query);
        } catch (Exception ex) {
            LogManager.e(TAG, "Error in get ready for sending audio records by account!!!", ex);
        }
        return new ArrayList<>();
    }
}
