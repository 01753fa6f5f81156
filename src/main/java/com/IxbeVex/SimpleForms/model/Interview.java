/*
 * Runs one respondent session over a FullDocument's form, keeping a cursor, iterPointer, into the
 * form's field list. getQuest asks prepareQuest for the item at the cursor; prepareQuest may
 * instead skip a hidden field, expand a cycle into copied fields, or answer an easy or quota-tied
 * question itself, moving the cursor through nextButton and returning null so getQuest tries
 * again. nextButton validates the shown answer, applies finisher options, screener quota answers
 * and transitions, and moves the cursor. Built items live in allQuestItem with their visit order
 * in questOrder; condition checks read them and setNextQuestionTo rolls them back when the
 * respondent returns to an earlier question. Quota choices gathered in mapQuotasFill, option logs
 * and answers are written out by the save methods through FullDocumentManager.
 */
package com.IxbeVex.SimpleForms.model;

import android.location.Location;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.AttachmentDAO;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.db.SurveyPoint;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.form.BaseField;
import com.IxbeVex.SimpleForms.model.form.CheckField;
import com.IxbeVex.SimpleForms.model.form.Condition;
import com.IxbeVex.SimpleForms.model.form.DateField;
import com.IxbeVex.SimpleForms.model.form.Dependency;
import com.IxbeVex.SimpleForms.model.form.DictionarySetting;
import com.IxbeVex.SimpleForms.model.form.DigitalField;
import com.IxbeVex.SimpleForms.model.form.FieldType;
import com.IxbeVex.SimpleForms.model.form.Form;
import com.IxbeVex.SimpleForms.model.form.IActualQuotas;
import com.IxbeVex.SimpleForms.model.form.IDependency;
import com.IxbeVex.SimpleForms.model.form.IDictionary;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.IFieldJsonDeserializer;
import com.IxbeVex.SimpleForms.model.form.LabelField;
import com.IxbeVex.SimpleForms.model.form.LogicalValidation;
import com.IxbeVex.SimpleForms.model.form.NetField;
import com.IxbeVex.SimpleForms.model.form.NetFieldRow;
import com.IxbeVex.SimpleForms.model.form.NetFieldValue;
import com.IxbeVex.SimpleForms.model.form.NetFieldsColumnValue;
import com.IxbeVex.SimpleForms.model.form.NumberField;
import com.IxbeVex.SimpleForms.model.form.NumberFieldOption;
import com.IxbeVex.SimpleForms.model.form.Option;
import com.IxbeVex.SimpleForms.model.form.RankField;
import com.IxbeVex.SimpleForms.model.form.RankOption;
import com.IxbeVex.SimpleForms.model.form.RelationField;
import com.IxbeVex.SimpleForms.model.form.ScaleField;
import com.IxbeVex.SimpleForms.model.form.SectionField;
import com.IxbeVex.SimpleForms.model.form.ShowCondition;
import com.IxbeVex.SimpleForms.model.form.StartCycleField;
import com.IxbeVex.SimpleForms.model.form.TextBlock;
import com.IxbeVex.SimpleForms.model.form.TextField;
import com.IxbeVex.SimpleForms.model.form.Transition;
import com.IxbeVex.SimpleForms.model.parser.SurveyPointsHelper;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

public class Interview {

    /**
     * Shared generator for getRandomString and fillRandomAudio; being static, one sequence serves
     * every Interview instance.
     */
    public static Random random = new Random();
    public final String TAG = "SF_Interview";
    private FullDocument fullDocument;
    private boolean isKioskMode;
    /**
     * Id of the field whose answering time is being measured, with its start in the next field;
     * startRespondField writes the pair into the document when timing moves on, and a null id
     * means no measurement is running.
     */
    private String timeRecordFieldId;
    private Date timeRecordFieldStart;
    /**
     * Question items built so far, keyed by field id. Conditions, dependencies, dictionaries,
     * cycles and related questions read earlier answers from here, so a field that was never built
     * counts as unanswered; setNextQuestionTo removes items from the target onward.
     */
    private Map<String, IQuestItem> allQuestItem = new HashMap<String, IQuestItem>();
    /**
     * Answers saved from items removed by setNextQuestionTo. prepareQuest prefers them over the
     * document's stored answers, so going back and coming forward again rebuilds later items with
     * what the respondent had entered.
     */
    private Map<String, Answer> tempAnswers = new HashMap<String, Answer>();
    /**
     * Per-field history of option checks and unchecks. A field gets an entry only through
     * addOptionLog or restoreInterruptedFillLog; readers build a fresh, unstored log when none
     * exists.
     */
    private Map<String, FillOptionLog> optionLogMap = new HashMap<String, FillOptionLog>();
    /**
     * Visit order of built items: each entry pairs a field id with the cursor value at which it
     * was built, so setNextQuestionTo can put the cursor back on a chosen question and trim
     * everything after it.
     */
    private ArrayDeque<Map.Entry<String, /*QuestionID*/Integer /*FieldIndex*/>> questOrder = new ArrayDeque<Map.Entry<String, Integer>>();
    /**
     * Ids whose answers intermediateSave must write; it empties the set after each save.
     */
    private Set<String> changedQuestions = new HashSet<String>();
    /**
     * Null means the next getQuest must build a new item, and every cursor move in nextButton sets
     * it to null. currentField, by contrast, keeps the field last read at the cursor, which
     * nextButton's marker and validation branches rely on.
     */
    private IQuestItem currentQuestion = null;
    private IField currentField = null;
    private SurveyPoint surveyPoint;
    private int surveyPointQuotasFreeCellsCount;
    /**
     * Index into the form's field list: -1 before the intro text is passed, and any value at or
     * past questionSize leads to the closing text. Cycle expansion inserts fields after it, so
     * indexes at or below it stay valid.
     */
    private int iterPointer = -1;
    /**
     * True while the leading run of screener fields lasts; prepareQuest clears it at the first
     * field that is not a screener, and setNextQuestionTo sets it again when the respondent goes
     * back to a screener field.
     */
    private Boolean stillScreener = true;
    private AudioEncoder recordedAudio = null;
    private int countAudioRecorder = 0;
    private boolean existPhotoQuestions = false;
    private Boolean isTestMode = false;
    private Boolean isDemoMode = false;
    /**
     * One key per field with quotas, plus whatever selectSurveyPoint adds. A null value means no
     * quota cell is fixed for that field yet, which prepareQuest and fillQuotasMap treat as still
     * to be resolved.
     */
    private Map<String, Quota> mapQuotasFill = new HashMap<String, Quota>();
    /**
     * For a field whose matching quota was full and whose cell went to a flex quota instead, the
     * id of that full quota; saveDocument stores these ids as the document's flex quotas.
     */
    private Map<String /*FieldID*/, String /*QuotaID*/> mapFlexQuotas = new HashMap<String, String>();
    /**
     * Answer value each screener field with quotas gave, keyed by field id; fillQuotasMap matches
     * it against the field's quotas.
     */
    private Map<String, String> lstQuotasAnswers = new HashMap<String, String>();
    private SubstitutionManager SM = new SubstitutionManager();
    private String continuousMessage;
    private Boolean projectIsInTestMode = false;
    /**
     * Cached count for getLongestBranchLength; -1 forces a recount and is set again whenever cycle
     * expansion changes the field list.
     */
    private Integer longestBranchLength = -1;
    /**
     * Raised here only when prepareQuest answers a check, grid or ranking question on its own.
     */
    public int QuestionIndex = 1;
    public boolean advancedControlRequired = false;
    public boolean skipGreetingText = false;
    /**
     * Public switch for the auto-answer steps at the end of prepareQuest; while false, those steps
     * are skipped, and prepareQuest sets it back to true each time it reaches its end and returns
     * the built item.
     */
    public boolean autoFillEasyCheck = true;
    public boolean needExpandComments;
    public boolean wasUserInteraction = false;
    private boolean startNewOnTimeOut = true;
    private boolean respondLogEnabled;
    /**
     * Entries of the form questionId|attachmentUrl, taken from the document at construction;
     * setAttachmentAsViewed writes the whole list back.
     */
    private List<String> ViewedAttachments;
    /**
     * Cached size of the form's field list, used by getQuest and prepareQuest to detect the end;
     * refreshed after cycle expansion because the list changes length there.
     */
    private int questionSize;
    private boolean isContinuousOrder;
    private boolean isSharedOrder;
    private boolean finished;
    private int idleTime;


    private Interview() {
    }

    /**
     * Counts audio-recording fields, notes whether any field takes photos without painting, seeds
     * mapQuotasFill with a null slot per field that has quotas, and passes every digital field's
     * upper-cased question code to SM. A null or empty order id puts the session into demo mode.
     */
    public Interview(FullDocument fullDocument, boolean isTestMode) {
        this.respondLogEnabled = true;
        this.fullDocument = fullDocument;
        this.projectIsInTestMode = fullDocument.getDocument().getTestProject();
        // Demo mode makes intermediateSave and timerCurrentAnswerSave return true without writing
        // anything.
        if (fullDocument.getDocument().getOrderId() == null || fullDocument.getDocument().getOrderId().isEmpty()) {
            this.isDemoMode = true;
        }

        this.isTestMode = isTestMode;
        this.ViewedAttachments = fullDocument.getDocument().getViewedAttachments();
        questionSize = fullDocument.getForm().getFormFields().size();
        isContinuousOrder = false;
        for (IField field : fullDocument.getForm().getFormFields()) {
            if (field.getRecordAudio()) countAudioRecorder++;
            if (field.isNeedPhoto() && field.getUsePaint() == false)
                existPhotoQuestions = true;
            // The null slot marks a quota field as unresolved; prepareQuest's quota scan and
            // fillQuotasMap tell it apart from a filled Quota.
            if (!field.getQuotas().isEmpty()) mapQuotasFill.put(field.getId(), null);
            if (field.getType() == FieldType.Digital)
                SM.addDigitalQuestion(field.getQuestionCode().toUpperCase());
        }
    }

    /**
     * Same as the two-argument constructor, then records the kiosk flag returned by isKioskMode.
     */
    public Interview(FullDocument fullDocument, boolean isTestMode, boolean isKioskMode) {
        this(fullDocument, isTestMode);
        this.isKioskMode = isKioskMode;
    }


    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getTemplateName() {
        return this.fullDocument.getDocument().getTemplateName();
    }

    public String getName() {
        return this.fullDocument.getDocument().getName();
    }

    public String getDocumentId() {
        return this.fullDocument.getDocument().getId();
    }

    public Boolean isStoreIncomplete() {
        return fullDocument.isStoreIncomplete();
    }

    public String getOrderId() {
        return this.fullDocument.getDocument().getOrderId();
    }

    /**
     * Test runs and test projects report no audio questions whatever the count of audio fields.
     */
    public Boolean hasAudioQuestion() {
        return this.isTestMode || this.projectIsInTestMode ? false : this.countAudioRecorder > 0;
    }

    /**
     * Runs the text through SM with whatever question context the last build or nextButton left
     * set.
     */
    public String makeSubstitution(String value) {
        return SM.getText(value);
    }

    public int getAudioRecordCount() {
        return countAudioRecorder;
    }

    public boolean hasPhotoQuestion() {
        return existPhotoQuestions;
    }

    /**
     * Closes the timing of the previously timed field and starts timing the given one. Calling it
     * again for the field already being timed keeps the original start; passing null, or an item
     * without a field, records the running field and leaves nothing timed. Example: calls for A,
     * A, B, null record A once, from its first call to B's call, and then B once.
     */
    public void startRespondField(IQuestItem fieldQuestItem) {
        if (!respondLogEnabled)
            return;
        String fieldId = null;
        if (fieldQuestItem != null && fieldQuestItem.getField() != null)
            fieldId = fieldQuestItem.getField().getId();
        if (timeRecordFieldId != null && timeRecordFieldId.equals(fieldId))
            return;
        if (timeRecordFieldId != null)
            fullDocument.addFieldTimeStamp(this.timeRecordFieldId, timeRecordFieldStart, new Date());
        timeRecordFieldId = fieldId;
        timeRecordFieldStart = new Date();
    }

