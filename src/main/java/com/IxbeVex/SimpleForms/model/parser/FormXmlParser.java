/*
 * Builds a Form from a DOM element that describes a form template. The parse method creates a new
 * FormBuilder for each call, and its constructForm method does all the work. It reads the template
 * and user ids, passes each Field element in the tree to addField, and builds the Form from the
 * resulting field list. It then adds attachments, variables and the intro, screener and outro text
 * blocks to that Form. addField reads the attributes shared by all fields, picks a FieldType from
 * the Type tag, reads only the blocks that type needs, builds the matching field class and applies
 * the shared attributes. The outer parser's single Random gives each rotatable field its own
 * rotation seed.
 */
package com.IxbeVex.SimpleForms.model.parser;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.exceptions.NotImplementedException;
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
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.LabelField;
import com.IxbeVex.SimpleForms.model.form.LogicalValidation;
import com.IxbeVex.SimpleForms.model.form.NetField;
import com.IxbeVex.SimpleForms.model.form.NetFieldColumn;
import com.IxbeVex.SimpleForms.model.form.NetFieldRow;
import com.IxbeVex.SimpleForms.model.form.NumberField;
import com.IxbeVex.SimpleForms.model.form.NumberFieldOption;
import com.IxbeVex.SimpleForms.model.form.Option;
import com.IxbeVex.SimpleForms.model.form.RankField;
import com.IxbeVex.SimpleForms.model.form.RankOption;
import com.IxbeVex.SimpleForms.model.form.RelationField;
import com.IxbeVex.SimpleForms.model.form.Rotation;
import com.IxbeVex.SimpleForms.model.form.ScaleField;
import com.IxbeVex.SimpleForms.model.form.SectionField;
import com.IxbeVex.SimpleForms.model.form.ShowCondition;
import com.IxbeVex.SimpleForms.model.form.TextBlock;
import com.IxbeVex.SimpleForms.model.form.TextField;
import com.IxbeVex.SimpleForms.model.form.Transition;
import com.IxbeVex.SimpleForms.model.form.Variable;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Entry point for turning one form element into a Form. It keeps only the log tag and the Random;
 * everything collected during one parse lives in a FormBuilder, so repeated calls on the same
 * parser start from an empty field list.
 */
public class FormXmlParser extends AbstractXmlParser<Element,Form>
{
    /**
     * Simple class name of the runtime class, used as the tag for every LogManager call in this
     * parser and its builder.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Shared by every FormBuilder this parser creates, since FormBuilder is an inner class; it
     * supplies the per-field rotation seeds for check, net, rank and section fields.
     */
    Random random = new Random();

    /**
     * Only the element itself is supported: any extra argument is rejected with a
     * NotImplementedException before any parsing starts, so callers must pass none.
     */
    @Override
    public Form parse(Element item, Object... params)
    {
        if (params.length > 0)
        {
            throw new NotImplementedException("");
        }

        // A new builder per call keeps FormId, FormUserId and the field list from leaking between
        // parses.
        return new FormBuilder(item).constructForm();
    }

    /**
     * Holds the state of a single parse. The root element is fixed at construction, the two ids
     * are filled by setTemplateAttr, and formFields grows by one entry per addField call.
     * constructForm must run first and only once, because it both fills and consumes that state.
     */
    public class FormBuilder
    {
        /**
         * Root element of the template; every lookup in constructForm searches the whole subtree
         * under it.
         */
        private Element xml;
        private String FormUserId;
        private String FormId;
        /**
         * Fields in the order addField handled them, which is the document order of the Field
         * elements; this same list is handed to the Form constructor.
         */
        private List<IField> formFields = new ArrayList<IField>();


        /**
         * Private, so only the enclosing parser creates builders, and then only through parse.
         */
        private FormBuilder(Element xml)
        {
            this.xml = xml;
        }

        /**
         * The order of steps matters: the ids must be read before the Form is constructed, and all
         * fields must already be in formFields because the constructor receives the list.
         * Attachments, variables and text blocks are added to the finished Form afterwards, so
         * none of them is available while fields are being parsed.
         */
        private Form constructForm()
        {
            // Fills FormId and FormUserId, which the Form constructor below needs.
            setTemplateAttr();

            // getElementsByTagName returns matching descendants at any depth in document order, so
            // a Field element nested anywhere under the root is handled here.
            NodeList nodes = xml.getElementsByTagName("Field");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                addField(node);
            }

            // The Form receives the field list built above; the later steps only mutate this Form
            // object.
            Form form = new Form(FormId, FormUserId, formFields);

            // Each Attachment becomes an Attach with Link as its Url, Type mapped through
            // AttachmentsParseHelper and Name as given.
            nodes = xml.getElementsByTagName("Attachment");
            for (int i = 0; i < nodes.getLength(); i++)
            {
                // Any exception while reading one attachment is logged and only that attachment is
                // skipped; the remaining attachments and the rest of the form are still parsed.
                try
                {
                    Element e = (Element) nodes.item(i);
                    Attach a = new Attach();
                    a.Url = getTagValue("Link", e);
                    a.Type = AttachmentsParseHelper.GetAttachType(getTagValue("Type", e));
                    a.Name = getTagValue("Name", e);
                    form.Attachments.add(a);
                }
                catch (Exception ex)
                {
                    LogManager.e(TAG,"Attach parsing fail",ex);
                }
            }


            // Only the first Variables element found anywhere under the root is used. When there
            // is none, item(0) yields null and the form keeps whatever variables it starts with.
            Element e = (Element)xml.getElementsByTagName("Variables").item(0);
            if (e != null)
            {
                // Each Variable gets its Id and Name and a fresh condition list, then is stored in
                // the form's variables keyed by that Id.
                nodes = e.getElementsByTagName("Variable");
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    Variable v = new Variable();
                    Element el = (Element) nodes.item(i);
                    v.Id = getTagValue("Id",el);
                    v.Name = getTagValue("Name",el);
                    v.Conditions = new ArrayList<>();
                    // Every Condition under the variable, at any depth, is parsed by
                    // Condition.parse in document order and added to this variable.
                    NodeList no = el.getElementsByTagName("Condition");
                    for (int j = 0; j < no.getLength(); j++)
                    {
                        Element eln = (Element) no.item(j);
                        v.Conditions.add(Condition.parse(eln));

                    }

                    form.getVariables().put(v.Id, v);
                }
            }

            // Each of the three text blocks is optional: the form's TextIntro, TextScreener or
            // TextOutro is set only when a matching element exists, and only the first match is
            // read, through getComment.
            nodes = xml.getElementsByTagName("TextIntro");
            if (nodes.getLength() > 0)
            {
                form.TextIntro = getComment((Element) nodes.item(0));
            }

            nodes = xml.getElementsByTagName("TextScreener");
            if (nodes.getLength() > 0)
            {
                form.TextScreener = getComment((Element) nodes.item(0));
            }

            nodes = xml.getElementsByTagName("TextOutro");
            if (nodes.getLength() > 0)
            {
               form.TextOutro = getComment((Element) nodes.item(0));
            }

