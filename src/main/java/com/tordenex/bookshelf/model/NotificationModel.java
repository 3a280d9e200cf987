package com.tordenex.bookshelf.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One book download as the download service tracks it and as it travels between the service and
 * DownloadManagerProxy (extra and bundle key "NotificationModel"). downloadId is the
 * DownloadManager id of the book's asset and also keys the service's notifications.
 */
public class NotificationModel implements Parcelable {

	private String bookId;
	private String bookTitle;
	private String coverPath;
	private String isbn;
	private long downloadId;
	private long bookDetailDownloadId;
	private long saveSyncDownloadId;
	private long searchDownloadId;
	private int progress;
	private int downloadStatus;
	private int updateRequiredOnType;
	private int searchDbStatus;

	public NotificationModel() {
	}

	/**
	 * The proxy keeps the asset's DownloadManager id in the book's fileSize and the search
	 * database's in its lastSaveTime (DownloadManagerProxy.startDownloadService); the cover is the
	 * local cover path.
	 */
	public NotificationModel(Book book) {
		bookId = book.getBookId();
		bookTitle = book.getTitle();
		coverPath = book.getCover();
		isbn = book.getIsbn();
		downloadId = book.getFileSize();
		searchDownloadId = book.getLastSaveTime();
		downloadStatus = book.getDownloadStatus();
		updateRequiredOnType = book.getUpdateRequiredOnType();
		searchDbStatus = book.getSearchDbDownloadStatus();
	}

	protected NotificationModel(Parcel in) {
		bookId = in.readString();
		bookTitle = in.readString();
		coverPath = in.readString();
		isbn = in.readString();
		downloadId = in.readLong();
		bookDetailDownloadId = in.readLong();
		saveSyncDownloadId = in.readLong();
		searchDownloadId = in.readLong();
		progress = in.readInt();
		downloadStatus = in.readInt();
		updateRequiredOnType = in.readInt();
		searchDbStatus = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bookId);
		dest.writeString(bookTitle);
		dest.writeString(coverPath);
		dest.writeString(isbn);
		dest.writeLong(downloadId);
		dest.writeLong(bookDetailDownloadId);
		dest.writeLong(saveSyncDownloadId);
		dest.writeLong(searchDownloadId);
		dest.writeInt(progress);
		dest.writeInt(downloadStatus);
		dest.writeInt(updateRequiredOnType);
		dest.writeInt(searchDbStatus);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
		@Override
		public NotificationModel createFromParcel(Parcel in) {
			return new NotificationModel(in);
		}

		@Override
		public NotificationModel[] newArray(int size) {
			return new NotificationModel[size];
		}
	};

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public void setBookDetailDownloadId(long bookDetailDownloadId) {
		this.bookDetailDownloadId = bookDetailDownloadId;
	}

	public void setSaveSyncDownloadId(long saveSyncDownloadId) {
		this.saveSyncDownloadId = saveSyncDownloadId;
	}

	public long getSearchDownloadId() {
		return searchDownloadId;
	}

	public void setSearchDownloadId(long searchDownloadId) {
		this.searchDownloadId = searchDownloadId;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	/** The service's other name for downloadStatus (1 = the book is in place). */
	public int getInstallStatus() {
		return downloadStatus;
	}

	/**
	 * The service's other name for searchDbStatus: 2 while the search database is still
	 * downloading, which holds the book's completion back (as the book's searchDbDownloadStatus
	 * does in DownloadManagerProxy).
	 */
	public int getUpdateStatus() {
		return searchDbStatus;
	}

	public void setUpdateStatus(int updateStatus) {
		this.searchDbStatus = updateStatus;
	}

	public int getUpdateRequiredOnType() {
		return updateRequiredOnType;
	}

	public void setUpdateRequiredOnType(int updateRequiredOnType) {
		this.updateRequiredOnType = updateRequiredOnType;
	}

	public int getSearchDbStatus() {
		return searchDbStatus;
	}

	public void setSearchDbStatus(int searchDbStatus) {
		this.searchDbStatus = searchDbStatus;
	}
}
