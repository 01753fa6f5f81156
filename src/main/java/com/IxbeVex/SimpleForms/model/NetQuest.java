package com.IxbeVex.SimpleForms.model;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.NetField;
import com.IxbeVex.SimpleForms.model.form.NetFieldColumn;
import com.IxbeVex.SimpleForms.model.form.NetFieldRow;
import com.IxbeVex.SimpleForms.model.form.NetFieldValue;
import com.IxbeVex.SimpleForms.model.form.NetFieldsColumnValue;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.UUID;

public class NetQuest implements IQuestItem, IAnswerControl<List<NetFieldValue>> {
    private String TAG = getClass().getSimpleName();
    @Override
    public void fillRandom() {
        List<NetFieldValue> newAnswer = new ArrayList<>();
        for (NetFieldRow fRow : field.getRows()) {
            int rowCount = fRow.Max - fRow.Min +1;
            rowCount = Interview.random.nextInt(rowCount);
            rowCount += fRow.Min;
            NetFieldValue newFV = new NetFieldValue();
            newFV.rowID = fRow.Id;
            newFV.columns = new ArrayList<>();

            //fill columns
            //map keeps chosen columns unique and lets an excluder reset the selection
            HashMap<String, NetFieldsColumnValue> checkedColumns = new HashMap<>();
            int selectableCount = 0;
            for (NetFieldColumn c : field.Columns)
                if (!(fRow.Min>1 && c.IsExcluder))
                    selectableCount++;
            rowCount = Math.min(rowCount, selectableCount);
            for(int i=0; i<rowCount; i++){
                int columnIndex = Interview.random.nextInt(field.Columns.size());
                NetFieldColumn col = field.Columns.get(columnIndex);
                NetFieldsColumnValue newFCV= new NetFieldsColumnValue();
                //check if columnIndex used and answer on it is correct for min-max count for this colum
                if (!checkedColumns.containsKey(col.Id) && !(fRow.Min>1 && col.IsExcluder)){
                    newFCV.columnId = col.Id;
                    if(col.IsOther || fRow.IsOther)
                        newFCV.otherValue = Interview.getRandomString();

                    if (col.IsExcluder) {
                        checkedColumns.clear();
                        checkedColumns.put(col.Id, newFCV);
                        break;
                    }
                    else
                        checkedColumns.put(col.Id, newFCV);
                }
                else
                    i--;
            }
            newFV.columns.addAll(checkedColumns.values());
            newAnswer.add(newFV);
        }
        setAnswer(newAnswer);
    }
    
    public List<NetFieldColumn> getColumns(){
      return  columns;
    }

    private List<NetFieldColumn> columns;

    public List<NetFieldRow> getRows() {
        return rows;
    }

    private List<NetFieldRow> rows;


    private void setUpRowsAndColumns(SubstitutionManager manager) {
        rows = new ArrayList<>();
        for (NetFieldRow netFieldRow : field.getRows()) {
            NetFieldRow row = new NetFieldRow(netFieldRow);//create a unique row
            rows.add(row);
        }

        if (field.hasDictionary()) {
            List<NetFieldRow> prev = new ArrayList<>();
            for (NetFieldRow nfr : rows) {
                if (nfr.LinkId.equals("")
                        || dictionaryPreCheck.contains(nfr.LinkId))
                    continue;
                else
                    prev.add(nfr);
            }
            rows.removeAll(prev);
        }

        if (field.getDependencies() != null && !field.getDependencies().isEmpty()) {
            List<NetFieldRow> prev = new ArrayList<>();
            for (NetFieldRow nfr : rows)
                if (!dependencyFilter.contains(nfr.Id))
                    prev.add(nfr);
            rows.removeAll(prev);
        }

        List<NetFieldRow> eraseNF = new ArrayList<>();
        for(NetFieldRow nfr : rows){
            nfr.Name = manager.getText(nfr.Name, new SubstitutionManager.matchesFunction() {
                @Override
                public void decision(String curName, int numberOfMatches) {
                    if (curName.equals("") && numberOfMatches == 1) {
                        eraseNF.add(nfr);
                    }
                }
            });
        }
        rows.removeAll(eraseNF);

        columns = new ArrayList<>();
        for (NetFieldColumn nfc : field.Columns) {
            NetFieldColumn col = new NetFieldColumn();
            col.Id = nfc.Id;
            col.IsOther = nfc.IsOther;
            col.IsExcluder = nfc.IsExcluder;
            col.otherMin = nfc.otherMin;
            col.otherMax = nfc.otherMax;
            col.otherNumber = nfc.otherNumber;
            col.otherPriority = nfc.otherPriority;
            col.showRespondent = nfc.showRespondent;
            col.images = new ArrayList<>(nfc.images);

            col.Name=manager.getText(nfc.Name, new SubstitutionManager.matchesFunction() {
                @Override
                public void decision(String curName, int numberOfMatches) {
                    if(!(curName.equals("") && numberOfMatches ==1))
                        columns.add(col);
                }
            });
        }
        
        columnSize = columns.size();
    }