            return form;
        }


        /**
         * Reads TemplateId and UserId from the root element. It must run before the Form is
         * constructed in constructForm.
         */
        private void setTemplateAttr()
        {
            FormId = getTagValue("TemplateId", xml);
            FormUserId = getTagValue("UserId", xml);
        }

        /**
         * Turns one Field element into an IField and appends it to formFields. The body runs in
         * three phases: read attributes common to every type, read the blocks for the chosen type
         * into local variables, then build the concrete field and apply the common attributes when
         * it is a BaseField. Non-numeric values in the numeric tags that are parsed here make
         * Integer.parseInt throw. Nothing catches that exception, so it leaves constructForm.
         */
        private void addField(Node node)
        {
            IField iField;
            // These three lists are always created, even when empty, unlike dependencies,
            // mediaURLs and rotations below, which stay null when their element is absent.
            List<com.IxbeVex.SimpleForms.model.form.Transition> transitions = new ArrayList<>();
            List<ShowCondition> showConditions = new ArrayList<>();
            List<LogicalValidation> logicValidations = new ArrayList<>();

            // Field-level media, sorted by type in the MediaList loop below and set on the field
            // only if it is a BaseField.
            List<Attach> images = new ArrayList<>();
            List<Attach> videos = new ArrayList<>();
            List<Attach> audios = new ArrayList<>();


            Element el = (Element)node;

            // A null Label or Comment is replaced by an empty string, so the field constructors
            // receive non-null title and comment.
            String fieldId = getTagValue("Id",el);
            String fieldTitle = getTagValue("Label",el);
            if (fieldTitle == null)
            {
                fieldTitle = "";
            }
            String fieldComment = getTagValue("Comment",el);
            if (fieldComment == null)
            {
                fieldComment = "";
            }

            // The rich variants are passed on as read, with no default.
            String richLabel = getTagValue("RichLabel", el);
            String richComment = getTagValue("RichComment", el);

            // NotEmpty counts only when its tag exists and its value is exactly "true"; the
            // comparison is case-sensitive, so "True" leaves the field optional.
            int notEmptyCount = el.getElementsByTagName("NotEmpty").getLength();
            Boolean tempNotEmpty = false;
            if (notEmptyCount > 0)
            {
                String notEmptyVal = getTagValue("NotEmpty", el);
                if (notEmptyVal.equals("true"))
                {
                    tempNotEmpty = true;
                }
            }



            // An empty or absent TextLengthMin or TextLengthMax becomes 0, for example "" gives 0
            // and "50" gives 50. Both bounds are read for every type but used only when a
            // TextField is built.
            String minText = getTagValue("TextLengthMin", el);
            int txtLengthMin = TextUtils.isEmpty(minText) ? 0 : Integer.parseInt(minText);

            String maxText = getTagValue("TextLengthMax", el);
            int txtLengthMax = TextUtils.isEmpty(maxText) ? 0 : Integer.parseInt(maxText);


            // RecordAudioHidden is looked at only when RecordAudio is exactly "true". For example
            // RecordAudio "true" and RecordAudioHidden "true" give a recording, hidden field,
            // while RecordAudio "false" leaves both flags false whatever the hidden tag says.
            Boolean tempRecordAudio = false;
            Boolean temAudioHidden = false;
            String audio = getTagValue("RecordAudio",el);
            if (audio.equals("true"))
            {
                tempRecordAudio = true;
                audio = getTagValue("RecordAudioHidden",el);

                if (audio.equals("true")) // secret audio field
                {
                    temAudioHidden = true;
                }
            }



            // Photo bounds stay 0 unless PhotoRequire is "true" in any letter case.
            int needPhotoMin = 0;
            int needPhotoMax = 0;
            String photoRequire = getTagValue("PhotoRequire", el);

            boolean needPhoto = false;
            if (photoRequire != null)
            {
                if (photoRequire.toLowerCase().equals("true"))
                {
                    needPhoto = true;
                }
            }

            // PhotoMin and PhotoMax are parsed only when photos are required. PhotoRequire "True"
            // with PhotoMin "1" and PhotoMax "3" gives needPhoto true, min 1 and max 3.
            if (needPhoto)
            {
                String minPhotoCnt = getTagValue("PhotoMin", el);
                String maxPhotoCnt = getTagValue("PhotoMax", el);
                needPhotoMin = Integer.parseInt(minPhotoCnt);
                needPhotoMax = Integer.parseInt(maxPhotoCnt);
            }


            // SketchRequire, IsScreener, Locked and HideZeroQuoted default to false when absent;
            // only a case-insensitive "true" turns them on.
            String sketchRequire = getTagValue("SketchRequire", el);
            boolean usePaint = (sketchRequire != null) && sketchRequire.toLowerCase().equals("true");

            String screenerRequire = getTagValue("IsScreener",el);
            boolean isScreener = (screenerRequire != null) && screenerRequire.toLowerCase().equals("true");

            String QuotaNativeName = getTagValue("QuotaNativeName", el);
            String QuestionCode = getTagValue("QuestionCode", el);


            String sectionId = getTagValue("SectionId", el);
            if (sectionId == null)
            {
                sectionId = "";
            }
            String locked = getTagValue("Locked", el);
            boolean isLocked = (locked != null) && locked.toLowerCase().equals("true");

            String hideZeroQuotedText = getTagValue("HideZeroQuoted", el);
            boolean hideZeroQuoted = (hideZeroQuotedText != null) && hideZeroQuotedText.toLowerCase().equals("true");

            // Unlike the flags above, DefaultShow defaults to true: absent gives true, "FALSE"
            // gives false.
            String defaultShowStr = getTagValue("DefaultShow", el);
            boolean defaultShow = (defaultShowStr == null) || defaultShowStr.toLowerCase().equals("true");

            String htmlViewUrl = getTagValue("htmlViewURL", el);

            // mediaURLs stays null when there is no MediaURLs element and becomes a list, possibly
            // empty, when there is one. Each entry is the full text content of one MediaURL
            // element.
            List<String> mediaURLs = null;
            Element mediaList = (Element)el.getElementsByTagName("MediaURLs").item(0);
            if (mediaList != null)
            {
                mediaURLs = new ArrayList<>();
                NodeList listOfUrls = mediaList.getElementsByTagName("MediaURL");
                for (int k = 0; k < listOfUrls.getLength(); k++)
                {
                    Node n = listOfUrls.item(k);
                    mediaURLs.add(n.getTextContent());
                }
            }

            // Field-level media found through XmlMethods.getChildElement, split by type into the
            // images, videos and audios lists declared above.
            Element mediaList2 = XmlMethods.getChildElement("MediaList", el);
            boolean needViewMedia = false;
            if (mediaList2 != null)
            {
                NodeList listOfMedia = mediaList2.getElementsByTagName("Media");
                for (int j = 0; j < listOfMedia.getLength(); j++)
                {
                    Element e1 = (Element) listOfMedia.item(j);
                    String l = getTagValue("StorageLink", e1);
                    String thumbnailLink = getTagValue("ThumbnailLink", e1);
                    String type = getTagValue("MediaType", e1);
                    String name = getTagValue("Name", e1);
                    String requiredShow = getTagValue("RequiredShow", e1);
                    boolean needShow = (requiredShow != null) && requiredShow.toLowerCase().equals("true");
                    // The RequiredShow flag is OR-ed into needViewMedia before the link and type
                    // check, so an entry skipped below can still mark the field as needing its
                    // media viewed.
                    needViewMedia |= needShow;

                    // An entry without a StorageLink or MediaType is skipped and produces no
                    // Attach.
                    if (TextUtils.isEmpty(l) || TextUtils.isEmpty(type))
                    {
                        continue;
                    }
                    // The storage link is lowercased before it is stored on the Attach.
                    Attach a = new Attach(l.toLowerCase());
                    a.Thumbnail = thumbnailLink;
                    a.Type = AttachmentsParseHelper.GetAttachType(type);
                    a.Name = name;
                    a.isViewRequired = needShow;
                    // Only the mapped types "IMG", "VIDEO" and "AUDIO" are kept; an entry mapped
                    // to any other type is built and then dropped.
                    switch (a.Type)
                    {
                        case "IMG":
                            images.add(a);
                            break;
                        case "VIDEO":
                            videos.add(a);
                            break;
                        case "AUDIO":
                            audios.add(a);
                            break;
                    }
                }
            }

            // Exact, case-sensitive match on the Type tag. "textBlock" maps to Label, and any
            // other unlisted string is logged and treated as Text, so the field is still built, as
            // a TextField.
            String fieldTypeStr = getTagValue("Type", el);
            FieldType fieldType;

            if (fieldTypeStr.equals("check"))
            {
                fieldType = FieldType.Check;
            }
            else if (fieldTypeStr.equals("date"))
            {
                fieldType = FieldType.Date;
            }
            else if (fieldTypeStr.equals("text"))
            {
                fieldType = FieldType.Text;
            }
            else if (fieldTypeStr.equals("scale"))
            {
                fieldType = FieldType.Scale;
            }
            else if (fieldTypeStr.equals("related"))
            {
                fieldType = FieldType.Related;
            }
            else if (fieldTypeStr.equals("net"))
            {
                fieldType = FieldType.Net;
            }
            else if (fieldTypeStr.equals("number"))
            {
                fieldType = FieldType.Number;
            }
            else if (fieldTypeStr.equals("digital"))
            {
                fieldType = FieldType.Digital;
            }
            else if (fieldTypeStr.equals("rank"))
            {
                fieldType = FieldType.Rank;
            }
            else if (fieldTypeStr.equals("sectionStart"))
            {
                fieldType = FieldType.SectionStart;
            }
            else if (fieldTypeStr.equals("sectionEnd"))
            {
                fieldType = FieldType.SectionEnd;
            }
            else if (fieldTypeStr.equals("cycleStart"))
            {
                fieldType = FieldType.CycleStart;
            }
            else if (fieldTypeStr.equals("cycleEnd"))
            {
                fieldType = FieldType.CycleEnd;
            }
            else if (fieldTypeStr.equals("textBlock"))
            {
                fieldType = FieldType.Label;
            }
            else
            {
                fieldType = FieldType.Text;
                LogManager.e(TAG,"Unknown fieldType '" + fieldTypeStr + "'!");
            }

            // Collects the ShowVariableId and HideVariableId values of check, related and rank
            // options. Only the check and rank branches below pass the set to their field.
            HashSet<String> usedVariableIds = new HashSet<>();

            // Check and Related share tempMinCount, tempMaxCount and fieldOptions; the Number
            // branch reuses the two count variables for its own Min and Max.
            List<Option> fieldOptions = null;
            Integer tempMinCount = null;
            Integer tempMaxCount = null;
            if ((fieldType == FieldType.Check) || (fieldType == FieldType.Related))
            {
                // The first Options element under the field, and its Min and Max values, must
                // exist for these two types. An absent or non-numeric Min or Max stops the parse
                // with a parser exception.
                Element e1 = (Element) el.getElementsByTagName("Options").item(0);
                String min = getTagValue("Min",e1);
                String max = getTagValue("Max",e1);

                tempMinCount = Integer.parseInt(min);
                tempMaxCount = Integer.parseInt(max);

                fieldOptions = new ArrayList<>();
                NodeList nl = e1.getElementsByTagName("Option");
                for (int j = 0; j < nl.getLength(); j++)
                {
                    Element e = (Element)nl.item(j);
                    String name = getTagValue("Name",e);
                    if (name == null)
                    {
                        name = "";
                    }
                    String value = getTagValue("Value",e);
                    if (value == null)
                    {
                        value = "";
                    }


                    String otherStr = getTagValue("IsOther",e);
                    // IsOther matches only the spellings "true" or "True" anywhere in the value,
                    // so "TRUE" reads as false. The flags read below lowercase the value first.
                    Boolean itIsOther = otherStr.contains("true") || otherStr.contains("True");

                    String nativeName = getTagValue("NativeName", e);
                    String linkId = getTagValue("LinkID", e);

                    String showVariableId = getTagValue("ShowVariableId", e);
                    if (!TextUtils.isEmpty(showVariableId))
                    {
                        usedVariableIds.add(showVariableId);
                    }

                    String hideVariableId = getTagValue("HideVariableId", e);
                    if (!TextUtils.isEmpty(hideVariableId))
                    {
                        usedVariableIds.add(hideVariableId);
                    }

                    Boolean isFinisher = getTagValue("IsFinisher", e).toLowerCase().contains("true");
                    Boolean isExcluder = getTagValue("IsExcluder", e).toLowerCase().contains("true");
                    Boolean optionLocked = getTagValue("IsLocked", e).toLowerCase().contains("true");

                    String respondent = getTagValue("ShowRespondent", e);
                    // ShowRespondent defaults to true when absent; a present value must contain
                    // "true" in any letter case.
                    Boolean showRespondent =  (respondent == null) || respondent.toLowerCase().contains("true");

                    String otherNumberStr = getTagValue("otherNumber",e);
                    Boolean itIsOtherNumber = otherNumberStr != null && otherNumberStr.toLowerCase().contains("true");

                    // otherMin defaults to 0 and otherMax to -1 when their tags are absent; net
                    // columns and rows below use 0 for both defaults.
                    String otherMinStr = getTagValue("otherMin",e);
                    int otherMin = (otherMinStr == null) ? 0 : Integer.parseInt(otherMinStr);

                    String otherMaxStr = getTagValue("otherMax",e);
                    int otherMax = (otherMaxStr == null) ? -1 : Integer.parseInt(otherMaxStr);

                    // Option media comes from the option's own MediaOptionList, with all types
                    // kept in one list.
                    List<Attach> media = getOptionsMedia(e);

                    // Name and value are never null here; native name and link id are stored as
                    // empty strings when absent, while the variable ids are stored as read.
                    Option o = new Option(name,value,itIsOther, isFinisher, isExcluder);
                    o.setNativeName(nativeName == null ? "" : nativeName);
                    o.setLinkId(linkId == null ? "" : linkId);
                    o.setShowVariableId(showVariableId);
                    o.setHideVariableId(hideVariableId);
                    o.setLocked(optionLocked);
                    o.setShowRespondent(showRespondent);

                    o.setOtherNumber(itIsOtherNumber);
                    o.setOtherMin(otherMin);
                    o.setOtherMax(otherMax);
                    o.setImages(media);

                    fieldOptions.add(o);
                }

            }

            // Rank options carry no other, finisher or excluder flags; otherwise they are read the
            // same way as check options.
            Boolean percentDistribution = false;
            List<RankOption> rankOptions = null;
            if (fieldType == FieldType.Rank)
            {
                String pd = getTagValue("PercentDistribution", el);
                // PercentDistribution is only read for rank fields and must be present, since its
                // value is lowercased directly.
                percentDistribution = pd.toLowerCase().contains("true");

                Element e1 = (Element) el.getElementsByTagName("Options").item(0);

                rankOptions = new ArrayList<>();
                NodeList nl = e1.getElementsByTagName("Option");
                for (int j = 0; j < nl.getLength(); j++)
                {
                    Element e = (Element) nl.item(j);
                    String name = getTagValue("Name", e);
                    if (name == null)
                    {
                        name = "";
                    }
                    String value = getTagValue("Value", e);
                    if (value == null)
                    {
                        value = "";
                    }

                    String nativeName = getTagValue("NativeName", e);
                    String linkId = getTagValue("LinkID", e);

                    String showVariableId = getTagValue("ShowVariableId", e);
                    if (!TextUtils.isEmpty(showVariableId))
                    {
                        usedVariableIds.add(showVariableId);
                    }

                    String hideVariableId = getTagValue("HideVariableId", e);
                    if (!TextUtils.isEmpty(hideVariableId))
                    {
                        usedVariableIds.add(hideVariableId);
                    }

                    Boolean optionLocked = getTagValue("IsLocked", e).toLowerCase().contains("true");

                    String respondent = getTagValue("ShowRespondent", e);
                    Boolean showRespondent =  (respondent == null) || respondent.toLowerCase().contains("true");

                    List<Attach> media = getOptionsMedia(e);

                    RankOption o = new RankOption(name, value);
                    o.setNativeName(nativeName == null ? "" : nativeName);
                    o.setLinkId(linkId == null ? "" : linkId);
                    o.setShowVariableId(showVariableId);
                    o.setHideVariableId(hideVariableId);
                    o.setLocked(optionLocked);
                    o.setShowRespondent(showRespondent);
                    o.setImages(media);

                    rankOptions.add(o);
                }
            }

            // rotations stays null without a Rotations element. With one, each Rotation adds an
            // entry: a random rotation gets an empty structure, and a fixed one gets the text of
            // each "string" descendant in order.
            ArrayList<Rotation> rotations = null;
            Element rotationsElement = (Element)el.getElementsByTagName("Rotations").item(0);
            if (rotationsElement != null)
            {
                rotations = new ArrayList<>();

                NodeList nl = rotationsElement.getElementsByTagName("Rotation");
                for (int j = 0; j < nl.getLength(); j++)
                {
                    List<String> stringStructure = new ArrayList<>();
                    Element e = (Element)nl.item(j);

                    // Boolean.parseBoolean is true only for "true" in any case and false for null
                    // or anything else, so an absent IsRandom means a fixed rotation.
                    boolean isRandom = Boolean.parseBoolean(getTagValue("IsRandom", e));

                    if (!isRandom)
                    {
                        NodeList strings = e.getElementsByTagName("string");

                        for (int k = 0; k < strings.getLength(); k++)
                        {
                            String str = strings.item(k).getTextContent();
                            stringStructure.add(str);
                        }
                    }

                    rotations.add(new Rotation(isRandom, stringStructure));
                }
            }

            // ShowRanges is assumed true and StoreExact false for every non-number field; the
            // Number branch overwrites both.
            List<NumberFieldOption> numberFieldOptions = null;
            Boolean tempShowRanges = true;
            Boolean tempStoreExact = false;
            if (fieldType == FieldType.Number)
            {
                Element e1 = (Element) el.getElementsByTagName("Options").item(0);
                String min = getTagValue("Min", e1);
                String max = getTagValue("Max", e1);

                // Number fields take their Min and Max from the first Options element, so this
                // branch needs that element and both numeric values.
                tempMinCount = Integer.parseInt(min);
                tempMaxCount = Integer.parseInt(max);


                String showRangesStr = getTagValue("ShowRanges", el);
                // ShowRanges must be present for number fields, since its value is lowercased
                // without a null check; StoreExact may be absent and then reads false.
                tempShowRanges = showRangesStr.toLowerCase().contains("true");

                String storeExactStr = getTagValue("StoreExact", el);
                tempStoreExact = (storeExactStr != null) && storeExactStr.toLowerCase().contains("true");


                numberFieldOptions = new ArrayList<>();
                NodeList nl = e1.getElementsByTagName("Option");
                for (int j = 0; j < nl.getLength(); j++)
                {
                    NumberFieldOption numberFieldOption = new NumberFieldOption();

                    Element e = (Element)nl.item(j);
                    // Name, value and native name default to empty strings, so NumberFieldOption
                    // never holds null in these three.
                    numberFieldOption.name = getTagValue("Name", e);
                    if (numberFieldOption.name == null)
                    {
                        numberFieldOption.name = "";
                    }

                    numberFieldOption.value = getTagValue("Value", e);
                    if (numberFieldOption.value == null)
                    {
                        numberFieldOption.value = "";
                    }

                    numberFieldOption.nativeName = getTagValue("NativeName", e);
                    if (numberFieldOption.nativeName == null)
                    {
                        numberFieldOption.nativeName = "";
                    }

                    // IsFinisher, IsExact and IsDecline must all be present on each number option,
                    // since each value is lowercased directly.
                    numberFieldOption.isFinisher = getTagValue("IsFinisher", e).toLowerCase().contains("true");
                    numberFieldOption.isExact = getTagValue("IsExact", e).toLowerCase().contains("true");
                    numberFieldOption.isDecline = getTagValue("IsDecline", e).toLowerCase().contains("true");

                    String tempValueFrom = getTagValue("ValueFrom", e);
                    // valueFrom and valueTo are assigned only for non-empty text, so an empty
                    // bound keeps whatever default NumberFieldOption gives it.
                    if (tempValueFrom != null && !TextUtils.isEmpty(tempValueFrom))
                    {
                        numberFieldOption.valueFrom = Integer.parseInt(tempValueFrom);
                    }

                    String tempValueTo = getTagValue("ValueTo", e);
                    if (tempValueTo != null && !TextUtils.isEmpty(tempValueTo))
                    {
                        numberFieldOption.valueTo = Integer.parseInt(tempValueTo);
                    }

                    String respondentLabels = getTagValue("ShowRespondent", e);
                    numberFieldOption.setShowRespondent((respondentLabels == null) || respondentLabels.toLowerCase().contains("true"));

                    numberFieldOptions.add(numberFieldOption);
                }
            }

            // These stay null for every non-digital field, and the DigitalField constructor and
            // setters are only reached when the type is Digital.
            Boolean allowNegative = null;
            Integer decimalPlaces = null;
            String dMin = null;
            String dMax = null;
            String units = null;
            String formula = null;
            if (fieldType == FieldType.Digital)
            {
                String allowNegativeStr = getTagValue("AllowNegative", el);
                String isFloatStr = getTagValue("IsFloat", el);

                dMax = getTagValue("DMax", el);
                dMin = getTagValue("DMin", el);
                units = getTagValue("Units", el);
                formula = getTagValue("formula", el);

                // allowNegative is true only for a present value containing "true" in any letter
                // case.
                allowNegative = (allowNegativeStr != null) && allowNegativeStr.toLowerCase().contains("true");

                boolean isFloat = (isFloatStr != null) && isFloatStr.toLowerCase().contains("true");
                // Decimal places come from CDAS only when IsFloat is true; for example IsFloat
                // "true" with CDAS "2" gives 2, while an absent IsFloat gives 0 without reading
                // CDAS.
                if (isFloat)
                {
                    String digits = getTagValue("CDAS", el);
                    decimalPlaces = Integer.parseInt(digits);
                }
                else
                {
                    decimalPlaces = 0;
                }
            }

            // Scale parameters; only the Scale branch fills them, and then ScaleFrom and Scale
            // must be present and numeric.
            Integer tempScaleFrom = null;
            Integer tempScale = null;
            String tempScaleType = null;
            String tempScaleLabel1 = null;
            String tempScaleLabel2 = null;
            String tempScaleLabelM1 = null;
            String tempScaleLabelM2 = null;
            String tempScaleLabelM3 = null;

            if (fieldType == FieldType.Scale)
            {
                String tempS = getTagValue("ScaleFrom", el);
                tempScaleFrom = Integer.parseInt(tempS);

                tempS = getTagValue("Scale", el);
                tempScale = Integer.parseInt(tempS);

                tempScaleType = getTagValue("ScaleType", el);
                tempScaleLabel1 = getTagValue("ScaleLabel1", el);
                tempScaleLabel2 = getTagValue("ScaleLabel2", el);
                tempScaleLabelM1 = getTagValue("ScaleLabelM1", el);
                tempScaleLabelM2 = getTagValue("ScaleLabelM2", el);
                tempScaleLabelM3 = getTagValue("ScaleLabelM3", el);


                // An absent or empty ScaleType becomes "normal".
                if (TextUtils.isEmpty(tempScaleType))
                {
                    tempScaleType = "normal";
                }

                // The five scale labels are normalised from null to empty strings, so ScaleField
                // never receives a null label.
                if (tempScaleLabel1 == null)
                {
                    tempScaleLabel1 = "";
                }

                if (tempScaleLabel2 == null)
                {
                    tempScaleLabel2 = "";
                }
                if (tempScaleLabelM1 == null)
                {
                    tempScaleLabelM1 = "";
                }
                if (tempScaleLabelM2 == null)
                {
                    tempScaleLabelM2 = "";
                }
                if (tempScaleLabelM3 == null)
                {
                    tempScaleLabelM3 = "";
                }
            }

            // ShowPickedParentOptions defaults to true for related fields and is ignored for every
            // other type.
            String relatedId = null;
            boolean showPickedParentOptions = true;
            if (fieldType == FieldType.Related)
            {
                relatedId = getTagValue("RelatedId", el);
                String s = getTagValue("ShowPickedParentOptions", el);
                showPickedParentOptions = (s == null) || s.toLowerCase().contains("true");
            }

            // Only the first Transitions element is read. Each Transition keeps its target, its
            // parsed conditions and an order that defaults to 0 when empty or absent.
            Node transitionsNode = el.getElementsByTagName("Transitions").item(0);
            if (transitionsNode != null)
            {
                NodeList nl = ((Element) transitionsNode).getElementsByTagName("Transition");
                for (int j = 0; j < nl.getLength(); j++)
                {
                    Element e = (Element) nl.item(j);
                    List<Condition> conditions = new ArrayList<>();
                    String to = getTagValue("To", e);
                    NodeList conditionNodes = e.getElementsByTagName("Condition");
                    for (int k = 0; k < conditionNodes.getLength(); k++)
                    {
                        conditions.add(Condition.parse((Element) conditionNodes.item(k)));
                    }
                    String orderStr = getTagValue("Order", e);
                    int order = TextUtils.isEmpty(orderStr) ? 0 : Integer.parseInt(orderStr);
                    transitions.add(new Transition(to, conditions, order));
                }
            }

            // Show conditions work like transitions but also carry a show flag. An absent Show
            // means true, and any value other than "true" in some letter case means false.
            Node showConditionsNode = el.getElementsByTagName("ShowConditions").item(0);
            if (showConditionsNode != null)
            {
                NodeList nl = ((Element) showConditionsNode).getElementsByTagName("ShowCondition");
                for (int j = 0; j < nl.getLength(); j++)
                {
                    Element e = (Element) nl.item(j);
                    String orderStr = getTagValue("Order", e);
                    int order = TextUtils.isEmpty(orderStr) ? 0 : Integer.parseInt(orderStr);
                    String showStr = getTagValue("Show", e);
                    boolean show = (showStr == null) || showStr.toLowerCase().equals("true");
                    List<Condition> conditions = new ArrayList<>();
                    NodeList conditionNodes = e.getElementsByTagName("Condition");
                    for (int k = 0; k < conditionNodes.getLength(); k++)
                    {
                        conditions.add(Condition.parse((Element) conditionNodes.item(k)));
                    }
                    showConditions.add(new ShowCondition(order, show, conditions));
                }
            }

            // dependencies stays null without a Dependencies element. Otherwise each Dependency
            // gets its dependent field id and type, its dependent and shown option values, and its
            // dependent cells.
            List<Dependency> dependencies = null;
            Node dependenciesNode = el.getElementsByTagName("Dependencies").item(0);
            if (dependenciesNode != null)
            {
                dependencies = new ArrayList<>();
                NodeList nl = ((Element) dependenciesNode).getElementsByTagName("Dependency");
                for (int j = 0; j < nl.getLength(); j++)
                {
                    Element e = (Element) nl.item(j);
                    Dependency dependency = new Dependency();
                    dependency.setDependentFieldID(getTagValue("DependentFieldID", e));
                    dependency.setDependentFieldType(getTagValue("DependentFieldType", e));

                    NodeList dependentOptions = e.getElementsByTagName("DependentOption");
                    for (int k = 0; k < dependentOptions.getLength(); k++)
                    {
                        // getElementsByTagName searches every descendant, so the DependentOption
                        // and ShowOption elements inside this Dependency are all collected in
                        // document order.
                        dependency.getDependentOptions().add(getTagValue("Value", (Element) dependentOptions.item(k)));
                    }

                    NodeList showOptions = e.getElementsByTagName("ShowOption");
                    for (int k = 0; k < showOptions.getLength(); k++)
                    {
                        dependency.getShowOptions().add(getTagValue("Value", (Element) showOptions.item(k)));
                    }

                    NodeList dependentCells = e.getElementsByTagName("DependentCell");
                    for (int k = 0; k < dependentCells.getLength(); k++)
                    {
                        Dependency.DependentCell cell = new Dependency.DependentCell();
                        Element cellElement = (Element) dependentCells.item(k);
                        // Each dependent cell pairs a RowId with the text of every "string"
                        // descendant, which are taken as column ids.
                        cell.rowId = getTagValue("RowId", cellElement);
                        NodeList columnIds = cellElement.getElementsByTagName("string");
                        for (int m = 0; m < columnIds.getLength(); m++)
                        {
                            cell.columnIds.add(columnIds.item(m).getTextContent());
                        }
                        dependency.getDependentCells().add(cell);
                    }

                    dependencies.add(dependency);
                }
            }

            // Logical validations work like transitions but carry an error text; a missing Order
            // becomes 0.
            Node validationsNode = el.getElementsByTagName("LogicalValidations").item(0);
            if (validationsNode != null)
            {
                NodeList nl = ((Element) validationsNode).getElementsByTagName("LogicalValidation");
                for (int j = 0; j < nl.getLength(); j++)
                {
                    Element e = (Element) nl.item(j);
                    String orderStr = getTagValue("Order", e);
                    int order = TextUtils.isEmpty(orderStr) ? 0 : Integer.parseInt(orderStr);
                    String errorText = getTagValue("ErrorText", e);
                    List<Condition> conditions = new ArrayList<>();
                    NodeList conditionNodes = e.getElementsByTagName("Condition");
                    for (int k = 0; k < conditionNodes.getLength(); k++)
                    {
                        conditions.add(Condition.parse((Element) conditionNodes.item(k)));
                    }
                    logicValidations.add(new LogicalValidation(order, errorText, conditions));
                }
            }

            // Dictionary settings are read for every type, but only check, net and rank fields
            // receive them.
            String dictionaryID = getTagValue("DictionaryID", el);
            String dictionaryModeStr = getTagValue("DictionaryMode", el);
            boolean dictionaryMode = (dictionaryModeStr != null) && dictionaryModeStr.toLowerCase().contains("true");

            // dictionarySettings stays null when no DictionarySetting appears anywhere under the
            // field; PickedShow and PickedCheck default to false.
            List<DictionarySetting> dictionarySettings = null;
            NodeList settingNodes = el.getElementsByTagName("DictionarySetting");
            if (settingNodes.getLength() > 0)
            {
                dictionarySettings = new ArrayList<>();
                for (int j = 0; j < settingNodes.getLength(); j++)
                {
                    Element e = (Element) settingNodes.item(j);
                    String dictionaryFieldId = getTagValue("DictionaryFieldID", e);
                    String pickedShowStr = getTagValue("PickedShow", e);
                    boolean pickedShow = (pickedShowStr != null) && pickedShowStr.toLowerCase().contains("true");
                    String pickedCheckStr = getTagValue("PickedCheck", e);
                    boolean pickedCheck = (pickedCheckStr != null) && pickedCheckStr.toLowerCase().contains("true");
                    dictionarySettings.add(new DictionarySetting(dictionaryFieldId, pickedShow, pickedCheck));
                }
            }

            // Each branch builds one concrete field from the values gathered above. Date and Label
            // fields use only the common values, and the final else branch covers Text and every
            // unrecognised type.
            if (fieldType == FieldType.Check)
            {
                CheckField checkField = new CheckField(fieldId, fieldTitle, tempNotEmpty,
                        fieldType, fieldComment, tempRecordAudio, tempMinCount,
                        tempMaxCount, fieldOptions, transitions);

                iField = checkField;
                checkField.setRotations(rotations);
                // The seed comes from Random.nextInt, so it lies in the range from 0 up to one
                // less than Order.ROTATION_SEED_MAX. Each field draws its own seed, so two
                // rotatable fields in one form usually get different seeds.
                checkField.setRotationSeed(random.nextInt(Order.ROTATION_SEED_MAX));
                checkField.setDependencies(dependencies);
                checkField.setDictionaryID(dictionaryID);
                checkField.setDictionaryMode(dictionaryMode);
                checkField.setDictionarySettings(dictionarySettings);
                // Check fields get the variable ids collected from their options, along with
                // rotations, dependencies and dictionary settings.
                checkField.setUsedVariableIds(usedVariableIds);
            }
            else if (fieldType == FieldType.Date)
            {
                iField = new DateField(fieldId, fieldTitle, tempNotEmpty,
                        fieldType, fieldComment, tempRecordAudio, transitions);
            }
            else if (fieldType == FieldType.Scale)
            {
                // The scale's type, start value, size and two labels go through the constructor,
                // and the three middle labels through setters.
                ScaleField scaleField = new ScaleField(fieldId, fieldTitle, tempNotEmpty,
                        fieldType, fieldComment, tempRecordAudio, transitions, tempScaleType,
                        tempScaleFrom, tempScale, tempScaleLabel1, tempScaleLabel2);
                scaleField.setM1Label(tempScaleLabelM1);
                scaleField.setM2Label(tempScaleLabelM2);
                scaleField.setM3Label(tempScaleLabelM3);
                iField = scaleField;
            }
            else if (fieldType == FieldType.Related)
            {
                // Related fields reuse the option list and counts read for check fields, plus the
                // related field id and show-picked flag.
                RelationField relice = new RelationField(fieldId, fieldTitle, tempNotEmpty,
                        fieldType, fieldComment, tempRecordAudio, tempMinCount,
                        tempMaxCount, fieldOptions, transitions, relatedId);
                iField = relice;
                relice.setShowPickedParentOptions(showPickedParentOptions);
            }
            else if (fieldType == FieldType.Net)
            {
                // Rows and columns start as empty lists, so a net field with no Net element still
                // has non-null, empty rows and columns.
                NetField netField = new NetField(fieldId, fieldTitle, tempNotEmpty, fieldType, fieldComment, tempRecordAudio, transitions);
                netField.setRows(new ArrayList<NetFieldRow>());
                netField.Columns = new ArrayList<>();
                // Only the first Net element is read; without one, the field keeps its empty lists
                // and isTransposition stays false.
                Element eln = (Element)el.getElementsByTagName("Net").item(0);

                boolean isTransposition = false;
                if (eln != null)
                {
                    String type = getTagValue("NetType", eln);
                    // NetType must be present. isRadio is true when the value contains "radio" in
                    // any letter case.
                    boolean isTypeRadio = type.toLowerCase().contains("radio");
                    netField.isRadio = isTypeRadio;

                    String transposition = getTagValue("IsTransposition", eln);
                    isTransposition = (transposition != null) && transposition.toLowerCase().contains("true");

                    NodeList list = eln.getElementsByTagName("Column");
                    for (int i = 0; i < list.getLength(); i++)
                    {
                        // el is reused here for each column and, below, each row, so after this
                        // branch it no longer points at the field element. Nothing later in
                        // addField reads el, and any code added after this point must not rely on
                        // it.
                        el = (Element)list.item(i);

                        String netColumnId = getTagValue("ID",el);
                        String name = getTagValue("Name",el);

                        String itIsOtherStr = getTagValue("IsOther",el);
                        String itIsExculderStr = getTagValue("IsExcluder", el);

                        String showRespondentStr = getTagValue("ShowRespondent",el);

                        String otherNumberStr = getTagValue("otherNumber",el);
                        String otherMinStr = getTagValue("otherMin",el);
                        String otherMaxStr = getTagValue("otherMax",el);
                        String otherPriorityStr = getTagValue("OtherPriority",el);


                        List<Attach> media = getOptionsMedia(el);
                        NetFieldColumn column = new NetFieldColumn();
                        column.Id = netColumnId;
                        column.Name = name;
                        // IsOther and IsExcluder must be present on each column; both values are
                        // lowercased directly.
                        column.IsOther = itIsOtherStr.toLowerCase().contains("true");
                        column.IsExcluder = itIsExculderStr.toLowerCase().contains("true");
                        column.showRespondent = ((showRespondentStr == null) || showRespondentStr.toLowerCase().contains("true"));
                        column.otherNumber = (otherNumberStr != null) && (otherNumberStr.toLowerCase().contains("true"));
                        // For columns and rows, otherMin, otherMax and otherPriority default to 0
                        // when absent; a present value must be numeric.
                        column.otherMin = (otherMinStr == null) ? 0 : Integer.parseInt(otherMinStr);
                        column.otherMax = (otherMaxStr == null) ? 0 : Integer.parseInt(otherMaxStr);
                        column.otherPriority = (otherPriorityStr == null) ? 0 : Integer.parseInt(otherPriorityStr);
                        column.images = media;

                        netField.Columns.add(column);
                    }

                    // Rows need IsOther, IsExcluder, Min and Max; NativeName is stored as read and
                    // a missing LinkID becomes an empty string.
                    list = eln.getElementsByTagName("Row");
                    for (int i = 0; i < list.getLength(); i++)
                    {
                        el = (Element)list.item(i);

                        String netRowId = getTagValue("ID",el);
                        String name = getTagValue("Name",el);
                        String itIsOtherStr = getTagValue("IsOther",el);
                        String itExcluderStr = getTagValue("IsExcluder", el);
                        String minStr = getTagValue("Min",el);
                        String maxStr = getTagValue("Max",el);
                        String showRespondentStr = getTagValue("ShowRespondent",el);
                        String nativeName = getTagValue("NativeName",el);

                        String otherNumberStr = getTagValue("otherNumber",el);
                        String otherMinStr = getTagValue("otherMin",el);
                        String otherMaxStr = getTagValue("otherMax",el);
                        String otherPriorityStr = getTagValue("OtherPriority",el);
                        String isLockedStr = getTagValue("IsLocked",el);
                        String linkId = getTagValue("LinkID",el);
                        List<Attach> media = getOptionsMedia(el);

                        List<Integer> rowValues = new ArrayList<>();
                        NodeList nl = el.getElementsByTagName("RowValues");

                        // RowValues is optional. When present, each "string" text under its first
                        // occurrence must be an integer, for example "5" gives 5.
                        if ((nl != null) && (nl.getLength() > 0))
                        {
                            NodeList lst = ((Element)nl.item(0)).getElementsByTagName("string");
                            for (int k = 0; k < lst.getLength(); k++)
                            {
                                Element e = (Element)lst.item(k);
                                rowValues.add( Integer.parseInt( e.getTextContent() ) );
                            }
                        }

                        NetFieldRow row = new NetFieldRow();
                        row.Id = netRowId;

                        row.LinkId = (linkId == null) ? "" : linkId;
                        row.Name = name;
                        row.NativeName = nativeName;
                        row.IsOther = itIsOtherStr.toLowerCase().contains("true");
                        row.IsExcluder = itExcluderStr.toLowerCase().contains("true");
                        row.IsLocked = (isLockedStr != null) && isLockedStr.toLowerCase().contains("true");
                        row.Min = Integer.parseInt(minStr);
                        row.Max = Integer.parseInt(maxStr);
                        row.showRespondent = (showRespondentStr == null) || showRespondentStr.toLowerCase().contains("true");
                        row.otherNumber = (otherNumberStr != null) && (otherNumberStr.toLowerCase().contains("true"));
                        row.otherMin = (otherMinStr == null) ? 0 : Integer.parseInt(otherMinStr);
                        row.otherMax = (otherMaxStr == null) ? 0 : Integer.parseInt(otherMaxStr);
                        row.otherPriority = (otherPriorityStr == null) ? 0 : Integer.parseInt(otherPriorityStr);

                        row.RowValues = rowValues;
                        row.images = media;

                        netField.getRows().add(row);
                    }
                }
                // The shared settings are applied after the rows and columns are filled; the
                // transposition flag defaults to false when there is no Net element.
                iField = netField;
                ((NetField)iField).setDependencies(dependencies);
                ((NetField)iField).setRotations(rotations);
                ((NetField)iField).setRotationSeed(random.nextInt(Order.ROTATION_SEED_MAX));
                ((NetField)iField).setTranspose(isTransposition);
                ((NetField)iField).setDictionaryID(dictionaryID);
                ((NetField)iField).setDictionaryMode(dictionaryMode);
                ((NetField)iField).setDictionarySettings(dictionarySettings);
            }
            else if (fieldType == FieldType.Number)
            {
                // Number fields use the counts from their Options element and the ranged options
                // built above.
                NumberField numberField = new NumberField(fieldId, fieldTitle, tempNotEmpty,
                        fieldType, fieldComment, tempRecordAudio, tempMinCount,
                        tempMaxCount, numberFieldOptions, transitions);
                iField = numberField;
                ((NumberField)iField).setShowRanges(tempShowRanges);
                ((NumberField)iField).setStoreExact(tempStoreExact);
                ((NumberField)iField).setDependencies(dependencies);
            }
            else if (fieldType == FieldType.Digital)
            {
                // The digital bounds DMin and DMax are passed through as strings; negativity,
                // decimal places, units and formula are set afterwards.
                DigitalField df = new DigitalField(fieldId, fieldTitle, tempNotEmpty,
                        fieldType, fieldComment, tempRecordAudio, dMin, dMax, transitions);
                df.setAllowNegative(allowNegative);
                df.setDecimalPlaces(decimalPlaces);
                df.setUnits(units);
                df.setFormula(formula);
                iField = df;
            }
            else if (fieldType == FieldType.Rank)
            {
                // Rank fields get the same rotation, seed, dependency, dictionary and variable-id
                // treatment as check fields.
                RankField rankField = new RankField(fieldId, fieldTitle, tempNotEmpty, percentDistribution,
                        fieldType, fieldComment, tempRecordAudio, rankOptions, transitions);
                iField = rankField;
                rankField.setRotations(rotations);
                rankField.setRotationSeed(random.nextInt(Order.ROTATION_SEED_MAX));
                rankField.setDependencies(dependencies);
                rankField.setDictionaryID(dictionaryID);
                rankField.setDictionaryMode(dictionaryMode);
                rankField.setDictionarySettings(dictionarySettings);
                rankField.setUsedVariableIds(usedVariableIds);
            }
            else if (fieldType == FieldType.SectionStart || fieldType == FieldType.SectionEnd || fieldType == FieldType.CycleStart ||
                    fieldType == FieldType.CycleEnd)
            {

                // Section and cycle boundaries share one class. Show defaults to true, CountRepeat
                // and ModeRepeat default to 0 when absent, and RelatedId is stored as read.
                String showStr = getTagValue("Show", el);
                boolean show = (showStr == null) || showStr.toLowerCase().contains("true");

                String countRepeat_str = getTagValue("CountRepeat", el);
                int countRepeat = countRepeat_str == null ? 0 : Integer.parseInt(countRepeat_str);

                String modeRepeat_str = getTagValue("ModeRepeat", el);
                int modeRepeat = modeRepeat_str == null ? 0 : Integer.parseInt(modeRepeat_str);

                String relatedId_Str = getTagValue("RelatedId", el);

                List<String> relatedAnswers = new ArrayList<>();
                NodeList nodelist = el.getElementsByTagName("RelatedAnswers");

                if ((nodelist != null) && (nodelist.getLength() > 0))
                {
                    // Related answers are the text of each guid under the first RelatedAnswers
                    // element, and the list is empty when there is none.
                    NodeList lst = ((Element)nodelist.item(0)).getElementsByTagName("guid");
                    for (int k = 0; k < lst.getLength(); k++)
                    {
                        Element e = (Element) lst.item(k);
                        relatedAnswers.add(e.getTextContent());
                    }
                }


                iField = new SectionField(fieldId, fieldTitle, fieldComment, fieldType, tempRecordAudio,
                        show, transitions);
                ((SectionField)iField).setRotations(rotations);
                ((SectionField)iField).setRotationSeed(random.nextInt(Order.ROTATION_SEED_MAX));
                ((SectionField)iField).setCountRepeat(countRepeat);
                ((SectionField)iField).setModeRepeat(modeRepeat);
                ((SectionField)iField).setRelatedId(relatedId_Str);
                ((SectionField)iField).setRelatedAnswers(relatedAnswers);

            }
            else if (fieldType == FieldType.Label)
            {
                // Label fields, from textBlock, carry no required flag.
                iField = new LabelField(fieldId, fieldTitle, fieldType, fieldComment, tempRecordAudio,
                        transitions);
            }
            else
            {
                // Text and unrecognised types land here, and only this branch uses the text length
                // bounds.
                iField = new TextField(fieldId, fieldTitle, tempNotEmpty, txtLengthMin, txtLengthMax, fieldType, fieldComment, tempRecordAudio, transitions);
                TextField textField = (TextField) iField;

                String scanBarCodeStr = getTagValue("ScanBarcode", el);
                boolean scanBarCode = (scanBarCodeStr != null) && scanBarCodeStr.toLowerCase().contains("true");
                textField.setScanBarCode(scanBarCode);

                Boolean regexpEnabled = false;
                String textRegexp = null;
                String messageRegexp = null;
                // The regexp and its message reach the field only when Enabled contains "true" in
                // any letter case; otherwise both are set to null even if Text and Message exist.
                NodeList nl1 = el.getElementsByTagName("Regexp");
                if ((nl1 != null) && (nl1.getLength() > 0))
                {
                    Element elnn = (Element)nl1.item(0);

                    String regexpEnabledStr = getTagValue("Enabled", elnn);
                    regexpEnabled = (regexpEnabledStr != null) && regexpEnabledStr.toLowerCase().contains("true");

                    messageRegexp = getTagValue("Message", elnn);
                    textRegexp = getTagValue("Text", elnn);

                }

                textField.setRegexp(regexpEnabled ? textRegexp : null);
                textField.setRegexpMessage(regexpEnabled ? messageRegexp : null);
            }

            // Applies the common attributes read at the start of addField. A field class that is
            // not a BaseField keeps none of them, including its show conditions, validations and
            // media.
            if (iField instanceof BaseField)
            {
                ((BaseField) iField).setImages(images);
                ((BaseField) iField).setAudios(audios);
                ((BaseField) iField).setVideos(videos);
                ((BaseField) iField).isScreener = isScreener;
                ((BaseField) iField).HiddenAudio = temAudioHidden;
                ((BaseField) iField).QuestionCode = QuestionCode;
                ((BaseField) iField).QuotaNativeName = QuotaNativeName;
                ((BaseField) iField).needPhoto = needPhoto;
                ((BaseField) iField).minPhoto = needPhotoMin;
                ((BaseField) iField).maxPhoto = needPhotoMax;
                ((BaseField) iField).usePaint = usePaint;
                ((BaseField) iField).setDefaultShow(defaultShow);
                ((BaseField) iField).setRichLabel(richLabel);
                ((BaseField) iField).setRichComment(richComment);
                ((BaseField) iField).setSectionId(sectionId);
                ((BaseField) iField).setIsLocked(isLocked);
                ((BaseField) iField).setHtmlViewURL(htmlViewUrl);
                ((BaseField) iField).setMediaURLs(mediaURLs);
                ((BaseField) iField).setHideZeroQuoted(hideZeroQuoted);
                ((BaseField) iField).setShowConditions(showConditions);
                ((BaseField) iField).setLogicalValidations(logicValidations);
                ((BaseField) iField).setMediaViewRequired(needViewMedia);
            }

            // Appended in the order fields were visited, so formFields follows document order.
            formFields.add(iField);
        }

        /**
         * Builds the TextBlock for the intro, screener or outro. text and comment are always empty
         * strings, and the content goes into the rich fields, which fall back to "" when absent or
         * empty. The element must have a Show tag, because its value is lowercased without a null
         * check. Show "TRUE" gives true, while "yes" gives false.
         */
        private TextBlock getComment(Element xml)
        {
            TextBlock tb = new TextBlock();
            tb.text = "";
            tb.comment = "";
            String specialValue = getTagValue("Show", xml);
            tb.show = specialValue.toLowerCase().equals("true");
            tb.richLabel = getTagValue("Text", xml);
            tb.richComment = getTagValue("Comment", xml);
            if (TextUtils.isEmpty(tb.richLabel))
            {
                tb.richLabel = "";
            }
            if (TextUtils.isEmpty(tb.richComment))
            {
                tb.richComment = "";
            }
            return tb;
        }

        /**
         * Reads the per-option media under the element's MediaOptionList. It returns an empty list
         * when there is none, so callers never receive null.
         */
        private List<Attach> getOptionsMedia(Element element)
        {
            List<Attach> result = new ArrayList<>();
            Element mediaOptionList = XmlMethods.getChildElement("MediaOptionList", element);
            if (mediaOptionList == null)
            {
                return result;
            }

            NodeList listOfMedia = mediaOptionList.getElementsByTagName("Media");
            for (int j = 0; j < listOfMedia.getLength(); j++)
            {
                Element e = (Element)listOfMedia.item(j);
                String l = getTagValue("StorageLink", e);
                String thumb = getTagValue("ThumbnailLink", e);
                String type = getTagValue("MediaType", e);
                String name = getTagValue("Name", e);
                String requiredShow = getTagValue("RequiredShow", e);
                // RequiredShow must be "true" in any letter case to mark the attachment as
                // view-required.
                boolean needShow = (requiredShow != null) && requiredShow.toLowerCase().equals("true");

                // Entries without a storage link or media type are skipped, as in the field-level
                // media loop.
                if (TextUtils.isEmpty(l) || TextUtils.isEmpty(type))
                {
                    continue;
                }
                // Unlike the field-level loop, every media type is kept here in one list, with the
                // link lowercased.
                Attach a = new Attach(l.toLowerCase());
                a.Thumbnail = thumb;
                a.Type = AttachmentsParseHelper.GetAttachType(type);
                a.Name = name;
                a.isViewRequired = needShow;
                result.add(a);
            }

            return result;
        }
    }
}