    /**
     * Counts the fields that are not section or cycle markers once, and caches the result until a
     * cycle expansion resets it to -1.
     */
    public int getLongestBranchLength() {
        if (longestBranchLength < 0) {
            longestBranchLength = 0;
            for (IField field : fullDocument.getForm().getFormFields()) {
                if (!field.getType().equals(FieldType.SectionStart)
                        && !field.getType().equals(FieldType.SectionEnd)
                        && !field.getType().equals(FieldType.CycleStart)
                        && !field.getType().equals(FieldType.CycleEnd)) {
                    longestBranchLength++;
                }
            }
        }
        return longestBranchLength;
    }

    /**
     * Returns the item under the cursor, building it when needed. prepareQuest returns null when
     * it skipped a field or answered one itself and moved the cursor, so it is called again until
     * it yields an item; at or past the end it yields the closing text, and the loop gives up only
     * once the cursor exceeds questionSize, in which case the result can be null.
     */
    public IQuestItem getQuest() {
        if (this.currentQuestion != null)
            return this.currentQuestion;
        else {
            while (prepareQuest() == null) {
                if (iterPointer <= questionSize)
                    continue;
                break;
            }
            return currentQuestion;
        }
    }

    /**
     * Builds the item for the field under the cursor, or returns null after moving the cursor when
     * that field is hidden, empty, a skipped marker, expanded into copies, or answered without the
     * respondent. Intro, screener and closing texts are CommentQuest or LastQuest items with fixed
     * ids and are not kept in allQuestItem. Every item handed back for display first goes through
     * populateQuestion for substitutions and option-log state.
     */
    private IQuestItem prepareQuest() {

        Document document = fullDocument.getDocument();
        Form form = fullDocument.getForm();

        if (this.currentQuestion != null)
            return this.currentQuestion;

        // Before the cursor's field is read again, the item built for currentField last time
        // passes its substitution values, taken together with its option log, to SM under its id,
        // question code and cycle id.
        if (currentField != null) {
            HashMap<String, String> macrosMap = new HashMap<String, String>();
            String questionId = currentField.getId();
            IQuestItem currentQuestItem = allQuestItem.get(questionId);
            if (currentQuestItem != null) {
                FillOptionLog optionlog = optionLogMap.get(questionId);
                if (optionlog == null)
                    optionlog = new FillOptionLog(questionId);
                currentQuestItem.populateSubstitutions(macrosMap, optionlog);
                SM.addQuestion(questionId, currentField.getQuestionCode(), currentField.getCycleId(), macrosMap);
            }

        }


        // Cleared here so the intro, screener and closing texts are substituted without any field
        // context.
        SM.setCurrentQuestion(null, null, null, null);

        // First call: either skip straight to the first field or show the intro text; nextButton
        // moves the cursor from -1 to 0 once that text is left.
        if (this.iterPointer == -1) {
            if (!form.TextIntro.show || skipGreetingText) {
                this.iterPointer = 0;
            } else {
                currentQuestion = new CommentQuest(form.TextIntro);
                ((CommentQuest) currentQuestion).id = "TextIntro";
                ((CommentQuest) currentQuestion).fontSize = form.TextIntroSize;
                return populateQuestion(currentQuestion, null);
            }
        }

        // Scans quota slots: the first null slot met (a quota field not resolved yet) sets
        // allQuotasComplete and stops the scan, while a filled slot whose TotalAmount is not above
        // its current amount marks the document over quota and sends the cursor to the end. Slots
        // after the first null one are not checked on this pass. Example: a slot holding a quota
        // with TotalAmount 10 and amount 10 gives 10 - 10 = 0, so the interview ends as over
        // quota.
        boolean allQuotasComplete = false;
        Iterator<Map.Entry<String, Quota>> it = mapQuotasFill.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Quota> pairs = it.next();
            Quota q = pairs.getValue();
            if (q == null) {
                allQuotasComplete = true;
                break;
            } else if ((q.TotalAmount - q.getAmount()) <= 0) {
                document.setIsOverQuote(true);
                iterPointer = questionSize;
            }
        }

        if (iterPointer < questionSize) {
            currentField = form.getFormFields().get(iterPointer);
        }

        // At the end the document is named after its template plus its creation time as HH:mm:ss,
        // and the closing text receives the survey point's free cells minus one for a counted
        // interview. Example: 5 free cells give 4 when the interview is neither over quota nor
        // screened out, and 5 otherwise. A quota slot still unresolved at this point marks the
        // document as screened out.
        if (iterPointer >= questionSize) {
            if (allQuotasComplete)
                document.setIsScreener(true);

            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            df.setLenient(false);
            document.setName(document.getTemplateName() + " " + df.format(document.getCreateDate()));

            int usedCell = 0;
            if (!document.getIsOverQuote() && !document.getIsScreener())
                usedCell = 1;
            LastQuest lastQuest = new LastQuest(document.getName());
            lastQuest.isOverQuote = document.getIsOverQuote();
            lastQuest.isScreener = document.getIsScreener();
            lastQuest.textBlock = form.TextOutro;
            lastQuest.documentId = document.getId();
            lastQuest.orderId = document.getOrderId();
            lastQuest.surveyPointId = document.getSurveyPointID();
            lastQuest.surveyPointQuotaAmount = surveyPointQuotasFreeCellsCount - usedCell;
            lastQuest.id = "TextOutro";
            lastQuest.fontSize = form.TextOutroSize;
            currentQuestion = lastQuest;
            return populateQuestion(currentQuestion, null);
        }

        // The screener phase ends at the first field that is not a screener field. If a quota slot
        // is still unresolved then, the document is marked screened out and the cursor jumps to
        // the end; returning null makes getQuest build the closing text. Otherwise the screener
        // text may be shown once: stillScreener is already false, and nextButton clears this
        // field-less item without moving the cursor, so the same field is read on the next call.
        if (stillScreener && (currentField == null || !currentField.getIsScreener())) {
            stillScreener = false;
            if (allQuotasComplete) {
                fullDocument.getDocument().setIsScreener(true);
                iterPointer = form.getFormFields().size();
                currentQuestion = null;
                return null;
            } else if (form.TextScreener.show && !skipGreetingText) {
                currentQuestion = new CommentQuest(form.TextScreener);
                ((CommentQuest) currentQuestion).setAnswer("Screener");
                ((CommentQuest) currentQuestion).id = "TextScreener";
                ((CommentQuest) currentQuestion).fontSize = form.TextScreenerSize;
                return populateQuestion(currentQuestion, null);
            }
        }


        IField field = currentField;

        // From here SM works in the context of this field's question code, cycle and section.
        SM.setCurrentQuestion(field.getQuestionCode(), null, field.getCycleId(), field.getSectionId());
        boolean isShow = field.isDefaultShow();

        // Show conditions are tried in ascending order and the first whose conditions all hold
        // decides; if none holds, the field's default visibility applies.
        List<ShowCondition> showConditionsList = field.getShowConditions();
        if (showConditionsList != null && showConditionsList.size() > 0) {

            Collections.sort(showConditionsList, new Comparator<ShowCondition>() {
                @Override
                public int compare(ShowCondition elem1, ShowCondition elem2) {
                    return Double.compare(elem1.getOrder(), elem2.getOrder());
                }
            });
            for (ShowCondition showCondition : showConditionsList) {
                if (isConditionsTrue(showCondition.getConditions())) {
                    isShow = showCondition.isShow();
                    break;
                }
            }


        }
        // A hidden field is left through nextButton(true), which skips validation and, for a
        // section or cycle start, the whole block, but still follows the field's transitions.
        if (!isShow) {
            nextButton(true);
            return null;
        }
        // Answer source: one kept by an earlier rollback wins; otherwise the document's stored
        // answer is used and its photos are added to the field's photo list.
        Answer answer = null;
        if (tempAnswers.containsKey(field.getId()))
            answer = tempAnswers.get(field.getId());
        else if (fullDocument.getAnswerMap().containsKey(field.getId())) {
            answer = fullDocument.getAnswerMap().get(field.getId());
            List<Photo> photos = fullDocument.getPhotos(field.getId());
            for (Photo item : photos)
                field.getPhotoList().add(AddedPhoto.convertFromPhoto(item));
        }


