/*
 * ORMLite entity for the Quotas table, plus a parser that builds Quota rows from an order's XML
 * element. parse reads the first Quotas element under the order and turns each Quota element into
 * an object. It joins the element's FieldOption OptionID values with underscores into
 * optionValueIDs, which isOptionValueContains then searches by substring. The amount counters are
 * public fields, and getAmount combines two of them.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.utils.XmlMethods;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@DatabaseTable(tableName = "Quotas")
public class Quota {
    private final static String TAG = "SF_QUOTAS_TABLE";

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String orderId;

    @DatabaseField
    private String fieldId;

    @DatabaseField
    private String parentFieldID;

    @DatabaseField
    private String parentQuotaID;

    /**
     * Underscore-joined OptionID values, such as "3_7_9", built in parse.
     */
    @DatabaseField
    private String optionValueIDs;

    /**
     * Filled from the QuotaID child element, while id comes from the ID element.
     */
    @DatabaseField
    private String fakeAnswerID;

    @DatabaseField
    private Boolean isTied;

    @DatabaseField
    public String NativeName;

    @DatabaseField
    public int TotalAmount;

    @DatabaseField
    public int LocalAmount;

    @DatabaseField
    public int CurrentAmount;

    @DatabaseField
    public Double InitialAmount;

    @DatabaseField
    private boolean isFlex;

    public Quota() {

    }

    public Quota(String id, String orderId, String fieldId) {
        this.id = id;
        this.orderId = orderId;
        this.fieldId = fieldId;
    }

    public String getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getOptionValueIDs() {
        return optionValueIDs;
    }

    public void setOptionValueIDs(String optionValueIDs) {
        this.optionValueIDs = optionValueIDs;
    }

    /**
     * Plain substring test on the joined string, so "1" also matches "12_3". The no-argument
     * constructor leaves optionValueIDs null, and calling this before it is set throws.
     */
    public boolean isOptionValueContains(String value) {
        return optionValueIDs.contains(value);
    }

    /**
     * Returns an empty list for a null element or when there is no Quotas element.
     * getElementsByTagName searches all descendants, so Quota and FieldOption elements are
     * collected at any depth.
     */
    public static List<Quota> parse(Element eOrder, String order) {
        List<Quota> quotas = new ArrayList<>();
        if (eOrder == null) {
            return quotas;
        }
        Element eQuotas = (Element) eOrder.getElementsByTagName("Quotas").item(0);
        if (eQuotas != null){
            NodeList nlQuota = eQuotas.getElementsByTagName("Quota");
            Element eQuota;
            for (int i = 0; i < nlQuota.getLength(); i++) {
                eQuota = (Element) nlQuota.item(i);

                String id = XmlMethods.getChildValue("ID", eQuota);
                String fakeId = XmlMethods.getChildValue("QuotaID", eQuota);
                String fieldId = XmlMethods.getChildValue("FieldID", eQuota);
                String nativeName = XmlMethods.getChildValue("NativeName", eQuota);
                String totalAmount = XmlMethods.getChildValue("TotalAmount", eQuota);
                String amount = XmlMethods.getChildValue("InitialAmount", eQuota);
                String localAmount = XmlMethods.getChildValue("LocalAmount", eQuota);
                String curAmount = XmlMethods.getChildValue("CurrentAmount", eQuota);
                String parentFieldID = XmlMethods.getChildValue("ParentFieldID", eQuota);
                String parentQuotaID = XmlMethods.getChildValue("ParentQuotaID", eQuota);
                String isTied = XmlMethods.getChildValue("IsTied", eQuota);
                boolean boolIsTied;
                if (isTied == null) {
                    boolIsTied = false;
                } else {
                    // Case-insensitive: "True" and "TRUE" give true, and any other text gives
                    // false.
                    boolIsTied = isTied.toLowerCase().equals("true");
                }
                String isFlex = XmlMethods.getChildValue("IsFlex", eQuota);
                boolean boolIsFlex;
                if (isFlex == null) {
                    boolIsFlex = false;
                } else {
                    boolIsFlex = isFlex.toLowerCase().equals("true");
                }

                NodeList nlFieldOptions = eQuota.getElementsByTagName("FieldOption");
                Element eFieldOptions;
                StringBuilder s = new StringBuilder();
                for (int j = 0; j < nlFieldOptions.getLength(); j++) {
                    eFieldOptions = (Element) nlFieldOptions.item(j);
                    String optionID = XmlMethods.getChildValue("OptionID", eFieldOptions);
                    // The separator goes before every option but the first, so options 3, 7 and 9
                    // give "3_7_9". A null OptionID is appended as the text "null".
                    if (j > 0) {
                        s.append("_");
                    }
                    s.append(optionID);
                }
                Quota newQuota = new Quota(id, order, fieldId);
                newQuota.NativeName = nativeName;
                // A missing or non-numeric amount makes parseInt throw, and nothing here catches
                // it, so one bad Quota aborts the whole parse.
                newQuota.TotalAmount = Integer.parseInt(totalAmount);
                newQuota.LocalAmount = Integer.parseInt(localAmount);
                newQuota.CurrentAmount = Integer.parseInt(curAmount);
                // Whitespace is stripped before parsing, so "1 500.5" becomes 1500.5.
                newQuota.InitialAmount = Double.parseDouble(amount.replaceAll("\\s", ""));
                newQuota.setParentFieldID(parentFieldID);
                newQuota.setParentQuotaID(parentQuotaID);
                newQuota.setOptionValueIDs(s.toString());
                newQuota.setFakeAnswerID(fakeId);
                newQuota.setTied(boolIsTied);
                newQuota.setFlex(boolIsFlex);
                quotas.add(newQuota);
            }
        }
        return quotas;
    }

    public String getParentFieldID() {
        // Null is reported as an empty string, so callers can compare without a null check;
        // getParentQuotaID does the same.
        return parentFieldID == null ? "" : parentFieldID;
    }

    public void setParentFieldID(String parentFieldID) {
        this.parentFieldID = parentFieldID;
    }

    public String getParentQuotaID() {
        return parentQuotaID == null ? "" : parentQuotaID;
    }

    public void setParentQuotaID(String parentQuotaID) {
        this.parentQuotaID = parentQuotaID;
    }

    public String getFakeAnswerID() {
        return fakeAnswerID;
    }

    public void setFakeAnswerID(String fakeAnswerID) {
        this.fakeAnswerID = fakeAnswerID;
    }

    /**
     * Returns the boxed value, which is null for objects built by a constructor whose setTied was
     * never called.
     */
    public Boolean getTied() {
        return isTied;
    }

    public void setTied(Boolean tied) {
        isTied = tied;
    }

    /**
     * Sum of the local and current amounts, for example 2 + 5 = 7; TotalAmount and InitialAmount
     * take no part.
     */
    public Integer getAmount() {
        return LocalAmount + CurrentAmount;
    }

    public Double getInitialAmount() { return InitialAmount; }

    public void setFlex(boolean flex) {
        isFlex = flex;
    }

    public boolean isFlex() {
        return isFlex;
    }
}
