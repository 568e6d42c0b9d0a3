/*
 * Integer codes for a download job's states, numbered 0 to 7 with no gaps, each value distinct,
 * from the default state through waiting.
 */
package com.cyveto.zenralia.sdk.download.utils;

public class MjDownloadStatus {
	/**
	 * 默认的状态
	 */
	public static final int DEFAULT = 0;

	/**
	 * 连接中
	 */
	public static final int CONNECTING = 1;

	/**
	 * Download in progress, numbered between connecting and paused.
	 */
	public static final int DOWNLOADING = 2;

	/**
	 * 已经暂停下载
	 */
	public static final int PAUSED = 3;

	/**
	 * 已经下载完成
	 */
	public static final int COMPLETE = 4;

	/**
	 * 下载出错
	 */
	public static final int ERROR = 5;

	/**
	 * 下载放弃
	 */
	public static final int ABORT = 6;

	/**
	 * 等待下载
	 */
	public static final int WAITING = 7;

}
