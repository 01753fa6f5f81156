/*
 * Models a question where several options can be selected and keeps the selection in one Answer
 * whose value is a string of option values, each ending in a NUL character. makeSubstitutions must
 * run before the methods that read variants, because setUpVariants is what builds that list: it
 * copies the field's options, filters them by quotas, dictionary, dependencies and variables,
 * orders them by rotation and substitutes their names. getAnswer decodes the stored string into
 * checked flags on those variants, and setAnswer encodes the checked flags back. The option log
 * gives the order in which options were selected, which the JSON, text and substitution outputs
 * follow. The constructor may select an option by itself when exactly one value comes from tied
 * quotas.
 */
package com.IxbeVex.SimpleForms.model;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.form.CheckField;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.Option;
import com.IxbeVex.SimpleForms.model.form.Rotation;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Класс, который описывается вопрос с возможностью выбора нескольких вариантов ответа
 */
public class CheckQuest implements IQuestItem, IAnswerControl<List<Option>> {

    private String TAG = this.getClass().getSimpleName();

    /**
     * Source field for the options, limits, quotas, rotations and filters; the working copies in
     * variants are built from its options.
     */
    CheckField checkField;

    /**
     * Ответ на вопрос
     */
    Answer answer;

    /**
     * Its id is written into a new Answer when setAnswer finds no existing answer.
     */
    Document document;

    /**
     * Набор вариантов ответов. Включает действия с Display Logic, поиск, скрытие вариантов
     */
    List<Option> variants;

    /**
     * Значения вариантов из связанных квот, по которым фильтруются варианты.
     * */
    HashSet<String> variantFilter = new HashSet<>();

    /**
     * Значения вариантов, допустимых по зависимостям.
     * */
    HashSet<String> dependencyFilter = new HashSet<>();

    /**
     * Отметки предварительного выбора вариантов словаря по linkId.
     * */
    HashMap<String, Boolean> dictionaryPreCheck = new HashMap<>();

    /**
     * Устанавливается, если вариант ответа автоматически выбран по связанной квоте (TiedQuota).
     */
    private boolean isTiedQuotaAnswered = false;

    /**
     * Set from outside through setLogicalValidationErrors; this class only stores and returns the
     * list.
     */
    protected List<String> errorMessages;

