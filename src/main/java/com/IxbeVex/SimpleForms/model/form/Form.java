/*
 * Holds a form's fields and texts and reorders the fields for one interview.
 * applyQuestionRotations gives each rotated section either a fixed option order or a shuffle from
 * generateRandomOrder, then records the final id order as a JSON seed; passing that seed back
 * restores the same order. generateRandomOrder fills one position at a time and places a field
 * only after the section fields it refers to, asking isValid whether each partial and the full
 * order still work. isValid turns transition conditions into nodes, works out which ones imply or
 * exclude each other, and runs checkCorrect on every consistent combination to reject jump loops.
 * Every lookup goes through getField's lazily built id map.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class Form {

    public TextBlock TextIntro;
    public TextBlock TextScreener;
    public TextBlock TextOutro;

    public int TextIntroSize = -1;
    public int TextScreenerSize = -1;
    public int TextOutroSize = -1;

    public List<Attach> Attachments;

    private String FormId;
    private String FormUserId;
    private List<IField> formFields;
    private Map<String, Integer> interviewLengthMap;

    /**
     * Id-to-field index built on the first getField call from the formFields list of that moment;
     * it is rebuilt only after clearFieldMap.
     */
    private HashMap<String, IField> fieldMap;

    /**
     * JSON array of field ids in the order left by the last applyQuestionRotations, or null when
     * that call kept the stored order.
     */
    private String fieldSeed;

    /**
     * transient keeps the generator out of Gson output; the no-argument constructor creates it,
     * and the other constructor chains to it.
     */
    private transient Random random;

    private Map<String, Variable> variables = new HashMap<>();

    public Form() {
        random = new Random();
    }

    /**
     * Attachments and the interview-length map start empty; fieldSeed stays null until rotations
     * are applied.
     */
    public Form(String formId, String formUserId, List<IField> formFields) {
        this();
        FormId = formId;
        FormUserId = formUserId;
        this.formFields = formFields;
        Attachments = new ArrayList<>();
        interviewLengthMap = new HashMap<>();

    }

    public String getFormId() {
        return FormId;
    }

    public String getFormUserId() {
        // A null user id is returned as an empty string, so callers never get null here.
        return FormUserId == null ? "" : FormUserId;
    }

    public List<IField> getFormFields() {
        return formFields;
    }

    /**
     * On the first call, formFields is indexed by id; a later field with the same id replaces an
     * earlier one in the index. Unknown ids give null.
     */
    public IField getField(String fieldId) {
        if (fieldMap == null) {
            fieldMap = new HashMap<>();

            for (IField field : formFields) {
                fieldMap.put(field.getId(), field);
            }
        }

        return fieldMap.get(fieldId);
    }

    public void clearFieldMap() {
        // Makes the next getField rebuild the index from the current formFields.
        fieldMap = null;
    }

    /**
     * A non-empty seed restores a stored order. Otherwise index selects each section's rotation,
     * so successive index values cycle through the rotations. Either way the new list replaces
     * formFields and fieldSeed is rewritten.
     */
    public void applyQuestionRotations(String fieldSeed, int index) {


        boolean fieldOrderChanged;
        List<IField> orderedFields = new ArrayList<>();

        if (!TextUtils.isEmpty(fieldSeed)) {
            String idsString = fieldSeed;

            try {
                // An id missing from the form is skipped. A malformed seed, or the text
                // "null", ends up in the catch.
                List<String> fieldIds = (new Gson()).fromJson(
                        idsString,
                        new TypeToken<List<String>>() {
                        }.getType()
                );

                for (String id : fieldIds) {
                    IField seedField = getField(id);
                    if (seedField != null) orderedFields.add(seedField);
                }

                // A restored order counts as changed, so the seed is written again from the ids
                // that were actually found.
                fieldOrderChanged = true;
            } catch (Exception e) {
                LogManager.e("Restore order by seed", e.getMessage(), e);
                fieldOrderChanged = false;
                // On a parse failure the current list is kept and fieldSeed ends up null.
                orderedFields = formFields;
            }
        } else {
            fieldOrderChanged = false;

            // Fields are copied through in order. When a section carries rotations, its member
            // fields are added here and i is moved past them so the outer loop does not add them
            // twice.
            for (int i = 0; i < formFields.size(); i++) {
                IField field = formFields.get(i);
                orderedFields.add(field);

                if ((field.getType() == FieldType.SectionStart)||(field.getType() == FieldType.CycleStart)) {
                    SectionField sf = (SectionField) field;

                    if (sf.getRotations() != null && !sf.getRotations().isEmpty()) {
                        int rotationCount = sf.getRotations().size();

                        // Example: index 5, rotationSeed 2 and 3 rotations give (5 + 2) % 3 = 1.
                        // The sum must be non-negative, because Java's remainder keeps the sign
                        // and a negative index fails in get.
                        int rotationIndex = (index + sf.getRotationSeed()) % rotationCount;

                        Rotation rotation = null;

                        rotation = sf.getRotations().get(rotationIndex);
                        if (rotation.isRandom()) {

                            // Gathers the fields after the section start, up to the next
                            // SectionField or the end of the list; only these are shuffled.
                            List<IField>  ff = new ArrayList<>();

                            for (int j = i + 1; j < formFields.size(); j++) {
                                IField ifield = formFields.get(j);
                                if (ifield instanceof SectionField)
                                    break;
                                else ff.add(ifield);
                            }

                           // null means five attempts found no valid order; otherwise the list has
                           // exactly the same size as ff.
                           List<IField> rand = generateRandomOrder(ff);
                           if (rand == null) {
                               // Falls back to a fixed rotation other than the one at rotationIndex.
                               // With 4 rotations and rotationIndex 1, num 0..2 gives 2, 3 or 0.
                               // That rotation's options are then applied below.
                               if (rotationCount > 1) {
                                    int num = random.nextInt(rotationCount - 1);
                                    int rotInd = ((rotationIndex + 1) + num) % rotationCount;
                                    rotation = sf.getRotations().get(rotInd);
                               } else {
                                   // With a single rotation there is nothing to fall back to.
                                   // continue lets the loop add the section's fields in their
                                   // stored order, yet the order still counts as changed.
                                   fieldOrderChanged = true;
                                   continue;
                               }
                           } else { for (IField ifield : rand) { orderedFields.add(ifield); i++; }
                           fieldOrderChanged = true;
                           continue;}
                        }

                        fieldOrderChanged = true;
                        // The rotation's option ids give the order. i advances once per id, so the
                        // ids are expected to match the following fields in number; otherwise
                        // fields are skipped or repeated.
                        for (String id : rotation.getOptions()) {
                            orderedFields.add(getField(id));
                            i++;
                        }

                    }
                }
            }
        }
        // Second pass: every field after a CycleStart, up to and including the next CycleEnd, is
        // appended to that StartCycleField's cycle list, which is added to rather than replaced.
        // Every id is collected for the seed.
        List<String> fIdArray = new ArrayList<>();
        StartCycleField startCycle = null;
        for (IField field : orderedFields){
            if (field.getType()==FieldType.CycleStart){
                startCycle = (StartCycleField) field;
            } else if (startCycle != null){
                startCycle.getCycleFields().add(field);
            }
            if (field.getType()==FieldType.CycleEnd)
                startCycle = null;
            fIdArray.add(field.getId());
        }
        // An unchanged order stores null, so getFieldSeed reports that no reordering took place.
        if (fieldOrderChanged) {
            this.fieldSeed = new Gson().toJson(fIdArray);
        } else {
            this.fieldSeed = null;
        }

        this.formFields = orderedFields;
    }

    /**
     * Returns a shuffled copy of one section's fields, or null after five failed attempts. Locked
     * fields keep their original positions. Each free slot gets a random pick from the unplaced
     * unlocked fields whose referenced fields in this list are already placed and whose prefix
     * passes isValid with deep set. A complete order is returned only if isValid without deep also
     * accepts it. An empty list comes back as an empty list.
     */
    private List<IField> generateRandomOrder(List<IField> fields){

        int sectionFieldsCount = fields.size();
        int attemps = 5;

        List<IField> result = null;
        boolean isGenerated = false;
        //контейнер зафиксированных полей по их позиции
        HashMap<Integer, String> lockedFields = new HashMap<>();
        //контейнер полей фо быстрого доступа к данным поля
        HashMap<String, IField> fieldsCopy = new HashMap<>();

        // Locked fields are recorded by their original index; fieldsCopy gives id lookups for
        // every field in the section.
        for (int i = 0; i < sectionFieldsCount; i++) {
            IField f = fields.get(i);
            fieldsCopy.put(f.getId(), f);
            if (f.getIsLocked()) lockedFields.put(i, f.getId());
        }

        // The loop stops early once an attempt has produced a result.
        for (int attemp = 0; attemp < attemps; attemp++) {
            if (result != null) break;
            // randomIndexes maps position to chosen id, and generator holds the unlocked ids still
            // to place. Both restart on every attempt, so a failed attempt leaves no trace.
            HashMap<Integer, String> randomIndexes = new HashMap<>();
            HashSet<String> generator = new HashSet<>();
            //add fields in generator
            for (IField f : fieldsCopy.values()) {
                if (!f.getIsLocked()) generator.add(f.getId());
            }

            isGenerated = true;

            for (int i = 0; i < sectionFieldsCount; i++) {
                // A locked field goes back into its own slot without any checks.
                if (lockedFields.containsKey(i)) {
                    randomIndexes.put(i, lockedFields.get(i));
                } else {
                    ArrayList<String> posibleIndexes = new ArrayList<>();
                    for (String fId : generator) {
                        boolean isPosible = true;
                        //проверка на relation
                        IField<?> f = fieldsCopy.get(fId);
                        // A relation target inside this section must already be placed; a target
                        // outside the section imposes nothing.
                        if (f instanceof RelationField) {
                            RelationField relationField = (RelationField) f;
                            if (fieldsCopy.containsKey(relationField.getRelationsId())
                                    && !randomIndexes.containsValue(relationField.getRelationsId()))
                                isPosible = false;
                        }
                        //проверка на зависимые поля
                        String dependentFieldId = getDependentFieldId(f);
                        // The dependent field, when it belongs to this section, must also come
                        // earlier.
                        if (isPosible && !TextUtils.isEmpty(dependentFieldId)){
                            if (fieldsCopy.containsKey(dependentFieldId) && !randomIndexes.containsValue(dependentFieldId))
                                isPosible = false;
                        }

                        //проверка на возможность перехода
                        if (isPosible) {
                            // Section fields that decide this field's jumps must precede it, so
                            // their answers exist when the transition is evaluated.
                            for (Transition transition : f.getTransitions()) {
                                for (Condition condition : transition.getFormConditions()) {
                                    if (fieldsCopy.containsKey(condition.getFieldId())
                                            && !randomIndexes.containsValue(condition.getFieldId())) {
                                        isPosible = false;
                                        break;
                                    }
                                }
                                if (!isPosible) break;
                            }
                        }

                        //проверка на показ поля
                        if (isPosible) {
                            // The same rule applies to the fields that decide whether this field
                            // is shown.
                            for (ShowCondition condition : f.getShowConditions()) {
                                for (Condition cond : condition.getConditions()){
                                    if (fieldsCopy.containsKey(cond.getFieldId())
                                            && !randomIndexes.containsValue(cond.getFieldId())) {
                                        isPosible = false;
                                        break;
                                    }
                                }
                                if (!isPosible) break;
                            }
                        }

                        //глубокая валидация
                        if (isPosible && randomIndexes.size() > 0) {
                            // Rebuilds the placed prefix (positions 0 to i-1) plus the candidate.
                            // deep skips checkCorrect's same-section ordering checks, because
                            // later slots are still empty.
                            List<IField> checkSectionFields = new ArrayList<>();
                            for (int j = 0; j < i; j++) {
                                checkSectionFields.add(fieldsCopy.get(randomIndexes.get(j)));
                            }
                            checkSectionFields.add(f);
                            if (isValid(checkSectionFields, true))
                                posibleIndexes.add(fId);
                        }
                        else if (isPosible) posibleIndexes.add(fId);

                    }

                    // No candidate fits this slot, so the attempt is abandoned and the next one
                    // starts from scratch.
                    if (posibleIndexes.isEmpty()) {
                        isGenerated = false;
                        break;
                    } else {
                        // Picks one allowed candidate uniformly at random and removes it from the
                        // pool.
                        String fId = posibleIndexes.get(random.nextInt(posibleIndexes.size()));
                        randomIndexes.put(i, fId);
                        generator.remove(fId);
                    }

                }
            }

            if (isGenerated) {
                List<IField> modifyFields = new ArrayList<>();
                for (int j = 0; j < sectionFieldsCount; j++) {
                    modifyFields.add(fieldsCopy.get(randomIndexes.get(j)));
                }
                // The full order must also pass the non-deep check, which adds the same-section
                // ordering rules in checkCorrect.
                if (isValid(modifyFields, false)) result = modifyFields;
            }

        }
        return result;
    }

    public String getFieldSeed() {
        return fieldSeed;
    }

    public Map<String, Variable> getVariables() {
        return variables;
    }

    /**
     * Source field id and target id of one transition.
     */
    class Rules {
        public String from;
        public String to;

        Rules(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Returns true when, for every consistent combination of transition conditions, the jumps
     * followed from the first field never revisit a field. Conditions are compared only inside
     * groups that test the same field. Lookups use getField, so ids resolve against the whole
     * form. Null or empty input is valid.
     */
    public boolean isValid(List<IField> fields, boolean deep) {

        if (fields == null || fields.size() == 0) return true;

        // Each condition gets a fresh UUID, so the same Condition used on two transitions becomes
        // two separate nodes.
        HashMap<UUID, Condition> conditionsById = new HashMap<>();
        HashMap<HashSet<UUID>, Rules> rulesByConditions = new HashMap<>();
        HashMap<String, String> redirectById = new HashMap<>();
        HashSet<UUID> activeConditions = new HashSet<>();

        String firstFieldId;
        IField lastField = null;
        firstFieldId = fields.get(0).getId();
        for (IField currField : fields) {
            //get conditions
            List<Transition> transitions = currField.getTransitions();

            for (Transition transition : transitions) {
                HashSet<UUID> uuids = new HashSet<>();
                for (Condition cond : transition.getFormConditions()) {
                    UUID uuid = UUID.randomUUID();
                    conditionsById.put(uuid, cond);
                    uuids.add(uuid);
                    activeConditions.add(uuid);
                }

                // The key is the set of the transition's condition UUIDs, and the rule fires once
                // all of them are taken; a transition without conditions has the empty set as its
                // key.
                rulesByConditions.put(uuids, new Rules(currField.getId(), transition.getTo()));
            }

            // redirectById is the default flow: each field leads to the one after it in this list,
            // and the last field has no entry.
            if (lastField != null) {
                redirectById.put(lastField.getId(), currField.getId());
            }
            lastField = currField;
        }

        List<Map.Entry<UUID, UUID>> isConflict = new ArrayList<>();
        List<Map.Entry<UUID, UUID>> isNec = new ArrayList<>();
        HashSet<UUID> fullCondition = new HashSet<>();

        // Groups conditions by the field they test. A condition on a RelationField is filed under
        // the relation target, so it is compared with conditions on that target.
        HashMap<String, List<UUID>> relationsId = new HashMap<>();
        for (Map.Entry<UUID, Condition> entry : conditionsById.entrySet()) {
            String fId = entry.getValue().getFieldId();
            IField field = getField(fId);
            if (field instanceof RelationField)
                fId = ((RelationField) field).getRelationsId();
            if (relationsId.containsKey(fId)) {
                relationsId.get(fId).add(entry.getKey());
            } else {
                List<UUID> list = new ArrayList();
                list.add(entry.getKey());
                relationsId.put(fId, list);
            }
        }

        // Pairs in each group are classified: isNec means taking the key forces taking the value,
        // isConflict means both cannot hold, and fullCondition means it always holds. Always-true
        // conditions, and the second of two equivalent ones, leave activeConditions, so they are
        // not enumerated on their own.
        for (List<UUID> list : relationsId.values()) {
            IField field = getField(conditionsById.get(list.get(0)).getFieldId());
            if (field instanceof RelationField)
                field = getField(((RelationField) field).getRelationsId());

            if (field instanceof ScaleField) {

                for (int i = 0; i < list.size(); i++) {
                    Condition cond1 = conditionsById.get(list.get(i));
                    int fullLenght = 0;
                    for (Condition.Range range : cond1.getRanges()
                            ) {
                        fullLenght += range.To - range.From;
                    }

                    ScaleField numberField = (ScaleField) field;
                    // Ranges whose lengths add up to the scale's whole span make the condition
                    // always true. Example: min 0, max 10, ranges 0-4 and 4-10 sum to 10.
                    if (fullLenght == (numberField.getMaxValue() - numberField.getMinValue())) {
                        fullCondition.add(list.get(i));
                        activeConditions.remove(list.get(i));
                    }

                    for (int j = i + 1; j < list.size(); j++) {
                        Condition cond2 = conditionsById.get(list.get(j));

                        int includeOne = 0;
                        int includeTwo = 0;
                        int interceptions = 0;

                        for (Condition.Range range2 : cond2.getRanges()
                                ) {
                            for (Condition.Range range1 : cond1.getRanges()) {
                                // inc1From and inc1To both true means range1 holds both ends of
                                // range2, so range2 lies inside it; inc2 is the mirror case.
                                // interceptions counts any endpoint of one range found in the
                                // other, and zero over all pairs means the conditions never
                                // overlap.
                                boolean inc1From = range1.contain(range2.To);
                                boolean inc1To = range1.contain(range2.From);
                                boolean inc2From = range2.contain(range1.To);
                                boolean inc2To = range2.contain(range1.From);
                                if (inc1From && inc1To) includeTwo++;
                                if (inc2From && inc2To) includeOne++;
                                if (inc1From) interceptions++;
                                if (inc1To) interceptions++;
                                if (inc2From) interceptions++;
                                if (inc2To) interceptions++;
                            }
                        }

                        // includeOneCompletely means every range of cond1 sits inside cond2, so
                        // cond1 implies cond2; includeTwoCompletely is the reverse, and both
                        // together mean the two are equivalent.
                        boolean includeOneCompletely = (includeOne==cond1.getRanges().size());
                        boolean includeTwoCompletely = (includeTwo == cond2.getRanges().size());

                        if (includeOneCompletely&&includeTwoCompletely) {
                            isNec.add(new AbstractMap.SimpleEntry<>(list.get(i), list.get(j)));
                            isNec.add(new AbstractMap.SimpleEntry<>(list.get(j), list.get(i)));
                            activeConditions.remove(list.get(j));
                        } else if (includeOneCompletely){
                            isNec.add(new AbstractMap.SimpleEntry<>(list.get(i), list.get(j)));
                        } else if (includeTwoCompletely) {
                            isNec.add(new AbstractMap.SimpleEntry<>(list.get(j), list.get(i)));
                        } else if (interceptions == 0) {
                            isConflict.add(new AbstractMap.SimpleEntry<>(list.get(i), list.get(j)));
                        }
                    }
                }
            } else if (field instanceof NetField) {
                for (int i = 0; i < list.size(); i++){
                    Condition cond1 = conditionsById.get(list.get(i));
                    for (int j = i + 1; j < list.size(); j++) {
                        Condition cond2 = conditionsById.get(list.get(j));

                        boolean isOneInTwo = true;

                        // Only exact matches are related: the same min and max, the same column
                        // keys and the same cell id lists per column make a pair equivalent. Any
                        // other pair stays unrelated.
                        if ((cond1.getMin() != cond2.getMin()) || (cond1.getMax() != cond2.getMax())) continue;

                        Set<String> columnIdsOne = cond1.getCells().keySet();
                        Set<String> columnIdsTwo = cond2.getCells().keySet();

                        if (!(columnIdsOne.containsAll(columnIdsTwo) && columnIdsTwo.containsAll(columnIdsOne))) continue;

                        for (String columnId: columnIdsOne) {
                            List<String> cellsOne = cond1.getCells().get(columnId).ColumnIDs;
                            List<String> cellsTwo = cond2.getCells().get(columnId).ColumnIDs;

                            if (!(cellsOne.containsAll(cellsTwo) && cellsTwo.containsAll(cellsOne))){
                                isOneInTwo = false;
                                break;
                            }
                        }



                        if (isOneInTwo){
                            isNec.add(new AbstractMap.SimpleEntry<>(list.get(i), list.get(j)));
                            isNec.add(new AbstractMap.SimpleEntry<>(list.get(j), list.get(i)));
                            activeConditions.remove(list.get(j));
                        }
                    }
                }
            } else {
                for (int i = 0; i < list.size(); i++) {
                    Condition cond1 = conditionsById.get(list.get(i));

                    // The option count excludes finisher options. min and max are 0 for fields
                    // other than CheckField and NumberField.
                    int optionsCount = getAnswersCountFromField(field);
                    int minAnswers = getMinAnswersFromField(field);
                    int maxAnswers = getMaxAnswersFromField(field);

                    if (!cond1.isNegative()) {
                        // A positive condition counts as always true when its max does not
                        // restrict (max equals its value count, or the field's max is at most the
                        // condition's max) and it lists enough options. Example: 5 non-finisher
                        // options, field min 1, condition min 0 with 4 values gives 4 - 0 >= 5 -
                        // 1.
                        boolean allOptions = ((cond1.getMax() - cond1.getValues().size()) == 0 || (maxAnswers <= cond1.getMax()));

                        int answersCount = cond1.getValues().size() - cond1.getMin();
                        boolean enoughAnswers = answersCount >= (optionsCount - minAnswers);

                        if (allOptions&&enoughAnswers) {
                            fullCondition.add(list.get(i));
                            activeConditions.remove(list.get(i));
                        }
                    }



                    for (int j = i + 1; j < list.size(); j++) {
                        Condition cond2 = conditionsById.get(list.get(j));

                        if (!cond1.isNegative()) {
                            // A positive single-option condition and a negative one on the same
                            // first option cannot both hold.
                            if (cond2.isNegative()) {
                                if (cond1.getValues().size() == 1) {
                                    String optionId = cond1.getValues().get(0);
                                    boolean result = optionId.equals(cond2.getValues().get(0));
                                    if (result) isConflict.add(new AbstractMap.SimpleEntry<>(list.get(i), list.get(j)));
                                }
                            } else {
                                // Overlap is measured only when both conditions share a min and
                                // each max equals its own value count; other pairs stay unrelated.
                                if ((cond1.getMin() != cond2.getMin())
                                        || (cond1.getMax() != cond1.getValues().size())
                                        || (cond2.getMax() != cond2.getValues().size())) continue;

                                // inclusion1 counts the cond1 values found in cond2, and
                                // inclusion2 counts the reverse. A full count means a subset, and
                                // a subset implies its superset.
                                int inclusion1 = 0;
                                int inclusion2 = 0;

                                for (String aV1 : cond1.getValues()) {
                                    for (String aV2 : cond2.getValues()) {
                                        if (aV1.equals(aV2)) {
                                            inclusion1++;
                                            break;
                                        }
                                    }
                                }
                                boolean inc1 = inclusion1 == cond1.getValues().size();

                                for (String aV2 : cond2.getValues()) {
                                    for (String aV1 : cond1.getValues()) {
                                        if (aV1.equals(aV2)) {
                                            inclusion2++;
                                            break;
                                        }
                                    }
                                }
                                boolean inc2 = inclusion2 == cond2.getValues().size();

                                if (inc1 && inc2) {
                                    isNec.add(new AbstractMap.SimpleEntry<>(list.get(i), list.get(j)));
                                    isNec.add(new AbstractMap.SimpleEntry<>(list.get(j), list.get(i)));
                                    activeConditions.remove(list.get(j));
                                } else if (inc1) {
                                    isNec.add(new AbstractMap.SimpleEntry<>(list.get(i), list.get(j)));
                                } else if (inc2) {
                                    isNec.add(new AbstractMap.SimpleEntry<>(list.get(j), list.get(i)));
                                } else if (minAnswers > Math.min(inclusion1, inclusion2)) {
                                    isConflict.add(new AbstractMap.SimpleEntry<>(list.get(i), list.get(j)));
                                }
                            }
                        } else {

                            // Two negative conditions on the same first option are treated as
                            // equivalent.
                            if (cond2.isNegative()) {
                                String optionId1 = cond2.getValues().get(0);
                                String optionId2 = cond1.getValues().get(0);
                                if (optionId1.equals(optionId2)) {
                                    isNec.add(new AbstractMap.SimpleEntry<>(list.get(i), list.get(j)));
                                    isNec.add(new AbstractMap.SimpleEntry<>(list.get(j), list.get(i)));
                                    activeConditions.remove(list.get(j));
                                }
                            } else {
                                // A negative condition and a single-option positive one on that
                                // same option conflict.
                                if (cond2.getValues().size() == 1) {
                                    String optionId = cond2.getValues().get(0);
                                    boolean result = optionId.equals(cond1.getValues().get(0));
                                    if (result)
                                        isConflict.add(new AbstractMap.SimpleEntry<>(list.get(i), list.get(j)));
                                }
                            }
                        }
                    }
                }
            }
        }

        // static validation
        HashMap<UUID, Integer> active = new HashMap<>();
        // Each remaining active condition is a bit that starts at 1, so the first pass takes all
        // of them.
        for (UUID i : activeConditions) {
            active.put(i, 1);
        }

        boolean isIncrement = true;
        boolean isFollowed = true;
        while (isIncrement && isFollowed) {
            List<UUID> takedConditions = new ArrayList<>();
            HashSet<UUID> takedOnlyConditions = new HashSet<>();
            for (Map.Entry<UUID, Integer> entry : active.entrySet()) {
                if (entry.getValue() > 0) {
                    takedConditions.add(entry.getKey());
                    takedOnlyConditions.add(entry.getKey());
                }
            }

            // No bit set means the empty subset, which is the last one; the loop stops after this
            // pass.
            if (takedConditions.size() == 0) isIncrement = false;

            // Binary decrement in the map's iteration order: zeros become ones up to the first
            // one, which becomes zero. Example with a then b: passes take {a,b}, {b}, {a}, {},
            // which is 2^n passes for n conditions.
            for (Map.Entry<UUID, Integer> entry : active.entrySet()) {
                if (entry.getValue() == 1) {
                    entry.setValue(0);
                    break;
                } else entry.setValue(1);
            }

            // Always-true conditions join every subset.
            for (UUID i : fullCondition) {
                takedConditions.add(i);
                takedOnlyConditions.add(i);
            }

            // Closes the set under isNec. cntNec grows as implied conditions are appended, so
            // their own implications are followed too.
            int cntNec = takedConditions.size();
            for (int j = 0; j < cntNec; j++) {
                UUID ii = takedConditions.get(j);
                for (Map.Entry<UUID, UUID> entry : isNec) {
                    if (entry.getKey().equals(ii))
                        if (!takedOnlyConditions.contains(entry.getValue())) {
                            takedConditions.add(entry.getValue());
                            takedOnlyConditions.add(entry.getValue());
                            cntNec++;
                        }
                }
            }

            boolean haveConflict = false;
            for (Map.Entry<UUID, UUID> entry : isConflict) {
                if (takedOnlyConditions.contains(entry.getKey()) && takedOnlyConditions.contains(entry.getValue())) {
                    haveConflict = true;
                    break;
                }
            }
            // A subset holding a conflicting pair describes answers that cannot coexist, so it is
            // skipped. isFollowed keeps its value, so enumeration goes on.
            if (haveConflict) continue;

            HashMap<String, String> branches = new HashMap<>();


            // A transition fires when all its conditions are taken (p reaches 0), and one without
            // conditions always fires. If several fire from the same field, the last one met in
            // map iteration sets the branch.
            for (HashSet<UUID> ruleCond : rulesByConditions.keySet()) {
                int p = ruleCond.size();
                for (UUID uuid : takedConditions)
                    if (ruleCond.contains(uuid)) p--;
                if (p == 0) {
                    Rules rule = rulesByConditions.get(ruleCond);
                    branches.put(rule.from, rule.to);
                }
            }

            // One failing subset ends the loop and makes the result false.
            isFollowed = checkCorrect(branches, redirectById, firstFieldId, deep);

        }

        return isFollowed;
    }

    /**
     * The minimum comes from CheckField or NumberField; any other type gives 0.
     */
    private int getMinAnswersFromField(IField f) {
        return f instanceof CheckField ? ((CheckField) f).getMin() : f instanceof NumberField ? ((NumberField) f).getMin() : 0;

    }

    /**
     * The maximum comes from the same two types; any other type gives 0.
     */
    private int getMaxAnswersFromField(IField f) {
        return f instanceof CheckField ? ((CheckField) f).getMax() : f instanceof NumberField ? ((NumberField) f).getMax() : 0;

    }

    /**
     * Counts only options not marked as finishers; other field types give 0.
     */
    private int getAnswersCountFromField(IField f) {
        int optionsCount = 0;
        if (f instanceof CheckField) {
            for (Option o : ((CheckField) f).getOptions())
                if (!o.getIsFinisher()) {
                    optionsCount++;
                }
        } else if (f instanceof NumberField) {
            for (NumberFieldOption o : ((NumberField) f).getOptions())
                if (!o.isFinisher) {
                    optionsCount++;
                }
        }
        return optionsCount;
    }

    /**
     * Walks from firstFieldId, taking a field's fired branch when there is one and otherwise its
     * redirect. A field with neither ends the walk with true; returning to a visited field gives
     * false. Without deep, each field reached also needs its relation target, and the fields its
     * transitions test, visited first when they share its section.
     */
    public boolean checkCorrect(HashMap<String, String> branches, HashMap<String, String> redirects, String firstFieldId, boolean deep) {
        HashSet<String> check = new HashSet<>();
        String next = firstFieldId;
        check.add(next);

        while (next != null) {
            // A branch overrides the default next field.
            next = branches.containsKey(next) ? (branches.get(next)) : (redirects.containsKey(next) ? redirects.get(next) : null);
            if (next == null) return true;
            if (check.contains(next)) return false;

            if (!deep) {
                IField<?> nextField = getField(next);
                if (nextField instanceof RelationField) {
                    String relationId = ((RelationField) nextField).getRelationsId();
                    IField relationField = getField(relationId);
                    // A relation target in the same section has to appear earlier on the walked
                    // path.
                    if (relationField.getSectionId().equals(nextField.getSectionId())) {
                        if (!check.contains(relationId)) return false;
                    }
                }

                // Condition fields in the same section must also come earlier, so the jump can be
                // decided when this field is reached.
                for (Transition transition : nextField.getTransitions()) {
                    for (Condition condition : transition.getFormConditions()) {
                        IField conditionField= getField(condition.getFieldId());
                        if(conditionField.getSectionId().equals(nextField.getSectionId())) {
                            if (!check.contains(condition.getFieldId())) return false;
                        }
                    }
                }
            }

            check.add(next);
        }

        return true;
    }

    /**
     * Only the first dependency counts. A field without dependencies, or of another type, gives an
     * empty string, which generateRandomOrder treats as no constraint.
     */
    private String getDependentFieldId(IField field) {
        List<Dependency> dependencies = null;

        if (field instanceof CheckField) dependencies = ((CheckField) field).getDependencies();
        if (field instanceof NetField) dependencies = ((NetField) field).getDependencies();
        if (field instanceof NumberField) dependencies = ((NumberField) field).getDependencies();

        if (dependencies == null || dependencies.isEmpty()) return "";
        return dependencies.get(0).getDependentFieldID();
    }
}
