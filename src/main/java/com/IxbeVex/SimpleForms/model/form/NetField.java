/*
 * Models a grid question whose rows and columns form a matrix of answers, stored as one
 * NetFieldValue per row. Row display order is derived lazily from the optional rotation list:
 * getRows builds it once via generateRowOrder and caches it in a transient field. Rows, rotations
 * and the rotation seed must therefore be set before the first getRows call. allowFastFill
 * likewise caches its verdict. The class also carries dependency and dictionary settings exposed
 * through IDependency and IDictionary.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.Interview;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class NetField extends BaseField implements IField<List<NetFieldValue>>, IDependency, IDictionary {
    private List<NetFieldRow> Rows;
    public List<NetFieldColumn> Columns;
    /**
     * Defaults to true for instances built through either constructor.
     */
    private boolean dictionaryMode = true;
    public Boolean isRadio;
    private List<DictionarySetting> dictionarySettings;
    private String dictionaryID;

    private List<NetFieldValue> value;
    private List<Dependency> dependencies;
    private List<Rotation> rotations;
    private Integer rotationSeed;
    /**
     * Tri-state cache for allowFastFill: null means the verdict has not been computed yet.
     */
    private Boolean fastFill = null;
    private boolean isTranspose;
    /**
     * Transient, so Gson neither writes nor reads it; the ordering is rebuilt on the first getRows
     * call after deserialization.
     */
    private transient List<NetFieldRow> orderedRows = null;


    public NetField() { }

    public NetField(String id, String label, Boolean notEmpty, FieldType type, String comment, Boolean recordAudio, List<Transition> transition) {
        this();
        Id = id;
        Label = label;
        NotEmpty = notEmpty;
        Type = type;
        Comment = comment;
        RecordAudio = recordAudio;
        Transition = transition;
    }

    @Override
    public String getLabel() {
        return Label;
    }

    @Override
    public Boolean getNotEmpty() {
        return NotEmpty;
    }

    @Override
    public FieldType getType() {
        return Type;
    }

    @Override
    public String getComment() {
        return Comment;
    }

    @Override
    public Boolean getRecordAudio() {
        return RecordAudio;
    }

    @Override
    public List<Transition> getTransitions() {
        return Transition;
    }

    @Override
    public boolean allowFastFill() {
        if (fastFill != null) {
            return fastFill;
        }
        // Missing rows or columns answer false without caching, so the check runs again once both
        // are set.
        if (Rows == null || Columns == null) return false;
        // Fast fill needs every row to be a non-other single-answer row and at least one non-other column
        for (NetFieldRow netFieldRow : Rows) {
            if (!(!netFieldRow.IsOther &&
                netFieldRow.Max == netFieldRow.Min && netFieldRow.Min == 1)) {
                return fastFill = false;
            }
        }
        int otherCount = 0;
        for (NetFieldColumn column : Columns) {
            if (column.IsOther) {
                otherCount++;
            }
        }
        // All-other columns, including an empty column list, block fast fill. With 3 columns of
        // which 1 is other, otherCount 1 differs from 3 and fast fill is allowed.
        if (otherCount == Columns.size()) {
            return fastFill = false;
        }
        return fastFill = true;
    }

    @Override
    public List<NetFieldValue> getValue() {
        return value;
    }

    @Override
    public void setValue(List<NetFieldValue> value) {
        this.value = value;
    }


    /**
     * Searches the unrotated Rows list by exact Id match and returns null when no row matches.
     */
    public NetFieldRow getFieldRowById(String id) {
        for (NetFieldRow row : Rows) {
            if (row.Id.equals(id))
                return (row);
        }
        return null;
    }

    public NetFieldColumn getFieldColumnById(String id) {
        for (NetFieldColumn column : Columns) {
            if (column.Id.equals(id))
                return (column);
        }
        return null;
    }

    @Override
    public List<Dependency> getDependencies() {
        return dependencies;
    }

    @Override
    public void setDependencies(List<Dependency> _dependencies) {
        this.dependencies = _dependencies;
    }

    @Override
    public String getDictionaryID() {
        return dictionaryID;
    }

    @Override
    public boolean hasDictionary() {
        return !TextUtils.isEmpty(dictionaryID);
    }

    @Override
    public void setDictionaryID(String dictionaryID) {
        this.dictionaryID = dictionaryID;
    }

    @Override
    public List<DictionarySetting> getDictionarySettings() {
        return dictionarySettings;
    }

    @Override
    public void setDictionarySettings(List<DictionarySetting> dictionarySettings) {
        this.dictionarySettings = dictionarySettings;
    }

    public boolean getDictionaryMode() {
        return dictionaryMode;
    }

    public void setDictionaryMode(boolean dictionaryMode) {
        this.dictionaryMode = dictionaryMode;
    }

    public List<Rotation> getRotations() {
        return rotations;
    }

    public void setRotations(List<Rotation> rotations) {
        this.rotations = rotations;
    }

    public Integer getRotationSeed() {
        return rotationSeed;
    }

    public void setRotationSeed(Integer rotationSeed) {
        this.rotationSeed = rotationSeed;
    }

    // The row order is generated once and cached
    public List<NetFieldRow> getRows() {
        if (orderedRows == null) {
            orderedRows = generateRowOrder();
        }
        return orderedRows;
    }

    private List<NetFieldRow> generateRowOrder() {
        List<NetFieldRow> result = new ArrayList<>();
        // With no rotations the stored Rows list itself is returned, not a copy.
        if (rotations == null || rotations.size() == 0) {
            result = Rows;

        } else {
            // The seed picks one rotation cyclically, e.g. seed 7 with 3 rotations selects index
            // 1.
            int rotationIndex = rotationSeed % rotations.size();
            Rotation rotation = rotations.get(rotationIndex);
            if (rotation.isRandom()) {
                // Locked rows keep their positions, the rest are shuffled around them
                ArrayList<NetFieldRow> sourceRows = new ArrayList<>(Rows);
                TreeMap<Integer, NetFieldRow> lockedRows = new TreeMap<>();
                int size = sourceRows.size();
                // resultIdx keeps counting original positions while i steps back after each
                // removal, so each locked row is keyed by its index in Rows. For Rows A, L, B, C
                // with L locked this yields {1: L} and leaves A, B, C to shuffle.
                for (int i = 0, resultIdx = 0; i < size; i++, resultIdx++) {
                    NetFieldRow item = sourceRows.get(i);
                    if (item.IsLocked) {
                        lockedRows.put(resultIdx, sourceRows.remove(i--));
                        size--;
                    }
                }

                // Each slot takes a locked row if one is keyed at the current result length,
                // otherwise a random unlocked row. len only falls on random picks, so the loop
                // ends when the unlocked rows run out. For the example above a result could be B,
                // L, C, A.
                for (int len = size; len > 0;) {
                    int size1 = result.size();
                    if (lockedRows.containsKey(size1)) {
                        result.add(lockedRows.remove(size1));
                    } else {
                        int i = Interview.random.nextInt(len);
                        result.add(sourceRows.get(i));
                        sourceRows.remove(i);
                        len--;
                    }
                }
                // Locked rows keyed past the last shuffled slot are never reached in the loop, so
                // they are appended in index order. For A, B, L with L locked, the shuffle fills
                // two slots and L follows.
                if (lockedRows.size() > 0) {
                    for (Integer i : lockedRows.keySet()) {
                        result.add(lockedRows.get(i));
                    }
                }
            } else {
                // A fixed rotation lists row ids in display order. Ids without a matching row are
                // skipped, and rows the list omits are left out.
                for (String id: rotation.getOptions()) {
                    NetFieldRow row = getFieldRowById(id);
                    if (row != null) {
                        result.add(row);
                    }
                }
            }
        }
        return result;
    }

    public void setRows(List<NetFieldRow> rows) {
        Rows = rows;
    }

    public void setTranspose(boolean transpose) {
        isTranspose = transpose;
    }

    public boolean isTranspose() {
        return isTranspose;
    }
}
