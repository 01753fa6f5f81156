/*
 * Wraps a stored document record, its form and its answers (keyed by answer id) with the quota
 * sets, photos and free-cell count kept alongside them. addFieldTimeStamp appends to the
 * document's timestamp sequence. getAnsweredQuestions replays that sequence through clearSequence
 * to rebuild the answered question items in order. Along the way it copies cycle fields per
 * iteration, builds items through getQuest and createRelatedQuest, and passes each item's
 * substitutions forward to the items after it. fillOptionsLog writes option-fill logs back into
 * the document, and setLocation appends a location and environment record and sets the start or
 * finish location.
 */
package com.IxbeVex.SimpleForms.model;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.form.BaseField;
import com.IxbeVex.SimpleForms.model.form.CheckField;
import com.IxbeVex.SimpleForms.model.form.DateField;
import com.IxbeVex.SimpleForms.model.form.DigitalField;
import com.IxbeVex.SimpleForms.model.form.FieldType;
import com.IxbeVex.SimpleForms.model.form.Form;
import com.IxbeVex.SimpleForms.model.form.IActualQuotas;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.IFieldJsonDeserializer;
import com.IxbeVex.SimpleForms.model.form.LabelField;
import com.IxbeVex.SimpleForms.model.form.NetField;
import com.IxbeVex.SimpleForms.model.form.NetFieldRow;
import com.IxbeVex.SimpleForms.model.form.NumberField;
import com.IxbeVex.SimpleForms.model.form.Option;
import com.IxbeVex.SimpleForms.model.form.RankField;
import com.IxbeVex.SimpleForms.model.form.RankOption;
import com.IxbeVex.SimpleForms.model.form.RelationField;
import com.IxbeVex.SimpleForms.model.form.ScaleField;
import com.IxbeVex.SimpleForms.model.form.SectionField;
import com.IxbeVex.SimpleForms.model.form.StartCycleField;
import com.IxbeVex.SimpleForms.model.form.TextBlock;
import com.IxbeVex.SimpleForms.model.form.TextField;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class FullDocument {
    private Document document;
    private Form form;
    /**
     * Keys are answer ids as they appear in the timestamp sequence: a plain field id, or
     * "field_cycle_index" for an answer given inside a cycle iteration.
     */
    private Map<String, Answer> answerMap;
    /**
     * Starts as null and changes only through setXmlAnswers.
     */
    private String xmlAnswers;
    /**
     * Both quota sets start empty rather than null, but a setter can replace either with any set,
     * including null.
     */
    private HashSet<String> quotas;
    private HashSet<String> flexQuotas;
    /**
     * Stays null until setSurveyPointFreeCellsAmount is called, so callers unboxing it must expect
     * null.
     */
    private Integer SurveyPointFreeCellsAmount;
    /**
     * Null until setPhotos is called; getPhotos(String) guards against that, the no-argument
     * getter does not.
     */
    private Map<String, List<Photo>> photos;

    private String TAG = "SF_FullDocument";


    public FullDocument(Document document, Form form, Map<String, Answer> answerMap) {
        this.document = document;
        this.form = form;
        this.answerMap = answerMap;
        this.xmlAnswers = null;
        quotas = new HashSet<>();
        flexQuotas = new HashSet<>();
    }

    public Document getDocument() {
        return document;
    }

    public Form getForm() {
        return form;
    }

    public String getXmlAnswers() {
        return xmlAnswers;
    }

    public Map<String, Answer> getAnswerMap() {
        return answerMap;
    }

    public void setXmlAnswers(String xmlAnswers) {
        this.xmlAnswers = xmlAnswers;
    }

    public Integer getSurveyPointFreeCellsAmount() {
        return SurveyPointFreeCellsAmount;
    }

    public void setSurveyPointFreeCellsAmount(Integer surveyPointFreeCellsAmount) {
        SurveyPointFreeCellsAmount = surveyPointFreeCellsAmount;
    }

    public Map<String, List<Photo>> getPhotos() {
        return photos;
    }

    /**
     * When there is no map or no entry for the question, a new empty list is returned, so adding
     * to that list stores nothing in this document.
     */
    public List<Photo> getPhotos(String questionId) {
        if (photos != null && photos.containsKey(questionId)) {
            return photos.get(questionId);
        }
        return new ArrayList<>();
    }

    public void setPhotos(Map<String, List<Photo>> _photos) {
        photos = _photos;
    }

    /**
     * Appends ";id|begin|end" to the existing sequence, e.g. "" becomes ";q1|<begin>|<end>". The
     * leading separator is harmless because clearSequence skips empty items.
     */
    public void addFieldTimeStamp(String id, Date beginEdit, Date endEdit) {
        String seq = String.format("%1$s;%2$s|%3$s|%4$s",
                document.getFieldsTimeStampsSequence(),
                id, DateMethods.printDate(beginEdit), DateMethods.printDate(endEdit));
        document.setFieldsTimeStampsSequence(seq);
    }

    public HashSet<String> getQuotas() {
        return quotas;
    }

    public void setQuotas(HashSet<String> quotas) {
        this.quotas = quotas;
    }

    public HashSet<String> getFlexQuotas() {
        return flexQuotas;
    }

    public void setFlexQuotas(HashSet<String> flexQuotas) {
        this.flexQuotas = flexQuotas;
    }

    /**
     * fillLogs is keyed by answer id. A missing entry gets a fresh FillOptionLog that is used only
     * for this pass and is not put back into the map.
     */
    public List<IQuestItem> getAnsweredQuestions(final HashMap<String, FillOptionLog> fillLogs) {
        SubstitutionManager globalSub = new SubstitutionManager();
        // Deduplicated answer ids in the order they were answered, with abandoned branches cut off
        // by clearSequence.
        List<String> answerIdsSequence = clearSequence(document.getFieldsTimeStampsSequence());
        List<IQuestItem> qList = new ArrayList<>();
        // Ids of items already built in this pass, consulted for related fields inside cycles.
        Set<String> addedQuests = new HashSet<>();

        // Registers deserializers for the polymorphic IField and Attach types, so a field can be
        // deep-copied by a JSON round-trip without losing its concrete class.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(IField.class, new IFieldJsonDeserializer())
                .registerTypeAdapter(Attach.class, new Attach.VideoJsonDeserializer())
                .create();
        for (String answerIdSequence : answerIdsSequence) {
            Answer answer = answerMap.get(answerIdSequence);
            String fieldId;
            String cycleId = "";
            int necIndex = -1;
            // Parses ids such as "q5_c1_2" into field "q5", cycle "c1" and index 2. "q5_x" has
            // only two parts and is treated as a plain field "q5". A non-numeric third part makes
            // parseInt throw.
            if (answerIdSequence.contains("_")) {
                String[] stringIds = answerIdSequence.split("_");
                fieldId = stringIds[0];

                if (stringIds.length > 2) {
                    cycleId = stringIds[1];
                    necIndex = Integer.parseInt(stringIds[2]);
                }
            } else {
                fieldId = answerIdSequence;
            }
            IField field = form.getField(fieldId);
            // A cycle answer gets its own JSON copy of the form's field, so setting the cycle id
            // on it does not change the shared field used by other iterations.
            if (necIndex >= 0) {
                field = gson.fromJson(gson.toJson(field), IField.class);
                ((BaseField) field).setCycleId(cycleId, necIndex);
                // If the parent question id has not been built as-is in this pass, the relation is
                // pointed at the parent's copy for this cycle by suffixing the cycle id. getQuest
                // looks the parent up in qList by that id.
                if (field.getType().equals(FieldType.Related)) {
                    RelationField relationField = (RelationField) field;
                    String relId = relationField.getRelationsId();
                    if (!addedQuests.contains(relId)) {
                        relationField.setRelationsId(relId + field.getCycleId());
                    }
                }
            }
            // qList is passed so that relation fields can find their already-built parent item.
            IQuestItem qItem = getQuest(answer, (BaseField) field, document, qList);
            // The current question is set with no substitutions before this item's own
            // substitutions run. At the end of the iteration it is set again with the
            // substitutions this item produced.
            globalSub.setCurrentQuestion(field.getQuestionCode(), null, field.getCycleId(), field.getSectionId());
            ((BaseField) field).setHideZeroQuoted(false);

            // Substitutions are applied before the item is added and before its own values are
            // registered, so an item only sees values from items earlier in the sequence.
            qItem.makeSubstitutions(globalSub);
            qList.add(qItem);
            addedQuests.add(qItem.getId());


            HashMap<String, String> substitutions = new HashMap<>();
            // The log is looked up by the full answer id, so each cycle iteration has its own fill
            // log.
            FillOptionLog logTemp = fillLogs.get(answerIdSequence);
            if (logTemp == null) {
                logTemp = new FillOptionLog(answerIdSequence);
            }
            qItem.populateSubstitutions(substitutions, logTemp);

            globalSub.addQuestion(answerIdSequence, field.getQuestionCode(), field.getCycleId(), substitutions);
            // For a cycle start, works out how many times the cycle repeats and a map of values
            // that later questions can substitute, then registers the map under the cycle field's
            // id.
            if (field.getType() == FieldType.CycleStart) {
                StartCycleField startCycleField = (StartCycleField) field;

                // The field's own count is used unless a related answer sets it below. A related
                // id whose answer or field cannot be found gives 0.
                int countRepeat = startCycleField.getCountRepeat();
                List<Option> selectedOptions = new ArrayList<>();
                HashMap<String, String> map = new HashMap<>();
                if (!TextUtils.isEmpty(startCycleField.getRelatedId())) {
                    Answer relatedAnswer = answerMap.get(startCycleField.getRelatedId());
                    IField relatedField = form.getField(startCycleField.getRelatedId());
                    if (relatedAnswer != null && relatedField != null) {
                        // The related question is rebuilt here only to read its answer. This item
                        // is not added to qList.
                        IQuestItem item = getQuest(relatedAnswer, (BaseField) relatedField, document, qList);
                        item.makeSubstitutions(globalSub);

                        if (item instanceof CheckQuest) {
                            List<Option> answerList = (List<Option>) ((IAnswerControl) item).getAnswer();
                            final Stack<String> optionOrder = new Stack<>();

                            FillOptionLog log = fillLogs.get(item.getId());
                            if (log == null) {
                                log = new FillOptionLog(item.getId());
                            }
                            FieldOptionLog[] optionLog = log.getOptionLog();
                            // Replays check and uncheck events in order. An option goes to the end
                            // on its first check and is removed on uncheck. Example: A on, B on, A
                            // off, A on gives [B, A].
                            for (FieldOptionLog fieldOptionLog : optionLog) {
                                if (fieldOptionLog.getStatus()) {
                                    if (!optionOrder.contains(fieldOptionLog.getOptionId())) {
                                        optionOrder.add(fieldOptionLog.getOptionId());
                                    }
                                } else {
                                    optionOrder.remove(fieldOptionLog.getOptionId());
                                }
                            }

                            // True when the related-answers list is empty, in which case every
                            // checked option is taken. Otherwise only checked options whose value
                            // is in that list are taken.
                            boolean hasRelatedAnswers = startCycleField.getRelatedAnswers().isEmpty();
                            int index = 0;
                            for (Option option : answerList) {
                                if (option.getChecked()) {
                                    if (hasRelatedAnswers || startCycleField.getRelatedAnswers().contains(option.getValue())) {
                                        selectedOptions.add(option);
                                    }
                                }
                            }

                            // Orders the selected options by when they were checked. An option
                            // missing from the log has index -1 and sorts first.
                            Collections.sort(selectedOptions, new Comparator<Option>() {
                                @Override
                                public int compare(Option option, Option t1) {
                                    Integer optionIndex = optionOrder.indexOf(option.getValue());
                                    Integer t1Index = optionOrder.indexOf(t1.getValue());

                                    return optionIndex.compareTo(t1Index);
                                }
                            });
                            for (Option o : selectedOptions) {
                                // Each selected option can be looked up by "#nativeName", by its
                                // value, by "_value" (which gives the native name) and by its
                                // 1-based position. '@' in "other" text is escaped as "&#64;".
                                String answerText = o.getOther() ? o.getOtherValue().replaceAll("@", "&#64;") : o.getName();
                                map.put("#" + o.getNativeName(), answerText);
                                map.put(o.getValue(), answerText);
                                map.put("_" + o.getValue(), o.getNativeName());
                                map.put(String.valueOf(index + 1), answerText);
                                index++;
                            }

                            // The cycle repeats once per selected option. The map keys above let
                            // each iteration reach the option at its 1-based position.
                            countRepeat = selectedOptions.size();
                        } else if (item instanceof DigitalQuest) {
                            try {
                                // Accepts a comma as the decimal mark and truncates toward zero:
                                // "2,7" becomes 2.7 and then 2. Empty or unparseable text gives 0
                                // repeats.
                                String digitalAnswer = ((DigitalQuest) item).getAnswer().replace(',', '.');
                                if (!TextUtils.isEmpty(digitalAnswer)) {
                                    BigDecimal number = new BigDecimal(digitalAnswer);
                                    countRepeat = number.intValue();
                                    try {
                                        // "origin" keeps the normalized number text, e.g. "2.7",
                                        // for substitution.
                                        map.put("origin", digitalAnswer);
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    countRepeat = 0;
                                }
                            } catch (Exception ex) {
                                countRepeat = 0;
                            }
                        }
                    } else {
                        countRepeat = 0;
                    }
                }
                // A positive count on the field itself caps the derived count: field 3 with 5
                // checked options gives 3. A field count of 0 leaves the derived count uncapped.
                if (startCycleField.getCountRepeat() > 0 && startCycleField.getCountRepeat() < countRepeat) {
                    countRepeat = startCycleField.getCountRepeat();
                }

                // The "text" entry carries the repeat count. Nothing is registered for zero or
                // negative counts.
                if (countRepeat > 0) {
                    map.put("text", String.valueOf(countRepeat));
                    globalSub.addQuestion(field.getId(), field.getId(), map);
                }
            }

            globalSub.setCurrentQuestion(field.getQuestionCode(), substitutions, field.getCycleId(), field.getSectionId());
        }

        return qList;
    }

    /**
     * Returns the same cleaned id order that getAnsweredQuestions walks, taken from the current
     * document sequence.
     */
    public List<String> getAnswerIdClearSequence() {
        return clearSequence(document.getFieldsTimeStampsSequence());
    }

    /**
     * Items are split on ";" and keep only the part before the first "|". When an id reappears,
     * every id after its first occurrence is dropped, which models returning to an earlier
     * question. Example: "a|..;b|..;c|..;b|.." gives [a, b], and ids answered later are appended
     * after b.
     */
    private static List<String> clearSequence(String sequence) {
        String[] sequenceItems = sequence.split(";");
        List<String> answerIdsSequence = new ArrayList<>();
        for (String item : sequenceItems) {
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            String id = item.split("\\|")[0];
            if (!answerIdsSequence.contains(id)) {
                answerIdsSequence.add(id);
            } else {
                int index = answerIdsSequence.indexOf(id);
                for (int i = answerIdsSequence.size() - 1; i > index; i--) {
                    answerIdsSequence.remove(i);
                }
            }
        }

        return answerIdsSequence;
    }

    /**
     * Picks the item type from the field's concrete class, checked in the order shown, so a field
     * matching two branches takes the first. A RelationField needs its parent item already in
     * questions with id equal to its relations id, and that item must be a CheckQuest.
     */
    private static IQuestItem getQuest(Answer answer, BaseField field, Document document, List<IQuestItem> questions) {
        if (field instanceof SectionField) {
            SectionField sectionField = (SectionField)field;
            TextBlock textBlock = new TextBlock();
            textBlock.text = sectionField.getLabel();
            textBlock.richLabel = sectionField.getRichLabel();
            textBlock.comment = sectionField.getComment();
            textBlock.richComment = sectionField.getRichComment();
            // Section visibility follows the field, while labels below are always shown.
            textBlock.show = sectionField.isNeedShow();
            CommentQuest qItem = new CommentQuest(textBlock);
            qItem.id = sectionField.getId();
            qItem.setField(sectionField);
            return qItem;
        } else if  (field instanceof LabelField) {
            LabelField labelField = (LabelField)field;
            TextBlock textBlock = new TextBlock();
            textBlock.text = labelField.getLabel();
            textBlock.richLabel = labelField.getRichLabel();
            textBlock.comment = labelField.getComment();
            textBlock.richComment = labelField.getRichComment();
            textBlock.show = true;
            CommentQuest qItem = new CommentQuest(textBlock);
            qItem.id = labelField.getId();
            qItem.setField(labelField);
            return qItem;
        } else if (field instanceof TextField) {
            return new TextQuest(answer, (TextField) field, document);
        } else if (field instanceof DateField) {
            return new DateQuest(answer, (DateField) field, document);
        } else if (field instanceof CheckField) {
            ((IActualQuotas) field).setActualQuotas(new ArrayList<>());
            CheckField checkField = (CheckField) field;
            CheckQuest quest = new CheckQuest(answer, checkField, document);
            // Every option value goes into the dependency filter. Options with a link id are
            // pre-registered as not checked.
            for (Option opt : ((CheckField) field).getOptions()) {
                quest.dependencyFilter.add(opt.getValue());
                if (!TextUtils.isEmpty(opt.getLinkId())) {
                    quest.dictionaryPreCheck.put(opt.getLinkId(), false);
                }
            }
            return quest;
        } else if (field instanceof RelationField) {
            ((IActualQuotas) field).setActualQuotas(new ArrayList<>());
            RelationField rField = (RelationField) field;
            String relId = rField.getRelationsId();
            IQuestItem rItem = null;
            for (IQuestItem questTemp : questions) {
                if (relId.equals(questTemp.getId())) {
                    rItem = questTemp;
                    break;
                }
            }
            return new CheckQuest(answer, createRelatedQuest((CheckQuest) rItem, (RelationField) field), document);
        } else if (field instanceof ScaleField) {
            return new ScaleQuest(answer, (ScaleField) field, document);
        } else if (field instanceof NetField) {
            NetQuest quest = new NetQuest(answer, (NetField) field, document);
            // Grids use row ids instead of option values, and linked rows go into a list rather
            // than a map.
            for (NetFieldRow row : ((NetField) field).getRows()) {
                quest.dependencyFilter.add(row.Id);
                if (!TextUtils.isEmpty(row.LinkId)) {
                    quest.dictionaryPreCheck.add(row.LinkId);
                }
            }
            return quest;
        } else if (field instanceof NumberField) {
            ((IActualQuotas) field).setActualQuotas(new ArrayList<>());
            return new NumberQuest(answer, (NumberField) field, document);
        } else if (field instanceof DigitalField) {
            return new DigitalQuest(answer, (DigitalField) field, document);
        } else if (field instanceof RankField) {
            RankQuest rankQuest = new RankQuest(answer, (RankField)field, document);
            // Unlike check fields, linked rank options are pre-registered with true.
            for(RankOption opt : ((RankField)field).getOptions()){
                rankQuest.dependencyFilter.add(opt.getValue());
                if(!TextUtils.isEmpty(opt.getLinkId()))
                    rankQuest.dictionaryPreCheck.put(opt.getLinkId(), true);
            }

            return rankQuest;
        }else {
            // Any other field type becomes a visible comment item showing the wrong-question-type
            // resource text, with the field's id kept.
            TextBlock textBlock = new TextBlock();
            textBlock.text = App.getResourceString(R.string.wrong_question_type);
            textBlock.richLabel = "";
            textBlock.comment = "";
            textBlock.richComment = "";
            textBlock.show = true;
            CommentQuest qItem = new CommentQuest(textBlock);
            qItem.id = ((IField)field).getId();
            qItem.setField((IField)field);
            return qItem;
        }
    }

    /**
     * Builds a plain CheckField from the parent's current answer followed by the relation field's
     * own options. The parent's options become new, unchecked options.
     */
    public static CheckField createRelatedQuest(CheckQuest quest, RelationField field) {
        List<Option> options = quest.getAnswer();
        List<Option> relatedOptions = new ArrayList<>();
        boolean isShowPickedOptions = field.isShowPickedParentOptions();

        for (Option option : options) {
            // Keeps the parent's checked options when isShowPickedParentOptions is true, and its
            // unchecked ones when it is false.
            if (option.getChecked() == isShowPickedOptions) {
                Option nOption = null;
                // A picked "other" option with typed text is offered under that text as its name.
                // Otherwise the option's regular name is used.
                if (option.getOther() && option.getOtherValue().length() > 0 && isShowPickedOptions) {
                    nOption = new Option(option.getOtherValue(), option.getValue(), false, option.getIsFinisher(), option.getIsExcluder());
                } else {
                    nOption = new Option(option.getName(), option.getValue(), false, option.getIsFinisher(), option.getIsExcluder());
                }
                nOption.setNativeName(option.getNativeName());
                nOption.setImages(option.getImages());
                nOption.setShowRespondent(option.isShowRespondent());
                nOption.setShowVariableId(option.getShowVariableId());
                nOption.setHideVariableId(option.getHideVariableId());
                nOption.setOtherNumber(option.isOtherNumber());
                nOption.setOtherMin(option.getOtherMin());
                nOption.setOtherMax(option.getOtherMax());
                relatedOptions.add(nOption);
            }
        }
        relatedOptions.addAll(field.getOptions());
        Integer min = field.getMin();
        // A max of 0 means no limit beyond the option count. Example: 3 picked parent options plus
        // 1 own option with max 0 gives max 4.
        Integer max = field.getMax() == 0 ? relatedOptions.size() : field.getMax();
        CheckField relField = new CheckField(
                field.getId(),
                field.getLabel(),
                field.getNotEmpty(),
                field.getType(),
                field.getComment(),
                field.getRecordAudio(),
                min,
                max,
                relatedOptions,
                field.getTransitions());

        // Copies display, media, quota, photo, visibility and validation settings so the generated
        // field behaves like the relation field. Actual quotas start empty.
        relField.ImageUrl = field.ImageUrl;
        relField.setImages(field.getImages());
        relField.setAudios(field.getAudios());
        relField.setVideos(field.getVideos());
        relField.isScreener = field.isScreener;
        relField.HiddenAudio = field.HiddenAudio;
        relField.QuestionCode = field.QuestionCode;
        relField.setFontSize(field.getFontSize());
        relField.setQuotas(field.getQuotas());
        relField.setHideZeroQuoted(field.getHideZeroQuoted());
        relField.QuotaNativeName = field.getQuotaNativeName();
        relField.needPhoto = field.isNeedPhoto();
        relField.minPhoto = field.minPhoto;
        relField.maxPhoto = field.maxPhoto;
        relField.usePaint = field.usePaint;
        relField.setDefaultShow(field.isDefaultShow());
        relField.setRichLabel(field.getRichLabel());
        relField.setRichComment(field.getRichComment());
        relField.setSectionId(field.getSectionId());
        relField.setIsLocked(field.getIsLocked());
        relField.setHtmlViewURL(field.getHtmlViewURL());
        relField.setMediaURLs(field.getMediaURLs());
        relField.setActualQuotas(new ArrayList<>());
        relField.setShowConditions(field.getShowConditions());
        relField.setLogicalValidations(field.getLogicalValidations());
        relField.setMediaViewRequired(field.isMediaViewRequired());

        return relField;
    }

    public void fillOptionsLog(Map<String, FillOptionLog> map) {
        try {
            List<FillOptionLog> logList = new ArrayList<>();
            boolean hasChanges = false;
            for (FillOptionLog log : map.values()) {
                logList.add(log);
                hasChanges |= log.isHasChanges();
            }

            if (hasChanges) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                document.setFillOptionLog(gson.toJson(logList));
                for (FillOptionLog log : logList) {
                    log.changesSaved();
                }
            }
        }
        catch (Throwable e){
            LogManager.logError(TAG, "", e);
        }
    }

    private Map<String, List<Quota>> quotaMap;

    public Map<String, List<Quota>> getQuotaMap() {
        return quotaMap;
    }

    public void setQuotaMap(Map<String,List<Quota>> quotaMap) {
        this.quotaMap = quotaMap;
    }

    private boolean storeIncomplete;

    public boolean isStoreIncomplete() {
        return storeIncomplete;
    }

    public void setStoreIncomplete(boolean storeIncomplete) {
        this.storeIncomplete = storeIncomplete;
    }

    // locType: 0 - start, 1 - finish, anything else - other
    public void setLocation(Location location, int locType) {
        try {
            // Builds a JSON-like object with single-quoted keys and strings and appends it to the
            // document's extended information.
            StringBuilder builder = new StringBuilder();
            builder.append("{'type':");
            switch (locType) {
                case 0:
                    builder.append("'start',");
                    break;
                case 1:
                    builder.append("'finish',");
                    break;
                default:
                    builder.append("'other',");
                    break;
            }

            // The denied-permission note can only appear on Android 6.0 (API 23) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (ContextCompat.checkSelfPermission(App.getInstance().getBaseContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    builder.append("'locationPermission':'denied',");
                }
            }

            boolean gpsEnabled = LocationProvider.isProvidersEnabled(1);
            boolean networkEnabled = LocationProvider.isProvidersEnabled(16);

            // Encodes the two provider flags as decimal digits: gps alone gives 1, network alone
            // gives 10, both give 11, neither gives 0.
            int gps = 0;
            gps += gpsEnabled ? 1 : 0;
            gps += networkEnabled ? 10 : 0;
            builder.append("'gps':");
            switch(gps)
            {
                case 0:
                    builder.append("'off',");
                    break;
                case 1:
                    builder.append("'only gps',");
                    break;
                case 10:
                    builder.append("'only network',");
                    break;
                case 11:
                    builder.append("'full',");
                    break;
                default:
                    builder.append("'unknown',");
                    break;
            }

            // The mock flag, coordinates and timing fields are written only when a fix was
            // supplied.
            if(location != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    builder.append("'isFromMockProvider':").append(location.isFromMockProvider() ? "true" : "false").append(",");
                }
                // Locale.ENGLISH keeps a dot as the decimal separator, so the output does not
                // depend on the device locale.
                builder.append(String.format(Locale.ENGLISH,"'latitude': %.6f, 'longitude': %.6f,", location.getLatitude(),location.getLongitude()));
                // Age of the fix in milliseconds on the boot-time clock. Example: now 50000 ms and
                // a fix at 48000000000 ns (48000 ms) gives 2000.
                long diff = SystemClock.elapsedRealtime() - location.getElapsedRealtimeNanos() / 1000000L ;
                builder.append("'elapsedTime':").append(diff).append(",");
                // This is boot-relative milliseconds from the fix, not wall-clock time.
                builder.append("'time':").append(location.getElapsedRealtimeNanos() / 1000000L).append(",");
                Location lastMock = App.getInstance().lastMockLocation;
                LogManager.d(TAG,"last mock: " + (lastMock == null ? "null" : LocationProvider.format(lastMock)));
                // The distance to the last mock fix is recorded only for a fix that is not itself
                // from a mock provider.
                if (lastMock != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !location.isFromMockProvider()) {
                    float distance = location.distanceTo(lastMock);
                    builder.append("'distanceToLastMockLocation':").append(distance).append(",");
                }
            }
            boolean allowMockLocation = true;
            // The mock-location setting is read and written only on API 23 and below. On later
            // versions the key is left out.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                allowMockLocation = !Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
                builder.append("'allowMockLocation':").append(allowMockLocation ? "true" : "false").append(",");
            }
            if (App.getInstance().wasAllowedMockLocation) {
                builder.append("'wasEnabledMockLocation':true,");
            }

            String wifiList = App.getWiFiList();
            if (wifiList != null && !wifiList.isEmpty()) {
                // Backslashes are escaped before quotes. The other order would double the
                // backslashes just added in front of quotes.
                wifiList = wifiList.replace("\\", "\\\\").replace("'", "\\'");
                builder.append("'wifi':'").append(wifiList).append("',");
            }

            // Removes the trailing comma left by the last entry so the object closes cleanly.
            if (builder.charAt(builder.length() - 1) == ',') {
                builder.deleteCharAt(builder.length() - 1);
            }
            builder.append("}");
            document.appendExtendedInformation(builder.toString());
        } catch (Throwable e) {
            LogManager.logError(TAG, "Error on location info prepare", e);

        }
        // Runs outside the try, so the start or finish location is stored even if building the
        // record failed. Any other type stores no location.
        switch(locType){
            case 0 :
                document.setStartLocation(location);
                break;
            case 1 :
                document.setFinishLocation(location);
                break;
        }
    }

}