    public int columnSize;

    public boolean scaleNetToScreen = true;
    public boolean canScaleToScreen = false;
    public HashSet<String> dependencyFilter = new HashSet<>();
    public HashSet<String> dictionaryPreCheck = new HashSet<>();

    protected String Label;
    protected String Comment;
    protected String RichLabel;
    protected String RichComment;

    Answer answer;
    NetField field;
    Document document;

    public NetQuest(Answer networkAnswer, NetField netField, Document doc) {
        answer = networkAnswer;
        field = netField;
        document = doc;
        columnSize = field.Columns.size();
    }
    

    @Override
    public List<NetFieldValue> getAnswer() {
        List<NetFieldValue> retVal = new ArrayList<>();

        if (answer == null) return retVal;

        String[] dividedRows = answer.getValue().split("\u0001");

        for (String cr : dividedRows) {
            String[] packedRow = cr.split("\0");
            if (packedRow.length == 0) continue;
            NetFieldValue tempNFV = new NetFieldValue();
            tempNFV.rowID = packedRow[0];
            tempNFV.columns = new ArrayList<>();
            for (int k = 1; k < packedRow.length; k++) {
                NetFieldsColumnValue nfsc = new NetFieldsColumnValue();
                String[] packedCol = packedRow[k].split("\u0002");
                nfsc.columnId = packedCol[0];
                if (packedCol.length > 1) {
                    nfsc.otherValue = packedCol[1];
                }
                if (packedCol.length > 2) nfsc.checked = false;
                tempNFV.columns.add(nfsc);
            }
            retVal.add(tempNFV);
        }

        return retVal;
    }

    @Override
    public Answer getAnswerForBD() {
        return answer;
    }

    private static class jsonRepresentation {
        protected List<netValues> Values = new ArrayList<>();

        protected static class netValues {
            private String RowID, ColumnID, Other;

            private netValues() {
            }

            private netValues(String rowId, String columnId, String other) {
                RowID = rowId;
                ColumnID = columnId;
                Other = other;
            }
        }

        protected static class netInfo {
            private List<String> Rows = new ArrayList<>();
            private List<String> Columns = new ArrayList<>();

        }

        protected netInfo Net = new netInfo();
    }

    private static class jsonModel extends jsonRepresentation {

        private String name;
        private String comment;

        private String richName;
        private String richComment;

        private static class Option {
            private String name;
            private String id;

            public Option() {

            }

            public Option(String name, String id) {
                this.name = name;
                this.id = id;
            }
        }

        private List<Option> Row = new ArrayList<>();
        private List<Option> Columns = new ArrayList<>();


        protected jsonModel() {
        }

    }

    @Override
    public String getJsonQuestion(FillOptionLog fillOptionLog) {
        jsonModel model = new jsonModel();
        model.name = this.Label;
        model.comment = this.Comment;
        model.richName = this.RichLabel;
        model.richComment = this.RichComment;

        for (NetFieldRow nfr : getRows()) {
            model.Net.Rows.add(nfr.Id);
            model.Row.add(new jsonModel.Option(nfr.Name, nfr.Id));
            
        }

        for (NetFieldColumn nfc : getColumns()) {
            model.Net.Columns.add(nfc.Id);
            model.Columns.add(new jsonModel.Option(nfc.Name, nfc.Id));
        }

        for (NetFieldValue nfv : getAnswer()) {
            for (NetFieldsColumnValue nfcv : nfv.columns)
                if (nfcv.checked)
                    model.Values.add(new jsonRepresentation.netValues(nfv.rowID, nfcv.columnId, nfcv.otherValue));
        }

        return new Gson().toJson(model);
    }

