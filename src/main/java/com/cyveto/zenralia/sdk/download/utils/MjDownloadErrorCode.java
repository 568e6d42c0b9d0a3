package com.cyveto.zenralia.sdk.download.utils;

/**
 * Codes are plain long constants rather than an enum, so results are compared by value. NO_ERROR
 * is zero, START_ERROR is the only negative code, and the others run from 1 to 17 with no gaps.
 */
public class MjDownloadErrorCode {
	/// 开始错误
	public static final long START_ERROR = -1;

	/// 没任何错误
	public static final long NO_ERROR    = 0;

	/// 需要等待
	public static final long NEED_WAIT   = 1;

	/// job 在下载队列中存在
	public static final long JOB_EXIST   = 2;

	/// job 在下载队列中不存在
	public static final long JOB_NOTFOUND= 3;

	/// 传入的jobhandle不合法
	public static final long INVALID_HANDLE	= 4;

	/// 内存不足
	public static final long NO_MEMORY	= 5;

	/// 缓存文件内存不足
	public static final long FILE_CACHE_LACK = 6;

	/// 缓存内存不足
	public static final long MEMORY_CACHE_LACK	= 7;

	/// 需要下载 的文件 大于cache文件最大容量 错误
	public static final long FILE_TOO_BIG	= 8;

	/// 打开文件错误
	public static final long OPENFILE_ERROR  = 9;

	/// 写入文件错误
	public static final long WRITEFILE_ERROR = 10;

	/// dbinfo创建错误
	public static final long DB_INFO_CREATE_ERROR = 11;

	/// 网络模块初始化失败
	public static final long NETWORK_INIT_FAILED  = 12;

	/// 网络模块错误
	public static final long NETWORK_ERROR        = 13;

	/// 线程错误
	public static final long THREAD_ERROR         = 14;

	/// db 查询错误
	public static final long DB_INFO_QUERY_ERROR = 15;

	/// 文件不存在
	public static final long FILE_NOT_EXIST = 16;

	/// 无效url
	public static final long URL_INVALID = 17;
}
