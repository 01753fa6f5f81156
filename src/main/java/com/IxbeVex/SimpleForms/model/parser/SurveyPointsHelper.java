/*
 * Reads survey points and their quota requirements from an order XML, then matches each point's
 * requirements against loaded quotas to work out how many interviews the point can still take.
 * parse yields points whose amount is Integer.MAX_VALUE as a placeholder. calculateFreeCellsAmount
 * later replaces that placeholder: it calls fillSurveyQuotas, which picks one quota per field into
 * a caller-supplied map, then takes minima over the picks. getFreeCellsAmountOld fills and counts
 * in one pass and returns the amount instead of setting it.
 */
package com.IxbeVex.SimpleForms.model.parser;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.Interview;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.db.SurveyPoint;
import com.IxbeVex.SimpleForms.model.form.SurveyPointInfo;
import com.IxbeVex.SimpleForms.model.form.SurveyPointQuotaField;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SurveyPointsHelper {
    /**
     * Elements are found by tag name anywhere below xmlElement, not only among direct children. A
     * null element gives an empty SurveyPointInfo; a non-numeric coordinate or radius throws
     * NumberFormatException out of this method.
     */
    public static SurveyPointInfo parse(Element xmlElement, String orderId) {
        SurveyPointInfo result = new SurveyPointInfo();
        if(xmlElement == null)
            return result;

        NodeList nodesPoints = xmlElement.getElementsByTagName("SurveyPoint");
        for(int i = 0; i < nodesPoints.getLength(); i++) {
            Element elementPoint = (Element) nodesPoints.item(i);
            String pointId = XmlMethods.getChildValue("ID", elementPoint);
            String pointName = XmlMethods.getChildValue("Name", elementPoint);
            String stringLatitude = XmlMethods.getChildValue("Latitude", elementPoint);
            String stringLongitude = XmlMethods.getChildValue("Longitude", elementPoint);
            String stringRadius = XmlMethods.getChildValue("Radius", elementPoint);
            // Empty or missing coordinates and radius become 0.
            float latitude = TextUtils.isEmpty(stringLatitude) ? 0 : Float.parseFloat(stringLatitude);
            float longitude = TextUtils.isEmpty(stringLongitude) ? 0 : Float.parseFloat(stringLongitude);
            float radius = TextUtils.isEmpty(stringRadius) ? 0 : Float.parseFloat(stringRadius);

            List<SurveyPoint.SurveyQuota> surveyQuotas = new ArrayList<SurveyPoint.SurveyQuota>();
            // Only the first SurveyQuotas element of a point is read; each SurveyQuota in it pairs
            // a field id with the option id the point requires.
            Element quotasList = (Element) elementPoint.getElementsByTagName("SurveyQuotas").item(0);
            if (quotasList != null){
                NodeList quotasNodes = quotasList.getElementsByTagName("SurveyQuota");
                for(int surveyQuotasCounter = 0; surveyQuotasCounter < quotasNodes.getLength(); surveyQuotasCounter++) {
                    Element elementSurveyQuota = (Element) quotasNodes.item(surveyQuotasCounter);
                    String fieldId = XmlMethods.getChildValue("SurveyFieldID", elementSurveyQuota);
                    String optionId = XmlMethods.getChildValue("SurveyOptionID", elementSurveyQuota);
                    surveyQuotas.add(new SurveyPoint.SurveyQuota(fieldId,optionId));
                }
            }

            SurveyPoint surveyPoint = new SurveyPoint.SurveyPointBuilder(pointId, orderId)
                    .setName(pointName)
                    .setLatitude(latitude)
                    .setLongitude(longitude)
                    .setRadius(radius)
                    .setQuotasJson(surveyQuotas)
                    .setAmount(Integer.MAX_VALUE)//пока не расчитали
                    .build();
            result.surveyPoints.add(surveyPoint);
        }

        // Quota fields are collected from the whole element, independently of the points.
        NodeList nodesQuota = xmlElement.getElementsByTagName("SurveyPointsQuotaField");
        for(int i = 0; i < nodesQuota.getLength(); i++) {
            Element elementQuota = (Element) nodesQuota.item(i);
            String fieldId = XmlMethods.getChildValue("SurveyFieldID", elementQuota);
            String fieldName = XmlMethods.getChildValue("Name", elementQuota);
            SurveyPointQuotaField quotaField = new SurveyPointQuotaField(fieldId,fieldName);
            result.quotaFields.add(quotaField);
        }

        return result;
    }

    //заполняет pointQuotasFill квотами, подходящими ответам точки (с учетом флекс-квот)
    public static void fillSurveyQuotas(SurveyPoint surPoint, Map<String, List<Quota>> quotas, Map<String,Quota> pointQuotasFill){
        // The map is filled in place so the caller can read the chosen quotas afterwards, hence
        // null is rejected. Entries already present keep their values; only missing fields get a
        // null placeholder.
        if (pointQuotasFill == null)
            throw new NullPointerException("pointQuotasFill can`t be null");
        Map<String,String> surQIds = new HashMap<>();//id поля - id ответа. Вообще, id-ам подходят строки, а не уиды
        boolean isAllFilled = false;
        boolean isEndlessLoop = false;

        for (SurveyPoint.SurveyQuota surC : surPoint.getSurveyQuotas()){
            if (!quotas.containsKey(surC.FieldId))//ответ не найден - пропускаем
                continue;
            if (!pointQuotasFill.containsKey(surC.FieldId)) //чтоб не потерять передаваемые в функцию объекты, кладем туда null
                pointQuotasFill.put(surC.FieldId, null);
            surQIds.put(surC.FieldId, surC.OptionId);
        }

        // Counts every null entry, including ones the caller left in the map, not only those added
        // here.
        int emptyAnswersCount = 0;
        for (Quota q : pointQuotasFill.values())
            if(q == null)
                emptyAnswersCount++;

        // Each pass tries to fill the empty entries, and a pass that fills nothing leaves
        // isEndlessLoop true and stops the loop. Candidates for a field are computed from the
        // current fills, so a pick made for one field can change what a later pass finds for
        // another.
        while (emptyAnswersCount > 0 && !isEndlessLoop){ //пока есть незаполненные ответы
            isEndlessLoop = true;
            for (Map.Entry<String,Quota> ent : pointQuotasFill.entrySet()){
                if(ent.getValue() == null){
                    List<Quota> allQuotasFilledByFilter = Interview.filterWrongBruchQuotas(pointQuotasFill, quotas.get(ent.getKey()));
                    String quotaIdToFind = surQIds.get(ent.getKey());
                    // An entry with no required option id, such as a null the caller left for
                    // another field, can never be filled, so it ends the loop with the error
                    // logged below.
                    if(TextUtils.isEmpty(quotaIdToFind))
                        continue;
                    Quota lastFlex = null;
                    boolean answerFound = false;
                    // The first matching quota with room wins at once. A match without room is
                    // still stored, but scanning goes on, and if a flex quota with room is seen,
                    // the last such one replaces it. Example: candidates A matching with
                    // TotalAmount 10 and amount 10, then flex F with 5 and 2; A is stored, but F
                    // has 3 free, so F is used.
                    for (Quota tmp : allQuotasFilledByFilter){
                        if(tmp.isOptionValueContains(quotaIdToFind)){
                            ent.setValue(tmp); //нашли ответ. сразу его поставим, чтоб учесть его в поиск
                            // answerFound makes several matches in one scan decrement the counter
                            // only once.
                            if(!answerFound)
                                emptyAnswersCount--;
                            isEndlessLoop = false;
                            if(tmp.TotalAmount - tmp.getAmount() > 0){//нашли квоту с лимитом больше нуля, сразу закончим
                                break;
                            }
                            answerFound = true;
                        }
                        if(tmp.isFlex()){
                            if(tmp.TotalAmount - tmp.getAmount() > 0)
                                lastFlex = tmp;
                        }
                    }
                    if(answerFound && lastFlex != null)
                        ent.setValue(lastFlex); //нашли флекс, используем его
                }
            }
        }

        // isEndlessLoop is left true only when a pass filled nothing, so false here means every
        // empty entry got a quota.
        isAllFilled = !isEndlessLoop;

        if(!isAllFilled)
            LogManager.writeLog(String.format("Quotas fill error at order [%1$s] point [%2$s] (endless loop)", surPoint.getOrderId(), surPoint.getPointId()));
    }

    //подсчитывает для точки минимальное свободное место и минимальный общий лимит по ее квотам
    public static void calculateFreeCellsAmount(SurveyPoint surPoint, Map<String, List<Quota>> quotas, Map<String,Quota> pointQuotasFill){
        // Both stay -1 when no quota was picked, and that value is what the point receives.
        int amount = -1;
        int total = -1;
        // Without a caller map, a local one is used, so the picks show only through the resulting
        // amounts.
        if (pointQuotasFill == null){
            pointQuotasFill = new HashMap<String,Quota>();
        }

        fillSurveyQuotas(surPoint, quotas, pointQuotasFill);

        // amount becomes the smallest free room (TotalAmount minus getAmount) and total the
        // smallest TotalAmount over the picked quotas; unfilled entries are ignored. Example:
        // picks of 10 with 4 used and 8 with 7 used give amount 1 and total 8.
        for (Map.Entry<String,Quota> ent : pointQuotasFill.entrySet()){
            Quota q = ent.getValue();
            if(q != null){
                int a = q.TotalAmount - q.getAmount();
                if(amount < 0 || amount > a)
                    amount = a;//ищем минимально возможное свободное место
                if(total < 0 || total > q.TotalAmount)
                    total = q.TotalAmount;
            }
        }
        surPoint.setAmount(amount);
        surPoint.setTotalCount(total);
    }


    //подсчитываем для переданной точки, сколько ей осталось квот
    //pointQuotasFill - это HashMap, куда функция кладет квоты для свойств. Если она не указана, создается новая
    //возвращает число свободных слотов или -1, если не все квоты найдены
    public static int getFreeCellsAmountOld(SurveyPoint surPoint, Map<String, List<Quota>> quotas, Map<String,Quota> pointQuotasFill){

        // This variant overwrites each required field with null, even if the caller had a value
        // there. It takes the first matching candidate without flex handling and tracks the
        // minimum free room as it goes.
        if (pointQuotasFill == null){
            pointQuotasFill = new HashMap<String,Quota>();
        }

        int amount = -1;
        int minAmount = -1;
        Map<String,String> surQIds = new HashMap<>();//id поля - id ответа. Вообще, id-ам подходят строки, а не уиды
        boolean isAllFilled = false;
        boolean isEndlessLoop = false;

        for (SurveyPoint.SurveyQuota surC : surPoint.getSurveyQuotas()){
            if (!quotas.containsKey(surC.FieldId))//ответ не найден - пропускаем
                continue;
            pointQuotasFill.put(surC.FieldId, null);//чтоб не потерять передаваемые в функцию объекты, кладем туда null
            surQIds.put(surC.FieldId, surC.OptionId);
        }

        // The count assumes every entry in the map starts empty.
        int emptyAnswersCount = pointQuotasFill.size();

        while (emptyAnswersCount > 0 && !isEndlessLoop){ //пока есть незаполненные ответы
            isEndlessLoop = true;
            for (Map.Entry<String,Quota> ent : pointQuotasFill.entrySet()){
                if(ent.getValue() == null){
                    List<Quota> allQuotasFilledByFilter = Interview.filterWrongBruchQuotas(pointQuotasFill, quotas.get(ent.getKey()));
                    String quotaIdToFind = surQIds.get(ent.getKey());
                    for (Quota q : allQuotasFilledByFilter){
                        if(q.isOptionValueContains(quotaIdToFind)){
                            ent.setValue(q);
                            emptyAnswersCount--;
                            int a = q.TotalAmount - q.getAmount();//подсчитываем, сколько всего мест можем сделать
                            if(minAmount < 0 || minAmount > a)
                                minAmount = a;//ищем минимально возможное свободное место
                            isEndlessLoop = false;
                            break;
                        }
                    }
                }
            }
        }

        isAllFilled = !isEndlessLoop;

        // If a pass filled nothing before all entries were found, the failure is logged and -1 is
        // returned. With no required fields, the loop never runs and minAmount's initial -1 is
        // returned as well.
        if(!isAllFilled)
            LogManager.writeLog(String.format("Quotas fill error at order [%1$s] point [%2$s] (endless loop)", surPoint.getOrderId(), surPoint.getPointId()));
        else {
            amount = minAmount;
        }

        return amount;

    }

}