        // A cycle start rewrites the field list after the cursor. Everything up to the first
        // CycleEnd with an empty cycle id is removed, including copies made by an earlier pass, so
        // entering the cycle again starts over; one set of copies per iteration is then inserted
        // before that CycleEnd. The removal loop relies on such a CycleEnd existing further down
        // the list.
        if (field.getType() == FieldType.CycleStart) {
            // Copies are made by a JSON round trip through this Gson, so each iteration gets its
            // own field objects, transitions and conditions to rewrite.
            Gson gsonCycle = new GsonBuilder().registerTypeAdapter(IField.class, new IFieldJsonDeserializer())
                    .registerTypeAdapter(Attach.class, new Attach.VideoJsonDeserializer())
                    .create();

            StartCycleField startCycleField = (StartCycleField) field;

            IField nextField = form.getFormFields().get(iterPointer + 1);
            while (!(nextField.getType() == FieldType.CycleEnd && TextUtils.isEmpty(((BaseField) nextField).getCycleId()))) {
                form.getFormFields().remove(iterPointer + 1);
                nextField = form.getFormFields().get(iterPointer + 1);
            }

            form.clearFieldMap();
            longestBranchLength = -1;
            questionSize = form.getFormFields().size();
            // The count starts from the field's repeat setting; a related question, when one is
            // set, replaces it.
            int countFor = startCycleField.getCountRepeat();
            List<Option> optionsForCycle = new ArrayList<>();
            Map<String, String> substMap = new HashMap<>();
            if (!TextUtils.isEmpty(startCycleField.getRelatedId())) {
                IQuestItem relatedQuest = null;
                if (allQuestItem.containsKey(startCycleField.getRelatedId()))
                    relatedQuest = allQuestItem.get(startCycleField.getRelatedId());
                // With a related check question, one iteration is made per checked option, limited
                // to the related answers when any are listed; a related question that is missing
                // or unanswered gives zero iterations.
                if (relatedQuest != null && relatedQuest.isAnswered()) {
                    if (relatedQuest instanceof CheckQuest) {
                        List<Option> ansControl = (List<Option>) ((IAnswerControl) relatedQuest).getAnswer();
                        // Rebuilds the order in which options were checked from the option log: a
                        // check appends the option if absent and an uncheck removes it. Example:
                        // check B, check A, uncheck B, check B gives [A, B].
                        final List<String> optionOrder = new Stack<>();
                        FillOptionLog optionLog = optionLogMap.get(relatedQuest.getId());
                        if (optionLog == null)
                            optionLog = new FillOptionLog(relatedQuest.getId());

                        for (FieldOptionLog log : optionLog.getOptionLog()) {
                            if (log.getStatus()) {
                                if (!optionOrder.contains(log.getOptionId()))
                                    optionOrder.add(log.getOptionId());
                            } else {
                                optionOrder.remove(log.getOptionId());
                            }
                        }
                        boolean limitedChoice = !startCycleField.getRelatedAnswers().isEmpty();
                        for (Option item : ansControl) {
                            if (item.getChecked())
                                if (limitedChoice ? startCycleField.getRelatedAnswers().contains(item.getValue()) : true)
                                    optionsForCycle.add(item);
                        }


                        // Options are iterated in that checked order; an option missing from the
                        // log has index -1 and sorts first.
                        Collections.sort(optionsForCycle, new Comparator<Option>() {
                            @Override
                            public int compare(final Option object1, final Option object2) {
                                return Integer.valueOf(optionOrder.indexOf(object1.getValue())).compareTo(optionOrder.indexOf(object2.getValue()));
                            }
                        });
                        int countMacros = 1;

                        for (Option option : optionsForCycle) {
                            // Each iteration's option is exposed under four keys: "#" plus native
                            // name, the value, "_" plus value mapping to the native name, and its
                            // 1-based position. "Other" options use the typed text with "@"
                            // written as "&#64;".
                            String subst = option.getOther() ? option.getOtherValue().replaceAll("@", "&#64;") : option.getName();
                            substMap.put("#" + option.getNativeName(), subst);
                            substMap.put(option.getValue(), subst);
                            substMap.put("_" + option.getValue(), option.getNativeName());
                            substMap.put(String.valueOf(countMacros++), subst);
                        }
                        countFor = optionsForCycle.size();
                    } else if (relatedQuest instanceof DigitalQuest) {
                        countFor = 0;
                        try {
                            String inputAnswer = ((DigitalQuest) relatedQuest).getAnswer().replace(',', '.');
                            if (!TextUtils.isEmpty(inputAnswer)) {
                                countFor = new BigDecimal(inputAnswer).intValue();
                                substMap.put("origin", inputAnswer);
                            }
                        } catch (Exception e) {
                            LogManager.logError(TAG, "Cycle by digital question fail parse answer", e);
                        }
                    }
                } else {
                    countFor = 0;
                }
            }


            // Zero iterations leaves through nextButton(true), which jumps past the first
            // SectionEnd or empty-id CycleEnd after the cycle start.
            if (countFor == 0) {
                nextButton(true);
                return null;
            }

            // A positive repeat setting caps the count: 5 checked options with a setting of 3 give
            // 3 iterations.
            if (startCycleField.getCountRepeat() > 0 && startCycleField.getCountRepeat() < countFor)
                countFor = startCycleField.getCountRepeat();

            // The iteration count goes to SM as "text" under the cycle start's id, together with
            // the per-option keys built above.
            substMap.put("text", String.valueOf(countFor));
            SM.addQuestion(field.getId(), field.getId(), substMap);
            int indexChange = 1;
            int fieldCount = 1;
            // Insertion order depends on the repeat mode. In the default mode each copy goes right
            // after the previous one, so iterations follow one another as blocks. In mode 1
            // CycleEnd copies are skipped and copies are grouped per field: with fields A, B and
            // two iterations, A0 and B0 land at offsets 1 and 2, then A1 at 2 and B1 at 4, giving
            // A0 A1 B0 B1.
            for (int i = 0; i < countFor; i++) {

                // Iterations over checked options are tagged with the option's value and counted
                // iterations with an empty suffix; setCycleId also receives the iteration index.
                String cycleSuffix = "";
                if (!optionsForCycle.isEmpty())
                    cycleSuffix = optionsForCycle.get(i).getValue();

                for (IField cycleField : startCycleField.getCycleFields()) {

                    if (startCycleField.getModeRepeat() == 1 && cycleField.getType().equals(FieldType.CycleEnd))
                        continue;

                    IField<?> copyField = gsonCycle.fromJson(gsonCycle.toJson(cycleField), IField.class);
                    BaseField baseCopy = (BaseField) copyField;

                    baseCopy.setCycleId(cycleSuffix, i);
                    String cycleId = baseCopy.getCycleId();

                    // A reference to a field that has not been built yet is redirected to the copy
                    // in the same iteration by appending this copy's cycle id; a reference to a
                    // field already in allQuestItem keeps its id.
                    if (copyField.getType().equals(FieldType.Related)) {
                        RelationField relationField = (RelationField) copyField;
                        String relationsId = relationField.getRelationsId();
                        if (!allQuestItem.containsKey(relationsId)) {
                            relationField.setRelationsId(relationsId + cycleId);
                        }
                    }

                    // Dictionary sources follow the same rule as the related field id above.
                    if (copyField instanceof IDictionary) {
                        IDictionary dictionaryField = (IDictionary) copyField;
                        if (dictionaryField.hasDictionary()) {
                            for (DictionarySetting set : dictionaryField.getDictionarySettings()) {
                                if (!TextUtils.isEmpty(set.getDictionaryFieldID()) && !allQuestItem.containsKey(set.getDictionaryFieldID()))
                                    set.setDictionaryFieldID(set.getDictionaryFieldID() + cycleId);
                            }
                        }
                    }

                    // Dependency sources follow the same rule too.
                    if (copyField instanceof IDependency) {
                        IDependency dependencyField = (IDependency) copyField;
                        List<Dependency> depends = dependencyField.getDependencies();
                        if (depends != null) {
                            for (Dependency depend : depends) {
                                String dependId = depend.getDependentFieldID();
                                if (!allQuestItem.containsKey(dependId)) {
                                    depend.setDependentFieldID(dependId + cycleId);
                                }
                            }
                        }
                    }

                    for (Transition transition : copyField.getTransitions()) {
                        // A target gets the suffix only when it is a field of this cycle; a field
                        // outside, or an empty target (end of the interview), keeps its name.
                        for (IField inCycle : startCycleField.getCycleFields())
                            if (inCycle.getId().equals(transition.getTo()))
                                transition.setCycleId(cycleSuffix, i);
                        // Conditions of transitions, show conditions and validations are treated
                        // alike: only fields not yet built receive this iteration's cycle id.
                        for (Condition condition : transition.getFormConditions()) {
                            if (!allQuestItem.containsKey(condition.getFieldId())) {
                                condition.setCycleId(cycleSuffix, i);
                            }
                        }
                    }

                    for (ShowCondition showCondition : copyField.getShowConditions()) {
                        for (Condition condition : showCondition.getConditions()) {
                            if (!allQuestItem.containsKey(condition.getFieldId())) {
                                condition.setCycleId(cycleSuffix, i);
                            }
                        }
                    }

                    for (LogicalValidation validation : copyField.getLogicalValidations()) {
                        for (Condition condition : validation.getConditions()) {
                            if (!allQuestItem.containsKey(condition.getFieldId()))
                                condition.setCycleId(cycleSuffix, i);
                        }
                    }

                    // Insertion at offset indexChange past the cycle start keeps all copies before
                    // the template's closing CycleEnd.
                    form.getFormFields().add(iterPointer + indexChange, copyField);
                    indexChange += fieldCount;
                }

                if (startCycleField.getModeRepeat() == 1) {
                    fieldCount += 1;
                    indexChange = fieldCount;
                }
            }

            // The field map and cached counts are refreshed because the list has changed;
            // processing of the cycle start then continues below.
            form.clearFieldMap();
            longestBranchLength = -1;
            questionSize = form.getFormFields().size();
        }


