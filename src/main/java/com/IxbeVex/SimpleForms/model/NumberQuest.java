package com.IxbeVex.SimpleForms.model;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.NumberField;
import com.IxbeVex.SimpleForms.model.form.NumberFieldOption;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class NumberQuest implements IQuestItem, IAnswerControl<List<NumberFieldOption>> {

    Answer answer;
    NumberField field;
    Document document;

    private class jsonRepresentation {
        private List<String> Options;
        private String Value;
        private String Exact;
        private Integer ExactValue;
    }

    private static class jsonModel {
        private String name;
        private String comment;
        private String richName;
        private String richComment;
        private List<String> Options;
        private ArrayList<jsonModel.Option> Details;
        private String Value;
        private String Exact;
        private Integer ExactValue;

        private static class Option {
            public Option() {
            }

            public Option(NumberFieldOption option) {
                this.name = option.name;
                this.value = option.value;
            }

            private String name;
            private String value;
        }
    }

    protected String Label;

    protected String RichLabel;
    protected String Comment;
    protected String RichComment;
    protected List<String> errorMessages;

    HashSet<String> variantFilter = new HashSet<>();
    HashSet<String> dependencyFilter = new HashSet<>();
    List<NumberFieldOption> ranges;

    private HtmlQuest htmlViewInfo;


    private boolean isTiedQuotaAnswered = false;


    public NumberQuest(Answer answer, final NumberField field, Document document) {
        this.answer = answer;
        this.field = field;
        this.document = document;

        List<Quota> screenerQuotas = new ArrayList<>();
        if(field.getIsScreener()){
            for (Quota quota : field.getActualQuotas()) {
                if (quota.getTied() && quota.TotalAmount > 0) {
                    screenerQuotas.add(quota);
                    String[] quotaVariantValues = quota.getOptionValueIDs().split("_");
                    for (String value : quotaVariantValues)
                        if (!variantFilter.contains(value))
                            variantFilter.add(value);
                }
            }
        }

        if (variantFilter.size() == 1) {
            String tiedQuotaVariant = variantFilter.iterator().next();
            List<NumberFieldOption> activeVariants = new ArrayList<>();
            isTiedQuotaAnswered = true;
            for (NumberFieldOption option : field.getOptions()) {
                if (option.isFinisher || option.isExact) {
                    isTiedQuotaAnswered = false;
                    break;
                }
                if (option.value.equals(tiedQuotaVariant)) {
                    option.isChecked = true;
                    activeVariants.add(option);
                }
            }
            if (isTiedQuotaAnswered)
                setAnswer(activeVariants);

            if (field.getMinPhoto() > 0)
                isTiedQuotaAnswered = false;
        }
    }

    @Override
    public List<NumberFieldOption> getAnswer() {
        List<NumberFieldOption> res = getVariants();
        for (NumberFieldOption opt : res)
            opt.isChecked = false;
        if (answer == null)
            return res;
        String[] data = answer.getValue().split("\0");
        for (String item : data) {
            if(item.length() > 0 && item.charAt(0) == '\u0001') {
                String[] part = item.split("\u0001");
                for (NumberFieldOption opt : res) {
                    if (opt.value.equals(part[1])) {
                        opt.setExactValue(part.length < 3 ? "" : part[2]);
                        opt.exactRangeId = part.length < 4 ? "" : part[3];
                        opt.isChecked = true;
                    }
                }
            } else {
                for (NumberFieldOption opt : res)
                    if (opt.value.equals(item))
                        opt.isChecked = true;
            }
        }
        return res;
    }

    @Override
    public Answer getAnswerForBD() {
        return answer;
    }

    @Override
    public void fillRandom() {
        List<NumberFieldOption> opt = new ArrayList<>(field.getOptions());
        int rnd = Interview.random.nextInt(opt.size());
        NumberFieldOption selectedOption = opt.get(rnd);
        if (selectedOption.isExact) {
            List<NumberFieldOption> others = new ArrayList<>();
            for (NumberFieldOption o : opt)
                if (o != selectedOption && !o.isDecline)
                    others.add(o);
            if (!others.isEmpty()) {
                NumberFieldOption report = others.get(Interview.random.nextInt(others.size()));
                if (report.valueFrom == -1)
                    selectedOption.setExactValue(String.valueOf(report.valueTo));
                else if (report.valueTo == -1)
                    selectedOption.setExactValue(String.valueOf(report.valueFrom + 1));
                else
                    selectedOption.setExactValue(String.valueOf(Math.round((report.valueTo + report.valueFrom) / 2)));
                selectedOption.exactRangeId = report.value;
            }
        }
        selectedOption.isChecked = true;
        setAnswer(Collections.singletonList(selectedOption));
    }

    @Override
    public String getJsonQuestion(FillOptionLog fillOptionLog) {
        jsonModel res = new jsonModel();
        res.name = Label;
        res.comment = Comment;
        res.richName = RichLabel;
        res.richComment = RichComment;
        res.Options = new ArrayList<>();
        res.Details = new ArrayList<>();
        List<NumberFieldOption> array = getAnswer();
        for (NumberFieldOption elem : array) {
            res.Details.add(new jsonModel.Option(elem));
            res.Options.add(elem.value);
            if (elem.isChecked) {
                res.Value = elem.value;
                res.Exact = elem.exactRangeId;
                res.ExactValue = elem.getExactValueAsInt();
            }
        }
        return new Gson().toJson(res);
    }

    @Override
    public boolean setJsonAnswer(String json, Interview interview) {
        try {
            Gson gson = new Gson();
            jsonRepresentation data = gson.fromJson(json, jsonRepresentation.class);
            List<NumberFieldOption> answers = getVariants();
            for (NumberFieldOption a : answers) {
                if(a.isChecked)
                    interview.addOptionLog(getId(), new FieldOptionLog(a.value, null, false));
                if (a.value.equals(data.Value)) {
                    a.isChecked = true;
                    if (a.isExact) {
                        a.setExactValue(data.ExactValue.toString());
                        if (TextUtils.isEmpty(data.Exact)) {
                            int exactValue = data.ExactValue;
                            if (exactValue > -1) {
                                // find the range that contains the exact value
                                NumberFieldOption range = null;
                                for (NumberFieldOption option : answers)
                                    if ((option.valueFrom == -1 && exactValue <= option.valueTo) ||
                                            (exactValue >= option.valueFrom && exactValue <= option.valueTo) ||
                                            (exactValue >= option.valueFrom && option.valueTo == -1 && option.valueFrom > -1)) {
                                        range = option;
                                        break;
                                    }
                                if (range == null)
                                    return false;
                                a.exactRangeId = range.value;
                            }
                        } else {
                            a.exactRangeId = data.Exact;
                        }
                    }
                    interview.addOptionLog(getId(), new FieldOptionLog(a.value, null, true));
                }
                else
                    a.isChecked = false;
            }
            setAnswer(answers);
            return true;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return false;
    }

    @Override
    public void populateSubstitutions(HashMap<String, String> substitutions, FillOptionLog fillOptionLog) {
        for (final NumberFieldOption item : getAnswer()) {
            if (!item.isChecked)
                continue;
            String name = item.getExactValue();
            if (item.isExact && !field.isStoreExact()) {
                for (NumberFieldOption varItem : getVariants()) {
                    if (varItem.value.equals(item.exactRangeId)) {
                        name = varItem.name;
                        break;
                    }
                }
            }
            if (!item.isExact) {
                name = item.name;
            }
            substitutions.put("#" + item.nativeName, name);
            substitutions.put("1", name);
            break;
        }
    }

    @Override
    public boolean getIsTiedQuotaAnswered() {
        return isTiedQuotaAnswered;
    }

    @Override
    public Boolean setAnswer(List<NumberFieldOption> answer) {
        StringBuilder val = new StringBuilder();
        for (NumberFieldOption item : answer)
            if (!item.isExact) {
                if (item.isChecked)
                    val.append(item.value).append("\0");
            } else if (item.isChecked)
                val.append("\1").append(item.value).append("\1").append(item.getExactValue()).append("\1").append(item.exactRangeId).append("\0");
        if (this.answer == null)
            this.answer = new Answer(UUID.randomUUID().toString(), document.getId(), field.getId(), val.toString());
        else
            this.answer.setValue(val.toString());
        return true;
    }

    @Override
    public String getLabel() {
        return Label;
    }

    @Override
    public  String getRichLabel(){return RichLabel;}

    @Override
    public String getComment() {
        return Comment;
    }

    @Override
    public  String getRichComment(){return RichComment;}

    @Override
    public Boolean isAnswered() {
        return this.answer != null;
    }

    @Override
    public Boolean isNotEmpty() {
        return field.getNotEmpty();
    }

    @Override
    public boolean isExcludeFromProgress() {
        return false;
    }

    @Override
    public IField getField() {
        return field;
    }

    @Override
    public String getId() {
        return getField().getId();
    }

    @Override
    public String getAnswerText(FillOptionLog fillOptionLog) {
        StringBuilder res;
        List<NumberFieldOption> answer = getAnswer();
        if(answer.isEmpty()) return null;
        res = new StringBuilder();
        for (NumberFieldOption elem : answer)
            if (!elem.isExact) {
                if (elem.isChecked)
                    res.append(elem.name);
            } else if (elem.isChecked)
                res.append(elem.getExactValue());
        return res.toString();
    }


    @Override
    public int getFontSize() {
        return getField().getFontSize();
    }

    public Integer getMax() {
        return field.getMax();
    }

    public Integer getMin() {
        return field.getMin();
    }

    public Boolean getShowRange() {
        return field.getShowRanges();
    }

    public List<NumberFieldOption> getVariants() {
        return ranges;
    }

    private void setUpVariants(SubstitutionManager manager) {
        ranges = new ArrayList<>();
        for (NumberFieldOption option : field.getOptions()) {
            NumberFieldOption nf = new NumberFieldOption();
            nf.name = option.name;
            nf.value = option.value;
            nf.nativeName = option.nativeName;
            nf.isFinisher = option.isFinisher;
            nf.isExact = option.isExact;
            nf.isDecline = option.isDecline;
            nf.valueFrom = option.valueFrom;
            nf.valueTo = option.valueTo;
            nf.setShowRespondent(option.isShowRespondent());
            ranges.add(nf);
        }

        HashMap<String, NumberFieldOption> optionsDictionary = new HashMap<>();
        for(NumberFieldOption variantItem: ranges)
            optionsDictionary.put(variantItem.value, variantItem);

        if (field.getHideZeroQuoted()){
            HashSet<NumberFieldOption> sharedVariants = new HashSet<>();
            for(Quota quota: field.getActualQuotas())
                if(quota.getInitialAmount() > 0){
                    String[] quotaVariantValues = quota.getOptionValueIDs().split("_");
                    for (String value: quotaVariantValues) {
                        sharedVariants.add(optionsDictionary.get(value));
                    }
                }

            for (NumberFieldOption option: optionsDictionary.values())
                if(!sharedVariants.contains(option)
                        && !option.isFinisher
                        && !option.isExact
                        && !option.isDecline)
                    ranges.remove(option);
        }

        //filtering
        List<NumberFieldOption> varItemsToRemove = new ArrayList<>();

        if(field.getDependencies() !=null && !field.getDependencies().isEmpty())
            for(NumberFieldOption variantItem:ranges)
                if(!dependencyFilter.contains(variantItem.value))
                    varItemsToRemove.add(variantItem);

        if(!variantFilter.isEmpty() && field.getShowRanges())
            for(NumberFieldOption variantItem:ranges)
                if(!variantFilter.contains(variantItem.value)
                        && !variantItem.isFinisher
                        && !variantItem.isExact
                        && !variantItem.isDecline)
                    varItemsToRemove.add(variantItem);
        ranges.removeAll(varItemsToRemove);

        for(final NumberFieldOption nf : ranges)
            nf.name = manager.getText(nf.name, new SubstitutionManager.matchesFunction() {
                @Override
                public void decision(String string, int lengthOfMatch) {
                    nf.hideFromUser = string.equals("") && lengthOfMatch == 1;
                }
            });
    }

    @Override
    public boolean hasHtmlView() {
        return htmlViewInfo!= null;
    }

    @Override
    public HtmlQuest getHtmlView() {
        return htmlViewInfo;
    }

    @Override
    public void setHtmlViewInfo(HtmlQuest htmlViewInfo){
        this.htmlViewInfo = htmlViewInfo;
    }

    @Override
    public void makeSubstitutions(SubstitutionManager manager) {
        this.Label = manager.getText(field.getLabel());
        this.RichLabel = manager.getText(field.getRichLabel());
        this.Comment = manager.getText(field.getComment());
        this.RichComment = manager.getText(field.getRichComment());
        setUpVariants(manager);
    }

    @Override
    public void actualizeFillOptionLog(FillOptionLog log, HashSet<String> loggedRecords) {
        HashSet<String> variantValues = new HashSet<>();
        for(NumberFieldOption option: getVariants())
            variantValues.add(option.value);

        for(String rec: loggedRecords) {
            String val = rec.split(":")[0];
            if(!variantValues.contains(val))
                log.addOptionLog(
                        new FieldOptionLog(val, null, false));
        }
    }

    @Override
    public void setLogicalValidationErrors(List<String> errors) {
        this.errorMessages = errors;
    }

    @Override
    public List<String> getErrorMessages() {
        return this.errorMessages;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public void updateSearch(String searchString) {

    }
}
