package com.mivorio.dev603083.app925372;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its kind comes from the track type token of the playlist arrays (see
 * README, "Track types"); its url is a web address, a file path or an asset path.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, named by its track type token. */
    public enum StreamType {
        /** A bundled asset (a relative path) or a file on the device (an absolute path). */
        FILE("file"),
        /** A remote file that can be streamed or downloaded to the cache. */
        REMOTE("remote"),
        /** A live Shoutcast stream: no end, no seeking, nothing to download. */
        LIVE("live"),
        /** A podcast feed, which the playlist manager expands into its episodes. */
        FEED("feed");

        public final String token;

        StreamType(String token) {
            this.token = token;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** The kind a track type token names. */
        public static StreamType of(String token) {
            // Tokens are matched exactly, including case.
            for (StreamType type : values()) {
                if (type.token.equals(token)) {
                    return type;
                }
            }
            // An unknown token throws; there is no default kind.
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    public final String url;
    public final StreamType streamType;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String writer;
    public String producer;

    public AudioItem(String url, StreamType streamType, String title, String description) {
        this.url = url;
        this.streamType = streamType;
        this.title = title;
        this.description = description;
    }

    /** A bundled asset, opened under the playlist's folder (or as is when it has none). */
    public boolean isAsset() {
        // A FILE url that does not start with "/" is an asset: "music/a.mp3" is an asset,
        // "/sdcard/a.mp3" is a file on the device.
        return streamType == StreamType.FILE && !url.startsWith("/");
    }

    /** Can be downloaded to the offline cache. */
    public boolean isCacheable() {
        return streamType == StreamType.REMOTE;
    }

    /** The url is a web address (remote file, live stream or feed). */
    public boolean hasUrl() {
        // Every kind but FILE counts as having a url, including LIVE and FEED.
        return streamType != StreamType.FILE;
    }

    /** The same track: the same url. */
    public boolean isSameAs(AudioItem other) {
        // Only urls are compared; titles and kinds may differ.
        return other != null && TextUtils.equals(url, other.url);
    }

    /** A stand-in that is the same as no track. */
    public static AudioItem empty() {
        return new AudioItem("", StreamType.FILE, "", "");
    }

    /** Null-safe {@link #isSameAs}: two nulls are the same track. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        // The kind is written by its enum name, not its token, and is read back with valueOf.
        out.writeString(streamType.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the order of writeToParcel: url, kind, title and description, then
            // artist, album and year.
            AudioItem item = new AudioItem(in.readString(), StreamType.valueOf(in.readString()),
                    in.readString(), in.readString());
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