        // A section start is shown as a comment item when marked for display, and returned without
        // being added to allQuestItem; otherwise the cursor steps inside the section and null
        // makes getQuest read the first field within it.
        if (field instanceof SectionField) {
            SectionField sectionField = (SectionField) field;

            if (sectionField.isNeedShow()) {
                TextBlock inner = new TextBlock();
                inner.text = field.getLabel();
                inner.richLabel = field.getRichLabel();
                inner.comment = field.getComment();
                inner.richComment = field.getRichComment();
                inner.show = sectionField.isNeedShow();
                CommentQuest commentQuest = new CommentQuest(inner);
                commentQuest.id = field.getId();
                commentQuest.setField(field);
                currentQuestion = commentQuest;
                return populateQuestion(currentQuestion, currentField);
            } else {
                iterPointer++;
                return null;
            }
        } else if (field instanceof LabelField) {
            TextBlock inner = new TextBlock();
            inner.text = field.getLabel();
            inner.richLabel = field.getRichLabel();
            inner.comment = field.getComment();
            inner.richComment = field.getRichComment();
            inner.show = true;
            CommentQuest commentQuest = new CommentQuest(inner, false);
            commentQuest.id = field.getId();
            commentQuest.setField(field);
            currentQuestion = commentQuest;
        } else if (field instanceof TextField) {
            currentQuestion = new TextQuest(answer, (TextField) field, document);
        } else if (field instanceof DateField) {
            currentQuestion = new DateQuest(answer, (DateField) field, document);
        } else if (field instanceof CheckField) {
            CheckField checkField = (CheckField) field;
            // Actual quotas are set on the field before the item is built from it.
            fillActualQuotas(checkField);
            // Variables used by the options are evaluated now against earlier answers, keyed by
            // variable id plus this copy's cycle id; ranking fields below key them by id alone.
            if (checkField.getUsedVariableIds() != null && !checkField.getUsedVariableIds().isEmpty()) {
                checkField.variableResults = new HashMap<>();
                for (String id : checkField.getUsedVariableIds())
                    checkField.variableResults.put(id + checkField.getCycleId(),
                            isConditionsTrue(form.getVariables().get(id).Conditions));
            }
            CheckQuest checkQuestion = new CheckQuest(answer, checkField, document);
            this.currentQuestion = checkQuestion;
            // Dictionary settings fill dictionaryPreCheck with link ids. The main setting, with an
            // empty source id, contributes all of this field's own options; any other setting
            // contributes the options of an earlier check question whose checked state equals its
            // pickedShow flag. A link id maps to true when any contributing setting has
            // pickedCheck. A setting whose source question was never built is not counted.
            if (checkField.hasDictionary()) {
                boolean dictionaryMode = checkField.getDictionaryMode();
                Map<String, Integer> checkedItemsAmount = new HashMap<String, Integer>();
                int allLinks = 0;
                for (DictionarySetting set : checkField.getDictionarySettings()) {
                    List<Option> options = null;
                    String settingId = set.getDictionaryFieldID();
                    boolean isMain = TextUtils.isEmpty(settingId);
                    boolean isCheked = set.isPickedShow();
                    if (isMain)
                        options = checkField.getOptions();
                    else {
                        CheckQuest text = (CheckQuest) allQuestItem.get(settingId);
                        if (text != null)
                            options = text.getVariants();
                    }
                    if (options != null) {
                        allLinks++;
                        for (Option op : options) {
                            if (isMain || op.getChecked() == isCheked) {
                                // Options without a link id take no part.
                                if (op.getLinkId().equals(""))
                                    continue;
                                if (!checkQuestion.dictionaryPreCheck.containsKey(op.getLinkId()))
                                    checkQuestion.dictionaryPreCheck.put(op.getLinkId(), set.isPickedCheck());
                                else {
                                    if (set.isPickedCheck()) {
                                        checkQuestion.dictionaryPreCheck.put(op.getLinkId(), true);
                                    }
                                }
                                if (!checkedItemsAmount.containsKey(op.getLinkId()))
                                    checkedItemsAmount.put(op.getLinkId(), 1);
                                else
                                    checkedItemsAmount.put(op.getLinkId(), checkedItemsAmount.get(op.getLinkId()) + 1);
                            }
                        }
                    }
                }
                // Without dictionary mode only link ids contributed by every counted setting
                // remain. Example: with two counted settings, an id seen by both (2) stays and an
                // id seen by one (1 < 2) is removed; in dictionary mode both stay.
                if (!dictionaryMode) {
                    for (Map.Entry<String, Integer> item : checkedItemsAmount.entrySet())
                        if (item.getValue() < allLinks)
                            checkQuestion.dictionaryPreCheck.remove(item.getKey());
                }
            }
            // dependencyFilter receives the show options of the dependencies active for the
            // current answers, plus every option value that no dependency lists at all.
            List<Dependency> dependency = checkField.getDependencies();
            if (dependency != null && !dependency.isEmpty()) {
                List<Dependency> activeDependencies = getActualDependencies(dependency);
                for (Dependency item : activeDependencies)
                    checkQuestion.dependencyFilter.addAll(item.getShowOptions());

                Set<String> allowedOptions = new HashSet<>();
                for (Dependency item : dependency)
                    allowedOptions.addAll(item.getShowOptions());
                for (Option op : checkField.getOptions()) {
                    if (!allowedOptions.contains(op.getValue()))
                        checkQuestion.dependencyFilter.add(op.getValue());
                }
            }
            // When the item reports its tied quota as answered it is not shown: it is registered,
            // timed, its checked options are logged, and the cursor moves on through
            // nextButton(false) with full validation and transitions.
            if (checkQuestion.getIsTiedQuotaAnswered()) {
                populateQuestion(this.currentQuestion, currentField);
                addQuestionToAnswered(currentField.getId(), this.currentQuestion);
                startRespondField(this.currentQuestion);
                List<Option> ansControl = (List<Option>) ((IAnswerControl) this.currentQuestion).getAnswer();
                for (Option o : ansControl)
                    if (o.getChecked()) {
                        this.addOptionLog(checkField.getId(), new FieldOptionLog(o.getValue(), null, true));
                    }
                nextButton(false);
                return null;
            }
        } else if (field instanceof ScaleField) {
            this.currentQuestion = new ScaleQuest(answer, (ScaleField) field, document);
        } else if (field instanceof RelationField) {
            // A related field becomes a CheckQuest built from the parent check question's answer
            // by createRelatedQuest.
            RelationField relationField = (RelationField) field;
            fillActualQuotas(relationField);
            CheckQuest parentRelation = (CheckQuest) allQuestItem.get(relationField.getRelationsId());
            CheckQuest checkQuestion = createRelatedQuest(answer, parentRelation, relationField);
            this.currentQuestion = checkQuestion;
            // With no options to offer, the item is substituted and nextButton(false) tries to
            // move on; the item is not put into allQuestItem, so later conditions on this field
            // fail.
            if (((CheckField) checkQuestion.getField()).getOptions().isEmpty()) {
                populateQuestion(this.currentQuestion, relationField);
                nextButton(false);
                return null;
            }
            if (checkQuestion.getIsTiedQuotaAnswered()) {
                addQuestionToAnswered(currentField.getId(), this.currentQuestion);
                startRespondField(this.currentQuestion);
                List<Option> ansControl = (List<Option>) ((IAnswerControl) this.currentQuestion).getAnswer();
                for (Option o : ansControl)
                    if (o.getChecked()) {
                        this.addOptionLog(relationField.getId(), new FieldOptionLog(o.getValue(), null, true));
                    }
                populateQuestion(this.currentQuestion, relationField);
                nextButton(false);
                return null;
            }
        } else if (field instanceof NetField) {
            // Grid dictionaries work like the check version, except that the main setting
            // contributes row link ids, each contributed link id goes into a set, and the
            // filtering step removes ids not shared by all counted settings.
            NetField netField = (NetField) field;
            NetQuest netQuestion = new NetQuest(answer, netField, document);
            if (netField.hasDictionary()) {
                boolean dictionaryMode = netField.getDictionaryMode();
                Map<String, Integer> checkedItemsAmount = new HashMap<String, Integer>();
                int allLinks = 0;
                for (DictionarySetting set : netField.getDictionarySettings()) {
                    List<String> options = null;
                    String settingId = set.getDictionaryFieldID();
                    boolean isMain = TextUtils.isEmpty(settingId);
                    boolean isCheked = set.isPickedShow();
                    if (isMain) {
                        List<NetFieldRow> rows = netField.getRows();
                        options = new ArrayList<>();
                        for (NetFieldRow op : rows) {
                            if (op.LinkId.equals(""))
                                continue;
                            options.add(op.LinkId);
                        }
                    } else {
                        IQuestItem text = allQuestItem.get(settingId);
                        if (text instanceof CheckQuest) {
                            List<Option> ansControl = ((CheckQuest) text).getVariants();
                            options = new ArrayList<>();
                            for (Option op : ansControl) {
                                if (op.getLinkId().equals(""))
                                    continue;
                                if (op.getChecked() == isCheked)
                                    options.add(op.getLinkId());
                            }
                        }
                    }
                    if (options != null) {
                        allLinks++;
                        for (String op : options) {
                            netQuestion.dictionaryPreCheck.add(op);
                            if (!checkedItemsAmount.containsKey(op))
                                checkedItemsAmount.put(op, 1);
                            else
                                checkedItemsAmount.put(op, checkedItemsAmount.get(op) + 1);
                        }
                    }
                }
                if (!dictionaryMode) {
                    for (Map.Entry<String, Integer> item : checkedItemsAmount.entrySet())
                        if (item.getValue() < allLinks)
                            netQuestion.dictionaryPreCheck.remove(item.getKey());
                }
            }
            // Grid dependencies are matched against row ids.
            List<Dependency> dependency = netField.getDependencies();
            if (dependency != null && !dependency.isEmpty()) {
                List<Dependency> activeDependencies = getActualDependencies(dependency);
                for (Dependency item : activeDependencies)
                    netQuestion.dependencyFilter.addAll(item.getShowOptions());

                Set<String> allowedOptions = new HashSet<>();
                for (Dependency item : dependency)
                    allowedOptions.addAll(item.getShowOptions());
                for (NetFieldRow op : netField.getRows()) {
                    if (!allowedOptions.contains(op.Id))
                        netQuestion.dependencyFilter.add(op.Id);
                }
            }
            this.currentQuestion = netQuestion;
        } else if (field instanceof NumberField) {
            // Number fields get actual quotas and dependency filtering by option value, and skip
            // the respondent when a tied quota answers them, as check fields do.
            NumberField numberField = (NumberField) field;
            fillActualQuotas(numberField);
            NumberQuest numberQuest = new NumberQuest(answer, numberField, document);
            this.currentQuestion = numberQuest;
            List<Dependency> dependency = numberField.getDependencies();
            if (dependency != null && !dependency.isEmpty()) {
                List<Dependency> activeDependencies = getActualDependencies(dependency);
                for (Dependency item : activeDependencies)
                    numberQuest.dependencyFilter.addAll(item.getShowOptions());

                Set<String> allowedOptions = new HashSet<>();
                for (Dependency item : dependency)
                    allowedOptions.addAll(item.getShowOptions());
                for (NumberFieldOption op : numberField.getOptions()) {
                    if (!allowedOptions.contains(op.value))
                        numberQuest.dependencyFilter.add(op.value);
                }
            }

            if (numberQuest.getIsTiedQuotaAnswered()) {
                populateQuestion(this.currentQuestion, currentField);
                addQuestionToAnswered(currentField.getId(), this.currentQuestion);
                startRespondField(this.currentQuestion);
                List<NumberFieldOption> ansControl = ((List<NumberFieldOption>) ((IAnswerControl) this.currentQuestion).getAnswer());
                for (NumberFieldOption o : ansControl)
                    if (o.isChecked) {
                        this.addOptionLog(field.getId(), new FieldOptionLog(o.value, null, true));
                    }
                nextButton(false);
                return null;
            }
        } else if (field instanceof DigitalField) {
            this.currentQuestion = new DigitalQuest(answer, (DigitalField) field, document);
        } else if (field instanceof RankField) {
            // Ranking fields evaluate variables, dictionaries and dependencies like check fields,
            // except that variable results are keyed by id alone and each contributed link id maps
            // to true.
            RankField rankField = (RankField) field;
            if (rankField.getUsedVariableIds() != null && !rankField.getUsedVariableIds().isEmpty()) {
                rankField.variableResults = new HashMap<>();
                for (String id : rankField.getUsedVariableIds())
                    rankField.variableResults.put(id,
                            isConditionsTrue(form.getVariables().get(id).Conditions));
            }
            RankQuest rankQuestion = new RankQuest(answer, rankField, document);
            this.currentQuestion = rankQuestion;
            if (rankField.hasDictionary()) {
                boolean dictionaryMode = rankField.getDictionaryMode();
                Map<String, Integer> checkedItemsAmount = new HashMap<String, Integer>();
                int allLinks = 0;
                for (DictionarySetting set : rankField.getDictionarySettings()) {
                    List<String> options = null;
                    String settingId = set.getDictionaryFieldID();
                    boolean isMain = TextUtils.isEmpty(settingId);
                    boolean isCheked = set.isPickedShow();
                    if (isMain) {
                        List<RankOption> rows = rankField.getOptions();
                        options = new ArrayList<>();
                        for (RankOption op : rows) {
                            if (op.getLinkId().equals(""))
                                continue;
                            options.add(op.getLinkId());
                        }
                    } else {
                        IQuestItem text = allQuestItem.get(settingId);
                        if (text instanceof CheckQuest) {
                            List<Option> ansControl = ((CheckQuest) text).getVariants();
                            options = new ArrayList<>();
                            for (Option op : ansControl) {
                                if (op.getLinkId().equals(""))
                                    continue;
                                if (op.getChecked() == isCheked)
                                    options.add(op.getLinkId());
                            }
                        }
                    }
                    if (options != null) {
                        allLinks++;
                        for (String op : options) {
                            rankQuestion.dictionaryPreCheck.put(op, true);
                            if (!checkedItemsAmount.containsKey(op))
                                checkedItemsAmount.put(op, 1);
                            else
                                checkedItemsAmount.put(op, checkedItemsAmount.get(op) + 1);
                        }
                    }
                }
                if (!dictionaryMode) {
                    for (Map.Entry<String, Integer> item : checkedItemsAmount.entrySet())
                        if (item.getValue() < allLinks)
                            rankQuestion.dictionaryPreCheck.remove(item.getKey());
                }
            }
            List<Dependency> dependency = rankField.getDependencies();
            if (dependency != null && !dependency.isEmpty()) {
                List<Dependency> activeDependencies = getActualDependencies(dependency);
                for (Dependency item : activeDependencies)
                    rankQuestion.dependencyFilter.addAll(item.getShowOptions());

                Set<String> allowedOptions = new HashSet<>();
                for (Dependency item : dependency)
                    allowedOptions.addAll(item.getShowOptions());
                for (RankOption op : rankField.getOptions()) {
                    if (!allowedOptions.contains(op.getValue()))
                        rankQuestion.dependencyFilter.add(op.getValue());
                }
            }
        }

        // Each remaining item is registered before substitution so that nextButton's validations
        // and later fields can find it.
        addQuestionToAnswered(currentField.getId(), this.currentQuestion);

        populateQuestion(this.currentQuestion, currentField);

        // A check question is answered without the respondent when it needs no photos, its minimum
        // equals the number of options it offers, and no option is an other or excluder option.
        // Example: minimum 3 with 3 options ticks all three, logs each newly checked one and moves
        // on.
        if (autoFillEasyCheck && this.currentQuestion.getField() instanceof CheckField) {
            CheckField checkField = (CheckField) this.currentQuestion.getField();
            List<Option> options = ((CheckQuest) this.currentQuestion).getVariants();
            boolean autoFill = checkField.getMinPhoto() == 0;
            if (autoFill && checkField.getMin() == options.size()) { //Автоматически выбираем все опции, если минимально необходимое кол-во ответов Мин
                for (Option o : options) { //Do not auto check if choice has option with extracted variant
                    if (o.getOther() || o.getIsExcluder()) {
                        autoFill = false;
                        break;
                    }
                }
                if (autoFill) {
                    startRespondField(this.currentQuestion);
                    for (Option o : options) {
                        if (!o.getChecked()) {
                            o.setChecked(true);
                            this.addOptionLog(checkField.getId(), new FieldOptionLog(o.getValue(), null, true));
                        }
                    }
                    ((CheckQuest) this.currentQuestion).setAnswer(options);
                    this.QuestionIndex++;
                    nextButton(false);
                    return null;
                }
            }
        }

        // A grid with no rows or no columns and no photo minimum is answered with an empty list
        // and left.
        if (autoFillEasyCheck && this.currentQuestion.getField() instanceof NetField) {
            NetQuest netQuestion = (NetQuest) this.currentQuestion;
            boolean autoFill = netQuestion.getColumns().isEmpty() || netQuestion.getRows().isEmpty();
            if (autoFill && this.currentQuestion.getField().getMinPhoto() == 0) {
                startRespondField(this.currentQuestion);
                ((NetQuest) this.currentQuestion).setAnswer(new ArrayList<NetFieldValue>());
                this.QuestionIndex++;
                nextButton(false);
                return null;
            }
        }