    @Override
    public void setLogicalValidationErrors(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    @Override
    public List<String> getErrorMessages() {
        return this.errorMessages;
    }

    /**
     * Конструктор
     *
     * @param answer     ответ на вопрос
     * @param checkField базовый вопрос с вариантами
     * @param document   документ, к которому относится вопрос
     */
    public CheckQuest(Answer answer, CheckField checkField, Document document) {
        this.answer = answer;
        this.checkField = checkField;
        this.document = document;

        if (checkField.getIsScreener()) {
            // Собираем варианты из связанных квот.
            for (Quota quota : this.checkField.getActualQuotas()) {
                // Only tied quotas with a positive total and at least one option value add to the
                // filter; the ids are joined by underscores, so "3_7" adds "3" and "7".
                if (quota.getTied() && quota.TotalAmount > 0 && !quota.getOptionValueIDs().isEmpty()) {
                    String[] valuesList = quota.getOptionValueIDs().split("_");

                    for (final String opt : valuesList) {
                        if (!variantFilter.contains(opt)) {
                            variantFilter.add(opt);
                        }
                    }
                }
            }
        }

        // Проверка на возможность авто-заполнения варианта.
        if (variantFilter.size() == 1) {
            // Exactly one allowed value means the answer is fixed, so the matching option is
            // selected without the respondent.
            String value = variantFilter.iterator().next();
            List<Option> tiedOptions = new ArrayList<>();
            // The flag starts true and is cleared by any of the checks below.
            isTiedQuotaAnswered = true;
            for (Option opt : this.checkField.getOptions()) {
                // The loop stops at the first finisher option in field order, which cancels the
                // auto-answer; a match found before that finisher has already been checked, but it
                // is not saved.
                if (opt.getIsFinisher()) {
                    isTiedQuotaAnswered = false;
                    break;
                } else if (opt.getValue().equals(value)) {
                    opt.setChecked(true);
                    tiedOptions.add(opt);
                    // An "other" option needs typed text, so selecting it alone does not count as
                    // a complete answer.
                    if (opt.getOther()) {
                        isTiedQuotaAnswered = false;
                    }

                }
            }

            // The answer is stored only while the flag still holds, so a finisher or an "other"
            // match leaves answer untouched.
            if (isTiedQuotaAnswered) {
                this.setAnswer(tiedOptions);
            }

            // This check comes after setAnswer, so when photos are required the answer is already
            // saved but the question is still not reported as answered by tied quota.
            if (this.checkField.getMinPhoto() > 0) {
                isTiedQuotaAnswered = false;
            }

        }

    }


    /**
     * Метод, который возвращает список вариантов с информацией, какие из них являются ответами
     *
     * @return варианты ответов с информацией, какие из них являются ответами
     */
    @Override
    public List<Option> getAnswer() {
        // The same list that getVariants holds is returned, so its checked flags are reset first;
        // otherwise a selection from an earlier call would still show.
        List<Option> variant = getVariants();
        for (Option item : variant) {
            item.setChecked(false);
        }
        // With no stored answer, every variant is returned unchecked.
        if (answer == null) {
            return variant;
        }
        // An empty stored value splits into one empty string, which the length check below skips,
        // so nothing gets checked.
        String[] values = answer.getValue().split("\0");

        for (String v : values) {
            // Entries that start with \01 are "other" options stored as \01value\01text; for
            // example "\01B\01note" splits into ["", "B", "note"].
            if (v.length() > 0 && v.charAt(0) == '\01') {
                // When the text is empty, "\01B\01" splits into ["", "B"] because trailing empty
                // strings are dropped, so the length test below gives an empty other value.
                String[] parts = v.split("\01");
                for (Option item : variant) {
                    if (item.getValue().equals(parts[1])) {
                        // Stored values that match no current variant, for example a hidden
                        // option, are skipped and are not shown as checked.
                        item.setOtherValue(parts.length < 3 ? "" : parts[2]);
                        item.setChecked(true);
                    }
                }
            } else
                for (Option item : variant) {
                    if (item.getValue().equals(v)) {
                        item.setChecked(true);
                    }
                }
        }
        return variant;
    }

    @Override
    public Answer getAnswerForBD() {
        return answer;
    }

    @Override
    public void fillRandom() {
        List<Option> lis = getVariants();
        // The count is drawn uniformly from min to max inclusive; for min 1 and max 3, nextInt(3)
        // gives 0 to 2, and adding 1 gives 1 to 3.
        int delta = getMax() - getMin();
        // This draws one random count, and the loop below then checks that many distinct options.
        int quant = Interview.random.nextInt(delta + 1) + getMin();
        for (int i = 0; i < quant; i++) {
            Option op = lis.get(Interview.random.nextInt(lis.size()));
            // An already checked option, or an excluder when more than one option is required,
            // does not count, and i-- repeats the draw.
            if (op.getChecked() || (getMin() > 1 && op.getIsExcluder())) {
                i--;
                continue;
            }

            if (op.getOther()) {
                op.setOtherValue(Interview.getRandomString());
            }

            // An excluder must stand alone, so every other check is cleared and the loop stops
            // early even when fewer than quant options are selected.
            if (op.getIsExcluder()) {
                for (Option option : lis) {
                    option.setChecked(false);
                }
                op.setChecked(true);
                break;
            }

            op.setChecked(true);
        }
        // The random selection goes through setAnswer, so it is encoded and stored like a normal
        // answer.
        setAnswer(lis);
    }

    @Override
    public String getJsonQuestion(final FillOptionLog optionLog) {
        // Label and comment come from makeSubstitutions, so they stay null in the JSON until that
        // has run.
        jsonModel jsonQuest = new jsonModel();
        jsonQuest.name = this.Label;
        jsonQuest.comment = this.Comment;
        jsonQuest.richName = this.RichLabel;
        jsonQuest.richComment = this.RichComment;
        jsonQuest.Options = new ArrayList<>();
        jsonQuest.Details = new ArrayList<>();
        jsonQuest.Values = new ArrayList<>();

        // The stack ends up holding the currently selected values in the order they were first
        // selected; the log A on, B on, A off, A on gives [B, A].
        final Stack<String> optionOrder = new Stack<>();

        // With no log the stack stays empty, every index is -1 and the sort below leaves the
        // selected values in variant order.
        if (optionLog != null) {
            for (FieldOptionLog log : optionLog.getOptionLog()) {
                if (log.getStatus()) {
                    if (!optionOrder.contains(log.getOptionId()))
                        optionOrder.add(log.getOptionId());
                } else
                    optionOrder.remove(log.getOptionId());
            }
        }

        for (Option op : this.getAnswer()) {
            jsonQuest.Options.add(op.getValue());
            jsonQuest.Details.add(new jsonModel.Option(op));
            if (op.getChecked())
                jsonQuest.Values.add(new jsonModel.optValue(op.getValue(), op.getOtherValue()));
        }

        // The selected values are ordered by their position in the log; values missing from it get
        // -1 and move to the front, and the sort is stable, so ties keep variant order.
        Collections.sort(jsonQuest.Values, new Comparator<jsonModel.optValue>() {
            @Override
            public int compare(jsonModel.optValue lhs, jsonModel.optValue rhs) {
                int val1 = optionOrder.indexOf(lhs.Value);
                int val2 = optionOrder.indexOf(rhs.Value);

                // Both indexes are between -1 and the stack size, so the difference cannot
                // overflow.
                return val1 - val2;
            }
        });

        Gson gson = new Gson();
        return gson.toJson(jsonQuest);
    }

    /**
     * Gson writes the field names as they are, so the JSON keys are Options, Details, Values,
     * name, comment, richName and richComment.
     */
    private static class jsonModel {
        private List<String> Options;                                // какие варианты есть в дизайнере
        private List<Option> Details;                                // подробная информация по вариантам
        private List<optValue> Values;                               // какие выбраны
        private String name;                                         // название
        private String comment;                                      // комментарий
        private String richName;                                     // форматированный текст
        private String richComment;                                  // форматированный комментарий

        @SuppressWarnings("unused")
        private static class Option {
            private String Name;
            private String Value;

            public Option() {
            }

            public Option(com.IxbeVex.SimpleForms.model.form.Option op) {
                this.Value = op.getValue();
                this.Name = op.getName();
            }
        }

        @SuppressWarnings("unused")
        private static class optValue {
            private String Value;
            private String Other;

            private optValue(String value, String other) {
                Value = value;
                Other = other;
            }
        }

    }

    /**
     * Read model for setJsonAnswer; Values must be present in the JSON, or reading it fails and
     * the method returns false.
     */
    private static class jsonAnswer {
        private List<String> Options;                                // какие варианты есть в дизайнере
        private List<optValue> Values;                               // какие выбраны

        @SuppressWarnings("unused")
        private static class optValue {
            private String Value;
            private String Other;

            private optValue(String value, String other) {
                Value = value;
                Other = other;
            }
        }
    }

    /**
     * Turns a JSON list of selected values into checked flags and records each change in the
     * interview's option log.
     */
    @Override
    public boolean setJsonAnswer(String json, Interview interview) {
        try {
            List<Option> variants = getVariants();

            // Each current selection is logged as cleared first, so the log order afterwards
            // follows the JSON order rather than earlier clicks.
            for (Option op : variants) {
                if (op.getChecked())
                    interview.addOptionLog(getId(), new FieldOptionLog(op.getValue(), null, false));
            }

            Gson gson = new Gson();
            jsonAnswer jA = gson.fromJson(json, jsonAnswer.class);


            HashMap<String, String> answers = new HashMap<>();
            // When a value repeats in the JSON, the later "other" text replaces the earlier one in
            // the map, but a select entry is logged for each occurrence.
            for (jsonAnswer.optValue val : jA.Values) {
                answers.put(val.Value, val.Other);

                interview.addOptionLog(getId(), new FieldOptionLog(val.Value, null, true));
            }

            // Variants missing from the JSON are unchecked, so the JSON replaces the whole
            // selection.
            for (Option op : variants) {
                if (answers.containsKey(op.getValue())) {
                    op.setChecked(true);
                    if (op.getOther()) {
                        op.setOtherValue(answers.get(op.getValue()));
                    }
                } else {
                    op.setChecked(false);
                }
            }
            // The result is saved through the same encoding that getAnswer reads.
            setAnswer(variants);

            return true;
        } catch (Exception e) {
            // Any failure, such as malformed JSON or a missing Values list, ends here and returns
            // false; log entries added before the failure stay in place.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void populateSubstitutions(HashMap<String, String> substitutions, FillOptionLog optionLog) {
        // Selection order is rebuilt from the log in the same way as in getJsonQuestion.
        Stack<String> optionOrder = new Stack<>();

        for (FieldOptionLog log : optionLog.getOptionLog()) {
            if (log.getStatus()) {
                if (!optionOrder.contains(log.getOptionId()))
                    optionOrder.add(log.getOptionId());
            } else
                optionOrder.remove(log.getOptionId());
        }


        for (Option op : this.getAnswer()) {
            if (op.getChecked()) {
                String value;
                // For an "other" option the typed text is used and any @ becomes the HTML entity
                // &#64;; otherwise the display name is used.
                if (op.getOther())
                    value = op.getOtherValue().replaceAll("@", "&#64;");
                else
                    value = op.getName();

                // Each selected option is put under two keys: "#" plus its native name.
                substitutions.put("#" + op.getNativeName(), value);
                // The second key is its 1-based position in the selection order; with the order
                // [B, A], option A goes under "2", and an option missing from the log goes under
                // "0".
                substitutions.put(String.valueOf(optionOrder.indexOf(op.getValue()) + 1), value);
            }
        }
    }

    @Override
    public boolean getIsTiedQuotaAnswered() {
        return this.isTiedQuotaAnswered;
    }

    /**
     * Метод, который устанавливает ответы на вопрос
     *
     * @param options варианты из базового вопроса, часть из которых является ответами
     * @return true - изменения будут сохранены, false - изменения будут удалены. Для CheckField всегда true
     */
    @Override
    public Boolean setAnswer(List<Option> options) {
        // Only checked options are written; with nothing checked the value is an empty string, but
        // the Answer still exists and isAnswered returns true.
        StringBuilder val = new StringBuilder();
        for (Option op : options) {
            if (!op.getChecked()) continue;
            // "Other" options are wrapped in \01 so getAnswer can tell them apart and recover the
            // text; plain options are written as the value alone.
            if (op.getOther())
                val.append("\01").append(op.getValue()).append("\01").append(op.getOtherValue()).append("\0");
            else
                val.append(op.getValue()).append("\0");
        }

        // The first save creates an Answer with a random id tied to this document and field; later
        // saves only replace its value.
        if (this.answer == null) {
            this.answer = new Answer(UUID.randomUUID().toString(), document.getId(), checkField.getId(), val.toString());
        } else {
            this.answer.setValue(val.toString());
        }

        return true;
    }

    @Override
    public String getLabel() {
        return Label;
    }

    @Override
    public String getRichLabel() {
        return RichLabel;
    }

    @Override
    public String getComment() {
        return Comment;
    }

    @Override
    public String getRichComment() {
        return RichComment;
    }

    /**
     * Метод, который показывает, есть ли ответ или вопрос остался без ответа
     *
     * @return true - ответ есть, false - ответа нет
     */
    @Override
    public Boolean isAnswered() {
        // Only checks whether an Answer object exists, not whether any option is selected in it.
        return answer != null;
    }

    /**
     * Метод, проверяющий, является ли вопрос обязательным для заполнения
     *
     * @return true - вопрос обязательный, false - вопрос необязательный
     */
    @Override
    public Boolean isNotEmpty() {
        return checkField.getNotEmpty();
    }

    /**
     * Метод, возвращающий базовый вопрос на основании, которого создается вопрос
     *
     * @return базовый вопрос на основании, которого создается вопрос
     */
    @Override
    public IField getField() {
        return checkField;
    }

    @Override
    public String getId() {
        return getField().getId();
    }

    @Override
    public String getAnswerText(final FillOptionLog optionLog) {
        // Selection order is rebuilt from the log as in getJsonQuestion, and options missing from
        // it sort first.
        final Stack<String> optionOrder = new Stack<>();
        for (FieldOptionLog log : optionLog.getOptionLog()) {
            if (log.getStatus()) {
                if (!optionOrder.contains(log.getOptionId()))
                    optionOrder.add(log.getOptionId());
            } else
                optionOrder.remove(log.getOptionId());
        }

        List<Option> options = this.getAnswer();

        // Sorting by the log index puts the selected options in the order the respondent picked
        // them.
        Collections.sort(options, new Comparator<Option>() {
            @Override
            public int compare(Option lhs, Option rhs) {
                return Integer.valueOf(optionOrder.indexOf(lhs.getValue())).compareTo( optionOrder.indexOf(rhs.getValue()));
            }
        });

        StringBuilder ans = new StringBuilder();
        for (Option op : options) {
            if (op.getChecked()) {
                ans.append(op.getName()).append(" ").append(op.getOtherValue()).append("\n");
            }
        }
        // Each selected option gives one line of its name, a space and its "other" text; when
        // nothing is selected the result is null, not an empty string.
        return ans.length() == 0 ? null : ans.toString();

    }

    @Override
    public int getFontSize() {
        return getField().getFontSize();
    }

    @Override
    public boolean isExcludeFromProgress() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    /**
     * Максимальное число выбранных вариантов ответа
     *
     * @return максимальное число выбранных вариантов ответа
     */
    public Integer getMax() {
        return checkField.getMax();
    }

    /**
     * Минимально число выбранных вариантов ответа
     *
     * @return минимальное число выбранных вариантов ответа
     */
    public Integer getMin() {
        return checkField.getMin();
    }

    /**
     * Метод, который возвращает список текущих вариантов ответов
     *
     * @return варианты ответов
     */
    public List<Option> getVariants() {
        return this.variants;
    }

    private void setUpVariants(final SubstitutionManager substitutionManager) {
        // Copies are built so that names changed by substitution and preChecked flags land on new
        // objects, not on the field's options.
        List<Option> opts = new ArrayList<>();

        // Копируем варианты
        for (Option option : checkField.getOptions()) {
            Option op = new Option(
                    option.getName(),
                    option.getValue(),
                    option.getOther(),
                    option.getIsFinisher(),
                    option.getIsExcluder()
            );
            op.setNativeName(option.getNativeName());
            op.setLocked(option.getLocked());
            op.setLinkId(option.getLinkId());
            op.setImages(option.getImages());
            op.setShowVariableId(option.getShowVariableId());
            op.setHideVariableId(option.getHideVariableId());
            op.setShowRespondent(option.isShowRespondent());
            op.setOtherNumber(option.isOtherNumber());
            op.setOtherMin(option.getOtherMin());

            // When the upper limit is below the lower one, it is replaced by 15 for numeric
            // "other" input and 9999 otherwise; for otherMin 5 and otherMax 0 on a text option,
            // the result is 9999.
            int otherMax = option.getOtherMax();
            // This handles a missing or inconsistent limit on an option.
            if (otherMax < op.getOtherMin()) {
                otherMax = op.isOtherNumber() ? 15 : 9999;
            }
            op.setOtherMax(otherMax);

            opts.add(op);
        }

        // This maps each option value to its copy for the quota and dictionary lookups below; if
        // two options share a value, the later one wins.
        HashMap<String, Option> valueOptions = new HashMap<>();
        for (Option option : opts) {
            String k = option.getValue();
            valueOptions.put(k, option);
        }

        // Удалим варианты, с нулевыми квотами.
        if (checkField.getHideZeroQuoted()) {
            // Options named by a quota with a positive initial amount are kept, and every other
            // option is removed unless it is a finisher; quota "1_2" keeps options 1 and 2.
            HashSet<Option> hideOptions = new HashSet<>();
            for (Quota quota : checkField.getActualQuotas()) {
                if (quota.getInitialAmount() <= 0) continue;

                String[] targetOptionValues = quota.getOptionValueIDs().split("_");
                for (final String value : targetOptionValues) {
                    hideOptions.add(valueOptions.get(value));
                }
            }
            // The loop runs over the map values, so removing from opts during it is allowed.
            for (Option ov : valueOptions.values()) {
                if (hideOptions.contains(ov)) continue;
                if (ov.getIsFinisher()) continue;

                opts.remove(ov);
            }
        }

        // Если есть подключение к словарю, оставим только варианты, найденные в словаре.
        if (checkField.hasDictionary()) {
            // The dictionary step keeps options without a link id, keeps linked options whose link
            // id is present in dictionaryPreCheck, and drops the rest.
            ArrayList<Option> excludeOption = new ArrayList<>();
            boolean autoSelect = false;
            for (Option ov : valueOptions.values()) {
                // Excluders are collected before the empty-link check, so an excluder is removed
                // later even when it has no link id.
                if (ov.getIsExcluder()) excludeOption.add(ov);
                // Options without a link id are not tied to the dictionary and always stay.
                if (ov.getLinkId().equals("")) continue;

                String key = ov.getLinkId();
                // A true mark pre-selects the option, while a false mark keeps it visible but
                // unselected.
                if (dictionaryPreCheck.containsKey(key)) {
                    if (dictionaryPreCheck.get(key)) {
                        ov.setPreChecked(true);
                        autoSelect = true;
                    }
                } else {
                    opts.remove(ov);
                }
            }

            // When the dictionary has pre-selected anything, excluders would contradict that
            // selection, so they are removed.
            if (autoSelect && !excludeOption.isEmpty()) {
                opts.removeAll(excludeOption);
            }
        }

        // Options to hide are gathered from several filters and removed together after rotation,
        // so hidden options still take part in rotation ordering.
        final ArrayList<Option> hideOpts = new ArrayList<>();

        // Отфильтруем варианты в зависимости от банка зависимостей.
        if (checkField.getDependencies() != null && !checkField.getDependencies().isEmpty()) {
            // With dependencies present, an empty dependencyFilter hides every remaining option.
            for (Option opt : opts) {
                if (!dependencyFilter.contains(opt.getValue())) hideOpts.add(opt);
            }
        }


        // Отфильтруем варианты в зависимости от связанных квот.
        if (!variantFilter.isEmpty()) {
            // Finisher options are never hidden by the tied-quota filter.
            for (Option opt : opts) {
                if (!variantFilter.contains(opt.getValue()) && !opt.getIsFinisher())
                    hideOpts.add(opt);
            }
        }

        // Отфильтруем варианты в зависимости от переменной.
        if (checkField.variableResults != null) {
            // An option is hidden when its hide variable is true or its show variable is false;
            // the key is the variable id joined with the cycle id.
            for (Option opt : opts) {
                // The map must hold an entry for each hide or show variable id plus cycle id, or
                // unboxing a missing entry throws.
                if (!TextUtils.isEmpty(opt.getHideVariableId()) && checkField.variableResults.get(opt.getHideVariableId() + checkField.getCycleId())
                        || !TextUtils.isEmpty(opt.getShowVariableId()) && !checkField.variableResults.get(opt.getShowVariableId() + checkField.getCycleId())) {
                    hideOpts.add(opt);
                }
            }
        }

        // Without rotations the filtered list is used in field order.
        List<Rotation> rotations = checkField.getRotations();
        // Расставим варианты в соответствии с ротацией.
        if (rotations == null || rotations.size() == 0) {
            variants = opts;
        } else {
            variants = new ArrayList<>();
            final int rotCount = rotations.size();

            // The seed modulo the count picks one rotation, so the same seed always gives the same
            // rotation.
            Rotation rot = rotations.get(checkField.getRotationSeed() % rotCount);
            if (rot.isRandom()) {
                // Locked options keep their original index; a TreeMap keeps those indexes sorted
                // for appending at the end.
                TreeMap<Integer, Option> lockedOptions = new TreeMap<>();

                // После цикла index равен числу незакреплённых вариантов.
                int index = 0;
                // i counts original positions, including the locked options removed from opts, so
                // each locked option keeps the index it had in the field.
                for (int i = 0, len = opts.size(); index < len; index++) {
                    if (opts.get(index).getLocked()) {
                        lockedOptions.put(i, opts.remove(index));
                        index--;
                        len--;
                    }
                    i++;
                }

                // Each position is filled either by the locked option that started there or by a
                // random unlocked one; index is the count of unlocked options still left.
                while (index > 0) {

                    int currIndex = variants.size();

                    // Example: for [A, B locked, C, D locked], position 0 gets A or C, position 1
                    // gets B, position 2 gets the remaining option, and D is appended below.
                    if (lockedOptions.containsKey(currIndex)) {
                        variants.add(lockedOptions.remove(currIndex));
                    } else {
                        int rndIndex = Interview.random.nextInt(index);
                        Option rndOption = opts.get(rndIndex);

                        variants.add(rndOption);
                        opts.remove(rndIndex);
                        index--;
                    }
                }

                // Locked options whose index lies past the unlocked ones are appended in index
                // order.
                if (lockedOptions.size() > 0) {
                    for (Integer key : lockedOptions.keySet()) {
                        variants.add(lockedOptions.get(key));
                    }
                }

            } else {
                // A fixed rotation lists values in display order; options not listed are left out
                // of variants, and a repeated value is placed only once because the match is
                // removed from opts.
                for (final String rotOption : rot.getOptions()) {
                    Option item = null;
                    for (Option options : opts) {
                        if (options.getValue().equals(rotOption)) {
                            item = options;
                            break;
                        }
                    }

                    // Values in the rotation that match no remaining option are skipped.
                    if (item != null) {
                        variants.add(item);
                        opts.remove(item);
                    }
                }
            }
        }

        // Hidden options are removed after ordering, so the remaining options keep their relative
        // order.
        variants.removeAll(hideOpts);

        // Делаем замены через банк замен, если существуют пустые исключаем опции.
        final ArrayList<Option> optsForRemove = new ArrayList<>();
        // Options to remove are collected first, because removing from variants during this loop
        // would break the iteration.
        for (final Option option : variants) {
            String convertName = substitutionManager.getText(option.getName(), new SubstitutionManager.matchesFunction() {
                @Override
                public void decision(String stringKey, int level) {
                    // An option is dropped when the substitution callback reports an empty key at
                    // level 1.
                    if (stringKey.equals("") && level == 1) optsForRemove.add(option);
                }
            });

            option.setName(convertName);
        }

        // Names are already replaced on all variants, including those removed here.
        variants.removeAll(optsForRemove);
    }

    @Override
    public boolean hasHtmlView() {
        return htmlViewInfo != null;
    }

    @Override
    public HtmlQuest getHtmlView() {
        return htmlViewInfo;
    }

    @Override
    public void updateSearch(String searchString) {

        // The string is stored so listeners added later can get it right away.
        this.searchString = searchString;
        for (onUpdateSearchListener listener : onUpdateSearchListeners) {
            listener.updateSearch(searchString);
        }
    }

    private HtmlQuest htmlViewInfo;

    /**
     * Подписчики на изменение строки поиска по вариантам ответа.
     */
    private List<onUpdateSearchListener> onUpdateSearchListeners = new ArrayList<>();
    /**
     * Starts empty so a listener added before any search receives an empty string.
     */
    private String searchString = "";

    @Override
    public void setHtmlViewInfo(HtmlQuest htmlView) {
        htmlViewInfo = htmlView;
    }

    protected String Label;
    protected String Comment;

    protected String RichLabel;
    protected String RichComment;

    @Override
    public void makeSubstitutions(SubstitutionManager substitutionManager) {
        // Texts are replaced before the variants are built, and setUpVariants rebuilds variants on
        // every call, so the selection has to be read again from answer through getAnswer.
        Label = substitutionManager.getText(checkField.getLabel());
        RichLabel = substitutionManager.getText(checkField.getRichLabel());
        Comment = substitutionManager.getText(checkField.getComment());
        RichComment = substitutionManager.getText(checkField.getRichComment());
        // This is the only call that fills variants.
        setUpVariants(substitutionManager);
    }

    @Override
    public void actualizeFillOptionLog(FillOptionLog optionLog, HashSet<String> allowedOption) {
        HashSet<String> optSaved = new HashSet<>();

        // Collects the values of the options currently shown after filtering.
        for (Option opt : this.getVariants()) {
            optSaved.add(opt.getValue());
        }

        for (String s : allowedOption) {
            // Entries may carry a suffix after ":"; only the part before it is the option value,
            // so "A:x" gives "A".
            String key = s.split(":")[0];
            if (!optSaved.contains(key)) {
                optionLog.addOptionLog(new FieldOptionLog(key, null, false));
            }
        }

    }

    public Document getDocument() {
        return document;
    }

    /**
     * Duplicates are ignored, and a new listener gets the current search string at once, so it
     * starts in step with the others.
     */
    public void addUpdateSearchListener(onUpdateSearchListener listener) {

        // Duplicates are found with contains, which uses equals on the listener.
        if (!this.onUpdateSearchListeners.contains(listener)) {
            this.onUpdateSearchListeners.add(listener);
            listener.updateSearch(searchString);
        }
    }

    public void removeUpdateSearchListener(onUpdateSearchListener listener) {
        this.onUpdateSearchListeners.remove(listener);
    }


    public abstract static class onUpdateSearchListener {
        public abstract void updateSearch(final String text);
    }
}
