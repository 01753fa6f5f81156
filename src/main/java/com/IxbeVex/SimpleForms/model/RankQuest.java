/*
 * Backs a ranking question. It builds the visible option list from a RankField and keeps the ranks
 * in an Answer whose value is a JSON object mapping each option value to its rank.
 * makeSubstitutions resolves the texts and rebuilds that list through setUpVariants. Until it
 * runs, variants is null, so getAnswer, fillRandom, the JSON methods and populateSubstitutions
 * need it to have run first. getAnswer copies stored ranks onto the shared option objects, and
 * setAnswer serialises them back into the Answer.
 */
package com.IxbeVex.SimpleForms.model;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.RankField;
import com.IxbeVex.SimpleForms.model.form.RankOption;
import com.IxbeVex.SimpleForms.model.form.Rotation;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class RankQuest implements IQuestItem, IAnswerControl<List<RankOption>> {

    private String TAG = getClass().getSimpleName();

    protected String Label;
    protected String RichLabel;

    protected String Comment;
    protected String RichComment;

    protected List<String> errorMessages;

    /** Если задано, значит вопрос отображается кастомным html-представлением */
    private HtmlQuest htmlViewInfo;

    Answer answer;
    RankField rankField;
    Document document;

    public RankQuest(Answer answer, RankField rankField, Document document) {
        this.answer = answer;
        this.rankField = rankField;
        this.document = document;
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

    @Override
    public void setLogicalValidationErrors(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    @Override
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    @Override
    public Boolean isAnswered() {
        return answer != null;
    }

    @Override
    public Boolean isNotEmpty() {
        return rankField.getNotEmpty();
    }

    @Override
    public IField getField() {
        return rankField;
    }

    @Override
    public String getId() {
        return getField().getId();
    }

    @Override
    public String getAnswerText(FillOptionLog fillOptionLog) {
        // Reads ranks through getAnswer and writes one line per visible option, in display order,
        // as name, a space and rank; options Tea ranked 2 and Coffee ranked 1 give two lines, Tea
        // 2 and Coffee 1.
        List<RankOption> arr = getAnswer();
        StringBuilder ans = new StringBuilder();
        boolean first = true;
        for(RankOption var : arr) {
            if(first) {
                first = false;
            }else{
                ans.append("\n");
            }
            ans.append(var.getName()).append(" ").append(var.getRank());
        }
        // Every line holds at least a space, so the builder is empty only when there are no
        // visible options, and then null is returned.
        return (ans.length() == 0) ? null : ans.toString();
    }

    public boolean isPercentDistribution() {
        return rankField.isPercentDistribution();
    }

    @Override
    public int getFontSize() {
        return getField().getFontSize();
    }

    @Override
    public Answer getAnswerForBD() {
        return answer;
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
    public void setHtmlViewInfo(HtmlQuest htmlViewInfo) {
        this.htmlViewInfo = htmlViewInfo;
    }

    @Override
    public void fillRandom() {
        List<RankOption> vars = new ArrayList<>(getVariants());
        List<RankOption> vals = new ArrayList<>();
        int rand;
        boolean isPer = isPercentDistribution();
        int k = 0;
        while(!vars.isEmpty()) {
            RankOption var = vars.remove(Interview.random.nextInt(vars.size()));
            if(isPer) {
                if(!vars.isEmpty()) {
                    // In percent mode each option but the last draws a value between 0 and what is
                    // left of 100, and the last takes the remainder. For three options, draws of
                    // 40 and then 25 (from 0..60) leave 35, so the ranks always total 100.
                    rand = Interview.random.nextInt(100-k+1);
                    var.setRank(rand);
                    k+=rand;
                }else {
                    var.setRank(100 - k);
                }
            }else{
                // Otherwise ranks run 1..n in the order the options were drawn, so each rank is
                // distinct.
                k++;
                var.setRank(k);
            }
            vals.add(var);
        }
        setAnswer(vals);
    }

    // необходимые поля для JSON ответа
    private static class jsonModel extends jsonRepresentation {
        /**
         * Gson writes these fields, plus Options and Values inherited from jsonRepresentation,
         * under their declared names, so renaming one changes the exported keys.
         */
        private String name;
        private String comment;
        private String richName;
        private String richComment;
        private List<Option> Details;

        private static class Option {
            private String name;
            private String value;
            private Option(RankOption val) {
                this.name = val.getName();
                this.value = val.getValue();
            }
        }
    }


    @Override
    public String getJsonQuestion(FillOptionLog fillOptionLog) {
        jsonModel json = new jsonModel();

        //Наполнение
        json.name = this.Label;
        json.comment = this.Comment;
        json.richName = this.RichLabel;
        json.richComment = this.RichComment;

        json.Values = new ArrayList<jsonRepresentation.rankValue>();
        json.Options = new ArrayList<String>();
        json.Details = new ArrayList<jsonModel.Option>();
        for(RankOption var : getAnswer()) {
            json.Details.add(new jsonModel.Option(var));
            json.Options.add(var.getValue());
            // Options and Details list every visible option in display order, while Values keeps
            // only ranks above 0.
            if(var.getRank() > 0) {
                json.Values.add(new jsonRepresentation.rankValue(var.getValue(), var.getRank()));
            }
        }

        //Рендер
        Gson gson = new Gson();
        return gson.toJson(json);
    }

    /**
     * Shape shared by export and import; setJsonAnswer reads only Values, each an option value
     * with its rank.
     */
    private static class jsonRepresentation{

        private static class rankValue {
            private rankValue(String name, int val) {
                this.Value = name;
                this.Rank = val;
            }
            private String Value;
            private int Rank;
        }

        protected List<String> Options;
        protected List<rankValue> Values;
    }

    @Override
    public boolean setJsonAnswer(String json, Interview interview) {
        try {
            List<RankOption> vars = getVariants();
            Gson gson = new Gson();
            jsonRepresentation json_obj = gson.fromJson(json, jsonRepresentation.class);

            //Делаем мапу, чтобы быстро сопоставлять ответ с вариантами ответа
            HashMap<String, Integer> mapedAnswer = new HashMap<>();
            // If a value appears twice in Values the later entry wins; a missing Values array
            // throws and ends in the catch below.
            for(jsonRepresentation.rankValue value : json_obj.Values) {
                mapedAnswer.put(value.Value, value.Rank);
            }

            //Изменяем в ответе ранжировки
            for(RankOption v : vars) {
                // Visible options not named in the input are reset to 0, so Values holding only b
                // with rank 1, over options a and b, gives a 0 and b 1. Entries for values that
                // are not visible are ignored.
                if(mapedAnswer.containsKey(v.getValue())) {
                    v.setRank(mapedAnswer.get(v.getValue()));
                }else {
                    v.setRank(0);
                }
            }

            //Устанавливаем ответ
            setAnswer(vars);
            return true;
        } catch (Exception e) {
            // Any failure, malformed JSON included, returns false before setAnswer runs, so the
            // stored Answer is unchanged.
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void populateSubstitutions(HashMap<String, String> substitutions, FillOptionLog fillOptionLog) {
        // Adds a key made of # and each option's native name, mapped to its rank from getAnswer.
        for(RankOption var : getAnswer()) {
            substitutions.put("#"+var.getNativeName(), String.valueOf(var.getRank()));
            if(var.getRank() > 0) {
                // Ranked options also map their rank, as text, to their name, so "1" yields the
                // name of the option ranked 1. If two options share a rank, the later one in
                // display order overwrites the earlier.
                substitutions.put(String.valueOf(var.getRank()), var.getName());
            }
        }
    }

    @Override
    public void makeSubstitutions(SubstitutionManager substitutionManager) {
        Label = substitutionManager.getText(rankField.getLabel());
        RichLabel = substitutionManager.getText(rankField.getRichLabel());
        Comment = substitutionManager.getText(rankField.getComment());
        RichComment = substitutionManager.getText(rankField.getRichComment());

        // Rebuilds variants as new objects each time, so ranks set only on the old list are
        // dropped; getAnswer restores stored ranks from the Answer.
        setUpVariants(substitutionManager);
    }

    /**
     * Visible options in display order; null until setUpVariants runs.
     */
    List<RankOption> variants;
    /**
     * When non-empty, only options whose value is in this set stay visible.
     */
    HashSet<String> variantFilter = new HashSet<String>();
    /**
     * Used only when the field declares dependencies; then only options whose value is in this set
     * stay visible.
     */
    HashSet<String> dependencyFilter = new HashSet<String>();
    /**
     * Only the keys are read: link ids present here let dictionary-linked options stay visible.
     */
    HashMap<String, Boolean> dictionaryPreCheck = new HashMap<String, Boolean>();

    public List<RankOption> getVariants() {
        return variants;
    }

    private void setUpVariants(SubstitutionManager substitutionManager) {
        // New RankOption objects are built from the field's options, so the setName and setRank
        // calls below act on these objects rather than on the field's list entries.
        variants = new ArrayList<RankOption>();
        for (RankOption var : rankField.getOptions()) {
            variants.add(new RankOption(var));
        }

        // Options with equal values collapse to the last one here, so the dictionary check sees
        // one option per value.
        HashMap<String, RankOption> map = new HashMap<String, RankOption>();
        for (RankOption k : variants) {
            map.put(k.getValue(), k);
        }

        if (rankField.hasDictionary()) {
            for (RankOption var : map.values()) {
                // Options with an empty link id are never removed by this step; the others need
                // their link id among the dictionaryPreCheck keys.
                if (var.getLinkId().equals("") == false) {
                    String val = var.getLinkId();
                    if (this.dictionaryPreCheck.containsKey(val) == false) {
                        variants.remove(var);
                    }
                }
            }
        }
        // Removals found by the following checks are collected and applied after rotation, so
        // rotation and locked positions are computed over a list that still holds those options.
        final List<RankOption> toBeRemoved = new ArrayList<RankOption>();
        if (rankField.getDependencies() != null && rankField.getDependencies().isEmpty() == false) {
            for (RankOption var : variants) {
                if (!dependencyFilter.contains(var.getValue())) {
                    toBeRemoved.add(var);
                }
            }
        }

        if (variantFilter.isEmpty() == false) {
            for (RankOption var : variants) {
                if (variantFilter.contains(var.getValue()) == false) {
                    toBeRemoved.add(var);
                }
            }
        }
        if (rankField.variableResults != null) {
            for (RankOption var : variants) {
                // Hidden when the variable result for the option's hide id is true or for its show id false.
                if (!TextUtils.isEmpty(var.getHideVariableId()) && rankField.variableResults.get(var.getHideVariableId())
                        || !TextUtils.isEmpty(var.getShowVariableId()) && !rankField.variableResults.get(var.getShowVariableId())) {
                    toBeRemoved.add(var);
                }
            }
        }
        List<Rotation> rotations = rankField.getRotations();
        if (rotations != null && rotations.size() > 0) {
            List<RankOption> arr = new ArrayList<RankOption>();
            // The seed picks a rotation by remainder; seed 7 with 3 rotations selects index 1.
            int i = rankField.getRotationSeed() % rotations.size();

            Rotation rot = rotations.get(i);
            if (rot.isRandom()) {
                // закреплённые варианты запоминаются по исходной позиции
                TreeMap<Integer, RankOption> locked = new TreeMap<Integer, RankOption>();
                // Locked options are pulled out and keyed by their original index. pos advances on
                // every pass while q steps back after a removal, so pos keeps counting positions
                // in the unmodified list.
                int k = variants.size();
                int pos = 0;
                for (int q=0;q<k;q++, pos++) {
                    if (variants.get(q).getLocked()) {
                        locked.put(pos, variants.remove(q));
                        q--;k--;
                    }
                }
                // Output slots fill one by one: a slot whose index equals a locked option's
                // original position takes that option, and any other slot takes a random remaining
                // option. For A, B locked, C, D, B stays at index 1 while A, C and D are shuffled
                // around it.
                while(k>0) {
                    if(locked.containsKey(arr.size())) {
                        arr.add(locked.remove(arr.size()));
                    }else {
                        int q = Interview.random.nextInt(k);
                        arr.add(variants.remove(q));
                        k--;
                    }
                }
                // Locked options whose original position lies beyond the filled slots are appended
                // in ascending position order; for A, B, C locked, C lands at index 2.
                if(locked.size() > 0) {
                    for(int l : locked.keySet()) {
                        arr.add(locked.get(l));
                    }
                }
            } else {
                // A fixed rotation lists option values in display order. Values with no visible
                // option, or listed twice, are skipped, and options it does not list are left out
                // because variants is replaced by arr.
                for (String val : rot.getOptions()) {

                    RankOption var = null;
                    for (RankOption vt : variants) {
                        if (vt.getValue().equals(val)) {
                            var = vt;
                            break;
                        }
                    }
                    if (var != null) {
                        arr.add(var);
                        variants.remove(var);
                    }
                }
            }
            variants = arr;
        }

        variants.removeAll(toBeRemoved);

        // Names are resolved after filtering. The callback flags an option when it receives an
        // empty name with a count of 1, and flagged options are removed after the loop, so the
        // list is not changed while it is being iterated.
        List<RankOption> emptyOptions = new ArrayList<RankOption>();
        for (RankOption var : variants) {
            var.setName(substitutionManager.getText(var.getName(), new SubstitutionManager.matchesFunction() {
                @Override
                public void decision(String name, int m_count) {
                    if (name.equals("") && m_count == 1)
                        emptyOptions.add(var);
                }
            }));
        }
        variants.removeAll(emptyOptions);
    }

    @Override
    public List<RankOption> getAnswer() {

        HashMap<String, Integer> ansMap = new HashMap<String, Integer>();
        if(answer != null) {
            Gson gson = new GsonBuilder().create();
            ansMap = gson.fromJson(answer.getValue(), new TypeToken<HashMap<String, Integer>>() {
            }.getType());
        }

        List<RankOption> vars = getVariants();

        for(RankOption var : vars) {
            // Stored ranks are copied onto the variant objects and that same list is returned, not
            // a copy. With a stored map of a to 2 and b to 1 over options a, b and c, a gets 2, b
            // gets 1 and c keeps its current rank.
            if(ansMap.containsKey(var.getValue())) {
                var.setRank(ansMap.get(var.getValue()));
            }
        }

        return vars;
    }

    @Override
    public Boolean setAnswer(List<RankOption> value) {

        // Only values and ranks are kept, so display order is not stored; duplicate values keep
        // the last rank.
        HashMap<String, Integer> ansMap = new HashMap<String, Integer>();
        for(RankOption var : value) {
            ansMap.put(var.getValue(), var.getRank());
        }
        Gson gson = new GsonBuilder().create();

        // The first call creates the record with a random UUID, the document id and the field id;
        // later calls only replace its JSON value.
        if(answer == null) {
            answer = new Answer(UUID.randomUUID().toString(), this.document.getId(), rankField.getId(), gson.toJson(ansMap));
        } else {
            answer.setValue(gson.toJson(ansMap));
        }

        return true;
    }
    @Override
    public boolean getIsTiedQuotaAnswered() { return false; }

    @Override
    public void actualizeFillOptionLog(FillOptionLog fillOptionLog, HashSet<String> log) {
        // nothing to do
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public void updateSearch(String text) {
    }

    @Override
    public boolean isExcludeFromProgress() {
        return false;
    }
}
