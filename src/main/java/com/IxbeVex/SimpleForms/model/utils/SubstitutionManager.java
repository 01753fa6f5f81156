/*
 * Replaces @@ references in text with stored answers to questions. Answer maps are registered
 * under a question code, optionally with a cycle name appended, and short cycle aliases such as
 * CODE__2 map back to that full code. setCurrentQuestion supplies the question being edited, a
 * copy of its unsaved answers, and the current cycle and section; the lookups fall back to these.
 * getText runs the pattern over the text and asks getSubstitute for each match, which routes to
 * text, option or nested-key answers. Questions marked digital can be shown as their numeric value
 * instead.
 */
package com.IxbeVex.SimpleForms.model.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
Подставляет в текст ответы на вопросы по ссылкам вида @@КОД (с необязательным номером цикла и ссылкой на вариант ответа).
Символ "@", закодированный как "&#64;", восстанавливается после подстановки.
        */
public class SubstitutionManager {

    /**
     * Answer maps keyed by the upper-cased full code; each map holds keys such as "text", "digit",
     * plain option names and "#"-prefixed entries read by the finders below.
     */
    Map<String, Map<String, String>> questionMap = new HashMap<>();
    Map<String, String> IdToCodeMap = new HashMap<>();
    /**
     * Maps a short cycle reference (CODE__N with a 1-based N, or CODE__#option) to the full code
     * it stands for. addQuestion fills it and getSubstitute reads it.
     */
    Map<String, String> cycleMap = new HashMap<>();
    /**
     * Split on "_": index 1 is used as an origin name and index 2 as a 0-based iteration number,
     * so it needs at least three parts when "!" or "##" is resolved.
     */
    String currentCycleId;
    String currentQuestionCode;
    /**
     * Membership is checked with the upper-cased code, so codes added in lower case are never
     * matched.
     */
    HashSet<String> digitalQuestions;
    Map<String, String> currentAnswersMap;
    String currentSectionId;

    private Pattern pattern;

    public SubstitutionManager(){
        // Group 1 is the reference. It is either an upper-case code of up to 20 characters with no
        // inner "__", optionally followed by group 2 (a __N or __#N cycle suffix), or it is "!",
        // "#" or "##". Group 3 is the optional "|" part: group 5 matches #NAME#N, with the name in
        // group 6 and the number in group 7; otherwise group 9 is a number, and group 8 is set
        // when "#" precedes it.
        pattern = Pattern.compile("@@((?>[A-Z](?>(?>(?>[A-Z0-9._])(?<!__)){0,18}[A-Z0-9])?)(_{2}#?[0-9]{0,3})?|[A-Z]|!|#{1,2})(\\|((#([A-Z0-9._]{1,20})#([1-9][0-9]{0,2}))|(#)?([1-9][0-9]{0,2})))?");
        digitalQuestions = new HashSet<>();
    }

    public void addQuestion(String id, String code, Map<String, String> questionData){
        addQuestion(id, code, "", questionData);
    }

    public void addQuestion(String id, String code, String cycleName, Map<String, String> questionData){


        // For example, code "Q1" with cycle "_A_0" gives "Q1_A_0"; outside a cycle the full code
        // is just the upper-cased code.
        String fullCode = (code + cycleName).toUpperCase();

        questionMap.put(fullCode, questionData);
        IdToCodeMap.put(id, fullCode);
        if (!TextUtils.isEmpty(cycleName)){
            String[] cycleInfo = cycleName.split("_");
            // Index 2 is the 0-based iteration; a name with fewer than three parts or a
            // non-numeric part throws here.
            int cycleNumber = Integer.parseInt(cycleInfo[2]);

            // Registers the 1-based alias, so for cycle "_A_0" the reference Q1__1 resolves to
            // "Q1_A_0".
            cycleMap.put((code + "__" + (cycleNumber + 1)).toUpperCase(), fullCode);

            // Looks up "_A" in the current section's answers; if that has a value, CODE__#value
            // becomes a second alias for the same iteration.
            String optionName = findOptionAnswer("!", "_" + cycleInfo[1], null);
            if (!TextUtils.isEmpty(optionName))
                cycleMap.put((code + "__#" + optionName).toUpperCase(), fullCode);
        }
    }

    public void removeQuestion(String id){
        String code = IdToCodeMap.remove(id);
        if (code == null)
            return;
        questionMap.remove(code);

        // Drops every alias that points at the removed code, so stale cycle references resolve to
        // empty text.
        Iterator<Map.Entry<String, String>> iterator = cycleMap.entrySet().iterator();
        while (iterator.hasNext()) {
            if (code.equals(iterator.next().getValue()))
                iterator.remove();
        }
    }

    public void setCurrentQuestion(String questionCode, Map<String, String> curAnswersMap, String cycleName, String section){
        currentQuestionCode = questionCode;
        // The answers are copied into a new map, so later changes to the caller's map are not
        // seen; null becomes an empty map.
        if (curAnswersMap == null)
            currentAnswersMap = new HashMap<>();
        else
            currentAnswersMap = new HashMap<>(curAnswersMap);
        currentCycleId = cycleName;
        currentSectionId = section;
    }

