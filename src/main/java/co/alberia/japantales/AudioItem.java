/*
 * An immutable track built through Builder, with a uri that is never null. equals compares every
 * field exactly, while isSameTrack compares only normalized URIs, ignoring case. Parcelling writes
 * and reads the fields in one fixed order, with the track type stored as its enum name.
 */
package co.alberia.japantales;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, a file on the device, a remote
 * on-demand track or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET,
        LOCAL,
        REMOTE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        /**
         * A builder that never sets a type produces a remote track.
         */
        public TrackType trackType = TrackType.REMOTE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * Shared item with an empty uri and null text fields.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType source;

    private AudioItem(Builder b) {
        // A null uri becomes the empty string, so uri methods never meet null.
        uri = (b.uri != null) ? b.uri : "";
        title = b.title;
        description = b.description;
        artist = b.artist;
        album = b.album;
        year = b.year;
        source = b.trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    public boolean isLocal() {
        return source == TrackType.LOCAL;
    }

    /** True for a track that can be downloaded, that is one on a web server. */
    public boolean isCacheable() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** The URI without surrounding spaces and with its scheme in lower case. */
    public static String normalizeUri(String uri) {
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    /** True when both items name the same audio. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null on either side gives false. The URIs are compared ignoring case, so paths
        // differing only in letter case count as the same track.
        return a != null && b != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Stricter than isSameTrack: the texts and the source type must match too.
        return uri.equals(other.uri)
                && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(description, other.description)
                && ObjectUtil.equal(artist, other.artist)
                && ObjectUtil.equal(album, other.album)
                && ObjectUtil.equal(year, other.year)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Uses only uri and source, both of which equals compares, so equal items always have
        // equal hashes.
        return uri.hashCode() * 31 + source.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel exactly.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder b = new Builder();
            b.uri = in.readString();
            b.title = in.readString();
            b.description = in.readString();
            b.artist = in.readString();
            b.album = in.readString();
            b.year = in.readString();
            // Reads the type back by name; an unknown name throws IllegalArgumentException.
            b.trackType = TrackType.valueOf(in.readString());
            return b.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
