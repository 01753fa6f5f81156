/*
 * Holds one filled-in form as a row of the ORMLite table Documents: who filled it, for which order
 * and template, when and where, and how far its sending has gone. The main constructor starts a
 * document in STATUS_IN_PROCESS with number -1. DocumentDAO then moves currentSendStatus, isSended
 * and number on through its update queries. Lists and logs are kept as single text columns: viewed
 * attachment ids are joined by semicolons, and the extended log grows by appending with
 * separators. isGood combines the incomplete, screener and over-quote flags into one test.
 */
package com.IxbeVex.SimpleForms.model.db;

import android.location.Location;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "Documents")
public class Document {
    public static final int UNKNOWN = -3;

    // Состояния документов
    public static final int STATUS_IN_PROCESS = -2;
    /**
     * Both states are negative, so DocumentDAO can treat any status above STATUS_ON_SAVING, that
     * is zero or more, as a document whose saving finished; for statuses -2, -1, 0 and 22, a
     * gt(-1) filter keeps only 0 and 22.
     */
    public static final int STATUS_ON_SAVING  = -1;

    public static final int START_LOCATION = 0;
    public static final int FINISH_LOCATION = 1;
    /**
     * Primary key supplied by the caller rather than generated; DocumentDAO looks rows up and
     * updates them by this string.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String accountId;
    @DatabaseField
    private String name;
    @DatabaseField
    private Date createDate;

    // Время заполнения дока респондентом
    @DatabaseField
    private Date dateStart;
    @DatabaseField
    private Date endDate;
    @DatabaseField
    private String templateName;
    @DatabaseField
    private String templateId;
    @DatabaseField
    private String organizationName;
    @DatabaseField
    private String orderId;
    /**
     * A latitude of 180 and a longitude of 360 lie outside the valid ranges of -90..90 and
     * -180..180, so this pair marks a position that was never set; both location setters write it
     * back when given null.
     */
    @DatabaseField
    private double startLocationLat = 180;
    @DatabaseField
    private double startLocationLon = 360;
    @DatabaseField
    private double finishLocationLat = 180;
    @DatabaseField
    private double finishLocationLon = 360;
    /**
     * ORMLite names each column after its field, and DocumentDAO filters on the literal names
     * IsScreener, IsOverQuote, isIncomplete, isSended, isContinuous, currentSendStatus and number,
     * so renaming any of these fields breaks those queries.
     */
    @DatabaseField
    private Boolean IsScreener;
    @DatabaseField
    private Boolean IsOverQuote;
    @DatabaseField
    private String fieldsAudioTimeStamps;
    @DatabaseField
    private String SubmitQueueName;
    /**
     * Holds either one of the negative states above or a send step code that getStatusName names;
     * it is boxed, so a row can hold NULL, and in SQL a NULL matches none of the DAO's eq, ne or
     * gt filters on this column.
     */
    @DatabaseField
    private Integer currentSendStatus;
    @DatabaseField
    private String fieldsTimeStampsSequence;
    @DatabaseField
    private int respondentSearchTime;
    @DatabaseField
    private Boolean isTestProject;
    @DatabaseField
    private String reporterData;
    @DatabaseField
    private String masterProjectId;
    @DatabaseField
    private String topCompanyId;
    @DatabaseField
    private String SubmitMessageKey;
    @DatabaseField
    private String formFieldsSeed;
    @DatabaseField
    private String fillOptionLog;
    /**
     * The -1 set by the main constructor means not yet numbered; DocumentDAO.GetUnnumbered picks
     * sent rows with a number below zero, and SetNumber fills it in.
     */
    @DatabaseField
    private int number;
    @DatabaseField
    private boolean isSended = false;
    // Surveypoint document
    @DatabaseField
    private String surveyPointID;
    @DatabaseField
    private boolean isIncomplete = false;
    // Лог
    @DatabaseField
    private String ExtendedInformation;
    // Список ID аттачментов, которые просмотрел респондент
    @DatabaseField
    private String ViewedAttachmentsString;
    @DatabaseField
    private String IncompleteComment;
    /**
     * Documents with this set are left out of every not-sent list and count in DocumentDAO.
     */
    @DatabaseField
    private boolean isContinuous = false;

