/*
 * Reads one order description out of a DOM element. It pulls each child tag's text through
 * getTagValue, converts the text to numbers, dates and flags, and fills a new Order through its
 * constructor and setters. The server address is not in the XML, so it must be passed as the first
 * extra parameter. Any exception along the way, such as a bad number, an unparseable date or a
 * missing parameter, is logged and makes the result null rather than a partial order. A static
 * helper turns a form element into JSON through FormXmlParser and Gson.
 */
package com.IxbeVex.SimpleForms.model.parser;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.IFieldJsonDeserializer;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

public class TemplateXmlParser extends AbstractXmlParser<Element, Order> {


    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    protected String TAG = this.getClass().getSimpleName();


    @Override
    public Order parse(Element input, Object... params) {
        try {
            // params[0] must be a String. Passing no params or a non-String value throws, the
            // catch below handles it, and the method returns null.
            String serverAddress = (String)params[0];
            // The trailing Z expects a numeric zone offset, which the XML values lack, so the
            // parse calls below append " +0000" and every timestamp is read as UTC.
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z", Locale.ENGLISH);
            String orderId = getTagValue("OrderId", input);
            String templateId = getTagValue("TemplateId", input);
            // Integer.parseInt throws NumberFormatException on text that is not a whole number, so
            // each numeric tag parsed this way must be valid for the order to parse.
            Integer templateVersion = Integer.parseInt(getTagValue("TemplateVersion", input));
            String templateName = getTagValue("TemplateName", input);
            String reporterData = getTagValue("ReporterData", input);
            String masterProjectId = getTagValue("MasterProjectId", input);
            String topCompanyId = getTagValue("TopCompanyId", input);

            // The deadline text gains a " +0000" suffix, so a value ending in 14:00:00 is read as
            // 14:00 UTC whatever the device's time zone.
            Date deadline = f.parse(getTagValue("Deadline", input) + " +0000");
            Integer localCount = Integer.parseInt(getTagValue("LocalCount", input));
            Integer currentCount = Integer.parseInt(getTagValue("CurrentCount", input));
            Integer totalCount = Integer.parseInt(getTagValue("TotalCount", input));
            String orgName = getTagValue("OrgName", input);
            String creatorName = getTagValue("CreatorName", input);
            String projectName = getTagValue("ProjectName", input);
            String supportedVersion = getTagValue("SupportedVersion", input);
            Long quotasTimestamp = Long.parseLong(getTagValue("QuotasTimestamp", input));
            Long lastChangedTimestamp = Long.parseLong(getTagValue("LastChangedTimestamp", input));
            String submitQueueName = getTagValue("SubmitQueueName", input);
            String submitMessageKey = getTagValue("SubmitMessageKey", input);
            String advancedControlRequiredRaw = getTagValue("AdvancedControlRequired", input);
            // This test lowercases the value and checks that it contains "true", so "True", "TRUE"
            // or any text containing "true" enables the flag, while a null or other value leaves
            // it false.
            boolean advancedControlRequired = advancedControlRequiredRaw != null && advancedControlRequiredRaw.toLowerCase().contains("true");
            String advancedControlQueueName = getTagValue("AdvancedControlQueueName", input);

            String canFillRaw = getTagValue("CanFill", input);
            // Unlike the neighbouring flags, CanFill needs the whole lowercased value to equal
            // "true", so " true" or "true1" counts as false.
            boolean canFill = (canFillRaw != null && canFillRaw.toLowerCase().equals("true")) ? true : false;

            String storeIncompleteRaw = getTagValue("StoreIncomplete", input);
            boolean storeIncomplete = storeIncompleteRaw != null && storeIncompleteRaw.toLowerCase().contains("true");

            String needTestedRaw = getTagValue("NeedTested", input);
            boolean needTested = (needTestedRaw != null && needTestedRaw.toLowerCase().contains("true")) ? true : false;
            Integer requiredTestAmount = 0;
            // ShouldTestFormsCount is only read, and only has to be a valid integer, when
            // NeedTested is set; otherwise the required amount stays 0.
            if (needTested)
                requiredTestAmount = Integer.parseInt(getTagValue("ShouldTestFormsCount", input));

            String isSharedRaw = getTagValue("IsSharedOrder", input);
            boolean isShared = (isSharedRaw != null && isSharedRaw.toLowerCase().contains("true")) ? true : false;

            String isContinuousRaw = getTagValue("SupplementForms", input);
            boolean isContinuous = (isContinuousRaw != null && isContinuousRaw.toLowerCase().contains("true")) ? true : false;
            String continuousMessage = getTagValue("SupplementFormsMessage", input);

            // When the nested KioskMode element is absent, kiosk mode is off, the password is
            // empty and idle time is 0, and the inner tags are never read.
            Element kioskModeElement = XmlMethods.getChildElement("KioskMode", input);
            String kioskModeRaw = "false";
            if (kioskModeElement != null) kioskModeRaw = getTagValue("Enabled", kioskModeElement);
            boolean isKioskModeEnabled = (kioskModeElement == null) ? false : (kioskModeRaw != null && kioskModeRaw.toLowerCase().contains("true")) ? true : false;
            String password = (kioskModeElement == null) ? "" : getTagValue("Password", kioskModeElement);
            String idleRaw = (kioskModeElement == null) ? "" : getTagValue("IdleTime", kioskModeElement);
            // When a KioskMode element is present, IdleTime must parse as an integer or the whole
            // order fails.
            Integer idle = (kioskModeElement == null) ? 0 : Integer.parseInt(idleRaw);
            Date created = f.parse(getTagValue("CreatedDateTime", input) + " +0000");
            String isTestStr = getTagValue("IsTest", input);
            // This match is case-sensitive: a value containing "true" enables it, "TRUE" does not,
            // and null or empty text gives false.
            boolean isTest = !TextUtils.isEmpty(isTestStr) && isTestStr.contains("true");

            Boolean isTestProject = isTest;
            Order order = new Order(orderId, serverAddress, templateName, templateVersion, deadline, currentCount, localCount, totalCount, orgName, creatorName, created, templateId, advancedControlRequired);
            order.setSupportedVersion(supportedVersion);
            order.setQuotasTimestamp(quotasTimestamp);
            order.setLastChangedTimestamp(lastChangedTimestamp);
            order.setSubmitQueueName(submitQueueName);
            order.setSubmitMessageKey(submitMessageKey);
            order.setAdvancedControlQueueName(advancedControlQueueName);
            order.setTestProject(isTestProject);
            order.setOrderName(projectName);
            order.setReporterData(reporterData);
            order.setMasterProjectId(masterProjectId);
            order.setTopCompanyId(topCompanyId);
            // The license flag is the inverse of CanFill, so a missing or non-"true" CanFill marks
            // the order as lacking a license.
            order.setLackOfLicense(!canFill);
            order.setStoreIncomplete(storeIncomplete);
            order.setRequiredTestAmount(requiredTestAmount);
            order.setSharedOrder(isShared);
            order.setContinuous(isContinuous);
            order.setContinuousMessage(continuousMessage);

            order.setIsKioskModeEnabled(isKioskModeEnabled);
            order.setPassword(password);
            order.setIdle(idle);

            return order;
        } catch (Exception e) {
            // Because the error is swallowed here, callers can only detect a malformed order by
            // the null return.
            LogManager.logError(TAG, "Order parser exception!", e);
        }
        return null;
    }

    /**
     * Parses the element with a fresh FormXmlParser and serializes the result with a Gson instance
     * that has custom adapters registered for IField and Attach; both are rebuilt on every call.
     */
    public static String convertFormToJson(Element node) {
        FormXmlParser formXmlParser = new FormXmlParser();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(IField.class, new IFieldJsonDeserializer())
                .registerTypeAdapter(Attach.class, new Attach.VideoJsonDeserializer())
                .create();
        return gson.toJson(formXmlParser.parse(node));
    }
}
