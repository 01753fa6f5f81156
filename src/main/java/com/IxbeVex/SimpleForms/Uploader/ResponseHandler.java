/*
 * Carries the result of one document send to a thread that waits on the documentId string's
 * monitor. Either sendSuccess or sendError stores the status, plus the details or the message, and
 * wakes one waiter. When needUpdateDocumentState is set, sendSuccess first records the success
 * status through the document DAO. Until one of them runs, ResultStatus stays STATUS_UNDEFINED.
 */
package com.IxbeVex.SimpleForms.Uploader;

import android.app.Service;

import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.sql.SQLException;
import java.util.Map;

public class ResponseHandler {
    public boolean      needUpdateDocumentState = true;
    public int          ResultStatus;
    public Map<String, String>  ResultDetails;
    public static final int STATUS_UNDEFINED = -27549;

    private int     SuccessStatus;
    private int     ErrorStatus;
    private String  errorMessage = "";
    Service         mService;
    private String documentId;

    public ResponseHandler(Service mService, String documentId, int SuccessStatus, int ErrorStatus) {
        this.mService = mService;
        this.SuccessStatus = SuccessStatus;
        this.ErrorStatus = ErrorStatus;
        this.ResultStatus = STATUS_UNDEFINED;
        this.documentId = documentId;
    }

    public void sendSuccess(Map<String, String> details) {
        // The database write happens outside the lock, and an SQLException is only logged, so the
        // waiter is still told of success.
        if(needUpdateDocumentState){
            try {
                DatabaseHelperFactory.GetHelper().getDocumentDAO().setSendStatus(documentId, SuccessStatus);
            } catch (SQLException e) {
                LogManager.e("SF_DocumentUploadStatusChange", "Failed set new send status: " + SuccessStatus, e);
            }
        }
        // Fields are set and notify is called while holding documentId's monitor, which notify
        // requires; only one waiting thread is woken.
        synchronized (documentId) {
            ResultStatus = SuccessStatus;
            ResultDetails = details;
            documentId.notify();
        }
    }

    public void sendError(String errorMessage) {
        synchronized (documentId) {
            this.errorMessage = errorMessage;
            ResultStatus = ErrorStatus;
            documentId.notify();
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuccess(){
        return ResultStatus == SuccessStatus;
    }
}