    /**
     * ORMLite builds objects from rows through a no-argument constructor; fields keep their
     * declared defaults until the column values are set.
     */
    public Document() {

    }

    /**
     * Starts a new document being filled: both Boolean flags false, status STATUS_IN_PROCESS so
     * account and order listings skip it, an empty timestamp sequence, and number -1 so it counts
     * as unnumbered once sent.
     */
    public Document(String id, String accountId, String name,
                    Date createDate, Date date_start,Date endDate, String templateName, String templateId, String organizationName, String orderId, String submitQueueName) {
        this.id = id;
        this.accountId = accountId;
        this.name = name;
        this.createDate = createDate;
        this.dateStart = date_start;
        this.endDate = endDate;
        this.templateName = templateName;
        this.templateId = templateId;
        this.organizationName = organizationName;
        this.orderId = orderId;
        this.IsScreener = false;
        this.IsOverQuote = false;
        this.SubmitQueueName = submitQueueName;
        this.currentSendStatus = STATUS_IN_PROCESS;
        this.fieldsTimeStampsSequence = "";
        this.number = -1;
    }

    /**
     * True only when all three flags are false; the two Boolean flags are unboxed here, and the
     * main constructor sets them to false. DocumentDAO's Good counts use the same three filters.
     */
    public boolean isGood(){
        return !isIncomplete && !IsScreener && !IsOverQuote;
    }

    public String getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getStartLatitude(){
        return startLocationLat;
    }

    public double getStartLongitude(){
        return startLocationLon;
    }

    public double getFinishLatitude(){
        return finishLocationLat;
    }

    public double getFinishLongitude(){
        return finishLocationLon;
    }

    /**
     * A null location resets the pair to the unset marker rather than keeping the previous fix, so
     * passing null clears a stored position.
     */
    public void setStartLocation(Location location){
        if (location != null){
            startLocationLat = location.getLatitude();
            startLocationLon = location.getLongitude();
        }
        else{
            startLocationLat = 180;
            startLocationLon = 360;
        }
    }

    public void setFinishLocation(Location location){
        if (location != null){
            finishLocationLat = location.getLatitude();
            finishLocationLon = location.getLongitude();
        }
        else{
            finishLocationLat = 180;
            finishLocationLon = 360;
        }
    }
    public Boolean getIsScreener(){
        return IsScreener;
    }

    public void setIsScreener(Boolean isScreenerValue){
        IsScreener = isScreenerValue;
    }
    public Boolean getIsOverQuote(){
        return IsOverQuote;
    }

    public void setIsOverQuote(boolean isOverQuoteValue){
        IsOverQuote = isOverQuoteValue;
    }

    public String getFieldsAudioTimeStamps(){
        return this.fieldsAudioTimeStamps;
    }

