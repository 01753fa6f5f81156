/*
 * Static helpers that sync orders with the server and start interviews from the stored data.
 * getTemplatesListFromServer fetches the order list and fills the caller's maps. For each listed
 * order the caller can then use getTemplateFromServer to store the order, its form, quotas, survey
 * points and attachments, or updateQuotasFromServer to refresh only the counts and quotas. Stored
 * orders are read back through the DAOs and wrapped as UIOrder with upload and readiness data.
 * interviewButton and resumeInterruptedInterview build an Interview from a stored order or an
 * interrupted document; many methods log failures and return null, false, zero or a negative code
 * instead of throwing.
 */
package com.IxbeVex.SimpleForms.model;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AsyncTasks.UpdateQuotasTask;
import com.IxbeVex.SimpleForms.BuildConfig;
import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelper;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.DocumentDAO;
import com.IxbeVex.SimpleForms.model.db.FormSource;
import com.IxbeVex.SimpleForms.model.db.FormSourceDAO;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.OrderDAO;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.db.QuotaDAO;
import com.IxbeVex.SimpleForms.model.db.SurveyPoint;
import com.IxbeVex.SimpleForms.model.db.SurveyPointDAO;
import com.IxbeVex.SimpleForms.model.form.SurveyPointInfo;
import com.IxbeVex.SimpleForms.model.parser.AttachmentsParseHelper;
import com.IxbeVex.SimpleForms.model.parser.SurveyPointsHelper;
import com.IxbeVex.SimpleForms.model.parser.TemplateXmlParser;
import com.IxbeVex.SimpleForms.model.server.Query;
import com.IxbeVex.SimpleForms.model.server.QueryMananger;
import com.IxbeVex.SimpleForms.model.server.Response;
import com.IxbeVex.SimpleForms.model.server.ServerManager;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.HashMapDefault;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateScreen {

	/**
	 * Tag passed to the LogManager.e and LogManager.v calls in this class.
	 */
	private static String TAG = "SF_TemplateScreen";
	
	/**
	 * Returns the orders stored for the signed-in account, or null if the lookup throws; no UI
	 * data such as upload counts is attached.
	 */
	public static List<Order> getOrders() {
		List<Order> list = null;
		try {
			list = DatabaseHelperFactory.GetHelper().getOrderDAO().GetByAccountId(App.getAuth().getId());
		} catch (Exception e) {
			LogManager.e(TAG, "Error in getOrders!", e);
		}
		return list;
	}
	
	/**
	 * Same lookup as getOrders, but a failure gives an empty list rather than null, because
	 * convertOrderListToUIOrderList treats null as no orders.
	 */
	public static List<UIOrder> getUIOrders() {
		List<Order> list = null;
		try {
			list = DatabaseHelperFactory.GetHelper().getOrderDAO().GetByAccountId(App.getAuth().getId());
		} catch (Exception e) {
			LogManager.e(TAG, "Error in getUIOrders!", e);
		}
		return convertOrderListToUIOrderList(list);
	}

	/**
	 * Null input gives an empty list. Each order costs several database queries through
	 * convertOrderToUIOrder.
	 */
	public static List<UIOrder> convertOrderListToUIOrderList(List<Order> list) {
		List<UIOrder> resultList = new ArrayList<UIOrder>();
		if (list != null) {
			for (Order o : list) {
				resultList.add(convertOrderToUIOrder(o));
			}
		}
		return resultList;
	}

	/**
	 * Wraps the order and adds the pending upload count, the good-to-upload count, whether a form
	 * source is stored for the order and template, and whether all template attachments are
	 * downloaded. Each helper catches its own errors, so a failed query shows as 0 or false, and
	 * as true for the attachment check.
	 */
	public static UIOrder convertOrderToUIOrder(Order o) {
		UIOrder ui = OrderToUIOrder(o);
		ui.setUploadCount(GetUploadCount(o.getId()));
		ui.setUploadGoodCount(GetGoodToUploadCount(o.getId()));
		ui.setCanFill(isFormExist(o.getId(), o.getTemplateId()));
		ui.setAttachesDownloaded(isAttachesDownloaded(o.getTemplateId()));
		return ui;
	}

    /**
     * Returns true when the DAO counts no attachments still needing download for the template. If
     * the count query throws, the method also returns true.
     */
    public static boolean isAttachesDownloaded(String templateId) {
        boolean isAllDownloaded = true;
        try {
            long templateAttaches = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getNeedDownloadCountByTemplateId(templateId);
            // Any nonzero count makes the result false; for example, 2 pending files give false.
            if (templateAttaches != 0) {
                isAllDownloaded = false;
            }
        } catch (Exception e) {
            // something wrong, no way to check attaches
            LogManager.e(TAG, "Can't get attachments for template " + templateId, e);
        }

        return isAllDownloaded;
    }

    /**
     * Requests the order list for the signed-in account. On code 0 it stores the license flag and
     * puts a TemplateUpdateItem for every returned order into suitableTemplates, replacing any
     * entry with the same id. Ids not already in excludedOrders count as new. The first value of
     * the result is 200 on success, -1 when there is no response or a transport exception, the
     * server code itself for 6, 7, 8, 20 and 21, and -2 for other codes or any exception.
     */
    public static InfoUpdateTemplates getTemplatesListFromServer(HashMapDefault<String, StringBuilder> excludedOrders, HashMap<String, TemplateUpdateItem> suitableTemplates) {
		int totalOrderCount = 0;
		int newOrderCount = 0;
		try{
			UIAccount uiAccount = App.getAuth();
			Query query = ServerManager.getInstance().getQueryMananger().getOrderList(uiAccount.getAddress(), uiAccount.getLogin(), uiAccount.getPassword());
			Response response = ServerManager.getInstance().getSendManager().send(query);
			
			
			// The failed-request check runs before getCode, so the switch never sees a missing
			// response.
			if(response == null || response.getException() != null)
				return new InfoUpdateTemplates(-1, -1, -1);
			
			switch (response.getCode()) {
			
			case 0:
				App.getApplicationSettings().setHasLicense(response.isDeviceHasLicense());
					
				List<Node> list = response.getDataEntries();
				// The total comes from the response's data count, not from the number of nodes
				// walked below.
				totalOrderCount = response.getDataCount();
			
				for (Node node : list) {
					Element element = (Element)node;
					String id = XmlMethods.getChildValue("OrderId", element);
					// A missing or non-numeric QuotasTimestamp throws here, and the outer catch
					// turns the whole call into -2. Entries already put into suitableTemplates and
					// notes already added to excludedOrders stay in the caller's maps.
					Long quotasModified = Long.parseLong(XmlMethods.getChildValue("QuotasTimestamp", element));
					
					// Example: excludedOrders holds A and the server lists A and B. Only B
					// increments newOrderCount, so the result is (200, 2, 1) when the data count
					// is 2.
					if (!excludedOrders.containsKey(id)) {
						newOrderCount ++;
						excludedOrders.get(id, new StringBuilder()).append("-> OnServer");
					}

					suitableTemplates.put(id, new TemplateUpdateItem(id, quotasModified, element));
				}
				break;
			
			case 6:
				return new InfoUpdateTemplates(6, -1, -1);
			case 7:
				return new InfoUpdateTemplates(7, -1, -1);
			case 8:
				return new InfoUpdateTemplates(8, -1, -1);
			case 20:
				return new InfoUpdateTemplates(20, -1, -1);
			case 21:
				return new InfoUpdateTemplates(21, -1, -1);
			// Codes without their own case collapse to -2, the same value used for exceptions.
			default:
				return new InfoUpdateTemplates(-2, -1, -1);	
			}

		}catch (Exception e) {
			return new InfoUpdateTemplates(-2, -1, -1);
		}
		// Reached only when case 0 breaks out of the switch.
		return new InfoUpdateTemplates(200, totalOrderCount, newOrderCount);
	}
	
    /**
     * Stores one order from its list-level element. When getFlagCanGetFromServer allows it, the
     * order details are fetched first and their form is converted for saving. Then the order row
     * is created or updated, quotas are merged, survey points are synchronized for survey
     * projects, and attachments are looked up. Returns the stored Order, or null when the detail
     * request fails or any step throws; in the throwing case the order row and its quotas are
     * deleted.
     */
    public static Order getTemplateFromServer(String orderId, Element orderFirstLevelInfoNode) {
        Order templateItem = null;
        TemplateXmlParser newTemplateXmlParser = new TemplateXmlParser();
        try {
            UIAccount uiAccount = App.getAuth();
            String orderFormXml = "";
            Element elementInfoByID = null;
            // When this is false, elementInfoByID stays null. The project type falls back to
            // classic, no form source is written and the quota and survey steps are skipped, but
            // the order itself is still saved.
            boolean canGetOrder = getFlagCanGetFromServer(orderFirstLevelInfoNode);
            if (canGetOrder) {
                Query queryrID = ServerManager.getInstance().getQueryMananger().getOrder(uiAccount.getAddress(), uiAccount.getLogin(), uiAccount.getPassword(), orderId);
                Response responserID = ServerManager.getInstance().getSendManager().send(queryrID);
                // A missing response, an exception, empty data or a nonzero code each return
                // before anything is written to the database.
                if (responserID == null || responserID.getException() != null || responserID.getDataCount() < 1 || responserID.getCode() != 0) {
                    LogManager.e(TAG, "Failed get details for order id:" + orderId);
                    return null;
                }
                elementInfoByID = (Element) responserID.getDataEntries().get(0);
                orderFormXml = TemplateXmlParser.convertFormToJson(elementInfoByID);
            }
            // The order fields come from the list-level node, not from the detail response.
            templateItem = newTemplateXmlParser.parse(orderFirstLevelInfoNode, uiAccount.getId());
            OrderDAO orderDAO = DatabaseHelperFactory.GetHelper().getOrderDAO();
            FormSourceDAO formDAO = DatabaseHelperFactory.GetHelper().getFormSourceDAO();
            String projectType = getProjectType(elementInfoByID);
            templateItem.setProjectType(projectType);
            SurveyPointInfo spInfo = null;
            // The local projectType keeps the value "survey" after the order's stored type is
            // replaced by the survey subtype, so the survey branch further down still runs.
            if (projectType.equals("survey")) {
                spInfo = SurveyPointsHelper.parse(elementInfoByID, templateItem.getId());
                String projectSurveyType = getProjectSurveyType(elementInfoByID);
                templateItem.setProjectType(projectSurveyType);
                templateItem.setSurveyQuotaFieldsJson(new Gson().toJson(spInfo.quotaFields));
            }
            // An existing order is updated with its quotas timestamp reset to 0; a new one is
            // created with whatever timestamp the parser set.
            if (orderDAO.idExists(templateItem.getId())) {
                templateItem.setQuotasTimestamp(0L);
                orderDAO.update(templateItem);
            } else {
                orderDAO.create(templateItem);
            }
            // Deleting first removes any earlier form row for this order and template before the
            // new one is written.
            if (!TextUtils.isEmpty(orderFormXml)) {
                FormSource formSource = new FormSource(orderId, templateItem.getTemplateId(), orderFormXml);
                formDAO.deleteForOrder(orderId, templateItem.getTemplateId());
                formDAO.createOrUpdate(formSource);
            }
            if (elementInfoByID != null) {
                final List<Quota> quotaList = Quota.parse(elementInfoByID, orderId);
                DatabaseHelper databaseHelper = DatabaseHelperFactory.GetHelper();
                // The read, the delete and the batch write of quotas run inside one
                // runInTransaction call.
                databaseHelper.runInTransaction(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        QuotaDAO quoteDAO = databaseHelper.getQuotaDAO();
                        List<Quota> oldQuotaList = quoteDAO.getQuotasForOrder(orderId);
                        Map<String, Quota> oldQuotasHashMap = new HashMap<String, Quota>();
                        for(Quota oldQuota : oldQuotaList){
                            oldQuotasHashMap.put(oldQuota.getId(), oldQuota);
                        }
                        // Quotas present both locally and in the new list keep their local
                        // LocalAmount, while every other field comes from the new parse. For
                        // example, a local Q1 with LocalAmount 3 makes the new Q1 carry 3 as well.
                        for(Quota q : quotaList){
                            if(oldQuotasHashMap.containsKey(q.getId())){
                                // может возникнуть незначительная неточность при одновременной синхронизации
                                q.LocalAmount = oldQuotasHashMap.get(q.getId()).LocalAmount;
                            }
                        }
                        // deleteZeroByOrder runs before the batch upsert, so rows it removes can
                        // be written again from quotaList.
                        quoteDAO.deleteZeroByOrder(orderId);
                        quoteDAO.createOrUpdateBatch(quotaList);

                        return null;
                    }
                });
                if (projectType.equals("survey") && spInfo != null) {
                    SurveyPointDAO spDAO = DatabaseHelperFactory.GetHelper().getSurveyPointDAO();
                    // Groups the new quotas by field id, which calculateFreeCellsAmount reads for
                    // each point. For example, three quotas on field F1 become one entry, F1 →
                    // [q1, q2, q3].
                    Map<String, List<Quota>> quotesMap = new HashMap<String, List<Quota>>();
                    for (Quota quota : quotaList) {
                        List<Quota> tempList;
                        String fieldId = quota.getFieldId();
                        if (quotesMap.containsKey(fieldId)) {
                            tempList = quotesMap.get(fieldId);
                        } else {
                            tempList = new ArrayList<Quota>();
                            quotesMap.put(fieldId, tempList);
                        }
                        tempList.add(quota);
                    }
                    // Old points are keyed by point id, and each parsed point removes its match.
                    // Whatever is left afterwards exists locally but not in the new template.
                    HashMap<String, SurveyPoint> oldPoints = new HashMapDefault<String, SurveyPoint>();
                    List<SurveyPoint> oldList = spDAO.getByOrderId(orderId);
                    if (oldList != null && !oldList.isEmpty()) {
                        for (SurveyPoint point : oldList) {
                            oldPoints.put(point.getPointId(), point);
                        }
                    }
                    for (SurveyPoint point : spInfo.surveyPoints) {
                        SurveyPointsHelper.calculateFreeCellsAmount(point, quotesMap, null);
                        // The free cell count is computed first; a matched old point then passes
                        // its state to the new one through initByOldPoint before the save.
                        SurveyPoint oldPoint = oldPoints.remove(point.getPointId());
                        if (oldPoint != null) {
                            point.initByOldPoint(oldPoint);
                        }
                        spDAO.createOrUpdate(point);
                    }
                    // если какие-то оставшиеся старые устоки не встретились при парсинге шаблона - удаляем
                    if (!oldPoints.isEmpty()) {
                        for (SurveyPoint point : oldPoints.values()) {
                            spDAO.delete(point);
                        }
                    }
                }
            }
            // Called even when elementInfoByID is null.
            AttachmentsParseHelper.findAttachments(elementInfoByID, templateItem.getId());
        } catch (Exception e) {
            // Cleanup removes the order row and its quotas. A failure during cleanup is only
            // logged, and null is still returned.
            templateItem = null;
            LogManager.e(TAG, "New order (id:" + orderId + ") details load failed", e);
            try {
                OrderDAO orderDAO = DatabaseHelperFactory.GetHelper().getOrderDAO();
                QuotaDAO quotaDAO = DatabaseHelperFactory.GetHelper().getQuotaDAO();
                orderDAO.deleteById(orderId);
                quotaDAO.deleteForOrder(orderId);
            } catch (Exception ex) {
                LogManager.e(TAG, "Error on clear after error on order (id:" + orderId + ")", ex);
            }
        }
        return templateItem;
    }


    private static String getProjectType(Element element) {
        // Without a details element or a ProjectType the project is treated as "classic".
        if (element == null) {
            return "classic";
        }
        String type = XmlMethods.getChildValue("ProjectType", element);
        return type == null ? "classic" : type;
    }

    /**
     * Unlike getProjectType, a missing ProjectSurveyType child gives whatever getChildValue
     * returns, with no classic fallback.
     */
    private static String getProjectSurveyType(Element element) {
        if (element == null) {
            return "classic";
        }
        return XmlMethods.getChildValue("ProjectSurveyType", element);
    }

	/**
	 * True only when CanFill equals "true" in any letter case and the SupportedVersion, as parsed
	 * by App.parseAppVersion, is not above the running app's version. For example, CanFill "True"
	 * with an equal or lower parsed version gives true.
	 */
	public static boolean getFlagCanGetFromServer(Element templateItem) {
		String canFillStringValue = XmlMethods.getChildValue("CanFill", templateItem);
		String version = XmlMethods.getChildValue("SupportedVersion", templateItem);
		boolean canFill = canFillStringValue != null && canFillStringValue.toLowerCase().equals("true");
		int temlateMinSupportedVersion = App.parseAppVersion(version);
		return canFill && (temlateMinSupportedVersion <= App.getInstance().getCurrentVersion());
	}

    /**
     * Throws if LastChangedTimestamp is missing or not a number; there is no fallback value.
     */
    public static long getLastChangeTimestamp(Element orderFirstLevelInfoNode) {
        return Long.parseLong(XmlMethods.getChildValue("LastChangedTimestamp", orderFirstLevelInfoNode));
    }

    /**
     * Refreshes the counts and quotas of an order already stored. Returns false when the quota
     * request fails or any step throws. On success it writes each quota's total and current
     * amounts, the order's counts and the new timestamp, and for non-classic projects recomputes
     * the free cells of every stored survey point.
     */
    public static boolean updateQuotasFromServer(Order orderToUpdate, Long newTimeStamp, Element elementInfo1) {
        boolean result = true;
        try {
            UIAccount uiAccount = App.getAuth();
            Query query = ServerManager.getInstance().getQueryMananger().getQuotas(uiAccount.getAddress(), uiAccount.getLogin(), uiAccount.getPassword(), orderToUpdate.getId());
            Response response = ServerManager.getInstance().getSendManager().send(query);
            if (response == null || response.getException() != null || response.getDataCount() < 1 || response.getCode() != 0) {
                LogManager.writeLog("Failed get new quotas for order id:" + orderToUpdate.getId());
                return false;
            }

            // When the stored timestamp is negative and a list-level element is given, the name,
            // submit queue and test flag are also refreshed from it. IsTest counts as true when
            // its text contains "true".
            if (orderToUpdate.getQuotasTimestamp() < 0 && elementInfo1 != null) {
                orderToUpdate.setSubmitQueueName(XmlMethods.getChildValue("SubmitQueueName", elementInfo1));
                orderToUpdate.setOrderName(XmlMethods.getChildValue("ProjectName", elementInfo1));
                orderToUpdate.setTestProject(XmlMethods.getChildValue("IsTest", elementInfo1).contains("true"));
            }

            Element elementInfo2 = (Element) response.getDataEntries().get(0);
            // A malformed TotalCount or CurrentCount fails here, before any database write.
            Integer totalCount = Integer.parseInt(XmlMethods.getChildValue("TotalCount", elementInfo2));
            Integer currentCount = Integer.parseInt(XmlMethods.getChildValue("CurrentCount", elementInfo2));
            OrderDAO orderDAO = DatabaseHelperFactory.GetHelper().getOrderDAO();
            QuotaDAO quotaDAO = DatabaseHelperFactory.GetHelper().getQuotaDAO();
            org.w3c.dom.NodeList quotaDataEntries2 = elementInfo2.getElementsByTagName("Quota");
            // Quotas are updated one by one. A parse failure midway leaves the earlier quotas
            // updated while the order row keeps its old counts and timestamp.
            for (int i = 0; i < quotaDataEntries2.getLength(); i++) {
                Element quotaInfoNode = (Element) quotaDataEntries2.item(i);
                String id = XmlMethods.getChildValue("ID", quotaInfoNode);
                int totalAmount = Integer.parseInt(XmlMethods.getChildValue("TotalAmount", quotaInfoNode));
                int currentAmount = Integer.parseInt(XmlMethods.getChildValue("CurrentAmount", quotaInfoNode));
                quotaDAO.updateQuotaInfo(id, totalAmount, currentAmount);
            }
            orderToUpdate.updateCount(totalCount, currentCount);
            // The new timestamp is saved only after every quota in the loop was written.
            orderToUpdate.setQuotasTimestamp(newTimeStamp);
            orderDAO.update(orderToUpdate);
            // The recalculation reads the quota map back from the database, so it sees the amounts
            // written above.
            if (!orderToUpdate.getProjectType().equals("classic")) {
                Map<String, List<Quota>> quotaMap = quotaDAO.getQuotasMap(orderToUpdate.getId());
                SurveyPointDAO surveyPointDAO = DatabaseHelperFactory.GetHelper().getSurveyPointDAO();
                List<SurveyPoint> points = surveyPointDAO.getByOrderId(orderToUpdate.getId());
                for (int i = 0; i < points.size(); i++) {
                    SurveyPoint point = points.get(i);
                    SurveyPointsHelper.calculateFreeCellsAmount(point, quotaMap, null);
                    surveyPointDAO.createOrUpdate(point);
                }
            }
        } catch (Exception e) {
            LogManager.writeLog("New quotas update fail for order id:" + orderToUpdate.getId(), e);
            result = false;
        }
        return result;
    }

    /**
     * Asks the server for the numbers of the account's unnumbered documents and stores each one.
     * Returns -1 when there is nothing to number, -2 when the request fails or the server code is
     * nonzero, -3 on any other exception, and 0 otherwise.
     */
    public static int updateFormNumbersFromServer() {
		try {
        UIAccount uiAccount = App.getAuth();
			DocumentDAO documentDAO = DatabaseHelperFactory.GetHelper().getDocumentDAO();
        // все анкеты без номера
			List<Document> filledFormsWithoutNumbers = documentDAO.GetUnnumbered(uiAccount.getId());
			if (filledFormsWithoutNumbers == null || filledFormsWithoutNumbers.isEmpty()) 
				return -1;
			List<String> allIds = new ArrayList<String>();
			for (Document doc : filledFormsWithoutNumbers) {
				allIds.add(doc.getId());
			}

        Query query = ServerManager.getInstance().getQueryMananger().getFormNumbers(uiAccount.getAddress(), uiAccount.getLogin(), uiAccount.getPassword(), allIds);
			Response response = ServerManager.getInstance().getSendManager().send(query);
			if (response == null || response.getException() != null || response.getCode() != 0) {
				return -2;
			}
			// Only the first data entry is read; every Form element under it is applied.
			Element elementInfo = (Element) response.getDataEntries().get(0);
			NodeList formIds = elementInfo.getElementsByTagName("Form");
			for (int i = 0; i < formIds.getLength(); i++) {
				// Each form is handled in its own try, so one bad entry is logged and the rest are
				// still numbered.
				try {
					Element documentNumber = (Element) formIds.item(i);
					String id = XmlMethods.getChildValue("ID", documentNumber);
					int number = Integer.parseInt(XmlMethods.getChildValue("Number", documentNumber));
					documentDAO.SetNumber(id, number);
				} catch (Exception e) {
					LogManager.e(TAG, "Update number for unknown form failed", e);
				}
			}

		} catch (Exception e) {
			LogManager.e(TAG, "Fail update form numbers from server", e);
			return -3;
		}

		return 0;
	}

	/**
	 * Starts outside kiosk mode by passing false to the four-argument overload.
	 */
	public static Interview interviewButton(String orderId, boolean isDemo, String surveyPointID) {
		return interviewButton(orderId, isDemo, surveyPointID, false);
	}

    /**
     * Returns an Interview for the order, or null if the order is missing or anything throws. An
     * interrupted document for the order is resumed instead of a new one being created, so isDemo
     * and surveyPointID apply only to new interviews.
     */
    public static Interview interviewButton(String orderId, boolean isDemo, String surveyPointID, boolean inKioskMode) {
		try {
			FullDocument fullDocument;
			DocumentDAO documentDAO = DatabaseHelperFactory.GetHelper().getDocumentDAO();
			Document interruptedDocument = documentDAO.getInterruptedDocument(orderId);
			if (interruptedDocument != null) {
				return resumeInterruptedInterview(interruptedDocument.getId(), inKioskMode);
			}
            OrderDAO orderDAO = DatabaseHelperFactory.GetHelper().getOrderDAO();
            orderDAO.incrementRotationSeed(orderId); // new rotation every interview start
            Order templateItem = DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(orderId);
            if (templateItem != null) {
                // Shared orders start a background quota update on the thread pool executor, and
                // the interview is built without waiting for it.
                if (templateItem.isSharedOrder() && !isDemo) {
                    new UpdateQuotasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, orderId);
                }

						FormSource formItem = GetFormSource(orderId, templateItem.getTemplateId());
                fullDocument = FullDocumentManager.getInstance().constructFromTemplate(templateItem, formItem);
						// The extended information records the app version and the device uptime
						// from SystemClock.elapsedRealtime.
						String ext = String.format("start with app version: %s", BuildConfig.VERSION_NAME) + ", et = " + DateMethods.formatInterval(SystemClock.elapsedRealtime());
                if (inKioskMode)
                    ext += ", in Kiosk mode";
                fullDocument.getDocument().appendExtendedInformation(ext);

                initLocation(fullDocument);

                Interview interview = new Interview(fullDocument, isDemo, inKioskMode);
                interview.setIdleTime(templateItem.getIdle());
                interview.setSharedOrder(templateItem.isSharedOrder());
                interview.setContinuousOrder(templateItem.isContinuous());
                interview.setContinuousMessage(templateItem.getContinuousMessage());
                interview.selectSurveyPoint(surveyPointID);
                interview.advancedControlRequired = templateItem.isAdvancedControl();
                // The respondent search time is the milliseconds since the stored search start,
                // cast to int. For example, a start 90 seconds ago stores 90000.
                if (interview.advancedControlRequired) {
                    long searchStartTime = App.getInstance().getRespondentSearchStartTime();
                    int respondentSearchTime = (int) (new Date().getTime() - searchStartTime);
                    fullDocument.getDocument().setRespondentSearchTime(respondentSearchTime);
                }
                //первое сохранение анкеты после создания
                interview.intermediateSave();
                return interview;
						}
		} catch (Exception e) {
			LogManager.e(TAG, "Error in interviewButton!", e);
		}
		return null;
	}

    /**
     * Writes the current location into the document at once and logs it. When LocationProvider
     * judges that location not good, an asynchronous request is started. Its result is sent to
     * DocumentManagerService with UPDATE_LOCATION, the document id and the location, so that
     * update arrives after this method has returned.
     */
    private static void initLocation(FullDocument fullDocument) {
        String locationLogTextTmpl = "set start location: %s";
        LogManager.v(TAG, "locationListener.enableMyLocation");
        Location locationInit = LocationProvider.getLocation();
        fullDocument.setLocation(locationInit, 0);
        String formatLog = locationInit == null ? "none" : LocationProvider.format(locationInit);
        fullDocument.getDocument().appendExtendedInformation(String.format(locationLogTextTmpl, formatLog));
        if (!LocationProvider.isLocationGood(locationInit)) {
            LogManager.v(TAG, "location is not good");
            // The document id is held in a final local so that the callback can name the document
            // to the service.
            final String documentId = fullDocument.getDocument().getId();
            LocationProvider.LocationCallback callback = new LocationProvider.LocationCallback() {
                @Override
                public void OnLocationResult(Location location) {
                    String formatLog = location == null ? "none" : LocationProvider.format(location);
                    LogManager.v(TAG, String.format("Async start location: %s", formatLog));
                    Intent intent = new Intent(App.getInstance(), DocumentManagerService.class);
                    intent.putExtra("ACTION", DocumentManagerService.UPDATE_LOCATION);
                    intent.putExtra("DOCUMENT_ID", documentId);
                    intent.putExtra("DOCUMENT_LOCATION", location);
                    App.getInstance().startService(intent);
                }

                @Override
                public void OnLocationFail(Location fallbackLocation) {
                    String formatLog = fallbackLocation == null ? "none" : LocationProvider.format(fallbackLocation);
                    LogManager.v(TAG, String.format("Async start fail: %s", formatLog));
                }
            };
            LocationProvider.getLocation(callback, 300000L);
        }
    }

    /**
     * Rebuilds an interview from a stored document, sets its send status to -2 and replays it to
     * where it was interrupted. Returns null if anything throws.
     */
    public static Interview resumeInterruptedInterview(String documentId, boolean inKioskMode) {
		Interview interview = null;
		try {
			FullDocument doc = FullDocumentManager.getInstance().constructFromDocumentInBD(documentId);
			Document document = doc.getDocument();
            String ext = String.format("resume with app version: %s", BuildConfig.VERSION_NAME);
            document.appendExtendedInformation(ext);
            document.setCurrentSendStatus(-2);
			interview = new Interview(doc, false, inKioskMode);
            interview.selectSurveyPoint(document.getSurveyPointID());
            // Response logging stays off while the stored answers are replayed and is switched
            // back on only after the replay.
            interview.setRespondLogEnabled(false);
            interview.restoreInterruptedFillLog();

            Order order = GetOrder(document.getOrderId());
            interview.setSharedOrder(order.isSharedOrder());
            interview.setContinuousOrder(order.isContinuous());
            interview.setContinuousMessage(order.getContinuousMessage());

            // When the form has an audio question, recording resumes for this document with its
            // stored per-field audio timestamps.
            if (interview.hasAudioQuestion()) {
                AudioEncoder.getAudioRecorder().run(document.getId());
                AudioEncoder.getAudioRecorder().setDocumentAudioTimeStamps(document.getFieldsAudioTimeStamps());
            }

            // An empty clear sequence skips the replay.
            List<String> answerIds = doc.getAnswerIdClearSequence();
            final int answerIdsSize = answerIds.size();
            if (answerIdsSize > 0) {
                String lastAnswerIdBeforeClear = answerIds.get(answerIdsSize - 1);
                boolean canMoveNext;
                IQuestItem nextQuestion;
                // replay answered questions up to the last one before the clear
                do {
                    nextQuestion = interview.getQuest();
                    String nextQuestionId = nextQuestion.getId();
                    // Example: with three recorded answers ending in q7, the loop presses next
                    // until the current question is q7 or three questions are answered. It also
                    // stops as soon as nextButton refuses to move.
                    if (lastAnswerIdBeforeClear.equals(nextQuestionId) || interview.getAnsweredQuestions().size() >= answerIdsSize)
                        break;
                    canMoveNext = interview.nextButton(false);
                    // QuestionIndex counts only successful moves from questions that are included
                    // in progress.
                    if (canMoveNext && !nextQuestion.isExcludeFromProgress() )
                        interview.QuestionIndex++;
                } while (canMoveNext);
                // If the replay ends on the final screen, the interview is pointed back to the
                // last question the user answered.
                if (nextQuestion instanceof LastQuest) {
                    List<IQuestItem> beforeLastList = interview.getUserAnsweredQuestions();
                    if (!beforeLastList.isEmpty()) {
                        IQuestItem beforeLastQuestion = beforeLastList.get(beforeLastList.size() - 1);
                        interview.setNextQuestionTo(beforeLastQuestion);
                    }
                }
            }
            interview.setRespondLogEnabled(true);
		} catch (Exception e) {
			LogManager.e(TAG, "Error in resumeInterruptedInterview!", e);
			interview = null;
		}
		return interview;
	}

	/**
	 * An empty or null id returns null without a query; lookup errors are logged and also give
	 * null.
	 */
	public static Order GetOrder(String orderId) {
		if (TextUtils.isEmpty(orderId)) 
			return null;
		try {
			return DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(orderId);
		} catch (Exception e) {
			LogManager.e(TAG, "Error in GetOrder!", e);
		}
		return null;
	}

	/**
	 * An empty or null order id returns null without a query; lookup errors are logged and also
	 * give null.
	 */
	public static FormSource GetFormSource(String orderId, String templateId) {
		if (TextUtils.isEmpty(orderId)) 
			return null;
		try {
			return DatabaseHelperFactory.GetHelper().getFormSourceDAO().getForm(orderId, templateId);
		} catch (Exception e) {
			LogManager.e(TAG, "Error in GetFormSource!", e);
		}
		return null;
	}
	
	/**
	 * Returns false for an empty order id or when the check throws.
	 */
	public static boolean isFormExist(String orderId, String templateId) {
		if (TextUtils.isEmpty(orderId)) 
			return false;
		try {
			return DatabaseHelperFactory.GetHelper().getFormSourceDAO().existForm(orderId, templateId);
		} catch (Exception e) {
			LogManager.e(TAG, "Error in isFormExist!", e);
		}
		return false;
	}

	/**
	 * Failures count as 0, so a caller cannot tell an error from having no such documents.
	 */
	public static int GetGoodToUploadCount(String orderId) {
		try {
			return DatabaseHelperFactory.GetHelper().getDocumentDAO().GetNotSendedCountGoodByOrder(orderId);
		} catch (Exception e) {
			LogManager.e(TAG, "Error in GetGoodToUploadCount!", e);
		}
		return 0;
	}

	/**
	 * Failures count as 0, the same as having no good documents.
	 */
	public static int GetGoodCountByOrderId(String orderId) {
		try {
			return DatabaseHelperFactory.GetHelper().getDocumentDAO().GetCountGoodByOrder(orderId);
		} catch (Exception e) {
			LogManager.e(TAG, "Error in GetGoodCountByOrderId!", e);
		}
		return 0;
	}

    /**
     * Returns -3 when the lookup throws or finds no document, since the null dereference is caught
     * here as well.
     */
    public static int GetDocumentStatus(String docId) {
        try {
            Document doc = DatabaseHelperFactory.GetHelper().getDocumentDAO().getDocumentById(docId);
            return doc.getCurrentSendStatus();
        } catch (Exception e) {
            LogManager.e(TAG, "Error in GetDocumentStatus!", e);
        }
        return -3;
    }

	/**
	 * Failures count as 0, the same as having nothing left to upload.
	 */
	public static int GetUploadCount(String orderId) {
		try {
			return DatabaseHelperFactory.GetHelper().getDocumentDAO().getNotSendedCountByOrder(orderId);
		} catch (Exception e) {
			LogManager.e(TAG, "Error in GetUploadCount!", e);
		}
		return 0;
	}

	private static UIOrder OrderToUIOrder(Order templateItem) {
		return new UIOrder(templateItem);
	}

	/**
	 * Builds an interview from the demo template in the application settings and sets its starting
	 * location, without the kiosk flag. Returns null on failure.
	 */
	public static Interview startDemoInterview() {
		try {
            String demoTemplate = App.getApplicationSettings().getDemoTemplate();
			FullDocument fullDocument = FullDocumentManager.getInstance().constructDemoTemplate(demoTemplate);

            initLocation(fullDocument);

			return new Interview(fullDocument, false);
		} catch (Exception e) {
			LogManager.e(TAG, "Error in startDemoInterview!", e);
		}
		return null;
	}

	/**
	 * Returns the server time in milliseconds. A failed request, a null response or a parse error
	 * falls back to the device clock.
	 */
	public static long getAndParseServerTime() {
		try {
        Query query = QueryMananger.getQueryForServerTime();
			Response response = ServerManager.getInstance().getSendManager().send(query);
			String serverDateTimeString = XmlMethods.getChildValue("ServerDateTime", (Element) response.getDataEntries().get(0));
			return DateMethods.parseServerTime(serverDateTimeString).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return System.currentTimeMillis();
	}

	/**
	 * Builds the order title with an optional coloured prefix. The test prefix is replaced by the
	 * wait prefix when the server's current count plus the good documents not yet sent reaches the
	 * total. For example, current 95, 5 good unsent and total 100 give 100 ≥ 100, so the wait
	 * prefix shows even for a test project.
	 */
	public static Spannable getOrderName(Order order, Context context) {
		String orderName = context.getString(R.string.project_name_format, order.getOrderName());
		boolean test = order.getTestProject();
		int prefixResId = test ? R.string.test_project_prefix : -1;
		int goodQuantity = GetGoodToUploadCount(order.getId());
		boolean isComplete = (order.getCurrentCount() + goodQuantity >= order.getTotalCount());
		if (isComplete)
			prefixResId = R.string.project_wait_prefix;
		// -1 means no prefix, which gives plain text with no span.
		String prefix = prefixResId == -1 ? "" : context.getString(prefixResId) + " ";
		Spannable result = new SpannableString(prefix + orderName);
		if (prefix.length() > 0)
			result.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.test_project_label)), 0,
					prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return result;
	}

	
}