    @Override
    public boolean setJsonAnswer(String json, Interview interview) {
        try {
            for (NetFieldValue nfv : getAnswer()) {
                for (NetFieldsColumnValue nfcv : nfv.columns)
                    if (nfcv.checked)
                            interview.addOptionLog(this.getId(), new FieldOptionLog(nfv.rowID, nfcv.columnId, false));
            }

            jsonRepresentation model = new Gson().fromJson(json, jsonRepresentation.class);

            SortedMap<String, NetFieldValue> valuesByRow = new TreeMap<>();//can't use hash map , сauze need ASC sort

            for (jsonRepresentation.netValues nv : model.Values) {
                NetFieldValue nfv;
                if (valuesByRow.containsKey(nv.RowID))
                    nfv = valuesByRow.get(nv.RowID);
                else {
                    nfv = new NetFieldValue();
                    nfv.rowID = nv.RowID;
                    nfv.columns = new ArrayList<>();
                    valuesByRow.put(nv.RowID, nfv);
                }
                NetFieldsColumnValue nfcv = new NetFieldsColumnValue();
                nfcv.columnId = nv.ColumnID;
                nfcv.otherValue = nv.Other;
                nfcv.checked = true;
                nfv.columns.add(nfcv);

                interview.addOptionLog(this.getId(), new FieldOptionLog(nv.RowID, nv.ColumnID, true));
            }

            setAnswer(new ArrayList<>(valuesByRow.values()));
            return true;
        } catch (Exception e) {
            LogManager.logError(TAG, "At net question on save answer from HTML visualization", e);
            return false;
        }

    }

    @Override
    public void populateSubstitutions(HashMap<String, String> substitutions, FillOptionLog fillOptionLog) {
        Stack<String> answerAdditional = new Stack<>();
        for (FieldOptionLog fol : fillOptionLog.getOptionLog()){
            String key = String.format("%s:%s",fol.getOptionId(), fol.getColumnId());
            if (fol.getStatus()){
                if (!answerAdditional.contains(key))
                    answerAdditional.add(key);
            }
            else
                answerAdditional.remove(key);
        }
        
        for (NetFieldValue fieldValue: getAnswer()){
            for (NetFieldsColumnValue columnValue: fieldValue.columns){
                if (columnValue.checked){
                    NetFieldRow row = field.getFieldRowById(fieldValue.rowID);
                    NetFieldColumn column = null;
                    for (NetFieldColumn nfc : this.columns)
                        if (nfc.Id.equals(columnValue.columnId)) {
                            column = nfc;
                            break;
                        }

                    if (column == null)
                        continue;
                    String variant = !(row.IsOther || column.IsOther ) ? column.Name : columnValue.otherValue.replaceAll("@", "&#64;");
                    int columnPosition = 0;
                    for (NetFieldColumn fc: field.Columns)
                        if (fc.Id.equals(columnValue.columnId)){
                            break;
                        } else{
                            columnPosition++;
                        }
                    //guard against index out of bounds for rejected columns
                    if (columnPosition < row.RowValues.size()) {
                        Integer value = row.RowValues.get(columnPosition);
                        substitutions.put(String.format("#%s:%s", row.NativeName, value), variant);
                        substitutions.put(String.valueOf(answerAdditional.indexOf(row.Id + ":" + column.Id) + 1), variant);
                    }
                }
            }
        }
    }

