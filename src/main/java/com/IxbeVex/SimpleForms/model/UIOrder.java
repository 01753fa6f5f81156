/*
 * Copies an Order record into a view object for the UI. Most fields are fixed at construction from
 * the Order. The upload counts, canFill and attachesDownloaded are not read from it and keep their
 * defaults (null or false) until their setters are called. Two values are derived:
 * supportedVersion() parses and caches the version string, and isRequiredTestMode() combines the
 * three required-test fields.
 */
package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.db.Order;

import java.util.Date;

public class UIOrder {

    private String Id;
    private String Name;
    private String OrganizationName;
    private Date Deadline;
    private Integer currentNumber;
    private Integer allNumber;
    private String templateId;
    private String account;
    /**
     * These stay null until setUploadCount or setUploadGoodCount is called, since the constructor
     * leaves them unset.
     */
    private Integer uploadCount;
    private Integer uploadGoodCount;
    private Boolean isClosed;
    private String supportedVersion;
    private Boolean testProject;
    private Boolean isAdvancedControl;
    private boolean canFill;
    private String projectType;
    private boolean lackOfLicense;
    private boolean storeIncomplete;
    private Date LastChangedTime;
    private boolean attachesDownloaded;

    private int requiredTestAmount;
    private int requiredTestCount;
    private boolean requiredTestConfirmed;

    /**
     * Set once from the Order and never reassigned.
     */
    private final int localCount;
    private boolean isContinuous;
    private boolean isKioskModeEnabled;
    private String password;
    private int idle;

    /**
     * Cache for supportedVersion(); -1 means the string has not been parsed yet.
     */
    private int suppVersion = -1;

    public UIOrder(Order order) {
        Id = order.getId();
        Name = order.getOrderName();
        OrganizationName = order.getOrgName();
        Deadline = order.getDeadline();
        currentNumber = order.getCurrentCount();
        allNumber = order.getTotalCount();
        templateId = order.getTemplateId();
        account = order.getAccountId();
        isClosed = order.isClosedOnServer();
        supportedVersion = order.getSupportedVersion();
        testProject = order.getTestProject();
        isAdvancedControl = order.isAdvancedControl();
        projectType = order.getProjectType();
        lackOfLicense = order.isLackOfLicense();
        storeIncomplete = order.isStoreIncomplete();
        requiredTestAmount = order.getRequiredTestAmount();
        requiredTestCount = order.getRequiredTestCount();
        requiredTestConfirmed = order.isRequiredTestConfirmed();
        // The stored timestamp is divided by 10000 and then reduced by 62135596800000 ms before
        // becoming a Date. Example: 621355968000000000 / 10000 = 62135596800000, and subtracting
        // the offset gives 0, which is the Java epoch.
        LastChangedTime = new Date(order.getLastChangedTimestamp() / 10000 - 62135596800000L);
        localCount = order.getLocalCount();
        isContinuous = order.isContinuous();
        isKioskModeEnabled = order.getIsKioskModeEnabled();
        password = order.getPassword();
        idle = order.getIdle();
    }

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getOrganizationName() {
        return OrganizationName;
    }

    public Date getDeadline() {
        return Deadline;
    }

    public Integer getCurrentNumber() {
        return currentNumber;
    }

    public Integer getLocalCount() { return localCount; }

    public Integer getAllNumber() {
        return allNumber;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getAccount() {
        return account;
    }

    public Integer getUploadCount() {
        return uploadCount;
    }

    public void setUploadCount(Integer uploadCount) {
        this.uploadCount = uploadCount;
    }

    public Integer getUploadGoodCount() {
        return uploadGoodCount;
    }

    public boolean isContinuous() { return isContinuous; }

    public void setUploadGoodCount(Integer uploadGoodCount) {
        this.uploadGoodCount = uploadGoodCount;
    }

    public int supportedVersion() {
        // Only a positive result is kept, so a version string that parses to 0 or less is parsed
        // again on every call. Once a positive value is cached, it is returned without reading the
        // string, including after setSupportedVersion.
        if (suppVersion > 0)
            return suppVersion;

        return (suppVersion = App.parseAppVersion(supportedVersion));
    }

    public String getSupportedVersion() {
        return supportedVersion;
    }

    public void setSupportedVersion(String supportedVersion) {
        this.supportedVersion = supportedVersion;
    }

    public Boolean getTestProject() { return testProject; }

    public void setTestProject(Boolean testProject) {
        this.testProject = testProject;
    }

    public Boolean getIsClosed() { return isClosed; }

    public Boolean getIsAdvancedControl() { return isAdvancedControl; }

    public void setIsAdvancedControl(Boolean isAdvancedControl) {
        this.isAdvancedControl = isAdvancedControl;
    }

    public boolean isCanFill() {
        return canFill;
    }

    public void setCanFill(boolean canFill) {
        this.canFill = canFill;
    }

    public boolean isLackOfLicense() {
        return lackOfLicense;
    }

    public void setLackOfLicense(boolean lackOfLicense) {
        this.lackOfLicense = lackOfLicense;
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    public boolean isStoreIncomplete() {
        return storeIncomplete;
    }

    public void setStoreIncomplete(boolean storeIncomplete) {
        this.storeIncomplete = storeIncomplete;
    }

    public int getRequiredTestAmount() {
        return requiredTestAmount;
    }

    public int getRequiredTestCount() {
        return requiredTestCount;
    }

    public boolean isRequiredTestConfirmed() {
        return requiredTestConfirmed;
    }

    public boolean isRequiredTestMode() {
        // True while required tests are enabled (the amount is above 0) and not yet finished.
        // Finishing needs both the count to reach the amount and a confirmation. Example: amount
        // 3, count 3 and unconfirmed gives true, and an amount of 0 gives false whatever the other
        // two fields hold.
        boolean isEnabled = requiredTestAmount > 0;
        boolean isFinished = requiredTestAmount <= requiredTestCount && requiredTestConfirmed;
        return isEnabled && !isFinished;
    }

    public boolean isAttachesDownloaded() {
        return attachesDownloaded;
    }

    public void setAttachesDownloaded(boolean attachesDownloaded) {
        this.attachesDownloaded = attachesDownloaded;
    }

    public Date getLastChangedTime() {
        return LastChangedTime;
    }

    public boolean isKioskModeEnabled() {
        return isKioskModeEnabled;
    }

    public String getPassword() {
        return password;
    }

    public int getIdle() {
        return idle;
    }
}
