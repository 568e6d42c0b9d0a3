/*
 * Plain holder whose fields the native JobStart, JobGetInfo and JobGetInfoEx calls fill in.
 * `start` reads the job id and status from it to choose the start status it reports, and `query`
 * hands it to the caller as it is.
 */
package com.cyveto.zenralia.sdk.download.entity;

public class NativeCallbackInfo {
	/**
	 * In `start`, a job id of 0 means ERROR and 1 means WAITING, unless the status is already
	 * COMPLETE.
	 */
	private long JobID;
	private int CacheType;
	private int Status;
	private String FilePath;
	private long TotalLen;
	private long Offset;
	
	/**
	 * A fraction or percentage, whatever scale the native library writes.
	 */
	private double Progress;
	private String url;

	public long getJobID() {
		return JobID;
	}

	public void setJobID(long jobID) {
		JobID = jobID;
	}

	public int getCacheType() {
		return CacheType;
	}

	public void setCacheType(int cacheType) {
		CacheType = cacheType;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public String getFilePath() {
		return FilePath;
	}

	public void setFilePath(String filePath) {
		FilePath = filePath;
	}

	public long getTotalLen() {
		return TotalLen;
	}

	public void setTotalLen(long totalLen) {
		TotalLen = totalLen;
	}

	public double getProgress() {
		return Progress;
	}

	public void setProgress(double progress) {
		Progress = progress;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getOffset() {
		return Offset;
	}

	public void setOffset(long offset) {
		Offset = offset;
	}
	
}
