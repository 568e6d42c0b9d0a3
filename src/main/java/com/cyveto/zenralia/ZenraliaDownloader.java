/*
 * Wraps a native download library in a Java singleton: it starts, stops and queries download jobs,
 * passes start and progress events to registered listeners, and sends log lines through a level
 * filter to logcat and the native log. Both native libraries load when the class is first
 * initialised. `getInstance` creates the static `ids` set, so it has to run before `start` or
 * before any native progress event reaches `callback`. `start` turns the native start result into
 * a status and hands it to `startCallback`. That method records jobs that are connecting, and
 * `callback` drops them again when a job stops running.
 */
package com.cyveto.zenralia;

import android.util.Log;

import com.cyveto.zenralia.sdk.download.entity.NativeCallbackInfo;
import com.cyveto.zenralia.sdk.download.utils.MjDownloadStatus;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class ZenraliaDownloader {


	private static final String TAG = "ZenraliaDownloader";
	
	static {
		// If either library is missing, class initialisation fails with UnsatisfiedLinkError, so
		// no method here can be used.
		System.loadLibrary("mdklog");
		System.loadLibrary("mdkdownloader");
	}
	
	public boolean init(long lMemTotalSize, long lFileTotalSize, long lJobMaxMemSize, long lJobMaxFileSize,
			int nJobMaxNum, String cachePath) {
		// Returns the native result unchanged. Only success is logged; a failed init stays silent
		// here.
		boolean ret = Init(lMemTotalSize,lFileTotalSize,lJobMaxMemSize, lJobMaxFileSize,nJobMaxNum,cachePath);
		if(ret) {
			logDebug(TAG, "success lMemTotalSize=" + lMemTotalSize + ",lFileTotalSize=" + lFileTotalSize+",lJobMaxMemSize="+lJobMaxMemSize+",lJobMaxFileSize="+lJobMaxFileSize+",nJobMaxNum="+nJobMaxNum+",cachePath="+cachePath+"\n");
		}
		return ret;
	}
	
	private static ZenraliaDownloader instance;

	private static final int LOG_LEVEL_TRACE = 0;
	private static final int LOG_LEVEL_DEBUG = 10000;
	private static final int LOG_LEVEL_WARNING = 30000;
	private static final int LOG_LEVEL_ERROR = 40000;
	/**
	 * A message is dropped when this threshold is above its level; at the default of 0 every level
	 * passes.
	 */
	private static int level = LOG_LEVEL_TRACE;

	private static boolean isLogcat = true;
	private ZenraliaDownloader(){}

	/**
	 * Lazy creation. The first call also creates `ids`, which the static `callback` and
	 * `startCallback` rely on.
	 */
	public static ZenraliaDownloader getInstance(){
		if (instance == null) {
			instance = new ZenraliaDownloader();
			ids = new CopyOnWriteArraySet<Long>();
		}
		return instance;
	}

	/**
	 * Stays null until the first `addCallback`, and becomes null again after `removeAllCallback`.
	 * Iterators of a CopyOnWriteArraySet walk a snapshot, so listeners can be added or removed
	 * while an event is being delivered.
	 */
	private static CopyOnWriteArraySet<DownloadCallback> callbacks;
	public interface  DownloadCallback {
		void startCallback(long id,String url, String savePath, int nowstatus);
		void callback(long id,int status, double progress,long JobLastErrorCode);
	}
	/**
	 * Holds the ids of jobs whose start status was CONNECTING. They stay here until a PAUSED,
	 * COMPLETE, ERROR, ABORT or WAITING event arrives.
	 */
	private static CopyOnWriteArraySet<Long> ids;

	public void addCallback(DownloadCallback callback) {
		logDebug(TAG, "callback=" + callback);
		if (callbacks == null) {
			callbacks = new CopyOnWriteArraySet<DownloadCallback>();
		}
		if (callback != null)
			callbacks.add(callback);
	}

	public void removeCallback(DownloadCallback callback) {
		logDebug(TAG, "callback=" + callback);
		if (callbacks != null) {
			if (callback != null)
				callbacks.remove(callback);
		}
	}

	public void removeAllCallback() {
		logDebug(TAG, "");
		if (callbacks != null) {
			callbacks.clear();
			// Setting the field to null makes the next `addCallback` build a fresh set.
			callbacks = null;
		}

	}

	public void start(String url, String path, int catchType){
		logDebug(TAG, "");
		logDebug(TAG, "url=" + url + ",path=" + path + ",catchType=" + catchType);
		long id=0;
		int status=0;
		NativeCallbackInfo info = new NativeCallbackInfo();
		// The native side fills `info` in and returns a start code; negative means failure.
		int startStatus = JobStart(url, path, info, catchType);
		logDebug(TAG, "startStatus=" + startStatus);
		logDebug(TAG, "native info is null=" + (info == null));
		if(startStatus<0 || info==null)
			status = MjDownloadStatus.ERROR;
		else{
			// Code 1 gives WAITING with id 0, and code 2 gives DOWNLOADING with the job id from
			// `info`. Any other non-negative code is settled from `info`. For example, a job id of
			// 57 gives CONNECTING, and `startCallback` then adds 57 to `ids`.
			if(startStatus==1) {
				status = MjDownloadStatus.WAITING;
			}else if(startStatus==2){
				id=info.getJobID();
				status = MjDownloadStatus.DOWNLOADING;
			}else{
				if(info.getStatus()==MjDownloadStatus.COMPLETE) {
					status = MjDownloadStatus.COMPLETE;
				}else if(info.getJobID() == 0) {
					status = MjDownloadStatus.ERROR;
				}else if(info.getJobID() ==1){
					id=info.getJobID();
					status = MjDownloadStatus.WAITING;
				}else {
					id=info.getJobID();
					status = MjDownloadStatus.CONNECTING;
				}
			}
		}
		// Called on every path, including errors, so each `start` call produces exactly one
		// `startCallback` event per listener.
		startCallback(id,url,path,status);
		logDebug(TAG,"------start one end------\n");
	}

	public void pause(long id) {
		logDebug(TAG,"id="+id);
		// Uses native JobStop but keeps the cache. `delete` also clears the cache.
		JobStop(id);
	}

	private void resume(long id) {
		JobResume(id);
	}

	private void stop(long id) {
		JobStop(id);
		JobDeleteCache(id);
	}

	public void destroy() {
		Destroy();
	}
	
	public boolean isEnabled() {
		return IsEnabled();
	}

	public void delete(long id) {
		logDebug(TAG, "id=" + id);
		JobStop(id);
		JobDeleteCache(id);
	}

	private void stopAll() {
		logDebug(TAG, "=======begin======");
		if (ids != null && ids.size() > 0) {
			// Iterates a snapshot, so ids that `callback` removes during the loop do not disturb
			// it.
			for (long id : ids) {
				pause(id);
			}
		}
		logDebug(TAG, "=======end======\n\n");
	}

	public int getStatus(long id) {
		return JobGetStatus(id);
	}

	public void cleanCache() {
		CleanCache(0);
	}

	public NativeCallbackInfo query(String url, String savePath, int cachetype) {
		NativeCallbackInfo info = new NativeCallbackInfo();
		// Null or empty url or savePath returns null without calling native code, and so does a
		// native lookup that finds nothing.
		if (url == null || "".equals(url) || savePath == null || "".equals(savePath)) {
			return null;
		}
		boolean hasInfo = JobGetInfo(url, savePath, info, cachetype);
		if (!hasInfo) {
			logDebug(TAG, "hasInfo=false\n");
			return null;
		}
		return info;
	}

	//重命名文件
	public NativeCallbackInfo query(String url, String savePath,String rename, int cachetype) {
		// Same checks and null results as the three-argument `query`; the only difference is that
		// `rename` is passed on to JobGetInfoEx.
		NativeCallbackInfo info = new NativeCallbackInfo();
		if (url == null || "".equals(url) || savePath == null || "".equals(savePath)) {
			return null;
		}
		boolean hasInfo = JobGetInfoEx(url, savePath,rename, info, cachetype);
		if (!hasInfo) {
			logDebug(TAG, "hasInfo=false\n");
			return null;
		}
		return info;
	}

	/**
	 * Static receiver for native progress events. Every status except DOWNLOADING is trace-logged.
	 * The five listed statuses drop the job from `ids`, so `stopAll` only pauses jobs still in
	 * progress.
	 */
	private static void callback(long JobID, int status, double progress) {
		if(status!=MjDownloadStatus.DOWNLOADING){
			logTrace(TAG,"id=" + JobID +"" + ",status=" + status +",progress="  + progress );
		}
		switch (status) {
		case MjDownloadStatus.PAUSED:
		case MjDownloadStatus.COMPLETE:
		case MjDownloadStatus.ERROR:
		case MjDownloadStatus.ABORT:
		case MjDownloadStatus.WAITING:
			ids.remove(JobID);
			break;
		}
		// The field is copied to a local first, so a concurrent `removeAllCallback` that nulls it
		// cannot break this loop.
		CopyOnWriteArraySet<DownloadCallback> listeners = callbacks;
		if (listeners != null && !listeners.isEmpty()) {
			Iterator<DownloadCallback> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				DownloadCallback callback = iterator.next();
				// On ERROR the native error code is fetched and logged once per listener and
				// passed along. Every other status reports 0.
				if(status==MjDownloadStatus.ERROR){
					long error = JobGetLastErrorCode(JobID);
					logError(TAG, "ERROR code=" + error + ",id=" + JobID+ ",status=" + status +",progress=" + progress);
					callback.callback(JobID, status, progress,error);
				}else
				callback.callback(JobID, status,progress,0);
			}
		}
	}
	
	private void startCallback(long JobID,String url, String savePath, int nowstatus){
		logDebug(TAG, "id=" + JobID +",url="  + url + ",path=" + savePath +",startStatus=" + nowstatus);
		if(nowstatus==MjDownloadStatus.CONNECTING){
			// Only CONNECTING ids are tracked. WAITING, DOWNLOADING, COMPLETE and ERROR starts are
			// never added.
			ids.add(JobID);
		}
		CopyOnWriteArraySet<DownloadCallback> listeners = callbacks;
		if (listeners != null && !listeners.isEmpty()) {
			logDebug(TAG, "has callbacks");
			Iterator<DownloadCallback> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				DownloadCallback callback = iterator.next();
				callback.startCallback(JobID,url,savePath,nowstatus);
			}
		}
	}
	
	private native static boolean Init(long lMemTotalSize, long lFileTotalSize, long lJobMaxMemSize, long lJobMaxFileSize,
                                       int nJobMaxNum, String cachePath);
	
	/**
	 * `result` must be a NativeCallbackInfo; the native code writes the job details into it.
	 */
	private native static int JobStart(String url, String savePath, Object result, int nCacheType);

	private native static void JobPause(long JobID);
	
	private native static void JobResume(long JobID);
	
	private native static void JobStop(long JobID);
	
	private native static int JobGetStatus(long JobID);
	
	private native static void JobDeleteCache(long JobID);
	
	private native static void CleanCache(int nCacheType);
	
	private native static boolean IsEnabled();
	
	private native static boolean JobGetInfo(String url, String savePath, Object result, int nCacheType);

	private native static boolean JobGetInfoEx(String url, String savePath, String rename, Object result, int nCacheType);

	public native static long JobGetLastErrorCode(long JobID);
	
	private native static void Destroy();

	private static native boolean Log(int level, String info, String fileName,
			int lineNumber);

	private static void Log(int level, String sZenraliaSDKAPILog, String sInfo) {
		// Example: with `level` set to 10000, logTrace (0) returns here, while logDebug,
		// logWarning and logError go through.
		if (ZenraliaDownloader.level > level)
			return;
		// Frame 0 is this method on any VM, so frame 2 is the caller of logX.
		StackTraceElement[] arrayTrace = new Throwable().getStackTrace();
		String sOutput = "From java--- " + sZenraliaSDKAPILog + " ["
				+ arrayTrace[2].getMethodName() + "] " + sInfo;
		// With `isLogcat` false, only error-level messages (above 30000) still reach logcat.
		if (isLogcat || level > LOG_LEVEL_WARNING) {
			Log.i(sZenraliaSDKAPILog, arrayTrace[2].getMethodName() + " "
					+ sInfo);
		}
		Log(level, sOutput, arrayTrace[2].getFileName(),
				arrayTrace[2].getLineNumber());
	}

	/**
	 * The four helpers differ only in the level they pass; the same filter applies to all.
	 */
	public static void logError(String sZenraliaSDKAPILog, String sInfo) {
		Log(LOG_LEVEL_ERROR, sZenraliaSDKAPILog, sInfo);
	}

	public static void logWarning(String sZenraliaSDKAPILog, String sInfo) {
		Log(LOG_LEVEL_WARNING, sZenraliaSDKAPILog, sInfo);
	}

	public static void logDebug(String sZenraliaSDKAPILog, String sInfo) {
		Log(LOG_LEVEL_DEBUG, sZenraliaSDKAPILog, sInfo);
	}

	public static void logTrace(String sZenraliaSDKAPILog, String sInfo) {
		Log(LOG_LEVEL_TRACE, sZenraliaSDKAPILog, sInfo);
	}

}
