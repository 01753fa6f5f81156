/*
 * Gathers counts of unsent documents, audio and photo records from the database DAOs for display.
 * getNotSendList builds one DocumentInfo per order of the current account, and
 * getOrderLessAudioCount builds a single entry for audio with no order. The remaining methods
 * return plain totals. Failures are logged and the methods fall back to a partial list, a default
 * entry or 0.
 */
package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.db.AudioDAO;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.DocumentDAO;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.OrderDAO;
import com.IxbeVex.SimpleForms.model.db.PhotoDAO;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DocumentScreen {
	static private String TAG = "DocumentScreen";
	
	public static List<DocumentInfo> getNotSendList(){
		List<DocumentInfo> ret = new ArrayList<>();
		
		try {
			OrderDAO ordersDAO = DatabaseHelperFactory.GetHelper()
					.getOrderDAO();
			
			DocumentDAO documents = DatabaseHelperFactory.GetHelper()
					.getDocumentDAO();
			
			AudioDAO audio = DatabaseHelperFactory.GetHelper()
					.getAudioDAO();
			
			PhotoDAO photos = DatabaseHelperFactory.GetHelper()
					.getPhotoDAO();
			
			UIAccount curAccount = App.getAuth();
			// With no signed-in account, orders are looked up with an empty account id.
			String accountId = curAccount != null ? curAccount.getId() : "";
			
			List<Order> acl = ordersDAO.GetByAccountId(accountId);
			for (Order order:acl) {
				// Each order has its own try, so a failing order is logged and skipped while the
				// other orders are still listed.
				try{
					int documentToSend = documents.getNotSendedCountByOrder(order.getId());
					int documentTotal = documents.GetCountByOrder(order.getId());
					
					int audioToSend = audio.getNotSendedCountByOrder(order.getId());
					int audioTotal = audio.getCountByOrder(order.getId());
					
					int photosToSend = photos.getNotSendedCountByOrder(order.getId());
					int photosTotal = photos.getCountByOrder(order.getId());
					
					// An order is listed when any category has unsent items. For example,
					// documents 0, audio 2 and photos 0 is listed, with all three totals reported
					// alongside.
					if ((documentToSend > 0) || ((audioToSend > 0) || (photosToSend > 0))) {
						DocumentInfo cell = new DocumentInfo();
						cell.orderId = order.getId();
						cell.projectName = order.getOrderName();
						cell.companyName = order.getOrgName();
						cell.isTestProject = order.getTestProject();
						
						cell.document2Send = documentToSend;
						cell.documentAmount = documentTotal;
						
						cell.audio2Send = audioToSend;
						cell.audioAmount = audioTotal;
						
						cell.photo2Send = photosToSend;
						cell.photoAmount = photosTotal;
						
						// The license flag is the inverse of the order's lack-of-license flag.
						cell.hasLicense = !order.isLackOfLicense();
						
						ret.add(cell);
					}
				}catch (Exception e) {
					LogManager.e(TAG,"Can't count documents for order " + order.getId(),e);
				}
			}
			
		} catch (Exception e) {
			// Cells added before the failure are still returned.
			LogManager.e(TAG, "Error in getUIOrders!", e);
		}
		return ret;
	}
	
	public static DocumentInfo getOrderLessAudioCount(){
		DocumentInfo ret = new DocumentInfo();
		try{
			AudioDAO audio = DatabaseHelperFactory.GetHelper()
					.getAudioDAO();
			// An empty order id selects audio records that are not linked to any order.
			int audioToSend = audio.getNotSendedCountByOrder("");
			// The total is only queried when something is unsent; otherwise it is reported as 0.
			int audioTotal = audioToSend > 0 ? audio.getCountByOrder("") : 0;
			
			ret.orderId = "";
			ret.projectName = App.getResourceString(R.string.not_sent_audio_files_project_name);
			ret.companyName = "";
			ret.isTestProject = false;
			
			ret.document2Send = 0;
			ret.documentAmount = 0;
			
			ret.audio2Send = audioToSend;
			ret.audioAmount = audioTotal;
			
			ret.photo2Send = 0;
			ret.photoAmount = 0;
			
			ret.hasLicense = true;
		}
		catch (Exception e) {
			// On failure the entry keeps whatever fields were set before the exception.
			LogManager.e(TAG, 
					"Can't get ready for sending audio records count");
		}

		return ret;
	}
	
	public static int getUnsendCount(){
		int res = 0;
		try {
			// With no signed-in account, getAuth() returns null and the call throws. The generic
			// catch then leaves the result at 0.
			res = DatabaseHelperFactory.GetHelper().getDocumentDAO()
					.GetUnsendCount(App.getAuth().getId());
		} catch (Exception e) {
			LogManager.e(TAG, "Error in getUnsendCount!", e);
		}
		return res;
	}
	
	public static int getNotSendDocumentsInfo(){
		try {
			return DatabaseHelperFactory.GetHelper().getDocumentDAO()
					.GetUnsendTotal();
		} catch (SQLException e) {
			LogManager.e(TAG, "Error in getNotSendDocumentsInfo", e);
		}
		
		return 0;
	}
	
	public static int getNotSendAudioInfo(){
		try {
			return DatabaseHelperFactory.GetHelper().getAudioDAO().getNotSendTotal();
		} catch (SQLException e) {
			LogManager.e(TAG, "Error in getNotSendDocumentsInfo", e);
		}
		
		return 0;
	}
}
