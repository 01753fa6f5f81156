/*
 * Describes one media attachment (name, URL, thumbnail, type tag, size and a view-required flag)
 * that can be parcelled and read from JSON. writeToParcel and the Parcel constructor keep the same
 * field order. VideoJsonDeserializer checks for a "Type" key. If it is present, the JSON maps
 * straight onto the fields through the fakeAttach subclass. If it is absent, the JSON is read as a
 * Video and copied into a TYPE_VIDEO Attach.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class Attach implements Parcelable {

    public static final String TYPE_IMAGE = "IMG";
    public static final String TYPE_MEDIA = "MEDIA";
    public static final String TYPE_TEXT = "TEXT";
    public static final String TYPE_VIDEO = "VIDEO";
    public static final String TYPE_AUDIO = "AUDIO";
    public static final String TYPE_PDF = "PDF";
    public static final String TYPE_HVW = "HVW";
    public static final String TYPE_THUMBNAIL = "THUMBNAIL";

    public Attach() {
    }

    public Attach(String url) {
        Url = url;
    }

    public Attach(String url, long size) {
        Url = url;
        Size = size;
    }

    public String Name;
    public String Url;
    public String Thumbnail;
    public String Type;
    public long Size;
    public boolean isViewRequired;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Name);
        dest.writeString(this.Url);
        dest.writeString(this.Thumbnail);
        dest.writeString(this.Type);
        dest.writeLong(this.Size);
        // The flag goes into the parcel as one byte, 1 for true and 0 for false. The reader treats
        // any non-zero byte as true.
        dest.writeByte(this.isViewRequired ? (byte) 1 : (byte) 0);
    }

    protected Attach(Parcel in) {
        this.Name = in.readString();
        this.Url = in.readString();
        this.Thumbnail = in.readString();
        this.Type = in.readString();
        this.Size = in.readLong();
        this.isViewRequired = in.readByte() != 0;
    }

    /**
     * This subclass has no fields of its own and serves as a separate type for Gson in
     * VideoJsonDeserializer. Parcel rebuilds a Parcelable through the CREATOR of its runtime
     * class, so a fakeAttach written with writeParcelable needs this field. It returns a plain
     * Attach.
     */
    public static class fakeAttach extends Attach{

        public static final Creator<Attach> CREATOR = new Creator<Attach>() {
            @Override
            public Attach createFromParcel(Parcel source) {
                return new Attach(source);
            }

            @Override
            public Attach[] newArray(int size) {
                return new Attach[size];
            }
        };
    }

    public static final Creator<Attach> CREATOR = new Creator<Attach>() {
        @Override
        public Attach createFromParcel(Parcel source) {
            return new Attach(source);
        }

        @Override
        public Attach[] newArray(int size) {
            return new Attach[size];
        }
    };

    public static class Video{
        public String title;
        public String videoUrl;
        public String previewImageUrl;
    }

    public static class VideoJsonDeserializer implements JsonDeserializer<Attach> {
        @Override
        public Attach deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            // A present "Type" key, whatever its value, marks the JSON as already being in Attach
            // form.
            JsonPrimitive type = (JsonPrimitive)jsonObject.get("Type");
            Attach attach;
            if(type != null){
                // Gson is asked for the subclass instead of Attach, so a deserializer bound to
                // exactly Attach, such as this one, is not called again on the same element. The
                // result is a fakeAttach instance.
                attach = context.deserialize(json, fakeAttach.class);
            }else{
                attach = new Attach();
                // For example, {"title":"Intro","videoUrl":"v.mp4","previewImageUrl":"p.jpg"}
                // becomes Name "Intro", Url "v.mp4", Thumbnail "p.jpg", Type VIDEO, Size 0 and
                // isViewRequired false.
                Video video = context.deserialize(json, Video.class);
                attach.Url = video.videoUrl;
                attach.Thumbnail = video.previewImageUrl;
                attach.Name = video.title;
                attach.isViewRequired = false;
                attach.Size = 0;
                attach.Type = TYPE_VIDEO;
            }

            return attach;
        }
    }

}
