/*
 * Builds, saves and serializes survey documents, each held as a FullDocument that pairs a stored
 * Document row with a parsed Form and its answers. A document is created from an order's form JSON
 * for a new interview, rebuilt from the database for resuming or sending, or made from a demo XML
 * template; all three parse the form with the same Gson setup and apply question rotation. The
 * save methods write the document, answers and photos through DAOs from DatabaseHelperFactory, and
 * SaveFullDocumentToBD finishes an interview by also recording location, audio, quota counters and
 * send status. AnswersToString renders a stored document into an XML string kept on the
 * FullDocument, which sendAnswersInfo uploads, while SendAudio and SendPhoto upload the media
 * files. Callers reach everything through the single instance from getInstance.
 */
package com.IxbeVex.SimpleForms.model;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.BuildConfig;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.Uploader.ResponseHandler;
import com.IxbeVex.SimpleForms.Uploader.UploadTools;
import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.AnswerDAO;
import com.IxbeVex.SimpleForms.model.db.Audio;
import com.IxbeVex.SimpleForms.model.db.AudioDAO;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelper;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.DocumentDAO;
import com.IxbeVex.SimpleForms.model.db.FormSource;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.db.PhotoDAO;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.db.QuotaDAO;
import com.IxbeVex.SimpleForms.model.db.SurveyPoint;
import com.IxbeVex.SimpleForms.model.db.SurveyPointDAO;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.form.BaseField;
import com.IxbeVex.SimpleForms.model.form.CheckField;
import com.IxbeVex.SimpleForms.model.form.FieldType;
import com.IxbeVex.SimpleForms.model.form.Form;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.IFieldJsonDeserializer;
import com.IxbeVex.SimpleForms.model.form.NetField;
import com.IxbeVex.SimpleForms.model.form.NumberField;
import com.IxbeVex.SimpleForms.model.form.RankField;
import com.IxbeVex.SimpleForms.model.form.RelationField;
import com.IxbeVex.SimpleForms.model.parser.SurveyPointsHelper;
import com.IxbeVex.SimpleForms.model.parser.TemplateXmlParser;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.LocationMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stateless service apart from the log tag: every method fetches its DAOs from
 * DatabaseHelperFactory.GetHelper() at call time rather than holding them, so the shared instance
 * can be used from any caller.
 */
public class FullDocumentManager {
    /**
     * Log tag used by most methods here; it is never reassigned in this class.
     */
    private String TAG = "SF_FullDocumentManager";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final FullDocumentManager instance = new FullDocumentManager();
    public static FullDocumentManager getInstance() {
        return instance;
    }

    /**
     * Starts a new interview for an order: creates a Document with a random UUID and the current
     * time for its three dates, parses the form JSON, rotates questions with the order's seed,
     * then applies font sizes and quotas. The answer map starts empty. Any exception is logged and
     * turns into a null return, so callers must check for null.
     */
    public FullDocument constructFromTemplate(Order order, FormSource formSource) {
        Document doc = null;
        try {
            // Version suffix is added only above 1: version 1 gives "Name", version 3 gives "Name,
            // версия 3".
            final String templateName = order.getTemplateName() + (order.getTemplateVersion() > 1 ? ", версия " + order.getTemplateVersion() : "");
            doc = new Document(UUID.randomUUID().toString(), order.getAccountId(), order.getOrderName(),
                    new Date(), new Date(), new Date(), templateName,
                    order.getTemplateId(), order.getOrgName(), order.getId(), order.getSubmitQueueName());
            doc.setTestProject(order.getTestProject());
            doc.setReporterData(order.getReporterData());
            doc.setMasterProjectId(order.getMasterProjectId());
            doc.setTopCompanyId(order.getTopCompanyId());
            doc.setSubmitMessageKey(order.getSubmitMessageKey());

            // The adapters are needed because Form holds IField and Attach values that Gson cannot
            // create on its own; the same builder is repeated in constructFromDocumentInBD and
            // constructDemoTemplate, so all three must stay in step.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(IField.class, new IFieldJsonDeserializer())
                    .registerTypeAdapter(Attach.class, new Attach.VideoJsonDeserializer())
                    .create();

            Form form = gson.fromJson(formSource.getJson(), Form.class);
            //Применяем ротацию вопросов
            form.applyQuestionRotations(null, order.getRotationSeed());
            // Storing the seed the form ended up with is what lets constructFromDocumentInBD
            // reproduce the same question order later through applyQuestionRotations(seed, 0).
            doc.setFormFieldsSeed(form.getFieldSeed());

            //Задаем свойства экрана из настроек
            if (order.getFieldsFontSize().containsKey("TextIntro"))
                form.TextIntroSize = order.getFieldsFontSize().get("TextIntro");
            if (order.getFieldsFontSize().containsKey("TextScreener"))
                form.TextScreenerSize = order.getFieldsFontSize().get("TextScreener");
            if (order.getFieldsFontSize().containsKey("TextOutro"))
                form.TextOutroSize = order.getFieldsFontSize().get("TextOutro");

            HashMap<String, Answer> answerMap = new HashMap<>();

            //Для быстроты помещаем квоты в мапу
            Map<String, List<Quota>> quotaMap = DatabaseHelperFactory.GetHelper().getQuotaDAO().getQuotasMap(order.getId());
            // A field that has quotas or a font size entry is cast to BaseField; a field of
            // another class would throw here and the whole method would return null.
            for (IField field : form.getFormFields()) {
                if (quotaMap.containsKey(field.getId())) {
                    List<Quota> quotas = quotaMap.get(field.getId());
                    BaseField bfield = (BaseField) field;
                    bfield.setQuotas(quotas);
                }

                // Net and Check fields receive the order's rotation seed directly; other field
                // types only get the question-level rotation applied above.
                if (field.getType().equals(FieldType.Net))
                    ((NetField) field).setRotationSeed(order.getRotationSeed());

                if (field.getType().equals(FieldType.Check))
                    ((CheckField) field).setRotationSeed(order.getRotationSeed());

                if (order.getFieldsFontSize().containsKey(field.getId()))
                    ((BaseField) field).setFontSize(order.getFieldsFontSize().get(field.getId()));
            }

            FullDocument fullDocument = new FullDocument(doc, form, answerMap);
            fullDocument.setQuotaMap(quotaMap);
            // Whether an unfinished interview may be kept comes from the order flag.
            fullDocument.setStoreIncomplete(order != null && order.isStoreIncomplete());

            return fullDocument;
        } catch (Exception ex) {
            LogManager.logError(TAG, "Error in DB in constructFromTemplate !!!", ex);
            return null;
        }
    }