    public void setFieldsAudioTimeStamps(String fieldsAudioTimeStamps){
        this.fieldsAudioTimeStamps = fieldsAudioTimeStamps;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubmitQueueName() {
        return SubmitQueueName;
    }

    public Integer getCurrentSendStatus() {
        return currentSendStatus;
    }

    public void setCurrentSendStatus(Integer sendStatus){
        this.currentSendStatus = sendStatus;
    }

    public Boolean getTestProject() {
        return isTestProject;
    }

    public void setTestProject(Boolean isTestProject) {
        this.isTestProject = isTestProject;
    }

    public String getReporterData(){
        return reporterData;
    }

    public void setReporterData(String reporterData){
        this.reporterData = reporterData;
    }

    public String getMasterProjectId() {
        return masterProjectId;
    }

    public void setMasterProjectId(String masterProjectId) {
        this.masterProjectId = masterProjectId;
    }

    public String getSubmitMessageKey() {
        return SubmitMessageKey;
    }

    public void setSubmitMessageKey(String submitMessageKey) {
        this.SubmitMessageKey = submitMessageKey;
    }

    public String getTopCompanyId() {
        return topCompanyId;
    }

    public void setTopCompanyId(String topCompanyId) {
        this.topCompanyId = topCompanyId;
    }

    /*
    Функции-геттеры и сеттеры.
     */

    public String getFieldsTimeStampsSequence(){ return this.fieldsTimeStampsSequence; }

    public void setFieldsTimeStampsSequence(String sequence){this.fieldsTimeStampsSequence = sequence;}

    public int getRespondentSearchTime(){return respondentSearchTime;}

    public void setRespondentSearchTime(int searchTime){this.respondentSearchTime = searchTime;}

    public String getFormFieldsSeed(){
        return this.formFieldsSeed;
    }

    public void setFormFieldsSeed(String formFieldsSeed){
        this.formFieldsSeed = formFieldsSeed;
    }

    /**
     * Callers get the text [] rather than null when nothing was stored; the column itself stays
     * null until setFillOptionLog is called.
     */
    public String getFillOptionLog(){
        if (fillOptionLog == null){
            return "[]";
        }
        return fillOptionLog;
    }

    public void setFillOptionLog(String fillOptionLog){
        this.fillOptionLog = fillOptionLog;
    }

    /**
     * получить названия для соответсвующих статусов отправки
     */
    public static String getStatusName(int statusId) {
        // Maps a status code to a name for logs; codes without a case fall through to text with
        // the number, so getStatusName(-1) gives STATUS_ON_SAVING and getStatusName(7) gives
        // Status 7.
        switch (statusId) {
            case 15:
                return "SEND_ANSWERS";
            case 16:
                return "SEND_ANSWERS_NOTE";
            case 17:
                return "SEND_QUOTAS";
            case 18:
                return "SEND_QUOTAS_NOTE";
            case 19:
                return "SEND_AUDIO";
            case 20:
                return "SEND_AUDIO_NOTE";
            case 21:
                return "SEND_ANSWERS_SUCCESS";
            case 22:
                return "SEND_FAIL";
            case 23:
                return "SEND_AUDIO_FINISH";
            case 120:
                return "SEND_PHOTO";
            case 121:
                return "SEND_PHOTO_NOTE";
            case  STATUS_ON_SAVING:
                return "STATUS_ON_SAVING";
            case  STATUS_IN_PROCESS:
                return "STATUS_IN_PROCESS";
        }

        return "Status " + statusId;
    }

    public boolean isSended(){
        return isSended;
    }

    public void setSended(boolean sended){
        isSended = sended;
    }

    public int getNumber(){
        return number;
    }

    public String getSurveyPointID(){
        return this.surveyPointID;
    }

    public void setSurveyPointID(String surveyPointID){
        this.surveyPointID = surveyPointID;
    }

    public boolean getIsIncomplete(){
        return isIncomplete;
    }

    public void setIsIncomplete(boolean IsIncomplete){
        isIncomplete = IsIncomplete;
    }

    public String getExtendedInformation(){
        return this.ExtendedInformation;
    }

    public void appendExtendedInformation(String information){
        if (ExtendedInformation == null){
            ExtendedInformation = "";
        }
        // The separator goes only between entries, never before the first: starting from null,
        // appending a gives a, then appending b gives a, a semicolon, a newline and b.
        if (!TextUtils.isEmpty(ExtendedInformation))
            ExtendedInformation += ";\n";
        ExtendedInformation += information;
        // Each call logs the whole accumulated text, not just the new entry.
        LogManager.d("SF_LocationDetails", ExtendedInformation);
    }

    /**
     * Stores the ids as one semicolon-joined string, so ids a and b become a;b; an id containing a
     * semicolon would come back as two ids.
     */
    public void setViewedAttachments(List<String> attachmentIds){
        ViewedAttachmentsString = TextUtils.join(";", attachmentIds);
    }

    /**
     * Reverses setViewedAttachments: empty or null storage gives a new empty list, otherwise a;b
     * splits back into a and b. The result is a fresh ArrayList, so callers may change it without
     * touching the stored string.
     */
    public List<String> getViewedAttachments(){
        if (TextUtils.isEmpty(ViewedAttachmentsString)){
            return new ArrayList<String>();
        }
        String[] attachmentIds = ViewedAttachmentsString.split(";");
        return new ArrayList<String>(Arrays.asList(attachmentIds));
    }
    /*
    Функции-геттеры и сеттеры.
    */

    public String getIncompleteComment() {
        return IncompleteComment;
    }

    public void setIncompleteComment(String incompleteComment) {
        this.IncompleteComment = incompleteComment;
    }

    public boolean isContinuous(){
        return isContinuous;
    }
    public void setContinuous(boolean isContinuous){
        this.isContinuous = isContinuous;
    }
}