        //RankField is skipped if it has no variants and needs no photo
        if (autoFillEasyCheck && this.currentQuestion.getField() instanceof RankField) {
            // The ranking item is answered with an empty list and left, in the same way as the
            // grid above.
            RankQuest rankQuestion = (RankQuest) this.currentQuestion;
            boolean autoFill = rankQuestion.getVariants().isEmpty();
            if (autoFill && this.currentQuestion.getField().getMinPhoto() == 0) {
                startRespondField(this.currentQuestion);
                ((RankQuest) this.currentQuestion).setAnswer(new ArrayList<>());
                this.QuestionIndex++;
                nextButton(false);
                return null;
            }
        }

        // Reached only when the item is returned for display, so a false setting lasts until the
        // next item that gets this far.
        autoFillEasyCheck = true;

        return this.currentQuestion;
    }

    /**
     * Chooses which dependencies apply, given the answer of the field that the first dependency
     * watches; only that first dependency's field is read. Check and number answers become a list
     * of chosen values, and grid answers a map from row id to checked column ids.
     */
    private List<Dependency> getActualDependencies(List<Dependency> dependencies) {
        if (dependencies == null || dependencies.isEmpty())
            return new ArrayList<Dependency>();

        String depFId = dependencies.get(0).getDependentFieldID();
        IQuestItem dependentQuestion = allQuestItem.get(depFId);
        List<String> currentValue = new ArrayList<>();
        Map<String, List<String>> currentNetValue = new HashMap<>();
        if (dependentQuestion != null) {
            if (dependentQuestion instanceof CheckQuest) {
                List<Option> ansControl = (List<Option>) ((IAnswerControl) dependentQuestion).getAnswer();
                for (Option o : ansControl)
                    if (o.getChecked())
                        currentValue.add(o.getValue());
            } else if (dependentQuestion instanceof NumberQuest) {
                // An exact number entry contributes its exactRangeId rather than its own value.
                List<NumberFieldOption> ansControl = (List<NumberFieldOption>) ((IAnswerControl) dependentQuestion).getAnswer();
                for (NumberFieldOption o : ansControl)
                    if (o.isChecked) {
                        if (o.isExact)
                            currentValue.add(o.exactRangeId);
                        else
                            currentValue.add(o.value);
                    }
            } else if (dependentQuestion instanceof NetQuest) {
                List<NetFieldValue> ansControl = (List<NetFieldValue>) ((IAnswerControl) dependentQuestion).getAnswer();
                for (NetFieldValue val : ansControl) {
                    List<String> checkedVals = new ArrayList<>();
                    for (NetFieldsColumnValue col : val.columns) {
                        if (col.checked)
                            checkedVals.add(col.columnId);
                    }
                    if (!checkedVals.isEmpty())
                        currentNetValue.put(val.rowID, checkedVals);
                }
            }
        }

        // A grid with nothing checked activates no dependency, while any other source with nothing
        // chosen, or a source not built yet, activates all of them.
        if (dependentQuestion instanceof NetQuest && currentNetValue.isEmpty())
            return new ArrayList<Dependency>();
        if (currentNetValue.isEmpty() && currentValue.isEmpty())
            return new ArrayList<Dependency>(dependencies);

        //Для всех объектов Dependency кроме сетки проверяем по первому попавшему пересечению выбранным значениям текущего questItem
        //Тогда как для сетки необходимо отобрать конкретную ячейку

        List<Dependency> result = new ArrayList<Dependency>();
        // A grid dependency is active when any of its cells is checked. Any other dependency takes
        // the first chosen value it lists and removes it, so each chosen value activates at most
        // one dependency.
        for (Dependency dependecyItem : dependencies) {
            if ("net".equals(dependecyItem.getDependentFieldType())) {
                boolean activate = false;
                for (Dependency.DependentCell cell : dependecyItem.getDependentCells()) {
                    if (currentNetValue.containsKey(cell.rowId)) {
                        for (String col : cell.columnIds) {
                            if (currentNetValue.get(cell.rowId).contains(col)) {
                                result.add(dependecyItem);
                                activate = true;
                                break;
                            }
                        }
                    }
                    if (activate)
                        break;
                }
            } else {
                for (int b = 0; b < currentValue.size(); b++) {
                    if (dependecyItem.getDependentOptions().contains(currentValue.get(b))) {
                        result.add(dependecyItem);
                        currentValue.remove(b);
                        break;
                    }
                }
            }
        }

        // If some chosen value matched no dependency, all dependencies are returned. Example:
        // chosen [a, b] with dependencies listing {a} and {c}: the first takes a, b is left over,
        // so both dependencies are returned.
        if (!currentValue.isEmpty())
            return new ArrayList<>(dependencies);
        else
            return result;
    }

    /**
     * Stores the item, marks it for the next save and appends its visit with the current cursor;
     * building the same field again appends a second entry to questOrder.
     */
    private void addQuestionToAnswered(String questionId, IQuestItem currentQuestion) {
        allQuestItem.put(questionId, currentQuestion);
        changedQuestions.add(questionId);
        questOrder.add(new AbstractMap.SimpleEntry<String, Integer>(questionId, iterPointer));
    }

    /**
     * Tries to leave the current item and returns false to keep the respondent on it. Special
     * cases come first: the intro moves the cursor from -1 to 0, the closing text and the
     * field-less screener text only clear the item, a required unanswered question blocks, and
     * section or cycle markers either step inside or, with skipSection, jump past the block. For
     * other fields it validates unless skipSection is set, handles finisher options and screener
     * quota answers, resolves quotas, then follows the first matching transition or steps by one.
     */
    public boolean nextButton(boolean skipSection) {

        Form form = fullDocument.getForm();
        if (iterPointer == -1) {
            this.iterPointer = 0;
            this.currentQuestion = null;
            return true;
        } else if (iterPointer == form.getFormFields().size()) {
            this.currentQuestion = null;
            return true;
        } else if (currentQuestion instanceof CommentQuest && currentQuestion.getField() == null) {
            this.currentQuestion = null;
            return true;
        } else if (currentQuestion != null && currentQuestion.getField().getNotEmpty() && !currentQuestion.isAnswered()) {
            return false;
        } else if (currentField.getType() == FieldType.SectionStart || currentField.getType() == FieldType.CycleStart) {

            // Example: a section start at index 4 whose SectionEnd is at 9 moves the cursor to 5,
            // or to 10 with skipSection; with no closing marker found the jump goes to the end of
            // the list. Only a CycleEnd with an empty cycle id closes a block here.
            int plunge = this.iterPointer + 1;
            if (skipSection) {
                plunge = form.getFormFields().size();
                for (int i = this.iterPointer + 1; i < form.getFormFields().size(); i++) {
                    IField item = form.getFormFields().get(i);
                    FieldType t = item.getType();
                    if (t == FieldType.SectionEnd || (t == FieldType.CycleEnd && TextUtils.isEmpty(((BaseField) item).getCycleId()))) {
                        plunge = i + 1;
                        break;
                    }
                }
            }
            this.iterPointer = plunge;
            this.currentQuestion = null;
            return true;
        } else if (currentField.getType() == FieldType.SectionEnd || currentField.getType() == FieldType.CycleEnd) {
            this.iterPointer++;
            this.currentQuestion = null;
            return true;
        }

        // The substitution values of the item being left are handed to SM as the current
        // question's values before validations and transitions run.
        String currQuestionId = currentField.getId();
        FillOptionLog optLog = optionLogMap.get(currQuestionId);
        if (optLog == null)
            optLog = new FillOptionLog(currQuestionId);

        if (this.currentQuestion != null && this.currentField != null) {
            HashMap<String, String> macrosMap = new HashMap<String, String>();
            this.currentQuestion.populateSubstitutions(macrosMap, optLog);
            SM.setCurrentQuestion(currentField.getQuestionCode(), macrosMap, currentField.getCycleId(), currentField.getSectionId());
        }

        if (!skipSection) {
            // <editor-fold desc="Validation">

            List<LogicalValidation> validations = currentField.getLogicalValidations();
            // Validations are checked in ascending order and each one whose conditions hold
            // contributes its substituted error text; any error keeps the respondent on this
            // question.
            if (validations != null && !validations.isEmpty()) {
                List<String> errors = new ArrayList<String>();
                Collections.sort(validations, new Comparator<LogicalValidation>() {
                    @Override
                    public int compare(LogicalValidation object1, LogicalValidation object2) {
                        return new Integer(object1.getOrder()).compareTo(object2.getOrder());
                    }
                });
                for (LogicalValidation validation : validations) {
                    if (isConditionsTrue(validation.getConditions()))
                        errors.add(SM.getText(validation.getErrorText()));
                }
                if (!errors.isEmpty()) {
                    this.currentQuestion.setLogicalValidationErrors(errors);
                    return false;
                }
            }
            // </editor-fold>

            changedQuestions.add(currentField.getId());

            // A checked finisher option ends the current block: inside a section the cursor goes
            // past the next SectionEnd or CycleEnd of any cycle id, or to the end if none follows;
            // outside a section the interview ends, and a screener field also marks the document
            // screened out.
            if (currentQuestion != null) {
                if (currentField.getType() == FieldType.Check || currentField.getType() == FieldType.Related) {
                    Object answ = ((IAnswerControl) currentQuestion).getAnswer();
                    if (answ != null) {
                        List<Option> answList = (List<Option>) answ;
                        if (answList.size() > 0) {
                            for (Option optItem : answList) {
                                if (optItem.getChecked() && optItem.getIsFinisher()) {
                                    int i_n = form.getFormFields().size();
                                    if (!TextUtils.isEmpty(currentField.getSectionId())) {
                                        for (int i = iterPointer + 1; i < form.getFormFields().size(); i++)
                                            if (form.getFormFields().get(i).getType() == FieldType.SectionEnd || form.getFormFields().get(i).getType() == FieldType.CycleEnd) {
                                                i_n = i + 1;
                                                break;
                                            }
                                        this.iterPointer = i_n;
                                    } else {
                                        if (currentField.getIsScreener()) {
                                            fullDocument.getDocument().setIsScreener(true);
                                        }
                                        this.iterPointer = form.getFormFields().size();
                                    }
                                    this.currentQuestion = null;
                                    return true;
                                }
                                // Checked options of a screener field with quotas record their
                                // value for fillQuotasMap; with several checked, the last one in
                                // the list wins.
                                if (optItem.getChecked() && currentField.getIsScreener()) {
                                    if (!currentField.getQuotas().isEmpty()) {
                                        lstQuotasAnswers.put(currentField.getId(), optItem.getValue());
                                    }
                                }
                            }
                        }
                    }
                }
                // For number answers an exact entry is replaced by the range option whose value
                // equals its exactRangeId before the finisher and quota checks, so those checks
                // read the range option.
                if (currentField.getType() == FieldType.Number) {
                    List<NumberFieldOption> answList = (List<NumberFieldOption>) ((IAnswerControl) currentQuestion).getAnswer();
                    if (answList != null && answList.size() > 0) {
                        for (NumberFieldOption optItem : answList) {
                            if (optItem.isChecked) {
                                if (optItem.isExact)
                                    for (NumberFieldOption item : answList)
                                        if (item.value.equals(optItem.exactRangeId)) {
                                            optItem = item;
                                            break;
                                        }
                                if (optItem.isFinisher) {
                                    int i_n = form.getFormFields().size();
                                    if (!TextUtils.isEmpty(currentField.getSectionId())) {
                                        for (int i = iterPointer + 1; i < form.getFormFields().size(); i++)
                                            if (form.getFormFields().get(i).getType() == FieldType.SectionEnd || form.getFormFields().get(i).getType() == FieldType.CycleEnd) {
                                                i_n = i + 1;
                                                break;
                                            }
                                        this.iterPointer = i_n;
                                    } else {
                                        if (currentField.getIsScreener()) {
                                            fullDocument.getDocument().setIsScreener(true);
                                        }
                                        this.iterPointer = form.getFormFields().size();
                                    }

                                    this.currentQuestion = null;
                                    return true;
                                }
                                if (currentField.getIsScreener() && !currentField.getQuotas().isEmpty()) {

                                    String fieldId = optItem.isExact ? optItem.exactRangeId : optItem.value;
                                    lstQuotasAnswers.put(currentField.getId(), fieldId);
                                }
                            }
                        }
                    }
                }
            }

            // Once the document is over quota, transitions are skipped; when fillQuotasMap sets
            // that flag it also moves the cursor to the end.
            fillQuotasMap(currentField);
            if (fullDocument.getDocument().getIsOverQuote()) {
                return true;
            }

        }

        // <editor-fold desc="Transitions">

        List<Transition> transitions = currentField.getTransitions();
        // Transitions are tried in ascending order and the first whose conditions hold wins. An
        // empty target ends the interview; a target id not found in the list is passed over and
        // the next transition is tried. Without a matching transition the cursor steps to the next
        // field.
        if (transitions != null && transitions.size() > 0) {
            Collections.sort(transitions, new Comparator<Transition>() {
                @Override
                public int compare(Transition object1, Transition object2) {
                    return Double.compare(object1.getOrder(), object2.getOrder());
                }
            });
            for (Transition trans : transitions) {
                if (isConditionsTrue(trans.getFormConditions())) {
                    String newField = trans.getTo();
                    if (newField == null || newField.length() == 0) {
                        this.iterPointer = form.getFormFields().size();
                        this.currentQuestion = null;
                        return true;
                    } else {
                        for (int i = 0; i < form.getFormFields().size(); i++) {
                            if (form.getFormFields().get(i).getId().equals(newField)) {
                                this.iterPointer = i;
                                this.currentQuestion = null;
                                return true;
                            }
                        }
                    }
                }
            }
        }

        iterPointer++;
        this.currentQuestion = null;
        return true;

    }

    /**
     * True when every condition holds, including for an empty list. A condition on a field with no
     * built item fails. Scale, grid, digital, date and text answers are tested directly; check and
     * number answers, and scale or grid answers that failed their own test, go to counting chosen
     * values among the condition's values.
     */
    private Boolean isConditionsTrue(List<Condition> conditions) {
        for (Condition condition : conditions) {
            IQuestItem question = null;
            List<String> selected = new ArrayList<String>();
            for (IQuestItem iQuestItem : allQuestItem.values()) {
                if (iQuestItem.getField().getId().equals(condition.getFieldId())) {
                    question = iQuestItem;
                    break;
                }
            }

            if (question == null)
                return false;

            // true when the condition was already decided without counting selected values
            boolean mathematicFunction = false;
            if (question instanceof CheckQuest) {
                List<Option> answ = (List<Option>) ((IAnswerControl) question).getAnswer();
                for (Option op : answ) {
                    if (op.getChecked())
                        selected.add(op.getValue());
                }
            } else if (question instanceof NumberQuest) {
                List<NumberFieldOption> answ = (List<NumberFieldOption>) ((IAnswerControl) question).getAnswer();
                for (NumberFieldOption op : answ) {
                    if (op.isChecked) {
                        if (op.isExact)
                            selected.add(op.exactRangeId);
                        else
                            selected.add(op.value);
                    }
                }
            } else if (question instanceof ScaleQuest) {
                // A scale answer passes when it lies within any listed range, bounds included.
                // Otherwise it goes to the count test with nothing selected, which a negative
                // condition passes and a positive one passes only when 0 lies between its min and
                // max.
                Integer answ = ((ScaleQuest) question).getAnswer();
                boolean ok = false;
                for (Condition.Range range : condition.getRanges()) {
                    if (range.From <= answ && range.To >= answ) {
                        ok = true;
                        break;
                    }
                }
                if (ok) {
                    mathematicFunction = true;
                }
            } else if (question instanceof NetQuest) {
                // A grid counts checked cells found in the condition's row and column lists and
                // passes when the count lies between min and max inclusive.
                int count = 0;
                List<NetFieldValue> answ = ((NetQuest) question).getAnswer();
                for (NetFieldValue op : answ) {
                    Condition.NetCells cells = condition.getCells().get(op.rowID);
                    if (cells == null)
                        continue;
                    for (NetFieldsColumnValue col : op.columns) {
                        if (col.checked && cells.ColumnIDs.contains(col.columnId))
                            count++;
                    }
                }
                if (count >= condition.getMin() && count <= condition.getMax()) {
                    mathematicFunction = true;
                }
            } else if (question instanceof DigitalQuest) {
                // The compare value is substituted, commas become points, and everything but
                // digits, points, + - * / and parentheses is stripped before comparing; a negative
                // condition inverts the result. Example: "1,5 kg" becomes "1.5".
                String val = SM.getText(condition.getValueCompare(), true);
                val = val.replace(',', '.').replaceAll("[^.\\d\\+\\-\\*\\/()]", "");
                boolean result = ((DigitalQuest) question).CompareAnswer(condition.getTypeCompare(), val);
                if (condition.isNegative() ? result : !result) {
                    return false;
                }
                mathematicFunction = true;
            } else if (question instanceof DateQuest) {
                String val = SM.getText(condition.getValueCompare());
                boolean result = ((DateQuest) question).CompareAnswer(condition.getTypeCompare(), val);
                if (condition.isNegative() ? result : !result) {
                    return false;
                }
                mathematicFunction = true;
            } else if (question instanceof TextQuest) {
                String val = SM.getText(condition.getValueCompare());
                boolean result = ((TextQuest) question).CompareAnswer(condition.getTypeCompare(), val);
                if (condition.isNegative() ? result : !result) {
                    return false;
                }
                mathematicFunction = true;
            }

            // Counting test: a negative condition fails when any listed value is selected; a
            // positive one needs the number of matches between min and max. Example: values {a,
            // b}, selected [a, b, c], min 1 and max 1 give 2 matches and fail.
            if (!mathematicFunction) {
                int currentCount = checkContain(condition.getValues(), selected);
                if (condition.isNegative() && currentCount > 0 ||
                        !condition.isNegative() && (currentCount < condition.getMin() || currentCount > condition.getMax())) {
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Fixes the quota cell for a screener field from its recorded answer. A quota matching the
     * answer is stored in mapQuotasFill; if its TotalAmount is above its amount the search stops,
     * otherwise it goes on while remembering the last flex quota with room seen. A flex quota then
     * takes the slot when the match was full or nothing matched, noting the full match in
     * mapFlexQuotas; with no flex quota and no open match the interview ends as over quota.
     */
    private void fillQuotasMap(IField field) {
        if (!(field instanceof IActualQuotas))
            return;
        IActualQuotas selectedQuoteFields = (IActualQuotas) field;
        if (selectedQuoteFields.getActualQuotas().isEmpty())
            return;

        String answerAssignedToQuota = lstQuotasAnswers.get(field.getId());
        boolean allQuotasComplete = true;

        Quota quotaFlex = null;
        boolean quotaFound = false;

        for (Quota q : selectedQuoteFields.getActualQuotas()) {
            if (q.isOptionValueContains(answerAssignedToQuota)) {
                mapQuotasFill.put(field.getId(), q);
                if (q.TotalAmount - q.getAmount() > 0) {
                    quotaFound = true;
                    allQuotasComplete = false;
                    break;
                } else
                    quotaFound = true;
            }
            if (q.isFlex() && (q.TotalAmount - q.getAmount()) > 0) {
                quotaFlex = q;
            }
        }
        // Example: a matching quota with TotalAmount 10 and amount 10 plus a flex quota at 3 of 5
        // put the flex quota in the slot and the full quota's id into mapFlexQuotas.
        if (quotaFlex != null && (quotaFound && allQuotasComplete || !quotaFound)) {
            if (quotaFound)
                mapFlexQuotas.put(field.getId(), mapQuotasFill.get(field.getId()).getId());
            mapQuotasFill.put(field.getId(), quotaFlex);
        } else if (allQuotasComplete) {
            fullDocument.getDocument().setIsOverQuote(true);
            iterPointer = fullDocument.getForm().getFormFields().size();
            currentQuestion = null;
            return;//оверквота
        }

        // The survey point's quotas are passed the current slots whenever a point is selected.
        if (surveyPoint != null)
            SurveyPointsHelper.fillSurveyQuotas(surveyPoint, fullDocument.getQuotaMap(), mapQuotasFill);

        // Other quota fields that are still unresolved but already have a recorded answer are
        // re-filtered and resolved again, since the cell just chosen can change which of their
        // quotas pass filterWrongBruchQuotas.
        for (Map.Entry<String, Quota> item : mapQuotasFill.entrySet()) {
            if (item.getValue() == null) {
                if (lstQuotasAnswers.containsKey(item.getKey())) {
                    IField concreteField = fullDocument.getForm().getField(item.getKey());
                    fillActualQuotas((IActualQuotas) concreteField);
                    fillQuotasMap(concreteField);
                }
            }

        }
    }


    /**
     * Built items in visit order, as fillRandomAudio walks them.
     */
    public List<IQuestItem> getAnsweredQuestions() {
        List<IQuestItem> fieldsAnswers = new ArrayList<IQuestItem>();
        for (Map.Entry<String, Integer> entry : questOrder) {
            if (allQuestItem.containsKey(entry.getKey()))
                fieldsAnswers.add(allQuestItem.get(entry.getKey()));
        }
        return fieldsAnswers;

    }

    /**
     * Same as getAnsweredQuestions without the items a tied quota answered on its own.
     */
    public List<IQuestItem> getUserAnsweredQuestions() {
        List<IQuestItem> fieldsAnswers = new ArrayList<IQuestItem>();
        for (Map.Entry<String, Integer> entry : questOrder) {
            if (allQuestItem.containsKey(entry.getKey())) {
                IQuestItem q = allQuestItem.get(entry.getKey());
                if (!q.getIsTiedQuotaAnswered())
                    fieldsAnswers.add(allQuestItem.get(entry.getKey()));
            }
        }
        return fieldsAnswers;
    }

    /**
     * When no log exists a fresh one is returned without being stored, so changes to it are not
     * kept; addOptionLog is the way to record entries.
     */
    public FillOptionLog getOptionLog(String questionID) {
        if (optionLogMap.containsKey(questionID))
            return optionLogMap.get(questionID);
        else
            return new FillOptionLog(questionID);
    }

    /**
     * Creates and stores the field's log on first use, then hands the entry to
     * addOptionLogIfChanged.
     */
    public void addOptionLog(String questionID, FieldOptionLog newOptionLog) {
        FillOptionLog optionLog;
        if (!optionLogMap.containsKey(questionID)) {
            optionLog = new FillOptionLog(questionID);
            optionLogMap.put(questionID, optionLog);
        } else
            optionLog = optionLogMap.get(questionID);
        optionLog.addOptionLogIfChanged(newOptionLog);
    }

    /**
     * Rolls the interview back to an earlier question. From the target's entry in questOrder
     * onward, each visit loses its item, whose answer is kept in tempAnswers for rebuilding, its
     * quota answer and slot, any slot whose parent quota id contains the removed quota's fake
     * answer id, and its SM values. The cursor then returns to the index where the target was
     * built and questOrder is trimmed to before that entry; with repeated visits the latest one
     * sets the index. A target never visited changes nothing.
     */
    public void setNextQuestionTo(IQuestItem targetQuestion) {
        int newIterPointer = -1;
        for (Map.Entry<String, /*QuestionID*/Integer /*FieldIndex*/> item : questOrder) {
            if (item.getKey().equals(targetQuestion.getId())) {
                newIterPointer = item.getValue();
                // Going back to a screener field reopens the screener phase.
                if (targetQuestion.getField().getIsScreener() && !stillScreener)
                    stillScreener = true;
            }
            if (newIterPointer >= 0) {
                if (allQuestItem.containsKey(item.getKey())) {
                    IQuestItem q = allQuestItem.remove(item.getKey());
                    changedQuestions.add(item.getKey());
                    tempAnswers.put(item.getKey(), q.getAnswerForBD());
                }
                if (lstQuotasAnswers.containsKey(item.getKey())) {
                    lstQuotasAnswers.remove(item.getKey());
                    Quota quota = mapQuotasFill.get(item.getKey());
                    if (quota != null) {
                        mapQuotasFill.put(item.getKey(), null);
                        mapFlexQuotas.remove(item.getKey());
                        for (Map.Entry<String, Quota> check : mapQuotasFill.entrySet()) {
                            if (check.getValue() != null && check.getValue().getParentQuotaID().contains(quota.getFakeAnswerID())) {
                                mapQuotasFill.put(check.getKey(), null);
                                mapFlexQuotas.remove(check.getKey());
                            }
                        }
                    }
                }
                SM.removeQuestion(item.getKey());
            }
        }
        if (newIterPointer >= 0) {
            iterPointer = newIterPointer;
            currentQuestion = null;
            Map.Entry<String, Integer> last;
            do {
                last = questOrder.pollLast();
            } while (last != null && !targetQuestion.getId().equals(last.getKey()));
        }
    }

    /**
     * Counts matching pairs, so duplicates count more than once: checked [a, a] with inner [a]
     * gives 2.
     */
    public static int checkContain(List<String> checked, List<String> inner) {
        int count = 0;
        for (String innerItem : inner) {
            for (String checkItem : checked)
                if (checkItem.equals(innerItem))
                    count++;
        }
        return count;
    }

    public IQuestItem getCurrentQuestion() {
        return currentQuestion;
    }

    /**
     * Stores the new size for this field in the order's database record, then applies it to the
     * field and, for the intro, screener and closing texts, to the form's own size; a database
     * error is printed and the in-memory update still happens.
     */
    public void updateCurrentQuestionFontSize(Integer fontSize) {
        String fieldId = currentQuestion.getId();
        try {
            DatabaseHelperFactory.GetHelper().getOrderDAO().updateFieldFontSize(fullDocument.getDocument().getOrderId(), fieldId, fontSize);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (currentQuestion.getField() instanceof BaseField) {
            ((BaseField) currentQuestion.getField()).setFontSize(fontSize);
        }

        if (currentQuestion instanceof CommentQuest) {
            ((CommentQuest) currentQuestion).fontSize = fontSize;
            if (fieldId.equals("TextIntro"))
                fullDocument.getForm().TextIntroSize = fontSize;
            if (fieldId.equals("TextScreener"))
                fullDocument.getForm().TextScreenerSize = fontSize;

        }
        if (currentQuestion instanceof LastQuest) {
            ((LastQuest) currentQuestion).fontSize = fontSize;
            if (fieldId.equals("TextOutro"))
                fullDocument.getForm().TextOutroSize = fontSize;
        }
    }

    /**
     * Sets every size back to -1 in the database and in memory; each form field is cast to
     * BaseField here.
     */
    public void clearQuestionsFontSize() {
        try {
            DatabaseHelperFactory.GetHelper().getOrderDAO().clearFontSizes(fullDocument.getDocument().getOrderId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        fullDocument.getForm().TextIntroSize = -1;
        fullDocument.getForm().TextScreenerSize = -1;
        fullDocument.getForm().TextOutroSize = -1;
        for (IField item : fullDocument.getForm().getFormFields()) {
            ((BaseField) item).setFontSize(-1);
        }
    }

    /**
     * Writes the answers changed since the last save. Test and demo sessions report success
     * without writing. Option logs and, while the recorder can record, audio timestamps are copied
     * into the document first; changedQuestions is emptied whatever the save returns.
     */
    public boolean intermediateSave() {
        if (this.isTestMode || this.isDemoMode) return true;
        fullDocument.fillOptionsLog(optionLogMap);
        Document doc = fullDocument.getDocument();
        if (AudioEncoder.getAudioRecorder().canRecordNow())
            doc.setFieldsAudioTimeStamps(AudioEncoder.getAudioRecorder().getDocumentAudioTimeStamps());
        boolean finished = FullDocumentManager.getInstance().SaveAnswersToBD(this.fullDocument, changedQuestions, allQuestItem);
        changedQuestions.clear();
        return finished;
    }

    /**
     * Saves only the current item. The closing text skips refreshing audio timestamps and option
     * logs; with no current item nothing is written and true is returned.
     */
    public boolean timerCurrentAnswerSave() {
        if (this.isTestMode || this.isDemoMode) return true;
        boolean finished = true;

        if (!(currentQuestion instanceof LastQuest)) {
            if (AudioEncoder.getAudioRecorder().canRecordNow())
                fullDocument.getDocument().setFieldsAudioTimeStamps(AudioEncoder.getAudioRecorder().getDocumentAudioTimeStamps());
            fullDocument.fillOptionsLog(optionLogMap);
        }

        if (currentQuestion != null)
            finished = FullDocumentManager.getInstance().saveDocumentAnswerToBD(this.fullDocument, currentQuestion, true);

        return finished;
    }

    /**
     * Final save: the document is first given send status -1 in the database and in memory, a
     * failure there being logged without stopping the save. The audio recorder is pushed and its
     * result passed along, quota ids come from the filled slots, flex ids from mapFlexQuotas, and
     * the free-cell count from the selected survey point.
     */
    public Boolean saveDocument() {
        try {
            DatabaseHelperFactory.GetHelper().getDocumentDAO().setSendStatus(fullDocument.getDocument().getId(), -1);
            fullDocument.getDocument().setCurrentSendStatus(-1);
        } catch (Exception e) {
            LogManager.logError(TAG, "Fail set document status 'on saving'", e);
        }

        recordedAudio = AudioEncoder.pushAudioRecorder();

        fullDocument.getQuotas().clear();
        fullDocument.getFlexQuotas().clear();
        for (Quota item : mapQuotasFill.values()) {
            if (item == null)
                continue;
            fullDocument.getQuotas().add(item.getId());
        }
        fullDocument.getFlexQuotas().addAll(mapFlexQuotas.values());

        fullDocument.fillOptionsLog(optionLogMap);

        fullDocument.setSurveyPointFreeCellsAmount(surveyPointQuotasFreeCellsCount);


        return FullDocumentManager.getInstance().SaveFullDocumentToBD(fullDocument, allQuestItem, recordedAudio);
    }

/**
 * Builds the check question offered for a related field. With the parent item built, it takes the
 * parent's options whose checked state equals the field's showPicked flag; a checked other option
 * with text is named by that text with @ written as &#64;, and other options by the parent field's
 * option of the same value. Without a parent item, only the show-unpicked setting yields options:
 * all of the parent field's form options. The related field's own options follow.
 */
public CheckQuest createRelatedQuest(Answer answer, CheckQuest parentRelation, RelationField relationField) {
	
	List<Option> resultOptions = new ArrayList<Option>();
    if (parentRelation != null) {

        List<Option> prevOptions = parentRelation.getAnswer();
        boolean picked = relationField.isShowPickedParentOptions();

        for (Option op : prevOptions) {
            if (picked == op.getChecked()) {
                
                Option newO = null;
                
                if(op.getOther() && op.getOtherValue().length()>0 && picked)
                {
                    newO =new Option(op.getOtherValue().replaceAll("@", "&#64;" ), op.getValue(), false, op.getIsFinisher(), op.getIsExcluder());
                }
                else
                {
	                List<Option> parentOptions = ((CheckField) parentRelation.getField()).getOptions();
	                for (Option opToCompare : parentOptions) {
	                    if (opToCompare.getValue().equals(op.getValue())) {
	                        newO = new Option(opToCompare.getName(), op.getValue(), false, op.getIsFinisher(), op.getIsExcluder());
	                        break;
	                    }
	                }
                }

                
                // The new option starts unchecked and takes over the display, variable and
                // other-input settings of the parent's answer option.
                if (newO != null) {
                	newO.setNativeName(op.getNativeName());
                    newO.setImages(op.getImages());
                    newO.setShowRespondent(op.isShowRespondent());
                    newO.setShowVariableId(op.getShowVariableId());
                    newO.setHideVariableId(op.getHideVariableId());
                    newO.setOtherNumber(op.isOtherNumber());
                    newO.setOtherMin(op.getOtherMin());
                    newO.setOtherMax(op.getOtherMax());
                	
                    resultOptions.add(newO);
                }
            }
        }
    } else {
        if (!relationField.isShowPickedParentOptions()) {
                List<Option> defaultOptions = ((CheckField) fullDocument.getForm().getField(relationField.getRelationsId())).getOptions();
                resultOptions.addAll(defaultOptions);
        }
    }
    resultOptions.addAll(relationField.getOptions());

    Integer min = relationField.getMin();
    // A max of 0 means all options: 3 parent options plus 1 own option give a max of 4.
    Integer max = relationField.getMax().intValue() == 0 ? resultOptions.size() : relationField.getMax();


    // The related field's settings are copied onto a new CheckField so the rest of the code can
    // treat it as a plain check question.
    CheckField checkField = new CheckField(relationField.getId(), relationField.getLabel(),
            relationField.getNotEmpty(),
            relationField.getType(), relationField.getComment(), relationField.getRecordAudio(),
            min, max, resultOptions, relationField.getTransitions());


    checkField.ImageUrl = relationField.ImageUrl;
    checkField.setImages(relationField.getImages());
    checkField.setAudios(relationField.getAudios());
    checkField.setVideos(relationField.getVideos());
    checkField.isScreener = relationField.isScreener;
    checkField.HiddenAudio = relationField.HiddenAudio;
    checkField.QuestionCode = relationField.QuestionCode;
    checkField.setFontSize(relationField.getFontSize());
    checkField.setQuotas(relationField.getQuotas());
    checkField.setHideZeroQuoted(relationField.getHideZeroQuoted());
    checkField.QuotaNativeName = relationField.getQuotaNativeName();
    checkField.needPhoto = relationField.isNeedPhoto();
    checkField.minPhoto = relationField.minPhoto;
    checkField.maxPhoto = relationField.maxPhoto;
    checkField.usePaint = relationField.usePaint;
    checkField.setDefaultShow(relationField.isDefaultShow());
    checkField.setRichLabel(relationField.getRichLabel());
    checkField.setRichComment(relationField.getRichComment());
    checkField.setSectionId(relationField.getSectionId());
    checkField.setIsLocked(relationField.getIsLocked());
    
    checkField.setHtmlViewURL(relationField.getHtmlViewURL());
    checkField.setMediaURLs(relationField.getMediaURLs());
    checkField.setShowConditions(relationField.getShowConditions());
    checkField.setLogicalValidations(relationField.getLogicalValidations());
    checkField.setMediaViewRequired(relationField.isMediaViewRequired());
    
    // Quotas copied from the related field are filtered against the current slots as for a real
    // check field.
    fillActualQuotas(checkField);
    return new CheckQuest(answer, checkField, fullDocument.getDocument());
}

    /**
     * Only fields with a slot in mapQuotasFill get their quotas, filtered by
     * filterWrongBruchQuotas; others get an empty list, which makes fillQuotasMap ignore them.
     */
    private void fillActualQuotas(IActualQuotas concreteField) {
        if (!(concreteField instanceof IField))
            return;
        List<Quota> actualQuotas = new ArrayList<Quota>();
        if (mapQuotasFill.containsKey(((IField) concreteField).getId())) {
            actualQuotas = filterWrongBruchQuotas(mapQuotasFill, ((BaseField) concreteField).getQuotas());
        }
        concreteField.setActualQuotas(actualQuotas);
    }

    public Boolean getTestMode() {
        return isTestMode;
    }

    public Boolean getProjectIsInTestMode() {
        return projectIsInTestMode;
    }

    public void setRespondLogEnabled(boolean respondLogEnabled) {
        this.respondLogEnabled = respondLogEnabled;
    }

    /**
     * Picks a random position in the randomSource string resource, moves to the next space,
     * retrying until one is found, and returns the text after it up to the third space that
     * follows. Example: in "x one two three four" with the space after x chosen, the result is
     * "one two three". The resource must contain a space for the retry loop to end.
     */
    public static String getRandomString() {
        String text = App.getInstance().getString(R.string.randomSource);
        int len = text.length();
        int sharp = -1;
        while (sharp < 0)
            sharp = text.indexOf(" ", random.nextInt(len));

        int lastSpace = sharp;
        for (int i = 0; i < 3; i++) {
            lastSpace = text.indexOf(" ", lastSpace + 1);
        }
        if (lastSpace < sharp)
            lastSpace = len;

        return text.substring(sharp + 1, lastSpace);
    }

    /**
     * Fakes an audio track: each answered field that records audio gets a timestamp, starting at 0
     * and each later one a random 3000 to 7999 after the previous, and the recorder then writes a
     * file of the total length with those marks. Example: three such fields might get 0, 4200 and
     * 9900 with a total of 15000. Nothing is written when the recorder's timestamp list is empty.
     */
    public void fillRandomAudio() {
        AudioEncoder rec = AudioEncoder.getAudioRecorder();

        int seconds = 0;
        for (IQuestItem item : getAnsweredQuestions()) {
            IField field = item.getField();
            if (field != null && field.getRecordAudio()) {
                rec.FieldTimeStamp.add(new AbstractMap.SimpleEntry<String, Integer>(field.getId(), seconds));
                seconds += random.nextInt(5000) + 3000;
            }
        }

        if (rec.FieldTimeStamp.isEmpty())
            return;
        rec.releaseRecorder();
        List<Integer> localFieldTimeStamp = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : rec.FieldTimeStamp) {
            localFieldTimeStamp.add(entry.getValue());
        }
        rec.fillAudioFileRandomVoice(getDocumentId(), seconds, localFieldTimeStamp);
    }

    /**
     * Passes the location to the document and appends a note with the formatted location, or
     * "none" for null.
     */
    public void updateStartLocation(Location location) {
        fullDocument.setLocation(location, 0);
        fullDocument.getDocument().appendExtendedInformation(String.format("Updated start location: %s"
                , location == null ? "none" : LocationProvider.format(location)));
    }

    //Populate the question object to cached state.
    private IQuestItem populateQuestion(IQuestItem question, IField field) {
    	
    	// Prepares an item for display: attaches the local HTML page when the field has one, sets
    	// SM's context to the field or clears it, applies substitutions and replays the field's
    	// option log.
    	if(field!=null){
    		//set html view quest info if exists
    		if(!TextUtils.isEmpty(field.getHtmlViewURL())){
    			HtmlQuest htmlQuest = new HtmlQuest();
    			try{
    				String questUrl = field.getHtmlViewURL();
    				Map<String,String> map = new HashMap<>();
    				AttachmentDAO dao =  DatabaseHelperFactory.GetHelper().getAttachmentDAO();
    				// The attachment whose url matches the field's page decides: no local path
    				// stops the scan, an unreadable file stops it and marks the attachment to be
    				// loaded again. Other downloaded attachments go into the url-to-path map,
    				// which is attached only when the page has a readable local path; a scan
    				// stopped early leaves out those after the match.
    				for(Attachment item :dao.getByTemplateId(fullDocument.getDocument().getTemplateId()))
    				{
    					if(item.url.equals(questUrl))
    					{
    						if(TextUtils.isEmpty(item.localPath))
    							break;
    						File did = new File(item.localPath);
    						if(did.canRead())
    							htmlQuest.setLocalPath(item.localPath);
    						else
    						{
        						item.needLoad = true;
        						dao.update(item);
        						break;
    						}
    					}
    					else
    					{
    						if(!item.needLoad && !TextUtils.isEmpty(item.localPath))
    							map.put(item.url, item.localPath);
    					}
    				}
    				if(!TextUtils.isEmpty(htmlQuest.getLocalPath()))
    				{
	    				htmlQuest.setMapToLocalPath(map);
	    				question.setHtmlViewInfo(htmlQuest);
    				}
    					
    			}catch(SQLException ex)	{
    				LogManager.logError(TAG, "Fail get attachments for html view of field: " + field.getId(), ex);
    			}
    		}
    	}
    	
        if (field != null)
            SM.setCurrentQuestion(field.getQuestionCode(), null, field.getCycleId(), field.getSectionId());
        else
            SM.setCurrentQuestion(null, null, null, null);

        question.makeSubstitutions(SM);
        // The log is replayed into a set of "option:column" keys: a check adds the key and an
        // uncheck removes it. Example: check A, check B, uncheck A leaves {B:null}, since a
        // missing column id prints as null.
        if (optionLogMap.containsKey(question.getId())) {
            HashSet<String> actualOptionState = new HashSet<String>();
            FillOptionLog actualOptionLog = optionLogMap.get(question.getId());
            for (FieldOptionLog opit : actualOptionLog.getOptionLog()) {
                String optionState = String.format("%s:%s", opit.getOptionId(), opit.getColumnId());
                if (opit.getStatus()) {
                    if (!actualOptionState.contains(optionState))
                        actualOptionState.add(optionState);
                } else if (actualOptionState.contains(optionState))
                    actualOptionState.remove(optionState);
            }
            question.actualizeFillOptionLog(actualOptionLog, actualOptionState);
        }

        return question;
    }

    /**
     * Deletes the files behind each photo of fields that take photos; the photo lists themselves
     * are left as they are.
     */
    public void deletePhotos() {
        for (IField field : fullDocument.getForm().getFormFields()) {
            if (field.isNeedPhoto()) {
                for (AddedPhoto item : (List<AddedPhoto>) field.getPhotoList()) {
                    File photo = new File(item.getPath());
                    if (photo.exists())
                        photo.delete();
                }
            }
        }
    }

    /**
     * Binds the interview to a survey point by id. An empty id is ignored; a failed lookup logs
     * and leaves no point selected. A point with no free cells ends the interview as over quota;
     * otherwise the quotas the helper reports as free are written into mapQuotasFill, replacing
     * slots with the same keys.
     */
    public void selectSurveyPoint(String pointID) {
        if (TextUtils.isEmpty(pointID))
            return;
        surveyPoint = null;
        try {
            surveyPoint = DatabaseHelperFactory.GetHelper().getSurveyPointDAO().queryByPointId(pointID, getOrderId());
        } catch (Exception e) {
            LogManager.logError(TAG, "Fail get survey point for interview by id: " + pointID, e);
        }
        if (surveyPoint == null) {
            LogManager.writeLog(String.format("Can't select survey point [%1$s] for order [%2$s]", pointID, getOrderId()));
            return;
        }
        fullDocument.getDocument().setSurveyPointID(pointID);
        Map<String, Quota> freeQuotas = new HashMap<String, Quota>();
        SurveyPointsHelper.calculateFreeCellsAmount(surveyPoint, fullDocument.getQuotaMap(), freeQuotas);
        surveyPointQuotasFreeCellsCount = surveyPoint.getAmount();
        if (surveyPointQuotasFreeCellsCount <= 0) {
            LogManager.writeLog(String.format("Quotas fill error at point [%1$s] for order [%2$s] no more free quotas", pointID, getOrderId()));
            LogManager.d(TAG, "over quotas at point " + pointID);
            fullDocument.getDocument().setIsOverQuote(true);
            iterPointer = fullDocument.getForm().getFormFields().size();
            currentQuestion = null;
            return;
        }
        for (Map.Entry<String, Quota> item : freeQuotas.entrySet())
            mapQuotasFill.put(item.getKey(), item.getValue());
    }

    /**
     * Keeps quotas without a parent field, and keeps one with a parent field only when the number
     * of filled slots whose fake answer id occurs in its parent quota id equals the number of '_'
     * in that id plus one. Example: a parent id with one '_' needs exactly two such slots.
     */
    public static List<Quota> filterWrongBruchQuotas(Map<String, Quota> mapQuotasFill, List<Quota> quotas) {
        //parent filter
        List<Quota> resultList = new ArrayList<>();
        for (Quota q : quotas) {
            if (!q.getParentFieldID().equals("")) {
                String parentQuota = q.getParentQuotaID();

                int partContain = 0;
                for (Quota item : mapQuotasFill.values()) {
                    if (item != null && parentQuota.contains(item.getFakeAnswerID())) {
                        partContain++;
                    }
                }
                char[] delimitersInQuotaID = parentQuota.toCharArray();
                int countDemiliter = 0;
                for (char delim : delimitersInQuotaID) {
                    if (delim == '_') countDemiliter++;
                }
                countDemiliter++;
                if (countDemiliter != partContain) {
                    continue;
                }
            }
            resultList.add(q);
        }
        return resultList;
    }

    /**
     * Closes the running field timing, flags the document incomplete and saves it fully, logging a
     * failed save.
     */
    public void saveIncompleteDocument() {
        startRespondField(null);
        fullDocument.getDocument().setIsIncomplete(true);
        if (!this.saveDocument())
            LogManager.writeLog(String.format("Incomplete interview saveDocument return false, form: %s", getDocumentId()));
    }

    public void setAttachmentAsViewed(String questionId, String attachmentUrl) {
        // Stored as "questionId|attachmentUrl"; the whole list is written back on each new entry.
        String finded = questionId + "|" + attachmentUrl;
        if (!ViewedAttachments.contains(finded)) {
            ViewedAttachments.add(finded);
            fullDocument.getDocument().setViewedAttachments(ViewedAttachments);
        }
    }

    /**
     * Uses the same questionId|attachmentUrl key as setAttachmentAsViewed.
     */
    public boolean isAttachmentWasViewed(String questionId, String attachmentUrl) {
        String findable = questionId + "|" + attachmentUrl;
        return ViewedAttachments.contains(findable);
    }

    public boolean isContinuousOrder() {
        return isContinuousOrder;
    }

    public void setContinuousOrder(boolean isContinuousOrder) {
        this.isContinuousOrder = isContinuousOrder;
    }

    public boolean isSharedOrder() {
        return isSharedOrder;
    }

    public void setSharedOrder(boolean isSharedOrder) {
        this.isSharedOrder = isSharedOrder;
    }

    public String getIncompleteComment() {
        return fullDocument.getDocument().getIncompleteComment();
    }

    public void setIncompleteComment(String value) {
        fullDocument.getDocument().setIncompleteComment(value);
    }

    public void setDocumentContinuous(boolean value) {
        fullDocument.getDocument().setContinuous(value);
    }

    public void setDocumentIncomplete(boolean value) {
        fullDocument.getDocument().setIsIncomplete(value);
    }

    public String getContinuousMessage() {
        return continuousMessage;
    }

    public void setContinuousMessage(String continuousMessage) {
        this.continuousMessage = continuousMessage;
    }

    public boolean isKioskMode() {
        return isKioskMode;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public boolean isGoodDocument() {
        return fullDocument.getDocument().isGood();
    }

    public boolean needStartNewOnTimeOut() {
        return startNewOnTimeOut;
    }

    public void setStartNewOnTimeOut(boolean value) {
        this.startNewOnTimeOut = value;
    }

    public String getFieldsAudioTimeStamps() {
        return fullDocument.getDocument().getFieldsAudioTimeStamps();
    }

    /**
     * Reloads option logs stored in the document as a JSON list, replacing any log held for the
     * same field id; items built after this call see the restored history.
     */
    public void restoreInterruptedFillLog() {
        Gson gson = new Gson();
        String json = fullDocument.getDocument().getFillOptionLog();
        Type type = new TypeToken<List<FillOptionLog>>() {
        }.getType();
        List<FillOptionLog> restore = gson.fromJson(json, type);
        for (FillOptionLog item : restore)
            optionLogMap.put(item.getFieldId(), item);
    }
   
}
