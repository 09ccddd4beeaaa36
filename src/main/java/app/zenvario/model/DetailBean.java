/*
 * Carries a tip's detail link from JSON into Android parcels and back, as two strings kept in a
 * fixed order.
 */
package app.zenvario.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The "details" link of a tip: its text and the page it opens.
 */
public class DetailBean implements Parcelable {
    public String title;
    public String url;

    public DetailBean(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Null when the JSON has no detail.
     */
    public static DetailBean parse(JSONObject json) {
        // optString turns missing keys into empty strings, so an empty object still gives a bean.
        return json == null ? null : new DetailBean(json.optString("title"), json.optString("url"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
    }

    public static final Creator<DetailBean> CREATOR = new Creator<DetailBean>() {
        @Override
        public DetailBean createFromParcel(Parcel in) {
            // Arguments run left to right, so the first string read is the title, as writeToParcel
            // wrote it.
            return new DetailBean(in.readString(), in.readString());
        }

        @Override
        public DetailBean[] newArray(int size) {
            return new DetailBean[size];
        }
    };
}