    @Override
    public Boolean setAnswer(List<NetFieldValue> answer) {
        StringBuilder val = new StringBuilder();

            for (NetFieldValue f : answer) {
            val.append(f.rowID).append("\0");
            for (NetFieldsColumnValue df : f.columns) {
                val.append(df.columnId);
                if (!TextUtils.isEmpty(df.otherValue)) {
                    val.append("\u0002").append(df.otherValue);
                    if (!df.checked)
                        val.append("\u0002").append("unchecked");
                }
                val.append("\0");
            }
            val.append("\u0001");
        }
        
        if ( this.answer == null) {
            this.answer = new Answer(UUID.randomUUID().toString(), document.getId(), field.getId(), val.toString());
        }
        else {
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

    @Override
    public Boolean isAnswered() {
        return answer != null;
    }

    @Override
    public Boolean isNotEmpty() {
      return field.getNotEmpty();
    }

    @Override
    public IField getField() {
        return field;
    }

    @Override
    public int getFontSize() {
        return getField().getFontSize();
    }

    @Override
    public String getId() {
        return  getField().getId();
    }

    @Override
    public String getAnswerText(FillOptionLog fillOptionLog) {
        Stack<String> order = new Stack<>();
        for (FieldOptionLog fol : fillOptionLog.getOptionLog()){
            String key = String.format("%s:%s",fol.getOptionId(), fol.getColumnId());
            if (fol.getStatus()){
                if (!order.contains(key))
                    order.add(key);
            }
            else
                order.remove(key);
        }
        List<NetFieldValue> netFieldValueList = getAnswer();
        StringBuilder stringBuilder = new StringBuilder();
        for (NetFieldValue fieldValue : netFieldValueList){
            NetFieldRow fieldRow = null;
            for (NetFieldRow r : rows)
                if (r.Id.equals(fieldValue.rowID)){
                    fieldRow = r;
                    break;
                }
            if (fieldRow != null) {
                stringBuilder.append(fieldRow.Name).append(" ");
                final String rowPart = String.format("%s:", fieldValue.rowID);
                Collections.sort(fieldValue.columns, new Comparator<NetFieldsColumnValue>() {
                    @Override
                    public int compare(NetFieldsColumnValue o1, NetFieldsColumnValue o2) {
                        return Integer.valueOf(order.indexOf(rowPart + o1.columnId)).compareTo(order.indexOf(rowPart + o2.columnId));
                    }
                });
                for (NetFieldsColumnValue columnValue : fieldValue.columns){
                    NetFieldColumn fieldColumn = null;
                    for (NetFieldColumn f : columns)
                        if (f.Id.equals(columnValue.columnId)){
                            fieldColumn = f;
                            break;
                        }
                    if (fieldColumn != null)
                        stringBuilder.append(fieldColumn.Name + " " + columnValue.otherValue).append(";");
                }
                stringBuilder.append("\n");
            }
        }

        return  stringBuilder.length() != 0 ? stringBuilder.toString() : null;
    }

    @Override
    public boolean hasHtmlView() {
        return htmlViewInfo != null;
    }

    @Override
    public HtmlQuest getHtmlView() {
        return htmlViewInfo;
    }

    private HtmlQuest htmlViewInfo;

    @Override
    public void setHtmlViewInfo(HtmlQuest htmlViewModel) {
        htmlViewInfo = htmlViewModel;
    }

    @Override
    public void makeSubstitutions(SubstitutionManager substitutionManager) {
        Label = substitutionManager.getText(field.getLabel());
        RichLabel = substitutionManager.getText(field.getRichLabel());
        Comment = substitutionManager.getText(field.getComment());
        RichComment = substitutionManager.getText(field.getRichComment());
        setUpRowsAndColumns(substitutionManager);

    }

    @Override
    public void actualizeFillOptionLog(FillOptionLog fillOptionLog, HashSet<String> quotaLog) {
        HashSet<String> hashSetR = new HashSet<>(),
                hashSetC = new HashSet<>();
        for (NetFieldRow row: getRows()){
            hashSetR.add(row.Id);
        }
        for (NetFieldColumn column : getColumns()){
            hashSetC.add(column.Id);
        }
        for (String optionKey : quotaLog){
            String optionData[] = optionKey.split("\\:");
            if (!hashSetR.contains(optionData[0]) || !hashSetC.contains(optionData[1]))
                fillOptionLog.addOptionLog(new FieldOptionLog(optionData[0], optionData[1], false));
        }
    }

    protected List<String> errorMessages;
    @Override
    public void setLogicalValidationErrors(List<String> errors) {
        errorMessages = errors;
    }

    @Override
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    @Override
    public boolean getIsTiedQuotaAnswered() {
        return false;
    }

    @Override
    public boolean isExcludeFromProgress() {
        return false;
    }
    @Override
    public boolean isSearchable() {
        return false;
    }

	@Override
	public void updateSearch(String s) {
		
	}

}
