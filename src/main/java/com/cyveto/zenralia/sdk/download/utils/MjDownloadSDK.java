package com.cyveto.zenralia.sdk.download.utils;

import android.content.Context;
import android.content.Intent;

import com.cyveto.zenralia.ZenraliaDownloader;
import com.cyveto.zenralia.sdk.download.entity.NativeCallbackInfo;
import com.cyveto.zenralia.sdk.download.service.MjDownloadService;

/**
 * Static front over the ZenraliaDownloader singleton. Most calls pass straight through to it, but
 * start and stopAll go through MjDownloadService instead.
 */
public class MjDownloadSDK {
    private static final String TAG = "MjDownloadSDK";

    /**
     * 初始化
     * 
     * @param lMemTotalSize
     *            缓存总大小
     * @param lFileTotalSize
     *            缓存总大小
     * @param lJobMaxMemSize
     *            内存最大限制大小
     * @param lJobMaxFileSize
     *            缓存文件最大大小
     * @param nJobMaxNum
     *            同时下载任务的最大个数
     * @param cachePath
     *            配置文件路径
     */
    public static void init(Context context, long lMemTotalSize, long lFileTotalSize, long lJobMaxMemSize,
            long lJobMaxFileSize, int nJobMaxNum, String cachePath) {
        // The context argument is not used here. Only the sizes, the job limit and the path are
        // passed on.
        ZenraliaDownloader.getInstance().init(lMemTotalSize, lFileTotalSize, lJobMaxMemSize, lJobMaxFileSize, nJobMaxNum,
                cachePath);
    }

    /**
     * 添加回调
     * 
     * @param callback
     */
    public static void addCallback(ZenraliaDownloader.DownloadCallback callback) {
        ZenraliaDownloader.getInstance().addCallback(callback);
    }

    /**
     * 移除回调
     * 
     * @param callback
     */
    public static void removeCallback(ZenraliaDownloader.DownloadCallback callback) {
        ZenraliaDownloader.getInstance().removeCallback(callback);
    }

    /**
     * 移除全部回调,注意只移除java层的回调函数
     * 
     */
    public static void removeAllCallback() {
        ZenraliaDownloader.getInstance().removeAllCallback();
    }

    /**
     * 开始下载
     * 
     * @param context
     *            上下文环境
     * @param url
     *            下载地址
     * @param path
     *            存放在sdcard中的路径,需要 以("/")作为开头
     * @param catchType
     *            缓存类型，0：不缓存，1：磁盘缓存，2：内存缓存
     */
    public static void start(Context context, String url, String path, int catchType) {
        ZenraliaDownloader.logDebug(TAG, "------start one begin------");

        // A null context returns quietly, so no download is queued and the caller gets no error
        // back.
        if (context == null) {
            ZenraliaDownloader.logDebug(TAG, "context is null return");
            return;
        } else {
            ZenraliaDownloader.logDebug(TAG, "context=" + context.toString());
        }
        ZenraliaDownloader.logTrace(TAG, "url=" + url + " ,path=" + path + " ,catchType=" + catchType);

        // The work is handed to the service by an explicit intent rather than called directly. The
        // extra keys are matched by string, so renaming one here means its value no longer
        // arrives.
        Intent intent = new Intent(context, MjDownloadService.class);
        intent.putExtra("method", "start");
        intent.putExtra("url", url);
        intent.putExtra("path", path);
        intent.putExtra("catchType", catchType);
        // The call returns before any download begins, and start gives back no job handle for
        // pause, delete or getStatus.
        context.startService(intent);
    }

    /**
     * 停止下载
     * 
     * @param jobHandle
     *            任务句柄
     */
    public static void pause(long jobHandle) {
        ZenraliaDownloader.getInstance().pause(jobHandle);
    }

    /**
     * 开始下载
     * 
     * @param jobHandle
     *            任务句柄
     */
    private static void resume(long jobHandle) {
        // TODO: 接口不成立
    }

    /**
     * 删除下载任务，停止下载
     * 
     * @param jobHandle
     *            任务句柄
     */
    private static void stop(long jobHandle) {
        // TODO: 接口不成立
    }

    /**
     * 删除下载任务，删除对应的文件
     * 
     * @param jobHandle
     *            任务句柄
     */
    public static void delete(long jobHandle) {
        ZenraliaDownloader.getInstance().delete(jobHandle);
    }

    /**
     * 获取下载器状态
     * 
     * @param jobHandle
     *            任务句柄
     * @return 状态编号
     */
    public static int getStatus(long jobHandle) {
        return ZenraliaDownloader.getInstance().getStatus(jobHandle);
    }

    /**
     * 清除缓存
     */
    public static void cleanCache() {
        ZenraliaDownloader.getInstance().cleanCache();
    }

    /**
     * 判断任务队列是否可用
     * 
     * @return
     */
    public static boolean isEnabled() {
        return ZenraliaDownloader.getInstance().isEnabled();
    }

    /**
     * 查询当前状态
     * 
     * @param strUrl
     *            下载地址
     * @param strFilePath
     *            saved filepath in sdcard
     * @param nCacheType
     *            缓存类型，0：不缓存，1：磁盘缓存，2：内存缓存
     * @return NativeCallbackInfo
     */
    public static NativeCallbackInfo queryInfo(String strUrl, String strFilePath, int nCacheType) {
        return ZenraliaDownloader.getInstance().query(strUrl, strFilePath, nCacheType);
    }

    /**
     * 查询当前状态
     * 
     * @param strUrl
     *            下载地址
     * @param strServerPath
     *            服务器path
     * @param strLocalPath
     *            本地path
     * @param nCacheType
     *            缓存类型，0：不缓存，1：磁盘缓存，2：内存缓存
     * @return NativeCallbackInfo
     */
    public static NativeCallbackInfo queryInfo(String strUrl, String strServerPath, String strLocalPath, int nCacheType) {
        return ZenraliaDownloader.getInstance().query(strUrl, strServerPath, strLocalPath, nCacheType);
    }

    /**
     * 返回最后一条错误
     * 
     * @param jobHandle
     *            任务句柄
     * @return lastErrorCode
     */
    public long getLastErrorCode(long jobHandle) {
        // Unlike the other calls, this is an instance method and needs an MjDownloadSDK object. It
        // returns a long, the same type as the MjDownloadErrorCode values.
        return ZenraliaDownloader.JobGetLastErrorCode(jobHandle);
    }

    /**
	 * 停止下载 
	 * 
	 * @param context
	 *            上下文环境
	 */
	public static void stopAll(Context context) {
		// A null context is ignored. Stopping the service ends the one that start launched.
		if (context != null) {
			Intent intent = new Intent(context, MjDownloadService.class);
			context.stopService(intent);
		}
	}
}
