/*
 * TemplateToAttachment link rows are created, listed, checked and removed through ORMLite.
 * createLinks writes one row per attachment in a single batch, while removeLink deletes one
 * template–attachment pair. existLink reports whether any template still links a given attachment.
 * removeLink and existLink print failures and continue, and the other two throw SQLException.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TemplateToAttachmentDAO extends BaseDaoImpl<TemplateToAttachment, String> {
    private String TAG = this.getClass().getSimpleName();

    protected TemplateToAttachmentDAO(ConnectionSource connectionSource, Class<TemplateToAttachment> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void removeLink(String templateId, String attId) {
        try {
            DeleteBuilder<TemplateToAttachment, String> db = this.deleteBuilder();
            Where<TemplateToAttachment, String> where = db.where();

            where.eq("templateId", templateId)
                    .and()
                    .eq("attachmentId", attId);
            // Deletes every row matching the pair, so duplicate links of the same pair all go.
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean existLink(String attachmentId) {
        boolean result = false;
        try {
            QueryBuilder<TemplateToAttachment, String> qb = this.queryBuilder();
            // setCountOf turns the query into a row count, so no link objects are loaded.
            qb.setCountOf(true)
                    .where()
                    .eq("attachmentId", attachmentId);
            long cnt = countOf(qb.prepare());

            // Any count above zero means at least one template links the attachment, and a failed
            // query leaves the result false.
            result = cnt > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public List<TemplateToAttachment> getByTemplateId(String templateId) throws SQLException {
        QueryBuilder<TemplateToAttachment, String> qb = queryBuilder();
        qb.where().eq("templateId", templateId);
        // Returns an empty list when the template has no links.
        return qb.query();
    }

    public void createLinks(String templateId, List<String> attachments) throws SQLException {
        // All link objects are built before the batch starts, one for each entry in attachments,
        // and the template's existing links are left in place.
        final List<TemplateToAttachment> items = new ArrayList<>();
        for(String attId : attachments) {
            items.add(new TemplateToAttachment(templateId, attId));
        }

        // The inserts run as one batch, and an exception from any of them reaches the caller as
        // SQLException.
        this.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (TemplateToAttachment item : items) {
                    TemplateToAttachmentDAO.this.createOrUpdate(item);
                }

                return null;
            }
        });
    }
}