    public String getText(String initialText, matchesFunction callBack, boolean generateDigits){

        if (TextUtils.isEmpty(initialText))
            return "";

        int matchesCount = 0;

        Matcher matcher = pattern.matcher(initialText);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps "$" and "\" in answers literal; otherwise appendReplacement
            // would read them as group references or escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(getSubstitute(matcher, generateDigits)));
            matchesCount++;
        }
        matcher.appendTail(result);
        String text = result.toString();
        // Decoding runs after substitution, so an encoded "@@" is never scanned as a reference.
        text = text.replaceAll("&#64;", "@");
        // The count includes references that resolved to an empty string.
        if (callBack != null)
            callBack.decision(text, matchesCount);
        return text;
    }

    public String getText(String initialText, boolean generateDigits){
        return getText(initialText, null, generateDigits);
    }

    public String getText(String initialText, matchesFunction callBack){
        return getText(initialText, callBack, false);
    }

    public String getText(String initialText){
        return getText(initialText, null, false);
    }

    private String getSubstitute(Matcher finder, boolean generateDigits){
        if (finder.groupCount() != 9) return "";
        String code = finder.group(1);
        // Group 1 then includes the suffix, for example "Q1__2", and the whole string is swapped
        // for the full code through cycleMap; an unknown alias yields empty text.
        if (!TextUtils.isEmpty(finder.group(2))){
            code = cycleMap.get(code);
            if (TextUtils.isEmpty(code))
                return "";
        }

        if (TextUtils.isEmpty(finder.group(3))){
            return findTextAnswer(code, generateDigits);
        }
        else {
            // Q1|#5 reads key "#5", Q1|5 reads key "5", and Q1|#A#3 goes to findNetAnswer.
            if (!TextUtils.isEmpty(finder.group(9))){
                if (!TextUtils.isEmpty(finder.group(8)))
                    return findOptionAnswer(code, null, finder.group(9));
                else
                    return findOptionAnswer(code, finder.group(9), null);
            }
            else if (!TextUtils.isEmpty(finder.group(5))){
                return findNetAnswer(code, finder.group(6), finder.group(7));
            }
        }

        return "";
    }

    private String findNetAnswer(String code, String answer, String innerCode){
        Map<String, String> questionData = getQuestionMap(code);
        // An unregistered code that equals the current question uses its unsaved answers; the
        // other finders use the same fallback.
        if (questionData == null && !TextUtils.isEmpty(currentQuestionCode) && currentQuestionCode.equals(code))
            questionData = currentAnswersMap;
        String text = null;
        if (questionData != null)
            text = questionData.get("#" + answer.toUpperCase() + ":" + innerCode);
        return text == null ? "" : text;
    }

    private String findOptionAnswer(String code, String answer, String number){
        String text = null;
        // "!" refers to the current section's question; with no section set, the literal "!" is
        // looked up.
        if (code.equals("!") && !TextUtils.isEmpty(currentSectionId))
            code = currentSectionId;
        Map<String, String> questionData = getQuestionMap(code);
        if (questionData == null && !TextUtils.isEmpty(currentQuestionCode) && currentQuestionCode.equals(code))
            questionData = currentAnswersMap;
        if (questionData != null){
            if (!TextUtils.isEmpty(answer)){
                text = questionData.get(answer);
            }
            // If both are given, the number key wins because it is read last.
            if (!TextUtils.isEmpty(number)){
                text = questionData.get("#" + number);
            }
        }
        return text == null ? "" : text;
    }

    private String findTextAnswer(String code, boolean generateDigits){
        String text = null;
        String digit = null;
        // Inside a cycle, @@! gives the current section's answer under the cycle's origin name,
        // which is index 1 of the name, or "origin" when that part is empty.
        if (code.equals("!") && !TextUtils.isEmpty(currentCycleId)){
            String originName = currentCycleId.split("_")[1];
            if (TextUtils.isEmpty(originName)){
                originName = "origin";
            }
            return findOptionAnswer(code, originName, null);
        }
        if (code.equals("##") && !TextUtils.isEmpty(currentCycleId)){
            // @@## yields the 1-based iteration, so cycle "_A_2" gives "3".
            int numb = Integer.parseInt(currentCycleId.split("_")[2]);
            return String.valueOf((numb + 1));
        }
        if (code.equals("#") && !TextUtils.isEmpty(currentSectionId))
            code = currentSectionId;

        Map<String, String> questionData = getQuestionMap(code);
        if (questionData == null && !TextUtils.isEmpty(currentQuestionCode) && currentQuestionCode.equals(code))
            questionData = currentAnswersMap;
        if (questionData != null){
            text = questionData.get("text");
            digit = questionData.get("digit");
        }

        // A digital question's text is replaced by its digit value, with "0" as the fallback, so a
        // number is always produced.
        if (generateDigits && digitalQuestions.contains(code.toUpperCase())){
            if (TextUtils.isEmpty(digit))
                digit = "0";
            text = digit;
        }

        return text == null ? "" : text;
    }

    public void addDigitalQuestion(String code){
        digitalQuestions.add(code);
    }

    private Map<String, String> getQuestionMap(String questionCode){

        // Tries the exact code first, then the code with the current cycle name appended, so
        // inside a cycle @@Q1 reads the answer from the same iteration.
        if (questionMap.containsKey(questionCode.toUpperCase())){
            return questionMap.get(questionCode.toUpperCase());
        }
        else{
            if (!TextUtils.isEmpty(currentCycleId) && questionMap.containsKey((questionCode + currentCycleId).toUpperCase())){
                return questionMap.get((questionCode + currentCycleId).toUpperCase());
            }
        }

        return null;
    }

    public interface matchesFunction{
        void decision(String result, int matchesCount);
    }
}