    /**
     * Rebuilds a FullDocument for a stored document id: loads the Document, obtains the form,
     * replays the stored rotation seed, then attaches stored answers, photos and quotas. Returns
     * null on any failure, including an id with no row, because the null Document then throws a
     * NullPointerException that the catch below handles.
     */
    public FullDocument constructFromDocumentInBD(String docId) {
        Form form;
        try {
            Document doc = DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(docId);
            Order order;
            // An empty order id marks a document made from the demo template; its form is rebuilt
            // from the app's demo template, and with order left null the font sizes, field
            // rotation seeds and store-incomplete flag are all skipped.
            if (TextUtils.isEmpty(doc.getOrderId())) {
                FullDocument demoTemplate = constructDemoTemplate(App.getApplicationSettings().getDemoTemplate());
                form = demoTemplate.getForm();
                order = null;
            } else {
                order = DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(doc.getOrderId());
                FormSource formSource = TemplateScreen.GetFormSource(doc.getOrderId(), doc.getTemplateId());
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(IField.class, new IFieldJsonDeserializer())
                        .registerTypeAdapter(Attach.class, new Attach.VideoJsonDeserializer())
                        .create();

                form = gson.fromJson(formSource.getJson(), Form.class);
            }

            // Unlike a new document, which passes null and the order seed, a stored document
            // passes its saved seed and 0, so the question order matches the one the interviewer
            // saw.
            String seed = doc.getFormFieldsSeed();
            //Применяем ротацию вопросов
            form.applyQuestionRotations(seed, 0);

            //Задаем свойства экрана из настроек
            if (order != null) {
                if (order.getFieldsFontSize().containsKey("TextIntro"))
                    form.TextIntroSize = order.getFieldsFontSize().get("TextIntro");
                if (order.getFieldsFontSize().containsKey("TextScreener"))
                    form.TextScreenerSize = order.getFieldsFontSize().get("TextScreener");
                if (order.getFieldsFontSize().containsKey("TextOutro"))
                    form.TextOutroSize = order.getFieldsFontSize().get("TextOutro");
            }

            // Answers and photos are loaded per document and keyed by field id, matching how
            // AnswersToString later looks them up.
            Map<String, Answer> answerMap = DatabaseHelperFactory.GetHelper().getAnswerDAO().getAnswerMap(doc.getId());
            Map<String, List<Photo>> photoMap = DatabaseHelperFactory.GetHelper().getPhotoDAO().getPhotoMap(doc.getId());

            //Для быстроты помещаем квоты в мапу
            Map<String, List<Quota>> quotaMap = DatabaseHelperFactory.GetHelper().getQuotaDAO().getQuotasMap(doc.getOrderId());
            for (IField field : form.getFormFields()) {
                if (quotaMap.containsKey(field.getId())) {
                    List<Quota> quotas = quotaMap.get(field.getId());
                    BaseField bfield = (BaseField) field;
                    bfield.setQuotas(quotas);
                }

                // Without an order only the quotas are attached to fields; rotation seeds and font
                // sizes need order settings.
                if (order != null) {
                    if (field.getType().equals(FieldType.Net))
                        ((NetField) field).setRotationSeed(order.getRotationSeed());

                    if (field.getType().equals(FieldType.Check))
                        ((CheckField) field).setRotationSeed(order.getRotationSeed());


                    if (order.getFieldsFontSize().containsKey(field.getId()))
                        ((BaseField) field).setFontSize(order.getFieldsFontSize().get(field.getId()));
                }
            }

            FullDocument fullDocument = new FullDocument(doc, form, answerMap);
            fullDocument.setPhotos(photoMap);
            fullDocument.setQuotaMap(quotaMap);
            fullDocument.setStoreIncomplete(order != null && order.isStoreIncomplete());

            return fullDocument;

        } catch (NullPointerException ne) {
            LogManager.e(TAG, "Error in DB in constructFromDocumentInBD !!!", ne);
            return null;
        } catch (OutOfMemoryError me) {
            return null;
        } catch (Exception ex) {
            LogManager.e(TAG, "Error in DB in constructFromDocumentInBD !!!", ex);
            return null;
        }
    }

    /**
     * Rebuilds the document and renders its XML; returns null when either step fails. A null from
     * constructFromDocumentInBD makes AnswersToString throw, and the catch here turns that into
     * null as well.
     */
    public FullDocument constructFromDocumentInBDWithXmlAnswer(String docId) {
        FullDocument fullDocument;
        try {
            fullDocument = constructFromDocumentInBD(docId);
            if (!AnswersToString(fullDocument)) return null;

            return fullDocument;
        } catch (Exception ex) {
            LogManager.e(TAG, "Error in constructFromDocumentInBDWithXmlAnswer!", ex);
            return null;
        }
    }

    /**
     * Builds a document from a demo XML template: takes the first DataEntry element, converts it
     * to form JSON and rotates questions with a random seed. Account, order name, organisation and
     * order id are left empty, which is how constructFromDocumentInBD later recognises a demo
     * document.
     */
    public FullDocument constructDemoTemplate(String demoTemplate) {
        Document doc = null;
        try {
            Random random = new Random();
            org.w3c.dom.Document template = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(demoTemplate)));
            Element first = (Element) template.getElementsByTagName("DataEntry").item(0);
            String json = TemplateXmlParser.convertFormToJson(first);

            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(IField.class, new IFieldJsonDeserializer())
                    .registerTypeAdapter(Attach.class, new Attach.VideoJsonDeserializer())
                    .create();
            Form form = gson.fromJson(json, Form.class);
            //Применяем ротацию вопросов
            form.applyQuestionRotations(null, random.nextInt(Order.ROTATION_SEED_MAX));

            // Project name and submit queue are read from children of the same DataEntry element
            // the form came from.
            String templateName = XmlMethods.getChildValue("ProjectName", first);
            String submitQueueName = XmlMethods.getChildValue("SubmitQueueName", first);
            doc = new Document(UUID.randomUUID().toString(), "", "",
                    new Date(), new Date(), new Date(), templateName, form.getFormId(), "", "", submitQueueName);
            doc.setTestProject(false);
            doc.setReporterData("");
            doc.setMasterProjectId("");
            doc.setFormFieldsSeed(form.getFieldSeed());

            HashMap<String, Answer> answerMap = new HashMap<>();

            FullDocument fullDocument = new FullDocument(doc, form, answerMap);
            // Demo documents are never kept as incomplete interviews.
            fullDocument.setStoreIncomplete(false);

