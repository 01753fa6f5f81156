/*
 * Database entity for one order, mapped by ORMLite to the Orders table with the string id as its
 * primary key. Most members are plain accessors for stored columns, but a few hold encoded data.
 * Field font sizes live in one string as id:size pairs, and survey-point quota fields are kept as
 * JSON that is parsed lazily into a cached list. Counts are split between a server-side
 * currentCount and a device-side localCount, which getCurrentCount adds together. updateCount
 * replaces only the server values, and updateLocalCounter copies only the local ones from another
 * instance.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.IxbeVex.SimpleForms.model.form.SurveyPointQuotaField;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@DatabaseTable(tableName = "Orders")
public class Order {

    /**
     * Not annotated, so it is not stored; it serves as the log tag in getFieldsFontSize.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Exclusive upper bound for the random rotation seed, so new orders get a seed from 0 to 59.
     */
    public static final Integer ROTATION_SEED_MAX = 60;
    @DatabaseField
    private boolean isXmlOrder = false;

    /**
     * Primary key. It is not generated, so it must be set before the row is created.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String accountId;

    @DatabaseField
    private String templateName;

    @DatabaseField
    private Integer templateVersion;

    @DatabaseField
    private Date deadline;

    /**
     * Count from the server; getCurrentCount adds localCount to it.
     */
    @DatabaseField
    private Integer currentCount;

    /**
     * Count kept on the device. updateCount leaves it alone, and updateLocalCounter copies it from
     * another instance.
     */
    @DatabaseField
    private Integer localCount;

    @DatabaseField
    private Integer totalCount;

    @DatabaseField
    private String orgName;

    @DatabaseField
    private String creatorName;

    @DatabaseField
    private Date creatorDateTime;

    @DatabaseField
    private String templateId;

    @DatabaseField
    private Integer screenerCount;

    /**
     * Random value in 0..59 chosen at construction. updateLocalCounter carries it over, so an
     * order refreshed that way keeps its seed.
     */
    @DatabaseField
    private Integer rotationSeed;

    /**
     * Encoded as repeated id:size| pairs, for example q1:14|q2:18|.
     */
    @DatabaseField
    private String fieldsFontSize;

    @DatabaseField
    private Boolean isTestProject;

    @DatabaseField
    private String SubmitQueueName;

    @DatabaseField
    private String SubmitMessageKey;

    @DatabaseField
    private Long QuotasTimestamp;

    @DatabaseField
    private Long LastChangedTimestamp;

    @DatabaseField
    private String orderName;

    @DatabaseField
    private boolean isClosedOnServer;

    @DatabaseField
    private String supportedVersion;

    @DatabaseField
    private boolean isAdvancedControl;

    @DatabaseField
    private String advancedControlQueueName;

    @DatabaseField
    private String reporterData;

    @DatabaseField
    private String masterProjectId;

    @DatabaseField
    private String topCompanyId;

    @DatabaseField
    private boolean lackOfLicense;

    @DatabaseField
    private String projectType;

    /**
     * Raw JSON array of survey-point quota fields; mSurveyPointQuotaFields caches its parsed form.
     */
    @DatabaseField
    private String surveyPointsJson;

    @DatabaseField
    private boolean storeIncomplete;

    @DatabaseField
    private boolean isSharedOrder;

    @DatabaseField
    private boolean isContinuous;
    @DatabaseField
    private String continuousMessage;
    @DatabaseField
    private int requiredTestAmount;
    @DatabaseField
    private int requiredTestCount;
    @DatabaseField
    private boolean requiredTestConfirmed;
    @DatabaseField
    private boolean requiredTestConfirmSended;

    @DatabaseField
    private boolean isKioskModeEnabled;

    @DatabaseField
    private String password;

    @DatabaseField
    private int idle;

    /**
     * Not a database field. It is filled on the first getSurveyPointQuotaFields call and cleared
     * by setSurveyQuotaFieldsJson.
     */
    List<SurveyPointQuotaField> mSurveyPointQuotaFields;

    /**
     * No-argument constructor that ORMLite uses when it builds objects from rows; the fields then
     * come from the table or their Java defaults.
     */
    public Order(){

    }

    /**
     * Sets the given columns and resets the rest for a fresh order: screener count 0, no font
     * sizes, not closed on the server, not continuous, and a new random rotation seed.
     */
    public Order(String id, String accountId, String templateName, Integer templateVersion, Date deadline, Integer currentCount, Integer localCount, Integer totalCount, String orgName, String creatorName, Date creatorDataTime, String templateId, boolean isAdvancedControl) {
        this.id = id;
        this.accountId = accountId;
        this.templateName = templateName;
        this.templateVersion = templateVersion;
        this.deadline = deadline;
        this.currentCount = currentCount;
        this.localCount = localCount;
        this.totalCount = totalCount;
        this.orgName = orgName;
        this.creatorName = creatorName;
        this.creatorDateTime = creatorDataTime;
        this.templateId = templateId;
        this.screenerCount = 0;
        this.rotationSeed = new Random().nextInt(ROTATION_SEED_MAX);
        this.fieldsFontSize = "";
        this.isClosedOnServer = false;
        this.isAdvancedControl = isAdvancedControl;
        this.isContinuous = false;
    }

    /**
     * Copies the device-side state (local count, screener count and rotation seed) from another
     * instance; server-side fields stay as they are.
     */
    public void updateLocalCounter(Order order) {
        this.localCount = order.localCount;
        this.screenerCount = order.screenerCount;
        this.rotationSeed = order.rotationSeed;
    }

    public String getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public Integer getTemplateVersion() {
        return templateVersion;
    }

    public Date getDeadline() {
        return deadline;
    }

    /**
     * Returns the server count plus the local one, for example 40 + 3 = 43. Both counts must be
     * non-null, since the addition unboxes them.
     */
    public Integer getCurrentCount() {
        return currentCount + localCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public Integer getScreenerCount() {
        return screenerCount;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public Date getCreatorDateTime() {
        return creatorDateTime;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getSupportedVersion() {
        return supportedVersion;
    }

    public void setSupportedVersion(String version) {
        this.supportedVersion = version;
    }

    public Integer getRotationSeed() {
        return this.rotationSeed;
    }

    /**
     * Parses the encoded string back into a map. q1:14|q2:18| splits on the bar into q1:14 and
     * q2:18, because split drops the trailing empty piece, and these give q1 mapped to 14 and q2
     * mapped to 18. A piece that does not split into exactly two parts is skipped. A non-numeric
     * size or a null raw string throws, the error is logged, and the entries parsed so far are
     * returned.
     */
    public HashMap<String, Integer> getFieldsFontSize() {
        HashMap<String, Integer> result = new HashMap<>();
        try {
            String[] pairs = this.fieldsFontSize.split("\\|");
            for (String pair : pairs) {
                String[] idToSize = pair.split(":");
                if (idToSize.length == 2) {
                    result.put(idToSize[0], Integer.parseInt(idToSize[1]));
                }
            }
        } catch (Throwable e) {
            LogManager.logError(TAG, "Error in getFieldsFontSize", e);
        }
        return result;
    }

    /**
     * Writes each entry as key:value followed by a bar, in whatever order the HashMap iterates.
     * Keys containing a colon or a bar would not parse back. An empty map stores an empty string,
     * which reads back as an empty map.
     */
    public void setFieldsFontSize(HashMap<String, Integer> fieldsFontSize) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Integer> item : fieldsFontSize.entrySet()) {
            builder.append(item.getKey()).append(":").append(item.getValue()).append("|");
        }
        this.fieldsFontSize = builder.toString();
    }

    public String getFieldsFontSizeRaw() {
        return this.fieldsFontSize;
    }

    public String getSubmitQueueName() {
        return this.SubmitQueueName;
    }

    public void setSubmitQueueName(String submitQueueName) {
        this.SubmitQueueName = submitQueueName;
    }

    public String getSubmitMessageKey() {
        return this.SubmitMessageKey;
    }

    public void setSubmitMessageKey(String submitMessageKey) {
        SubmitMessageKey = submitMessageKey;
    }

    public Long getQuotasTimestamp() {
        return this.QuotasTimestamp;
    }

    public void setQuotasTimestamp(Long quotasTimestamp) {
        this.QuotasTimestamp = quotasTimestamp;
    }

    public Long getLastChangedTimestamp() {
        return this.LastChangedTimestamp;
    }

    public void setLastChangedTimestamp(Long lastChangedTimestamp) {
        this.LastChangedTimestamp = lastChangedTimestamp;
    }

    /**
     * Overwrites only the server-side counts; localCount is left untouched.
     */
    public void updateCount(Integer totalCount, Integer currentCount) {
        this.totalCount = totalCount;
        this.currentCount = currentCount;
    }

    public Integer getLocalCount() {
        return localCount;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    /**
     * Boxed value, so it is null when the flag was never set.
     */
    public Boolean getTestProject() {
        return isTestProject;
    }

    public void setTestProject(Boolean testProject) {
        isTestProject = testProject;
    }

    public void setReporterData(String reporterData) {
        this.reporterData = reporterData;
    }

    public void setMasterProjectId(String masterProjectId) {
        this.masterProjectId = masterProjectId;
    }

    public String getReporterData() {
        return this.reporterData;
    }

    public String getTopCompanyId() {
        return this.topCompanyId;
    }

    public void setTopCompanyId(String topCompanyId) {
        this.topCompanyId = topCompanyId;
    }

    public String getMasterProjectId() {
        return masterProjectId;
    }

    public boolean isClosedOnServer() {
        return isClosedOnServer;
    }

    public void setClosedOnServer(boolean closedOnServer) {
        isClosedOnServer = closedOnServer;
    }

    public boolean isAdvancedControl() {
        return isAdvancedControl;
    }

    public void setAdvancedControlQueueName(String advancedControlQueueName) {
        this.advancedControlQueueName = advancedControlQueueName;
    }

    public String getAdvancedControlQueueName() {
        return advancedControlQueueName;
    }

    public boolean isLackOfLicense() {
        return lackOfLicense;
    }

    public void setLackOfLicense(boolean lackOfLicense) {
        this.lackOfLicense = lackOfLicense;
    }

    public boolean isXmlOrder() {
        return isXmlOrder;
    }

    public void setXmlOrder(boolean xmlOrder) {
        isXmlOrder = xmlOrder;
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    /**
     * Parses surveyPointsJson with Gson only on the first call after the JSON was set, then
     * returns the cached list itself. Changes made to that list therefore exist only in memory and
     * are not written back to the JSON. When Gson yields null, as it does for a null JSON string,
     * an empty list is cached instead.
     */
    public List<SurveyPointQuotaField> getSurveyPointQuotaFields() {
        if (mSurveyPointQuotaFields == null) {
            Type listType = new TypeToken<ArrayList<SurveyPointQuotaField>>() {
            }.getType();
            mSurveyPointQuotaFields = new Gson().fromJson(surveyPointsJson, listType);
            if (mSurveyPointQuotaFields == null) {
                mSurveyPointQuotaFields = new ArrayList<>();
            }
        }
        return mSurveyPointQuotaFields;
    }

    public String getSurveyPointsJson() {
        return surveyPointsJson;
    }

    /**
     * Clearing the cache forces the next getSurveyPointQuotaFields call to parse the new JSON.
     */
    public void setSurveyQuotaFieldsJson(String surveyPointsJson) {
        this.surveyPointsJson = surveyPointsJson;
        this.mSurveyPointQuotaFields = null;
    }

    public void setStoreIncomplete(boolean storeIncomplete) {
        this.storeIncomplete = storeIncomplete;
    }

    public boolean isStoreIncomplete() {
        return this.storeIncomplete;
    }

    public int getRequiredTestAmount() {
        return this.requiredTestAmount;
    }

    public void setRequiredTestAmount(int requiredTestAmount) {
        this.requiredTestAmount = requiredTestAmount;
    }

    public int getRequiredTestCount() {
        return this.requiredTestCount;
    }

    public void setRequiredTestCount(int requiredTestCount) {
        this.requiredTestCount = requiredTestCount;
    }

    public boolean isRequiredTestConfirmed() {
        return requiredTestConfirmed;
    }

    public void setRequiredTestConfirmed(boolean requiredTestConfirmed) {
        this.requiredTestConfirmed = requiredTestConfirmed;
    }

    public boolean isRequiredTestConfirmSended() {
        return requiredTestConfirmSended;
    }

    public void setRequiredTestConfirmSended(boolean requiredTestConfirmSended) {
        this.requiredTestConfirmSended = requiredTestConfirmSended;
    }

    public boolean isSharedOrder() {
        return isSharedOrder;
    }

    public void setSharedOrder(boolean sharedOrder) {
        isSharedOrder = sharedOrder;
    }

    public boolean isContinuous() {
        return isContinuous;
    }

    public void setContinuous(boolean continuous) {
        isContinuous = continuous;
    }

    public String getContinuousMessage() {
        return continuousMessage;
    }

    public void setContinuousMessage(String continuousMessage) {
        this.continuousMessage = continuousMessage;
    }

    public boolean getIsKioskModeEnabled() {
        return isKioskModeEnabled;
    }

    public void setIsKioskModeEnabled(boolean kioskModeEnabled) {
        isKioskModeEnabled = kioskModeEnabled;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getIdle() {
        return idle;
    }

    public void setIdle(int idle) {
        this.idle = idle;
    }



    /**
     * String constants for the values of the projectType column.
     */
    public static class ProjectType {
        public static final String classic = "classic";
        public static final String survey = "survey";
        public static final String point = "point";
        public static final String route = "route";
        public static final String city = "city";
    }
}
