package com.mivorio.dev770802.app863016;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, a file or URL, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where the track comes from; the name in lower case is its type in the track_types arrays. */
    public enum Source {
        ASSET, FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        static Source fromType(String type) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", Source.FILE);

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String url = "";
    public String description = "";
    public Source source = Source.FILE;

    public AudioItem(String url, String title, Source source) {
        this.url = url;
        this.title = title;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Files and URLs can be kept in the download cache; assets and live streams cannot. */
    public boolean isCacheable() {
        return source == Source.FILE && url.startsWith("http");
    }

    /** A shared text names the URL when it is one a listener can open. */
    public boolean shouldShareUri() {
        return !isAsset() && url.startsWith("http");
    }

    public boolean matches(AudioItem other) {
        return other != null && url.equals(other.url) && source == other.source;
    }

    public static boolean matches(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