            return fullDocument;
        } catch (Exception ex) {
            LogManager.logError(TAG, "Error in DB in constructDemoTemplate !!!", ex);
            return null;
        }
    }

    /**
     * Rebuilds the stored document with its XML and uploads that XML under the "answer" kind keyed
     * by the document id. A document that cannot be rebuilt causes a NullPointerException at
     * getXmlAnswers, which is caught and reported through rHandler.sendError like any other
     * failure.
     */
    public void sendAnswersInfo(String docId, ResponseHandler rHandler) {
        try {
            //Reconstruct document
            FullDocument curDocument = constructFromDocumentInBDWithXmlAnswer(docId);
            UploadTools.getInstance().sendInfoToBLOB("answer", docId, curDocument.getXmlAnswers(), rHandler);
        } catch (Exception e) {
            LogManager.writeLog("Form send error", e);
            rHandler.sendError("Answer sending error");
        }
    }

    /**
     * Finishes an interview: records the finish location and end date, registers the audio
     * recording, saves answers and photos, then in one transaction rebuilds the answer map, counts
     * quotas and survey point cells for good documents, stores the document with send status 15
     * and counts screeners. Returns true only when the transaction completes; on failure the
     * document's send status is set back to -2.
     */
    public Boolean SaveFullDocumentToBD(final FullDocument fullDocument, final Map<String, IQuestItem> allQuestItem, final AudioEncoder audioEncoder) {
        final Context applicationContext = App.getInstance().getApplicationContext();
        final DatabaseHelper dbhelper = DatabaseHelperFactory.GetHelper();
        final Document document = fullDocument.getDocument();

        android.location.Location location = null;

        // A failure to get the location does not stop the save: the error text goes into extended
        // information and location stays null.
        try {
            location = LocationProvider.getLocation();
            LogManager.v(TAG, String.format("Finish location: %s", location == null ? "none" : location.toString()));
        } catch (Exception ex) {
            document.appendExtendedInformation(String.format("get finish location error: %s", ex.getMessage()));
        }

        // Called even when location is null, so the document always gets a finish location update
        // here.
        fullDocument.setLocation(location, 1);
        // Extended information records "none" when no location was obtained; AnswersToString later
        // splits this text into lines.
        document.appendExtendedInformation(String.format("finish location: %s", location == null ? "none" : LocationProvider.format(location)));
        document.setEndDate(new Date());
        // The audio timestamp string decides whether an audio file belongs to the document;
        // AnswersToString derives ShouldHaveAudio from the same stored value.
        String audioTimeStamps = audioEncoder.getDocumentAudioTimeStamps();
        document.setFieldsAudioTimeStamps(audioTimeStamps);

        // With timestamps and a file name an Audio row is created from the document's data; with
        // no timestamps the recording is aborted instead. Errors here are only logged, so the
        // document is still saved without its audio.
        try {
            if (!TextUtils.isEmpty(audioTimeStamps)) {
                if (!TextUtils.isEmpty(audioEncoder.getFileName())) {
                    // The Audio row takes the document id first, and AnswersToString later finds
                    // it with queryForId on that same id to read its hash.
                    Audio audio = new Audio(document.getId(), document.getOrderId(), document.getAccountId(), audioEncoder.getFileName(), document.getSubmitQueueName());
                    audio.setSubmitMessageKey(document.getSubmitMessageKey());
                    audio.setTopCompanyId(document.getTopCompanyId());
                    String hash = audioEncoder.getAudioFileMd5();
                    audio.setHash(hash);
                    dbhelper.getAudioDAO().createOrUpdate(audio);

                    document.appendExtendedInformation(String.format("Audio md5: %s", hash));
                    LogManager.d(TAG, String.format("Audio md5: %s", hash));
                } else {
                    LogManager.writeLog("Audio file path is empty, something went wrong");
                }
            } else {
                audioEncoder.abort();
            }
        } catch (Exception ex) {
            LogManager.logError(TAG, "Failed save audio record for sending", ex);
        }
        // Runs before and outside the transaction below, so answers and photos are already written
        // even if the transaction later fails and rolls back.
        SaveDocumentToBD(fullDocument, allQuestItem);
        Boolean resolve = false;
        try {
            // All writes inside call() commit together; any exception rolls them back and reaches
            // the catch below.
            dbhelper.runInTransaction(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    //Обновляем ответы
                    fullDocument.getAnswerMap().clear();

                    for (IQuestItem item : allQuestItem.values()) {
                        Answer answer = item.getAnswerForBD();
                        if (answer == null) {
                            continue;
                        }
                        fullDocument.getAnswerMap().put(answer.getFieldId(), answer);
                    }

                    //Если есть связанные квоты, обрабатываем
                    if (document.isGood()) {
                        QuotaDAO dao = dbhelper.getQuotaDAO();
                        for (String quotaId : fullDocument.getQuotas()) {
                            Quota quota = dao.queryForId(quotaId);
                            quota.LocalAmount++;
                            dao.update(quota);
                        }

                        //calculate survey points
                        if (!TextUtils.isEmpty(document.getSurveyPointID())) {
                            SurveyPointDAO surveyPointDAO = dbhelper.getSurveyPointDAO();
                            SurveyPoint point = surveyPointDAO.queryByPointId(document.getSurveyPointID(), document.getOrderId());
                            if (point != null) {
                                SurveyPointsHelper.calculateFreeCellsAmount(point, dao.getQuotasMap(document.getOrderId()), null);
                                surveyPointDAO.update(point);
                            }
                        }
                    }
                    // The status is set before the write so the stored row carries it.
                    document.setCurrentSendStatus(15);
                    //Пишем, что документ заполнен
                    DocumentDAO docDAO = dbhelper.getDocumentDAO();
                    docDAO.createOrUpdate(document);

                    //Если скрин, пишем, что был скрин
                    if (!document.isGood()) {
                        dbhelper.getOrderDAO().incrementScreenerCounter(document.getOrderId());
                    }

                    return null;
                }
            });
            resolve = true;
        } catch (Throwable ex) {
            try {
                String message = String.format("Form %s FAILED save on device. Order GUID: %s", document.getId(), document.getOrderId());
                LogManager.writeLog(applicationContext, App.getAuth(), message);
            } finally {
                LogManager.trackEventSaveDocument(applicationContext, document);
                try {
                    //Возвращаем статус анкете. Чтоб в следующий раз ее можно было дозаполнить
                    dbhelper.getDocumentDAO().setSendStatus(document.getId(), -2);
                } catch (Exception e) {
                    LogManager.logError(TAG, "Fail return document status 'in process' after save error", e);
                }
            }
        }
        // Success is tracked here and failure in the finally above, so each call tracks the save
        // exactly once.
        if (resolve) {
            LogManager.trackEventSaveDocument(applicationContext, document);
        }
        return resolve;
    }

    /**
     * Writes the document, then for each field id in formFieldsIDs saves the matching item's
     * answer or deletes the stored answer when no item exists. For ids {A, B} and items holding
     * only A, A is saved and B's stored answer removed; fields outside formFieldsIDs are not
     * touched.
     */
    public boolean SaveAnswersToBD(final FullDocument fullDocument, Set<String> formFieldsIDs, final Map<String, IQuestItem> allQuestItem) {
        try {
            Document document = fullDocument.getDocument();

            DocumentDAO docDAO = DatabaseHelperFactory.GetHelper().getDocumentDAO();
            docDAO.createOrUpdate(document);

            AnswerDAO answerDAO = DatabaseHelperFactory.GetHelper().getAnswerDAO();
            boolean saved = true;
            //Save present answers, delete the rest
            for (String fieldId : formFieldsIDs) {
                if (allQuestItem.containsKey(fieldId)) {
                    // The &= keeps the result false once any answer fails to save but still
                    // processes the remaining fields.
                    saved &= saveDocumentAnswerToBD(fullDocument, allQuestItem.get(fieldId), false);
                } else {
                    DeleteBuilder<Answer, String> delB = answerDAO.deleteBuilder();
                    delB.where().eq("documentId", document.getId()).and().eq("fieldId", fieldId);
                    delB.delete();
                }
            }
            return saved;

        } catch (Exception ex) {
            LogManager.e(TAG, "Error in SaveDocumentToBD!", ex);
            return false;
        }
    }

    /**
     * Saves every item's answer and photos, then deletes stored answers whose field has no item:
     * stored {A, B, C} with items {A, C} deletes B. Results of the single saves are not combined,
     * so true means only that no exception escaped here.
     */
    public boolean SaveDocumentToBD(final FullDocument fullDocument, Map<String, IQuestItem> allQuestItem) {
        try {
            Document document = fullDocument.getDocument();

            DocumentDAO docDAO = DatabaseHelperFactory.GetHelper().getDocumentDAO();
            docDAO.createOrUpdate(document);
            AnswerDAO answerDAO = DatabaseHelperFactory.GetHelper().getAnswerDAO();

            // The stored answers are read before saving, and each saved field is removed from that
            // copy, leaving exactly the answers to delete.
            Map<String, Answer> dbAnswerMap = answerDAO.getAnswerMap(document.getId());
            for (IQuestItem item : allQuestItem.values()) {
                saveDocumentAnswerToBD(fullDocument, item, false);
                dbAnswerMap.remove(item.getField().getId());
            }
            //Delete all old answers
            for (Answer answer : dbAnswerMap.values()) {
                answerDAO.delete(answer);
            }
            return true;

        } catch (Exception ex) {
            LogManager.e(TAG, "Error in SaveDocumentToBD!", ex);
            return false;
        }
    }

    /**
     * Upserts one item's answer; for a field that needs photos, deletes every photo row of that
     * document and field, then recreates rows from the field's current photo list. When
     * updateDocument is true the document row is written as well.
     */
    public boolean saveDocumentAnswerToBD(FullDocument fullDocument, IQuestItem item, boolean updateDocument) {
        try {
            DatabaseHelper helper = DatabaseHelperFactory.GetHelper();
            Answer answer = item.getAnswerForBD();
            helper.getAnswerDAO().createOrUpdate(answer);

            //Сохраняем фото
            IField field = item.getField();
            if (field != null && field.isNeedPhoto()) {
                PhotoDAO photoDAO = helper.getPhotoDAO();

                // Deleting before recreating makes photos removed in the form disappear from the
                // database; since each row gets a new UUID, photo ids from an earlier save no
                // longer exist afterwards.
                photoDAO.deleteByFieldId(fullDocument.getDocument().getId(), field.getId());
                for (AddedPhoto ph : (List<AddedPhoto>) field.getPhotoList()) {
                    // A photo without a location is stored with latitude 180 and longitude 360
                    // instead of coordinates.
                    Photo photo = new Photo(UUID.randomUUID().toString(), fullDocument.getDocument().getOrderId(),
                            fullDocument.getDocument().getId(), field.getId(), ph.getPath(), ph.getMd5(),
                            ph.getLocation() == null ? 180 : ph.getLocation().getLatitude(),
                            ph.getLocation() == null ? 360 : ph.getLocation().getLongitude(),
                            ph.getDate());
                    photo.setSubmitQueueName(fullDocument.getDocument().getSubmitQueueName());
                    photo.setSubmitMessageKey(fullDocument.getDocument().getSubmitMessageKey());
                    photo.setTopCompanyId(fullDocument.getDocument().getTopCompanyId());
                    photoDAO.createOrUpdate(photo);
                }
            }
            if (updateDocument) {
                DocumentDAO docDAO = DatabaseHelperFactory.GetHelper().getDocumentDAO();

                docDAO.createOrUpdate(fullDocument.getDocument());
            }
            return true;

        } catch (Exception ex) {
            LogManager.e(TAG, "Error in SaveDocumentAnswerToBD!", ex);
            return false;
        }
    }

    /**
     * Removes an order's interrupted document: its answers, photo files and rows, audio file, and
     * finally the document row. Steps are not in a transaction, so an exception stops the rest
     * while already deleted rows stay deleted.
     */
    public void deleteInterruptedDocument(String orderId) {
        try {
            //delete interrupted document
            DocumentDAO docDAO = DatabaseHelperFactory.GetHelper().getDocumentDAO();
            AnswerDAO answerDAO = DatabaseHelperFactory.GetHelper().getAnswerDAO();
            PhotoDAO photoDAO = DatabaseHelperFactory.GetHelper().getPhotoDAO();
            Document interruptedDocument = docDAO.getInterruptedDocument(orderId);

            if (interruptedDocument != null) {
                //delete all interrupted document answers
                List<Answer> interruptedAnswerList = answerDAO.getAnswerForDocument(interruptedDocument.getId());
                for (Answer answer : interruptedAnswerList) {
                    answerDAO.delete(answer);
                }
                //delete all interrupted document photos
                List<Photo> interruptedPhoto = photoDAO.getByDocumentId(interruptedDocument.getId());
                for (Photo photo : interruptedPhoto) {
                    // A photo file that cannot be deleted is logged, but its row is still removed.
                    File photoFile = new File(photo.getPath());

                    if (photoFile.exists()) {
                        if (!photoFile.delete())
                            LogManager.writeLog(String.format("Can't delete photo file for interrupted document '%s' '%s'", interruptedDocument.getId(),
                                    photoFile.getAbsolutePath()));
                    }
                    photoDAO.delete(photo);
                }
                //delete interrupted document audio file if exists
                File audioFile = AudioEncoder.getAudioFile(interruptedDocument.getId());

                if (audioFile.exists()) {
                    if (!audioFile.delete()) {
                        LogManager.writeLog(String.format("Can't delete audio file for interrupted document '%s'", audioFile.getAbsolutePath()));
                    }
                }
                //delete interrupted document
                docDAO.delete(interruptedDocument);
            }
        } catch (Exception e) {
            LogManager.e(TAG, "Interrupted document delete error", e);
        }
    }

    /**
     * Instead of deleting, resumes the order's interrupted document through TemplateScreen and
     * saves it as incomplete; errors are only logged.
     */
    public void storeInterruptedDocument(String orderId) {
        try {
            DocumentDAO docDAO = DatabaseHelperFactory.GetHelper().getDocumentDAO();
            Document interruptedDocument = docDAO.getInterruptedDocument(orderId);

            if (interruptedDocument != null) {
                TemplateScreen.resumeInterruptedInterview(interruptedDocument.getId(), false).saveIncompleteDocument();
            }
        } catch (Exception e) {
            LogManager.e(TAG, "Interrupted document store incomplete error", e);
        }
    }

    /**
     * Counts a finished test interview for orders that require tests; an unknown order returns
     * quietly and orders with a required amount of 0 or less are left unchanged.
     */
    public void incrementRequiredTest(String orderId) {
        LogManager.d(TAG, "incrementRequiredTest " + orderId);
        Order order = TemplateScreen.GetOrder(orderId);
        if (order == null) return;
        if (order.getRequiredTestAmount() > 0) {
            try {
                DatabaseHelperFactory.GetHelper().getOrderDAO().incrementRequiredTestCount(orderId);
            } catch (Exception e) {
                LogManager.logError("SF_TemplateFinish", "Can't update order required test interview count", e);
            }
        }
    }

    /**
     * Renders the document as XML under a Form root: header values, extended information, audio,
     * locations, the fill log, the option log, audio cues, then PhotosTaken, Photos and Answers.
     * On success the string is stored with setXmlAnswers and true is returned; any exception is
     * logged, the stored XML is left unchanged and false is returned.
     */
    public Boolean AnswersToString(FullDocument fullDocument) {
        try {
            DocumentBuilder docBuilder;
            docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            org.w3c.dom.Document xmlDocument = docBuilder.newDocument();
            Element root = xmlDocument.createElement("Form");

            //Form ID
            Element el = xmlDocument.createElement("Id");
            el.appendChild(xmlDocument.createTextNode(fullDocument.getDocument().getId()));
            root.appendChild(el);

            //Form start date
            el = xmlDocument.createElement("DateStart");
            el.appendChild(xmlDocument.createTextNode(DateMethods.printDate(fullDocument.getDocument().getDateStart())));
            root.appendChild(el);

            //Form end date
            el = xmlDocument.createElement("DateEnd");
            el.appendChild(xmlDocument.createTextNode(DateMethods.printDate(fullDocument.getDocument().getEndDate())));
            root.appendChild(el);

            //Form template
            el = xmlDocument.createElement("TemplateId");
            el.appendChild(xmlDocument.createTextNode(fullDocument.getDocument().getTemplateId()));
            root.appendChild(el);

            //Incomplete
            el = xmlDocument.createElement("IsIncomplete");
            el.appendChild(xmlDocument.createTextNode(fullDocument.getDocument().getIsIncomplete() ? "true" : "false"));
            root.appendChild(el);

            //Screener
            boolean isScreener = !fullDocument.getDocument().isGood();
            el = xmlDocument.createElement("IsScreener");
            el.appendChild(xmlDocument.createTextNode(isScreener ? "true" : "false"));
            root.appendChild(el);

            //User Id
            el = xmlDocument.createElement("UserId");
            el.appendChild(xmlDocument.createTextNode(fullDocument.getForm().getFormUserId()));
            root.appendChild(el);

            //Order Id
            el = xmlDocument.createElement("OrderId");
            el.appendChild(xmlDocument.createTextNode(fullDocument.getDocument().getOrderId()));
            root.appendChild(el);

            //App version
            el = xmlDocument.createElement("AppVersion");
            el.appendChild(xmlDocument.createTextNode(BuildConfig.VERSION_NAME));
            root.appendChild(el);

            //Extended information
            el = xmlDocument.createElement("ExtendedInformation");
            // Extended information is split on ";\n"; lines wrapped in braces are collected into a
            // bracketed list for LocationDetails and the others are joined again. For "finish
            // location: none;\n{a};\n{b}" the result is ExtendedInformation "finish location:
            // none" and LocationDetails "[{a}, {b}]".
            String info = fullDocument.getDocument().getExtendedInformation();
            if (info != null && !info.isEmpty()) {
                StringBuilder extendedInfoSb = new StringBuilder();
                StringBuilder locationDetails = new StringBuilder();
                locationDetails.append("[");
                String[] lines = info.split(";\n");
                boolean nonFirst = false;

                for (String line : lines) {
                    if (!line.startsWith("{") || !line.endsWith("}")) {
                        if (extendedInfoSb.length() > 0) {
                            extendedInfoSb.append(";\n");
                        }

                        extendedInfoSb.append(line);

                    } else {
                        if (nonFirst) {
                            locationDetails.append(", ");
                        }

                        locationDetails.append(line);
                        nonFirst = true;
                    }
                }

                locationDetails.append("]");
                el.appendChild(xmlDocument.createTextNode(extendedInfoSb.toString()));

                //Location details
                Element locDetailElement = xmlDocument.createElement("LocationDetails");
                locDetailElement.appendChild(xmlDocument.createTextNode(locationDetails.toString()));
                root.appendChild(locDetailElement);

                LogManager.d("SF_LocationDetails", "LocationDetails: " + locationDetails.toString());
            } else {
                el.appendChild(xmlDocument.createTextNode(""));
            }

            root.appendChild(el);

            //Reporter Data
            el = xmlDocument.createElement("ReporterData");
            el.appendChild(xmlDocument.createTextNode(fullDocument.getDocument().getReporterData()));
            root.appendChild(el);

            //Should this document have associated audio file
            boolean shouldHaveAudio = !TextUtils.isEmpty(fullDocument.getDocument().getFieldsAudioTimeStamps());
            //Should have audio
            el = xmlDocument.createElement("ShouldHaveAudio");
            el.appendChild(xmlDocument.createTextNode(shouldHaveAudio ? "true" : "false"));
            root.appendChild(el);
            //Audio hash
            if (shouldHaveAudio) {
                AudioDAO audioDAO = DatabaseHelperFactory.GetHelper().getAudioDAO();
                Audio audioRecord = audioDAO.queryForId(fullDocument.getDocument().getId());
                if (audioRecord != null && !TextUtils.isEmpty(audioRecord.getHash())) {
                    el = xmlDocument.createElement("AudioFileHash");
                    el.appendChild(xmlDocument.createTextNode(audioRecord.getHash()));
                    root.appendChild(el);
                }
            }

            //IsTest
            el = xmlDocument.createElement("IsTest");
            el.appendChild(xmlDocument.createTextNode(fullDocument.getDocument().getTestProject() ? "true" : "false"));
            root.appendChild(el);
            //TimeZone
            el = xmlDocument.createElement("TimeZone");
            el.appendChild(xmlDocument.createTextNode(DateMethods.getTimeZoneString()));
            root.appendChild(el);
            //Mac signature
            el = xmlDocument.createElement("MacAddress");
            el.appendChild(xmlDocument.createTextNode(App.getMacSignature()));
            root.appendChild(el);

            // Survey point id
            String surveyPointID = fullDocument.getDocument().getSurveyPointID();
            // SurveyPointID is omitted entirely when the document has none.
            if (!TextUtils.isEmpty(surveyPointID)) {
                el = xmlDocument.createElement("SurveyPointID");
                el.appendChild(xmlDocument.createTextNode(surveyPointID));
                root.appendChild(el);
            }

            //Start location
            el = xmlDocument.createElement("StartLocation");

            Element locelement = xmlDocument.createElement("Longitude");
            locelement.appendChild(xmlDocument.createTextNode(LocationMethods.GetStringLongitude(fullDocument.getDocument().getStartLongitude())));
            el.appendChild(locelement);
            locelement = xmlDocument.createElement("Latitude");
            locelement.appendChild(xmlDocument.createTextNode(LocationMethods.GetStringLatitude(fullDocument.getDocument().getStartLatitude())));
            el.appendChild(locelement);
            root.appendChild(el);

            //Finish location
            el = xmlDocument.createElement("FinishLocation");

            Element locelement2 = xmlDocument.createElement("Longitude");
            locelement = xmlDocument.createElement("Latitude");
            locelement2.appendChild(xmlDocument.createTextNode(LocationMethods.GetStringLongitude(fullDocument.getDocument().getFinishLongitude())));
            locelement.appendChild(xmlDocument.createTextNode(LocationMethods.GetStringLatitude(fullDocument.getDocument().getFinishLatitude())));
            el.appendChild(locelement2);
            el.appendChild(locelement);
            root.appendChild(el);

            //Respondent search time
            if (fullDocument.getDocument().getRespondentSearchTime() > 0) {
                el = xmlDocument.createElement("RespondentSearchTime");
                el.appendChild(xmlDocument.createTextNode(String.valueOf(fullDocument.getDocument().getRespondentSearchTime())));
                root.appendChild(el);
            }

            //Fill log
            el = xmlDocument.createElement("FillLog");
            // Each ";" separated item must read "fieldId|start|end"; an item with fewer parts
            // throws and the whole XML fails. A cycle id like "Q5_A2_1|t1|t2" gives CycleIndex 1,
            // FieldId Q5, Start t1 and End t2, and only the index of the cycle is written.
            String[] logItems = fullDocument.getDocument().getFieldsTimeStampsSequence().split(";");
            for (String logItem : logItems) {
                if (!TextUtils.isEmpty(logItem)) {
                    Element cyrcle = xmlDocument.createElement("FieldLog");
                    String[] logParts = logItem.split("\\|");
                    String fieldId = logParts[0];

                    // A field id containing "_" must have at least three parts, otherwise indexing
                    // fieldInfo[2] throws.
                    if (fieldId.contains("_")) {
                        String[] fieldInfo = fieldId.split("_");

                        fieldId = fieldInfo[0];
                        String cyccleAnswerId = fieldInfo[1];
                        String cycleFakeAnsiwerIndex = fieldInfo[2];

                        Element cycleIndexEl = xmlDocument.createElement("CycleIndex");
                        cycleIndexEl.appendChild(xmlDocument.createTextNode(cycleFakeAnsiwerIndex));
                        cyrcle.appendChild(cycleIndexEl);
                    }

                    Element itemElement = xmlDocument.createElement("FieldId");
                    itemElement.appendChild(xmlDocument.createTextNode(fieldId));
                    Element startElement = xmlDocument.createElement("Start");
                    startElement.appendChild(xmlDocument.createTextNode(logParts[1]));
                    Element endElement = xmlDocument.createElement("End");
                    endElement.appendChild(xmlDocument.createTextNode(logParts[2]));
                    cyrcle.appendChild(itemElement);
                    cyrcle.appendChild(startElement);
                    cyrcle.appendChild(endElement);
                    el.appendChild(cyrcle);
                }
            }
            root.appendChild(el);

            //Fill option log
            el = xmlDocument.createElement("FillOptionLog");
            // The stored fill option log must be a JSON array of FillOptionLog objects; each
            // becomes a FieldOptionLog with its field id and a FieldOptions list.
            List<FillOptionLog> optionLogItems = (new Gson()).fromJson(fullDocument.getDocument().getFillOptionLog(), new TypeToken<List<FillOptionLog>>() {
            }.getType());
            for (FillOptionLog optionLogItem : optionLogItems) {
                Element fieldOptionLog = xmlDocument.createElement("FieldOptionLog");
                Element optionLogElement = xmlDocument.createElement("FieldOptions");

                String fieldId = optionLogItem.getFieldId();
                Element fieldIdElement = xmlDocument.createElement("FieldId");

                // Here a cycle id writes both CycleAnswerId and CycleIndex, unlike the fill log,
                // which writes only the index.
                if (fieldId.contains("_")) {
                    String[] fieldInfo = fieldId.split("_");
                    fieldId = fieldInfo[0];
                    String cyccleAnswerId = fieldInfo[1];
                    String cycleFakeAnsiwerIndex = fieldInfo[2];

                    Element cycleAnswerIdEl = xmlDocument.createElement("CycleAnswerId");
                    cycleAnswerIdEl.appendChild(xmlDocument.createTextNode(cyccleAnswerId));
                    fieldOptionLog.appendChild(cycleAnswerIdEl);
                    Element cycleFakeAnswerIndexEl = xmlDocument.createElement("CycleIndex");
                    cycleFakeAnswerIndexEl.appendChild(xmlDocument.createTextNode(cycleFakeAnsiwerIndex));
                    fieldOptionLog.appendChild(cycleFakeAnswerIndexEl);
                }

                fieldIdElement.appendChild(xmlDocument.createTextNode(fieldId));
                fieldOptionLog.appendChild(fieldIdElement);
                // FieldOptions is attached while still empty; DOM nodes are live, so options
                // appended to it in the loop below still end up in the output.
                fieldOptionLog.appendChild(optionLogElement);
                el.appendChild(fieldOptionLog);

                for (FieldOptionLog fieldOptionItem : optionLogItem.getOptionLog()) {
                    Element itemOptionElement = xmlDocument.createElement("FieldOption");
                    Element optionIdElement = xmlDocument.createElement("OptionId");
                    optionIdElement.appendChild(xmlDocument.createTextNode(fieldOptionItem.getOptionId()));
                    Element columnIdElement = xmlDocument.createElement("ColumnId");
                    columnIdElement.appendChild(xmlDocument.createTextNode(fieldOptionItem.getColumnId()));
                    Element seedElement = xmlDocument.createElement("DateTime");
                    // The option's seed value is written as the DateTime element.
                    seedElement.appendChild(xmlDocument.createTextNode(fieldOptionItem.getSeed()));
                    Element statusElement = xmlDocument.createElement("Status");
                    statusElement.appendChild(xmlDocument.createTextNode(Boolean.toString(fieldOptionItem.getStatus())));
                    itemOptionElement.appendChild(optionIdElement);
                    itemOptionElement.appendChild(columnIdElement);
                    itemOptionElement.appendChild(seedElement);
                    itemOptionElement.appendChild(statusElement);
                    optionLogElement.appendChild(itemOptionElement);
                }
            }
            root.appendChild(el);

            //Audio cues
            Map<String, List<String>> audioCues = new HashMap<>();
            String audioCuesLog = fullDocument.getDocument().getFieldsAudioTimeStamps();
            if (!TextUtils.isEmpty(audioCuesLog)) {
                for (String audioCue : audioCuesLog.split("\0")) {
                    String[] fieldCue = audioCue.split("\1");
                    if (audioCues.containsKey(fieldCue[0])) {
                        audioCues.get(fieldCue[0]).add(fieldCue[1]);
                    } else {
                        List<String> stamps = new ArrayList<>();
                        stamps.add(fieldCue[1]);
                        audioCues.put(fieldCue[0], stamps);
                    }
                }
            }

            el = xmlDocument.createElement("AudioCueLog");
            // The map is a HashMap, so the order of AudioCue elements across fields is not
            // defined; stamps within one field keep their recorded order.
            for (String fieldId : audioCues.keySet()) {
                Element audioCueElement = xmlDocument.createElement("AudioCue");
                String fieldName = fieldId;
                // Grouping uses the full id, so each cycle iteration of a field gets its own
                // AudioCue, marked only by CycleIndex.
                if (fieldId.contains("_")) {
                    String[] fieldInfo = fieldId.split("_");
                    fieldName = fieldInfo[0];
                    String cyccleAnswerId = fieldInfo[1];
                    String cycleFakeAnsiwerIndex = fieldInfo[2];

                    Element cycleFakeAnswerIndexEl = xmlDocument.createElement("CycleIndex");
                    cycleFakeAnswerIndexEl.appendChild(xmlDocument.createTextNode(cycleFakeAnsiwerIndex));
                    audioCueElement.appendChild(cycleFakeAnswerIndexEl);
                }
                Element fieldIdEl = xmlDocument.createElement("FieldId");
                fieldIdEl.appendChild(xmlDocument.createTextNode(fieldName));
                audioCueElement.appendChild(fieldIdEl);
                Element valuesEl = xmlDocument.createElement("Values");

                for (String value : audioCues.get(fieldId)) {
                    Element valElement = xmlDocument.createElement("Value");
                    valElement.appendChild(xmlDocument.createTextNode(value));
                    valuesEl.appendChild(valElement);
                }

                audioCueElement.appendChild(valuesEl);
                el.appendChild(audioCueElement);
            }
            root.appendChild(el);

            // The three containers are filled during the answer loop but appended to the root
            // after it, so they follow all header and log elements.
            Element xmlRoot = xmlDocument.createElement("Photos");

            Element photosTakenRoot = xmlDocument.createElement("PhotosTaken");
            Element answerRoot = xmlDocument.createElement("Answers");

            //Trying filling according to order in question set id string
            for (String curFieldID : fullDocument.getAnswerIdClearSequence()) {
                if (fullDocument.getAnswerMap().containsKey(curFieldID)) {
                    Answer curAnswer = fullDocument.getAnswerMap().get(curFieldID);
                    //Send Questions Answers
                    Element answerEl = xmlDocument.createElement("Answer");
                    el = xmlDocument.createElement("FieldId");
                    String curFieldId = curAnswer.getFieldId();
                    String cycleAnswerId = null;
                    String cycleFakeAnsiwerIndex = null;

                    // A cycle answer writes a Cycle element with AnswerId and Index before
                    // FieldId, and the base id is used to find the field in the form.
                    if (curFieldId.contains("_")) {
                        String[] fieldInfo = curFieldId.split("_");

                        curFieldId = fieldInfo[0];
                        cycleAnswerId = fieldInfo[1];
                        cycleFakeAnsiwerIndex = fieldInfo[2];

                        Element cycle = xmlDocument.createElement("Cycle");
                        answerEl.appendChild(cycle);
                        Element cycleAnswerIdEl = xmlDocument.createElement("AnswerId");
                        cycleAnswerIdEl.appendChild(xmlDocument.createTextNode(cycleAnswerId));
                        cycle.appendChild(cycleAnswerIdEl);

                        Element cycleFakeAnswerIndexEl = xmlDocument.createElement("Index");
                        cycleFakeAnswerIndexEl.appendChild(xmlDocument.createTextNode(cycleFakeAnsiwerIndex));
                        cycle.appendChild(cycleFakeAnswerIndexEl);
                    }

                    el.appendChild(xmlDocument.createTextNode(curFieldId));
                    answerEl.appendChild(el);

                    IField field = fullDocument.getForm().getField(curFieldId);

                    // Values are split on '\0'; an entry starting with '\1' splits into an empty
                    // part, an id and an optional text, giving a Value with the id and a Text
                    // attribute holding the text or an empty string, while any other non-empty
                    // entry becomes a plain Value.
                    if (field instanceof CheckField || field instanceof RelationField) {
                        el = xmlDocument.createElement("Values");
                        String[] values = curAnswer.getValue().split("\0");
                        for (String value : values) {
                            if (value.length() > 0 && value.charAt(0) == '\1') {
                                String[] parts = value.split("\1");
                                Element valElement = xmlDocument.createElement("Value");
                                valElement.setAttribute("Text", parts.length < 3 ? "" : parts[2]);
                                valElement.appendChild(xmlDocument.createTextNode(parts[1]));
                                el.appendChild(valElement);
                            } else if (value.length() > 0) {
                                Element valElement = xmlDocument.createElement("Value");

                                valElement.appendChild(xmlDocument.createTextNode(value));
                                el.appendChild(valElement);
                            }
                        }
                        answerEl.appendChild(el);
                    } else if (field instanceof NetField) {
                        el = xmlDocument.createElement("Net");
                        String[] lines = curAnswer.getValue().split("\1");
                        for (String line : lines) {
                            String[] cells = line.split("\0");
                            if (cells.length == 0) continue;

                            Element row = xmlDocument.createElement("Row");
                            row.setAttribute("ID", cells[0]);
                            for (int i = 1; i < cells.length; i++) {
                                String cell = cells[i];
                                String[] tokens = cell.split("\2");
                                Element column = xmlDocument.createElement("Column");
                                column.setAttribute("ID", tokens[0]);

                                if (tokens.length > 1)
                                    column.appendChild(xmlDocument.createTextNode(tokens[1]));

                                if (tokens.length < 3)
                                    row.appendChild(column);
                            }

                            if (row.hasChildNodes())
                                el.appendChild(row);
                        }
                        answerEl.appendChild(el);
                    } else if (field instanceof NumberField) {
                        String[] parts = curAnswer.getValue().split("\0");
                        for (String part : parts) {
                            Element valElement = xmlDocument.createElement("Number");
                            if (part.length() > 0 && part.charAt(0) == '\1') {
                                String[] subParts = part.split("\1");
                                valElement.appendChild(xmlDocument.createTextNode(subParts[1]));
                                valElement.setAttribute("Exact", subParts.length < 3 ? "" : subParts[2]);
                                valElement.setAttribute("RangeId", subParts.length < 4 ? "" : subParts[3]);
                            } else if (part.length() > 0) {
                                valElement.appendChild(xmlDocument.createTextNode(part));
                            }

                            answerEl.appendChild(valElement);
                        }
                    } else if (field instanceof RankField) {
                        // The rank answer is a JSON object of key to integer; each key becomes a
                        // Value whose Text attribute holds the integer, in HashMap iteration
                        // order.
                        Gson gson = new GsonBuilder().create();
                        String json = curAnswer.getValue();
                        HashMap<String, Integer> map = gson.fromJson(json, new TypeToken<HashMap<String, Integer>>() {
                        }.getType());
                        el = xmlDocument.createElement("Values");
                        for (String key : map.keySet()) {
                            Element valElement = xmlDocument.createElement("Value");
                            valElement.setAttribute("Text", map.get(key).toString());
                            valElement.appendChild(xmlDocument.createTextNode(key));
                            el.appendChild(valElement);
                        }
                        answerEl.appendChild(el);
                    } else {
                        el = xmlDocument.createElement("Value");
                        el.appendChild(xmlDocument.createTextNode(curAnswer.getValue()));
                        answerEl.appendChild(el);
                    }
                    answerRoot.appendChild(answerEl);
                    //PHOTOS
                    //Тут должны присоединиться все фото, если оно так задумано бизнесом
                    if (field.isNeedPhoto()) {
                        List<Photo> photoList = fullDocument.getPhotos(curFieldID);

                        Element fieldElement = xmlDocument.createElement("FieldId");
                        fieldElement.appendChild(xmlDocument.createTextNode(curFieldId));
                        Element number = xmlDocument.createElement("Amount");
                        number.appendChild(xmlDocument.createTextNode(String.valueOf(photoList.size())));

                        Element photoTakenItem = xmlDocument.createElement("PhotoTaken");
                        if (cycleFakeAnsiwerIndex != null) {
                            Element cycleEl = xmlDocument.createElement("CycleIndex");
                            cycleEl.appendChild(xmlDocument.createTextNode(cycleFakeAnsiwerIndex));
                            photoTakenItem.appendChild(cycleEl);
                        }
                        photoTakenItem.appendChild(fieldElement);
                        photoTakenItem.appendChild(number);
                        photosTakenRoot.appendChild(photoTakenItem);

                        for (Photo photoItem : photoList) {
                            Element photoElement = xmlDocument.createElement("Photo");

                            Element elem = xmlDocument.createElement("PhotoId");
                            elem.appendChild(xmlDocument.createTextNode(photoItem.getId()));
                            photoElement.appendChild(elem);
                            if (cycleFakeAnsiwerIndex != null) {
                                Element cycleEl = xmlDocument.createElement("CycleIndex");
                                cycleEl.appendChild(xmlDocument.createTextNode(cycleFakeAnsiwerIndex));
                                photoElement.appendChild(cycleEl);
                            }
                            elem = xmlDocument.createElement("FieldId");
                            elem.appendChild(xmlDocument.createTextNode(curFieldId));
                            photoElement.appendChild(elem);

                            elem = xmlDocument.createElement("Hash");
                            elem.appendChild(xmlDocument.createTextNode(photoItem.getHash()));
                            photoElement.appendChild(elem);

                            elem = xmlDocument.createElement("Latitude");
                            elem.appendChild(xmlDocument.createTextNode(LocationMethods.GetStringLatitude(photoItem.getLocationLat())));
                            photoElement.appendChild(elem);
                            elem = xmlDocument.createElement("Longitude");
                            elem.appendChild(xmlDocument.createTextNode(LocationMethods.GetStringLongitude(photoItem.getLocationLon())));
                            photoElement.appendChild(elem);

                            elem = xmlDocument.createElement("TakenDT");
                            // Photo dates are printed in UTC, while the document's start and end
                            // dates above use printDate.
                            elem.appendChild(xmlDocument.createTextNode(DateMethods.printUtcDate(photoItem.getDate())));
                            photoElement.appendChild(elem);

                            xmlRoot.appendChild(photoElement);
                        }
                    }
                }
            }
            //Вставляем и фото и ответы
            root.appendChild(photosTakenRoot);
            root.appendChild(xmlRoot);

            root.appendChild(answerRoot);
            xmlDocument.appendChild(root);

            String result = XmlMethods.DocumentToString(xmlDocument, false);
            fullDocument.setXmlAnswers(result);
            return true;
        } catch (Exception ex) {
            LogManager.writeLog(String.format("Building xml for form %s failed", fullDocument.getDocument().getId()), ex);
        }
        return false;
    }

    /**
     * Uploads an audio file under the "audio" kind. An unreadable file raises its not-found
     * counter, and once the counter has reached 3 the row is deleted instead; either way the error
     * is reported and the method returns. Starting from 0, three failed calls raise it to 1, 2 and
     * 3, and the fourth deletes the row.
     */
    public void SendAudio(Audio item, ResponseHandler rHandler) {
        try {
            UploadTools ut = UploadTools.getInstance();
            File fileTmp = new File(item.getFilePath());
            //Проверка на существоание файла
            if (!fileTmp.canRead()) {
                //Если файл не существует, то отправлять его никуда не нужно
                try {
                    AudioDAO audioDAO = DatabaseHelperFactory.GetHelper().getAudioDAO();
                    if (item.getFileNotFoundCounter() >= 3) {
                        //Если файл 3 раза не найден, снимаем пометку о готовности и удаляем запись из базы
                        item.setReadyForSending(false);
                        audioDAO.delete(item);

                        LogManager.writeLog(App.getInstance().getApplicationContext(), App.getAuth(),
                                String.format("Sound for order %s not found, remove from DB (path:'%s')", item.getOrderId(), item.getFilePath()));
                    } else {
                        //Локально записываем, что файл отсутствует
                        item.incrementFileNotFoundCounter();
                        audioDAO.update(item);
                    }
                } catch (Exception e) {
                    LogManager.e(TAG, "On audio send file not found handler error", e);
                }

                //Указываем на ошибку и уходим
                rHandler.sendError("can not read file " + fileTmp.getAbsolutePath());
                return;
            }

            // The hash is recomputed before each upload; a case-insensitive mismatch replaces the
            // stored hash in memory and in the database, so the uploaded file and its recorded
            // hash agree.
            String md5 = FileUtil.fileToMD5(fileTmp.getPath());

            if (!item.getHash().equalsIgnoreCase(md5)) {
                LogManager.writeLog(String.format("Audio for document %s has inconsistent hash (%s -> %s)", item.getId(), item.getHash(), md5));
                item.setHash(md5);

                DatabaseHelperFactory.GetHelper().getAudioDAO().setHash(item.getId(), md5);
            }

            ut.sendInfoToBLOB("audio", item.getId(), fileTmp, rHandler);
        } catch (Exception e2) {
            LogManager.e(TAG, "Audio sending error", e2);
            // Unlike SendPhoto, the full stack trace text is passed to the handler.
            rHandler.sendError(Log.getStackTraceString(e2));
        }
    }

    /**
     * Same missing-file counting as SendAudio, with photo rows, but without a hash check before
     * uploading under the "photo" kind; on an exception only its message, which may be null, is
     * sent to the handler.
     */
    public void SendPhoto(Photo item, ResponseHandler rHandler) {
        try {
            UploadTools ut = UploadTools.getInstance();
            File fileTmp = new File(item.getPath());

            //Проверка на существоание файла
            if (!fileTmp.canRead()) {
                //Если файл не существует, то отправлять его никуда не нужно
                try {
                    PhotoDAO photoDAO = DatabaseHelperFactory.GetHelper().getPhotoDAO();
                    if (item.getFileNotFoundCounter() >= 3) {
                        //Если файл 3 раза не найден, снимаем пометку о готовности и удаляем запись из базы
                        item.setReadyForSending(false);
                        photoDAO.delete(item);

                        LogManager.writeLog(App.getInstance().getApplicationContext(), App.getAuth(),
                                String.format("Photo for order %s not found, remove from DB (document:'%s')", item.getOrderId(), item.getDocumentId()));
                    } else {
                        //Локально записываем, что файл отсутствует
                        item.incrementFileNotFoundCounter();
                        photoDAO.update(item);
                    }
                } catch (Exception e) {
                    LogManager.e(TAG, "On audio send file not found handler error", e);
                }

                //Указываем на ошибку и уходим
                rHandler.sendError("can not read file " + fileTmp.getAbsolutePath());
                return;
            }

            ut.sendInfoToBLOB("photo", item.getId(), fileTmp, rHandler);
        } catch (Exception e2) {
            LogManager.e(TAG, "Audio sending error", e2);
            rHandler.sendError(e2.getMessage());
        }

    }

    //Помещает в документ квоты, которым соответствуют ответы
    private void prepareOldQuotas(FullDocument fullDocument) {
        // Only screener fields with quotas and a stored answer are considered; for a multi-value
        // answer each non-empty part overwrites the previous one, so the last part becomes the
        // field's answer.
        HashMap<String, String> answers = new HashMap<>();//<questionId, answerId> ответы на все вхождения
        Map<String, Answer> answerMap = fullDocument.getAnswerMap();
        for (IField field : fullDocument.getForm().getFormFields()) {
            if (!field.getIsScreener() || field.getQuotas().isEmpty())
                continue;

            if (!answerMap.containsKey(field.getId()))
                continue;

            if (field.getType().equals(FieldType.Check) || field.getType().equals(FieldType.Related)) {
                String answersAnswer = answerMap.get(field.getId()).getValue();
                String[] parts = answersAnswer.split("\0");
                for (String part : parts) {
                    if (part.length() > 0 && part.charAt(0) == '\1') {
                        String[] subparts = part.split("\1");
                        String id = subparts[1];
                        answers.put(field.getId(), id);
                    } else if (part.length() > 0) {
                        answers.put(field.getId(), part);
                    }
                }
            }
            if (field.getType().equals(FieldType.Number)) {
                String answersAnswer = answerMap.get(field.getId()).getValue();
                String[] parts = answersAnswer.split("\0");
                for (String part : parts) {
                    if (part.length() > 0 && part.charAt(0) == '\1') {
                        String[] subparts = part.split("\1");
                        // For number answers the RangeId part is used when present and the plain
                        // value otherwise, so quotas match on ranges when the field has them.
                        String id = subparts.length < 4 ? subparts[1] : subparts[3];
                        answers.put(field.getId(), id);
                    } else if (part.length() > 0) {
                        answers.put(field.getId(), part);
                    }
                }
            }
        }
        List<Quota> root = new ArrayList<>();
        List<QuotaTree> branches = new ArrayList<>();
        for (IField<?> field : fullDocument.getForm().getFormFields()) {
            for (Quota quota : field.getQuotas()) {
                // Every chosen answer id is removed from the quota's parent string by plain
                // substring replacement; parents "A1_B2" with answers A1 and B2 leave "_", which
                // makes the quota a root, while answer A1 alone leaves "_B2", which makes it a
                // branch.
                String parents = quota.getParentQuotaID();
                //Если есть подобраны ответы
                if (parents.length() > 0) {
                    //Очищаем все ответы
                    for (String answer : answers.values()) {
                        parents = parents.replace(answer, "");
                    }
                }
                //Если остались разделители, то это значит, что не все ответы выбраны
                if (TextUtils.isEmpty(parents.replace("_", ""))) {
                    root.add(quota);
                } else {
                    QuotaTree newTree = new QuotaTree();
                    newTree.quota = quota;
                    newTree.parentQuotas = parents;
                    branches.add(newTree);
                }
            }
        }

        //Проверяем все корни (со всеми родителями - выбранными ответами)
        while (!root.isEmpty()) {
            // Taking the first element makes this a first-in, first-out queue, so quotas are
            // checked level by level as their parents are resolved.
            Quota node = root.remove(0);
            //Смотрим, задавали ли мы на нее вопрос
            if (answers.containsKey(node.getFieldId())) {
                //задавали
                String answer = answers.get(node.getFieldId());
                //Если ответ на нее подходит, то проверяем ващную ветку
                if (node.isOptionValueContains(answer)) {
                    fullDocument.getQuotas().add(node.getId());
                    List<QuotaTree> removeTrees = new ArrayList<>();
                    for (QuotaTree tree : branches) {
                        String line = "";
                        // A branch is cleared by the answer itself first, and by the quota's fake
                        // answer id only when the answer is not in its parents; a branch with
                        // nothing left but "_" joins the queue.
                        if (tree.parentQuotas.contains(answer))
                            line = answer;
                        else if (tree.parentQuotas.contains(node.getFakeAnswerID()))
                            line = node.getFakeAnswerID();

                        if (line.equals(""))
                            continue;
                        //Если решение есть, то очищаем решение
                        tree.parentQuotas = tree.parentQuotas.replace(line, "");
                        //. И если надо проверить вложенные ветки, их в очередь
                        if (tree.parentQuotas.replace("_", "").equals("")) {
                            root.add(tree.quota);
                            removeTrees.add(tree);
                        }
                    }
                    // Cleared branches are removed after the loop, because removing them while
                    // iterating over branches would throw.
                    branches.removeAll(removeTrees);
                }
            }
        }
    }
}
