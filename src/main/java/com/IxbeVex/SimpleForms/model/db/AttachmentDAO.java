/*
 * Queries Attachment rows directly and through the TemplateToAttachment link table, which ties
 * attachments to templates. The download queries further keep only rows with needLoad set, and one
 * reaches accounts through the Orders table. Raw SQL results are mapped back onto Attachment by
 * the DAO's raw row mapper. The read methods catch failures and return null, an empty list or
 * zero; createOrUpdateBatch alone lets SQLException escape.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AttachmentDAO extends BaseDaoImpl<Attachment, String> {

    private static final String TAG = "SF_AttachmentDAO";

    protected AttachmentDAO(ConnectionSource cs, Class<Attachment> dataClass) throws SQLException { super(cs, dataClass); }

    public Attachment getAttachmentByUrl(String url)
    {
        try
        {
            QueryBuilder<Attachment, String> queryBuilder = queryBuilder();

            Where<Attachment, String> whereBuilder = queryBuilder.where();
            // The argument is lower-cased before the LIKE comparison; any % or _ inside it act as
            // LIKE wildcards, and only the first match is returned.
            whereBuilder.like("url", url.toLowerCase());

            PreparedQuery<Attachment> preparedQuery = queryBuilder.prepare();
            return queryForFirst(preparedQuery);
        } catch (Exception e) {
            LogManager.e(TAG, "Error in DB in getAttachmentByUrl !!!", e);
        }
        return null;
    }

    public long getPdfAttachmentsCount() {
        try {
            QueryBuilder<Attachment, String> builder = queryBuilder();
            // setCountOf(true) is needed for countOf to accept the prepared query; it counts rows
            // whose type is exactly "PDF".
            builder
                    .setCountOf(true)
                    .where()
                    .eq("type", "PDF");
            return countOf(builder.prepare());
        } catch (Exception ex) {
            ex.printStackTrace();
            // 0 on error cannot be told apart from having no PDF rows.
            return 0;
        }
    }

    public List<Attachment> getByTemplateId(String templateId)
    {
        try
        {
            // Selecting only Attachments.* limits the columns to those the raw row mapper can
            // assign; one row comes back per link, so an attachment linked twice to the same
            // template appears twice.
            String sql = "SELECT Attachments.* FROM Attachments INNER JOIN TemplateToAttachment ON Attachments.id = TemplateToAttachment.attachmentId WHERE TemplateToAttachment.templateId = ?";

            GenericRawResults<Attachment> result = queryRaw(sql, getRawRowMapper(), templateId);
            return result.getResults();
        } catch (Exception e) {
            LogManager.e(TAG,"Error in DB in getAttachmentByUrl !!!", e);
        }
        return new ArrayList<>();
    }

    public List<Attachment> getNeedDownload(String accountId)
    {
        try
        {
            // The subquery collects the template ids of the account's orders; an attachment
            // reached through several of those templates appears once per matching link.
            String sql = "SELECT Attachments.* FROM Attachments INNER JOIN TemplateToAttachment ON Attachments.id = TemplateToAttachment.attachmentId WHERE Attachments.needLoad = 1 AND TemplateToAttachment.templateId IN (SELECT Orders.templateId FROM Orders where Orders.accountId = ?)";

            GenericRawResults<Attachment> result = queryRaw(sql, getRawRowMapper(), accountId);
            return result.getResults();
        } catch (Exception e) {
            LogManager.e(TAG,"Error in DB in getAttachmentByUrl !!!", e);
        }
        return new ArrayList<>();
    }

    public List<Attachment> getNeedDownloadByTemplateId(String templateId)
    {
        try {
            String sql = "SELECT Attachments.* FROM Attachments INNER JOIN TemplateToAttachment ON Attachments.id = TemplateToAttachment.attachmentId WHERE Attachments.needLoad = 1 AND TemplateToAttachment.templateId = ?";

            GenericRawResults<Attachment> result = queryRaw(sql, getRawRowMapper(), templateId);
            return result.getResults();
        } catch (Exception e) {
            LogManager.e(TAG,"Error in DB in getAttachmentByUrl !!!", e);
        }
        return new ArrayList<>();
    }

    public long getNeedDownloadCountByTemplateId(String templateId)
    {
        try {
            String sql = "SELECT COUNT(Attachments.id) AS num_items FROM Attachments INNER JOIN TemplateToAttachment ON Attachments.id = TemplateToAttachment.attachmentId WHERE Attachments.needLoad = 1 AND TemplateToAttachment.templateId = ?";
            // queryRawValue reads the first column of the first row, here the count aliased
            // num_items.
            return queryRawValue(sql, templateId);
        } catch (Exception e) {
            LogManager.e(TAG,"Error in DB in getAttachmentByUrl !!!", e);
        }
        return 0;
    }

    public void createOrUpdateBatch(final List<Attachment> attachments) throws SQLException {
        // Runs each createOrUpdate in ORMLite's batch mode; an exception from any item stops the
        // loop and surfaces from this method as SQLException.
        callBatchTasks(new Callable<Void>() {
            public Void call() throws Exception {
                for (Attachment a : attachments) {
                    createOrUpdate(a);
                }
                return null;
            }
        });
    }
}
