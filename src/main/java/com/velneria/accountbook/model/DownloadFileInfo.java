package com.velneria.accountbook.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file for DownloadService to fetch (extra "info"): where from, where to, and whether the
 * finished file is opened at once (an APK: the installer).
 */
public final class DownloadFileInfo implements Parcelable {
    private final String url;
    /**
     * The local file path; null (or a file that is not there yet) means the app's Downloads folder.
     */
    private final String localUri;
    private final String fileName;
    /**
     * The expected length in bytes; a local file of this length counts as downloaded.
     */
    private final long size;
    private final boolean openOnDownloadSuccess;

    public DownloadFileInfo(String url, String localUri, String fileName, long size, boolean openOnDownloadSuccess) {
        this.url = url;
        this.localUri = localUri;
        this.fileName = fileName;
        this.size = size;
        this.openOnDownloadSuccess = openOnDownloadSuccess;
    }

    private DownloadFileInfo(Parcel in) {
        // Reads in the order writeToParcel writes: url, localUri, fileName, size, then the flag as
        // an int. Changing one order without the other garbles every field after it.
        this(in.readString(), in.readString(), in.readString(), in.readLong(), in.readInt() != 0);
    }

    public String getUrl() {
        return url;
    }

    public String getLocalUri() {
        return localUri;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public boolean isOpenOnDownloadSuccess() {
        return openOnDownloadSuccess;
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(localUri);
        dest.writeString(fileName);
        dest.writeLong(size);
        // Parcel has no boolean writer before API level 29, so the flag travels as 1 or 0.
        dest.writeInt(openOnDownloadSuccess ? 1 : 0);
    }

    public static final Creator<DownloadFileInfo> CREATOR = new Creator<DownloadFileInfo>() {
        @Override
        public DownloadFileInfo createFromParcel(Parcel in) {
            return new DownloadFileInfo(in);
        }

        @Override
        public DownloadFileInfo[] newArray(int size) {
            return new DownloadFileInfo[size];
        }
    };
}
