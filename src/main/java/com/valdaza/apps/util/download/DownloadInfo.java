/*
 * Describes one download and its progress. The caller sets the source url, the target path and an
 * optional name and md5 sum. The downloading code then updates the counters and times as bytes
 * arrive. The display helpers derive a name, host, size text and time estimate from those fields.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, so a new
 * field has to be added to both at the same position.
 */
package com.valdaza.apps.util.download;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdaza.apps.util.file.FileUtil;

import java.util.Locale;

/**
 * One file for {@link Downloader}: where it comes from, where it goes, its md5 sum and the state
 * of its download. Parcelable, so intents can carry it.
 */
public class DownloadInfo implements Parcelable {

	public String name;
	public String url;
	public String downloadPath;
	public String md5Sum;
	public long fileLength;
	public long downloadedAmount;
	public int percentDownloaded;
	public int numberOfTimesTried;
	public long downloadStartTime;
	/**
	 * Stays -1 while the download has not finished.
	 */
	public long downloadFinishedTime = -1;
	/** Set from another thread to stop the download; the worker reads it between reads. */
	public volatile boolean stopDownload;
	public boolean isDownloading;

	public DownloadInfo(String url) {
		this(null, url, null, null);
	}

	public DownloadInfo(String name, String url) {
		this(name, url, null, null);
	}

	public DownloadInfo(String name, String url, String downloadPath) {
		this(name, url, downloadPath, null);
	}

	public DownloadInfo(String name, String url, String downloadPath, String md5Sum) {
		this.name = name;
		this.url = url;
		this.downloadPath = downloadPath;
		this.md5Sum = md5Sum;
	}

	protected DownloadInfo(Parcel in) {
		name = in.readString();
		url = in.readString();
		downloadPath = in.readString();
		md5Sum = in.readString();
		fileLength = in.readLong();
		downloadedAmount = in.readLong();
		percentDownloaded = in.readInt();
		numberOfTimesTried = in.readInt();
		downloadStartTime = in.readLong();
		downloadFinishedTime = in.readLong();
		// Booleans travel as ints, with 1 for true, mirroring writeToParcel.
		stopDownload = in.readInt() == 1;
		isDownloading = in.readInt() == 1;
	}

	/**
	 * @return the host of the url, e.g. "www.example.com", or "" when it has none.
	 */
	public static String getWebsite(String url) {
		// A url with no host, such as a plain path, gives a null host, which is returned as the
		// empty string.
		String host = Uri.parse(url).getHost();
		return host == null ? "" : host;
	}

	/**
	 * @return the name given, or else the file name in the url.
	 */
	public String getName() {
		// Only a null name falls back to the url, so an empty name is returned as is.
		return name != null ? name : getUrlFilename();
	}

	/**
	 * @return the last segment of the url's path, e.g. "b.zip" for "http://a.com/files/b.zip?x=1".
	 */
	public String getUrlFilename() {
		String segment = Uri.parse(url).getLastPathSegment();
		return segment == null ? "" : segment;
	}

	public String getWebsite() {
		return getWebsite(url);
	}

	/**
	 * @return the bytes downloaded and the file's length, e.g. "1.2 MB / 3.4 MB".
	 */
	public String printDownloadAmount() {
		return FileUtil.formatFileSize(downloadedAmount) + " / " + FileUtil.formatFileSize(fileLength);
	}

	/**
	 * Estimates the time left from the rate so far.
	 * 
	 * @return e.g. "1:05" (minutes and seconds) or "1:02:05", "--" before any byte has come.
	 */
	public String printRemainingTime() {
		if (downloadedAmount <= 0 || fileLength <= 0) {
			return "--";
		}
		long elapsed = System.currentTimeMillis() - downloadStartTime;
		// The time left is the elapsed time times the bytes left, divided by the bytes done. For
		// example, 1,000,000 of 4,000,000 bytes after 20,000 ms gives 20000*3000000/1000000/1000 =
		// 60 s, shown as "1:00". Multiplying before dividing keeps precision, and max(0, ...)
		// keeps a clock set back from yielding a negative time.
		long seconds = Math.max(0, elapsed * (fileLength - downloadedAmount) / downloadedAmount / 1000);
		// From one hour on, hours are added, so 3725 s gives 1:02:05. Locale.US keeps ASCII digits
		// whatever the device language.
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(downloadPath);
		dest.writeString(md5Sum);
		dest.writeLong(fileLength);
		dest.writeLong(downloadedAmount);
		dest.writeInt(percentDownloaded);
		dest.writeInt(numberOfTimesTried);
		dest.writeLong(downloadStartTime);
		dest.writeLong(downloadFinishedTime);
		dest.writeInt(stopDownload ? 1 : 0);
		dest.writeInt(isDownloading ? 1 : 0);
	}

	public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {

		@Override
		public DownloadInfo createFromParcel(Parcel in) {
			return new DownloadInfo(in);
		}

		@Override
		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}

	};

}
