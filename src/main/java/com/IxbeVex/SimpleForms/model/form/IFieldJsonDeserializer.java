/*
 * Lets Gson read a list of form fields whose concrete classes differ. Deserialization inspects the
 * JSON object's Type property and re-dispatches to the matching concrete field class.
 * Serialization simply hands the object back to the context.
 */
package com.IxbeVex.SimpleForms.model.form;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class IFieldJsonDeserializer implements JsonSerializer<IField>, JsonDeserializer<IField> {

    @Override
    public IField deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A JSON object with no Type property yields an empty TextField, and none of its other
        // properties are read.
        JsonPrimitive prim = (JsonPrimitive) json.getAsJsonObject().get("Type");
        if (prim == null){
            return new TextField();
        }
        // The value is lowercased and then compared ignoring case, so mixed-case keys like Rank or
        // sectionStart match any spelling; for example NET becomes net and selects NetField.
        String type =prim.getAsString().toLowerCase();
        // Any unrecognised type string falls through to TextField. Section start, section end and
        // cycle end all map to SectionField, while cycleStart has its own class.
        Class classType = TextField.class;
        if(type.equalsIgnoreCase("check")) classType = CheckField.class;
        else if(type.equalsIgnoreCase("date")) classType = DateField.class;
        else if(type.equalsIgnoreCase("text")) classType = TextField.class;
        else if(type.equalsIgnoreCase("scale")) classType = ScaleField.class;
        else if(type.equalsIgnoreCase("related")) classType = RelationField.class;
        else if(type.equalsIgnoreCase("net")) classType = NetField.class;
        else if(type.equalsIgnoreCase("number")) classType = NumberField.class;
        else if(type.equalsIgnoreCase("digital")) classType = DigitalField.class;
        else if(type.equalsIgnoreCase("Rank")) classType = RankField.class;
        else if(type.equalsIgnoreCase("sectionStart")) classType = SectionField.class;
        else if(type.equalsIgnoreCase("sectionEnd")) classType = SectionField.class;
        else if(type.equalsIgnoreCase("cycleStart")) classType = StartCycleField.class;
        else if(type.equalsIgnoreCase("cycleEnd")) classType = SectionField.class;
        else if(type.equalsIgnoreCase("label")) classType = LabelField.class;

        return context.deserialize(json,classType);
    }

    @Override
    public JsonElement serialize(IField src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src);
    }
}
