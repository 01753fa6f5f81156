/*
 * Runs an on-device self test from a template bundled in the app's assets. doSelfTests opens the
 * asset, and testInterview stores an order, form source, quotas and attachments under a fixed
 * self-testing account. It then fills an interview from the template's AnswerMap and compares the
 * resulting answer XML with the template's reference Form element. Progress and outcome reach
 * listeners as local broadcasts that carry a state code, a progress value and an optional message.
 * testInterview's finally block deletes the self-testing account's records, and isDeviceBlocked
 * reads the stored self-test state, which the server can reset with a CLEAR command.
 */
package com.IxbeVex.SimpleForms.model.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AppSettings;
import com.IxbeVex.SimpleForms.BuildConfig;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.FillOptionLog;
import com.IxbeVex.SimpleForms.model.FullDocument;
import com.IxbeVex.SimpleForms.model.FullDocumentManager;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.Interview;
import com.IxbeVex.SimpleForms.model.LastQuest;
import com.IxbeVex.SimpleForms.model.ServerDeviceProperties;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.db.AnswerDAO;
import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.AttachmentDAO;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.DocumentDAO;
import com.IxbeVex.SimpleForms.model.db.FormSource;
import com.IxbeVex.SimpleForms.model.db.FormSourceDAO;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.OrderDAO;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.db.QuotaDAO;
import com.IxbeVex.SimpleForms.model.db.TemplateToAttachmentDAO;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.parser.AttachmentsParseHelper;
import com.IxbeVex.SimpleForms.model.parser.TemplateXmlParser;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SelfTestingMethods {

    //region Constant
    public static final String SELF_TESTING_USER_ID = "SELF-TESTING-USER-ID";
    /**
     * Action of every broadcast sent by send; receivers register a LocalBroadcastManager filter on
     * this string.
     */
    public static final String INTENT_FILTER_SELF_TEST = "INTENT_FILTER_SELF_TEST";
    public static final String INTENT_EXTRA_STATE_CODE = "INTENT_EXTRA_STATE_CODE";
    public static final String INTENT_EXTRA_PROGRESS = "INTENT_EXTRA_PROGRESS";
    public static final String INTENT_EXTRA_MESSAGE = "INTENT_EXTRA_MESSAGE";
    /**
     * The 2xx codes mark a run in progress and the 4xx codes mark a finished run. SelfTestError
     * codes (0, 2, 3) are also broadcast as state codes when an error is critical.
     */
    public static final int SELF_TEST_STATE_PREPARE = 200;
    public static final int SELF_TEST_STATE_PROGRESS = 201;
    public static final int SELF_TEST_STATE_ALL_PASSED = 400;
    public static final int SELF_TEST_STATE_WAS_ERRORS = 401;
    //endregion

    //region Fields
    private final boolean forceFail;
    /**
     * Used for string resources, log writes and the LocalBroadcastManager instance.
     */
    private Context mContext;
    //endregion

    //region Enum
    public enum ERROR_LEVEL {
        NORMAL(1),
        CRITICAL(2);

        public final int Value;

        private ERROR_LEVEL(int value) {
            Value = value;
        }

        /**
         * Lookup from numeric value to constant, filled once in the static block below. Because it
         * is a HashMap, from returns null for a value with no constant: from(2) gives CRITICAL and
         * from(3) gives null.
         */
        private static final Map<Integer, ERROR_LEVEL> _map = new HashMap<Integer, ERROR_LEVEL>();

        static {
            for (ERROR_LEVEL ec : ERROR_LEVEL.values())
                _map.put(ec.Value, ec);
        }

        public static ERROR_LEVEL from(int value) {
            return _map.get(value);
        }
    }
    //endregion

    public SelfTestingMethods(Context context, boolean forceFail) {
        this.mContext = context;
        this.forceFail = forceFail;
    }

    /**
     * Reports a pass unless testInterview throws a CRITICAL SelfTestError or any other Throwable.
     * The finally block always sends exactly one of ALL_PASSED or WAS_ERRORS at progress 100.
     */
    public void doSelfTests() {
        boolean success = true;
        int messageCode = SELF_TEST_STATE_ALL_PASSED;

        try {
            LogManager.writeLog(mContext, App.getAuth(), "Device self testing start");

            // First broadcast, at progress 10, tells listeners the simple-template test has begun.
            send(SELF_TEST_STATE_PREPARE, 10, mContext.getString(R.string.test_by_filling_simple_template));
            // The asset path comes from a string resource. The stream is opened through the
            // application instance's context rather than mContext.
            InputStream simpleTemplateStream = App.getInstance().getApplicationContext().getAssets().open(mContext.getString(R.string.selftest_simple_template_path));
            testInterview(simpleTemplateStream);

        } catch (SelfTestError ste) {
            // Only a CRITICAL error marks the run failed. A NORMAL error, such as code 0 when the
            // interview cannot be created, is only logged and the run still ends as ALL_PASSED.
            if (ste.errorLevel == ERROR_LEVEL.CRITICAL) {
                success = false;
                messageCode = ste.errorCode;
                // Sends the error code itself (2 or 3) as a state code. The finally block then
                // sends WAS_ERRORS as well, so listeners get two final broadcasts in this case.
                send(messageCode, 100, null);
            }
            LogManager.writeLog(mContext, App.getAuth(), "Device self testing error: " + ste.message);
        } catch (Throwable ex) {
            // Unexpected failures mark the run failed but send no error-code broadcast; only the
            // final WAS_ERRORS follows.
            success = false;
            LogManager.writeLog(mContext, App.getAuth(), ex);
        } finally {
            LogManager.writeLog(mContext, App.getAuth(), "Device self testing stop, with result: " + success);
            if (success)
                send(SELF_TEST_STATE_ALL_PASSED, 100, null);
            else
                send(SELF_TEST_STATE_WAS_ERRORS, 100, null);
        }
    }

    /**
     * Builds a SelfTestTask document in the same layout that testInterview reads: an AnswerMap of
     * Answer elements keyed by a FieldId attribute, plus a Result element holding the document's
     * XML answers. The serialized string is only logged by its length.
     */
    public void generateSelfTestXml(FullDocument document, HashMap<String, FillOptionLog> fillOptions) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;

            builder = factory.newDocumentBuilder();
            org.w3c.dom.Document selfTestDocument = builder.newDocument();

            Element mainElement = selfTestDocument.createElement("SelfTestTask");
            {
                Element answerMapElement = selfTestDocument.createElement("AnswerMap");
                mainElement.appendChild(answerMapElement);
                // Only questions reported as answered for these fill options are written. Each
                // answer's JSON is produced with that question's own FillOptionLog entry.
                List<IQuestItem> questItems = document.getAnsweredQuestions(fillOptions);
                for (IQuestItem item : questItems) {
                    Element answerElement = selfTestDocument.createElement("Answer");
                    answerElement.setAttribute("FieldId", item.getId());
                    answerElement.setTextContent(item.getJsonQuestion(fillOptions.get(item.getId())));
                    answerMapElement.appendChild(answerElement);
                }

                Element documentResultElement = selfTestDocument.createElement("Result");
                // AnswersToString runs on the document before its XML answers are read into
                // Result.
                FullDocumentManager.getInstance().AnswersToString(document);
                mainElement.appendChild(documentResultElement);
                // The string concatenation turns a null answer XML into the text "null" rather
                // than failing.
                documentResultElement.setTextContent("" + document.getXmlAnswers());
            }

            String selfTestXml = XmlMethods.DocumentToString(selfTestDocument, false);

            LogManager.v("SF_SelfTest", "length of st is " + selfTestXml.length());

        } catch (Exception ex) {
            LogManager.e("SF_SelfTest", "Can't generate self test xml", ex);
        }
    }

    /**
     * Data flows from template XML to database rows, then to a filled document and finally to a
     * string comparison. Any failure propagates to the caller, but the finally block always runs
     * cleanup. orderIds and templateIds collect ids as records are created, so cleanup covers
     * exactly what this run and earlier runs left behind.
     */
    public void testInterview(InputStream formStream) throws Throwable {
        DocumentBuilder builder;
        org.w3c.dom.Document selfTestDocument;

        Set<String> orderIds = new HashSet<String>();
        Set<String> templateIds = new HashSet<String>();

        try {
            BufferedInputStream simpleTemplateBufferedStream = new BufferedInputStream(formStream);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            builder = factory.newDocumentBuilder();
            selfTestDocument = builder.parse(simpleTemplateBufferedStream);
            selfTestDocument.normalize();

            OrderDAO orderDAO = DatabaseHelperFactory.GetHelper().getOrderDAO();
            QuotaDAO quotaDAO = DatabaseHelperFactory.GetHelper().getQuotaDAO();
            FormSourceDAO formSourceDAO = DatabaseHelperFactory.GetHelper().getFormSourceDAO();

            // Only the first FormXml element is used; the same element feeds the form JSON, the
            // project type, the quotas and the attachment search.
            NodeList formXmlNodes = selfTestDocument.getElementsByTagName("FormXml");
            Element formXmlElement = (Element) formXmlNodes.item(0);

            String formXmlString = TemplateXmlParser.convertFormToJson(formXmlElement);

            String projectType = XmlMethods.getChildValue("ProjectType", formXmlElement);
            // A template without ProjectType is treated as "classic".
            projectType = projectType == null ? "classic" : projectType;

            NodeList orderXmlNodes = selfTestDocument.getElementsByTagName("OrderXml");
            Element orderXmlElement = (Element) orderXmlNodes.item(0);
            TemplateXmlParser orderParser = new TemplateXmlParser();
            // The order is tied to the self-testing account, which is what lets cleanup find its
            // documents later.
            Order order = orderParser.parse(orderXmlElement, SELF_TESTING_USER_ID);
            order.setProjectType(projectType);
            orderDAO.createOrUpdate(order);
            // Ids are recorded right after the order is saved, so later steps that throw still
            // leave the order reachable for deletion.
            orderIds.add(order.getId());
            templateIds.add(order.getTemplateId());

            FormSource fs = new FormSource(order.getId(), order.getTemplateId(), formXmlString);
            formSourceDAO.createOrUpdate(fs);

            LogManager.writeLog(mContext, null, "Device self testing, create order " + order.getId());

            List<Quota> quotas = Quota.parse(formXmlElement, order.getId());
            quotaDAO.createOrUpdateBatch(quotas);

            AttachmentsParseHelper.findAttachments(formXmlElement, order.getId());

            HashMap<String, String> answerMap = new HashMap<>();
            Element answerMapElement = (Element) selfTestDocument.getElementsByTagName("AnswerMap").item(0);
            NodeList answerNodes = answerMapElement.getElementsByTagName("Answer");
            // When two Answer elements share a FieldId, the later one overwrites the earlier in
            // the map.
            for (int i = 0; i < answerNodes.getLength(); i++) {
                Element answerElement = (Element) answerNodes.item(i);
                String fieldId = answerElement.getAttribute("FieldId");
                String answerJson = answerElement.getTextContent();
                answerMap.put(fieldId, answerJson);
            }

            LogManager.writeLog(mContext, null, "Device self testing, answerMap size iz " + answerMap.size());

            String documentId = fillOrderByAnswerMap(order.getId(), answerMap);
            FullDocument documentInstance = FullDocumentManager.getInstance().constructFromDocumentInBDWithXmlAnswer(documentId);
            // A null document means the filled document could not be rebuilt from the database,
            // which is treated as a critical save failure with code 3.
            if (null == documentInstance) {
                throw new SelfTestError(3, ERROR_LEVEL.CRITICAL, mContext.getString(R.string.selftest_fail_form_db_save_error));
            }

            LogManager.writeLog(mContext, null, "Device self testing, document filled and found " + documentId);

            String answerXml = documentInstance.getXmlAnswers();

            // Validation compares the answer XML with the reference Form element after
            // run-specific values are filled in; code 2 signals a mismatch, and the actual XML is
            // logged for comparison.
            boolean validateXml = validateAnsverXml(answerXml, selfTestDocument, order.getId(), documentId, documentInstance.getForm().getFormUserId());
            if (!validateXml) {
                LogManager.writeLog(mContext, null, "Device self testing, answerXml: " + answerXml);
                throw new SelfTestError(2, ERROR_LEVEL.CRITICAL, mContext.getString(R.string.selftest_fail_answers_error));
            }


            LogManager.writeLog(mContext, null, "Device self testing, document filled correctly");
        } finally {
            OrderDAO orderDAO = DatabaseHelperFactory.GetHelper().getOrderDAO();
            FormSourceDAO formSourceDAO = DatabaseHelperFactory.GetHelper().getFormSourceDAO();
            QuotaDAO quotaDAO = DatabaseHelperFactory.GetHelper().getQuotaDAO();
            AnswerDAO answerDAO = DatabaseHelperFactory.GetHelper().getAnswerDAO();
            DocumentDAO documentDAO = DatabaseHelperFactory.GetHelper().getDocumentDAO();
            AttachmentDAO attachmentDAO = DatabaseHelperFactory.GetHelper().getAttachmentDAO();
            TemplateToAttachmentDAO templateToAttachmentDAO = DatabaseHelperFactory.GetHelper().getTemplateToAttachmentDAO();

            // Documents are found by account rather than by this run's ids. Their answers are
            // deleted before the document row, and their order and template ids join the sets, so
            // leftovers from an interrupted earlier run are removed too.
            List<com.IxbeVex.SimpleForms.model.db.Document> docs = documentDAO.GetByAccount(SELF_TESTING_USER_ID);
            for (com.IxbeVex.SimpleForms.model.db.Document doc : docs) {
                answerDAO.deleteAnswerForDocument(doc.getId());
                documentDAO.deleteById(doc.getId());
                orderIds.add(doc.getOrderId());
                templateIds.add(doc.getTemplateId());
            }
            // Quotas and form sources hang off the order id, so they are removed for each
            // collected order before the order row itself.
            for (String orderId : orderIds) {
                quotaDAO.deleteForOrder(orderId);
                formSourceDAO.deleteAllForOrder(orderId);
                orderDAO.deleteById(orderId);

            }
            for (String templateId : templateIds) {
                // An attachment's file and database row are deleted only when no other template
                // still links to it. If the local file exists but cannot be deleted, the row is
                // kept so the file stays tracked.
                List<Attachment> existAttachments = attachmentDAO.getByTemplateId(templateId);
                for (Attachment att : existAttachments) {
                    templateToAttachmentDAO.removeLink(templateId, att.id);
                    if (!templateToAttachmentDAO.existLink(att.id)) {
                        boolean canDelete = true;
                        if (!TextUtils.isEmpty(att.localPath)) {
                            File currentAttLocalFile = new File(att.localPath);
                            if (currentAttLocalFile.exists()) {
                                canDelete = currentAttLocalFile.delete();
                            }
                        }
                        if (canDelete)
                            attachmentDAO.delete(att);
                    }
                }

            }
        }
    }

    /**
     * Normalizes the actual XML so values that change on every run compare equal. Any text node
     * shaped as two digits, dot, two digits, dot, four digits, space and hh:mm:ss becomes the
     * literal "dd.MM.yyyy HH:mm:ss". Longitude, Latitude, ExtendedInformation and LocationDetails
     * elements written with a space before ">" are collapsed, so "<Latitude >55.7</Latitude>"
     * becomes "<Latitude />". The reference must hold the same placeholders.
     */
    private boolean validateAnsverXml(String actualAnswer, org.w3c.dom.Document referenceDocument, String orderId, String documentId, String userId) throws IOException {
        String actualAnswerXml =
                actualAnswer
                        .replaceAll(">[0-9]{2}\\.[0-9]{2}\\.[0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2}<", ">dd.MM.yyyy HH:mm:ss<")
                        .replaceAll("(<Longitude) >[^><]*</Longitude>", "$1 />")
                        .replaceAll("(<Latitude) >[^><]*</Latitude>", "$1 />")
                        .replaceAll("(<ExtendedInformation) >[^><]*</ExtendedInformation>", "$1 />")
                        .replaceAll("(<LocationDetails) >[^><]*</LocationDetails>", "$1 />");

        // The first Form element of the reference document is changed in place. Each of the six
        // tags it fills must exist in it, or item(0) is null.
        Element formElement = (Element) referenceDocument.getElementsByTagName("Form").item(0);
        // The expected AppVersion is the app's version name, so the comparison only succeeds when
        // the answer XML carries the same value.
        String appVersion = BuildConfig.VERSION_NAME;
        String timeZone = DateMethods.getTimeZoneString();
        formElement.getElementsByTagName("Id").item(0).setTextContent(documentId);
        formElement.getElementsByTagName("UserId").item(0).setTextContent(userId);
        formElement.getElementsByTagName("OrderId").item(0).setTextContent(orderId);
        formElement.getElementsByTagName("TimeZone").item(0).setTextContent(timeZone);
        formElement.getElementsByTagName("AppVersion").item(0).setTextContent(appVersion);
        formElement.getElementsByTagName("MacAddress").item(0).setTextContent(App.getMacSignature());
        String expectedXml = XmlMethods.DocumentToString(formElement, false);
        // An exact string match is required, so any difference in attribute order, whitespace or
        // field values fails the test.
        return expectedXml.equals(actualAnswerXml);
    }

    /**
     * Walks the interview from its first question to the LastQuest. It applies the answer from the
     * map wherever a question's field id has one, leaves other questions unanswered, then saves
     * the document and returns its id.
     */
    private String fillOrderByAnswerMap(String orderId, HashMap<String, String> map) throws Throwable {
        // Prepare a looper for this thread if it does not have one yet
        if (Looper.myLooper() == null)
            Looper.prepare();

        Interview interview = TemplateScreen.interviewButton(orderId, false, null);

        // A missing interview is only a NORMAL error, so doSelfTests logs it without failing the
        // run.
        if (interview == null) {
            throw new SelfTestError(0, SelfTestingMethods.ERROR_LEVEL.NORMAL,
                    mContext.getString(R.string.selftest_error_template_init));
        }

        IQuestItem quest = interview.getQuest();
        interview.startRespondField(quest);
        // Each step answers the current question, advances with nextButton, and calls
        // startRespondField on the new question, repeating until the interview reports a
        // LastQuest.
        while (!(quest instanceof LastQuest)) {

            IField field = quest.getField();
            if (field != null && map.containsKey(field.getId()))
                quest.setJsonAnswer(map.get(field.getId()), interview);
            interview.nextButton(false);

            quest = interview.getQuest();
            interview.startRespondField(quest);
        }
        interview.saveDocument();
        return interview.getDocumentId();
    }

    /**
     * Broadcasts only within the app through LocalBroadcastManager. The message extra is added
     * only when non-null, so receivers must allow it to be absent.
     */
    private void send(int code, int progress, String message) {
        Intent intent = new Intent(INTENT_FILTER_SELF_TEST);
        intent = intent.putExtra(SelfTestingMethods.INTENT_EXTRA_STATE_CODE, code);
        intent = intent.putExtra(SelfTestingMethods.INTENT_EXTRA_PROGRESS, progress);
        intent = intent.putExtra(SelfTestingMethods.INTENT_EXTRA_PROGRESS, progress);
        if (message != null) {
            intent.putExtra(SelfTestingMethods.INTENT_EXTRA_MESSAGE, message);
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    //region Static methods
    public static String getErrorMessage(int errorCode) {
        // Only SELF_TEST_STATE_ALL_PASSED maps to the success text; every other code, including 2,
        // 3 and 401, gets the generic failure text.
        switch (errorCode) {
            case SelfTestingMethods.SELF_TEST_STATE_ALL_PASSED:
                return App.getResourceString(R.string.selftest_success);
            default:
                return App.getResourceString(R.string.selftest_fail_message);
        }
    }

    /**
     * Device properties are stored as JSON in settings and parsed with Gson. A SelfTestCommand of
     * "CLEAR" stores ALL_PASSED before the check, which unblocks the device. The device counts as
     * blocked whenever the stored state is anything other than ALL_PASSED.
     */
    public static boolean isDeviceBlocked() {
        AppSettings settings = App.getApplicationSettings();
        String token = settings.getDeviceProperties();
        Gson json = new Gson();
        ServerDeviceProperties deviceProperties = json.fromJson(token, ServerDeviceProperties.class);
        if (deviceProperties != null) {
            if ("CLEAR".equals(deviceProperties.SelfTestCommand)) {
                settings.setSelfTestState(SelfTestingMethods.SELF_TEST_STATE_ALL_PASSED);
            }
        }
        return settings.getSelfTestState() != SelfTestingMethods.SELF_TEST_STATE_ALL_PASSED;
    }

    //endregion

    //region Nested classes
    public static class SelfTestError extends Throwable {
        /**
         * doSelfTests reads these three fields directly: errorLevel decides pass or fail,
         * errorCode becomes the broadcast state code, and message goes to the log. Because the
         * class extends Throwable, its catch clause must come before the generic Throwable one.
         */
        private int errorCode;
        private SelfTestingMethods.ERROR_LEVEL errorLevel;
        private String message;

        public SelfTestError(int errorCode, SelfTestingMethods.ERROR_LEVEL errorLevel, String message) {
            this.errorCode = errorCode;
            this.errorLevel = errorLevel;
            this.message = message;
        }
    }
    //endregion

}
