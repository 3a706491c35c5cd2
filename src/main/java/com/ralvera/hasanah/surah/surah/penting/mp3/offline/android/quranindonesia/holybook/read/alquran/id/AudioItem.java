/*
 * A Parcelable value for one playlist track with public, mutable fields. Type says where the uri
 * points, and the helper checks turn that into behaviour: assets are opened from the app's assets,
 * only URL items are downloadable, and URL and STREAM items show their uri. matches compares only
 * the uri, while equalItems compares every field. The parcel writes and reads the fields in one
 * fixed order and allows a null type.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist: where it is (asset, file, url or stream), its title and its tags. */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the resource arrays name it by a lower-case word. */
    public enum Type {
        ASSET, FILE, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * The match is case-insensitive, and an unknown or null word falls back to ASSET. For
         * example, "Url" gives URL and "mp3" gives ASSET.
         */
        public static Type fromWord(String word) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public Type type;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        // The strings are empty rather than null, while artist, album and year stay null.
        return new AudioItem(Type.ASSET, "", "", "");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        // Only URL items can be downloaded; a STREAM is played from its uri but never cached.
        return type == Type.URL;
    }

    public boolean showUri() {
        return type == Type.URL || type == Type.STREAM;
    }

    /** True when both name the same source. */
    public boolean matches(AudioItem other) {
        // Two items that both have a null uri never match.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** True when both are null, or hold the same type, uri, title, description and tags. */
    public static boolean equalItems(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.type == b.type && Objects.equals(a.uri, b.uri)
                && Objects.equals(a.title, b.title) && Objects.equals(a.description, b.description)
                && Objects.equals(a.artist, b.artist) && Objects.equals(a.album, b.album)
                && Objects.equals(a.year, b.year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null type is written as a null string and read back as null, because valueOf would
        // throw on null.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String type = in.readString();
            // Java evaluates arguments from left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(type != null ? Type.valueOf(type) : null,
                    in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
