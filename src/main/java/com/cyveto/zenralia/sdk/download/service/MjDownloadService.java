/*
 * Android Service driven only by started intents: the "method" extra selects init or start, and
 * both forward to the ZenraliaDownloader singleton. Init runs at most once per service instance,
 * and only when a non-empty cachePath is supplied. Destroying the service detaches all listeners
 * and then shuts the native library down. The other lifecycle hooks only log at error level, and
 * binding is refused.
 */
package com.cyveto.zenralia.sdk.download.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cyveto.zenralia.ZenraliaDownloader;

public class MjDownloadService extends Service{
	
	private static final String TAG="MjDownloadService";
	private boolean hasInit=false;
	@Override
	public void onCreate() {
		hasInit=false;
		super.onCreate();
	}
	
	
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null){
			String type = intent.getStringExtra("method");
			if(type!=null){
				if(type.equals("start")){
					start(intent);
				}else if(type.equals("init")){
					init(intent);
				}
			}
		}
		
		
		return super.onStartCommand(intent, flags, startId);
	}


	private void init(Intent intent) {
		Log.i(TAG, "init");
		// `hasInit` is reset only in `onCreate`. An intent without a cachePath leaves it false, so
		// a later init intent can still succeed.
		if(hasInit)return;	
		// Missing size extras default to Long.MAX_VALUE and the job count to 5.
		long lMemTotalSize = intent.getLongExtra("lMemTotalSize", Long.MAX_VALUE);
		long lFileTotalSize = intent.getLongExtra("lFileTotalSize", Long.MAX_VALUE);
		long lJobMaxMemSize = intent.getLongExtra("lJobMaxMemSize",Long.MAX_VALUE);
		long lJobMaxFileSize = intent.getLongExtra("lJobMaxFileSize",Long.MAX_VALUE);
		int nJobMaxNum = intent.getIntExtra("nJobMaxNum",5);
		String cachePath = intent.getStringExtra("cachePath");
		if(cachePath!=null && !"".equals(cachePath)){
			// The boolean result is ignored, so `hasInit` becomes true even if the native init
			// fails.
			ZenraliaDownloader.getInstance().init(lMemTotalSize, lFileTotalSize, lJobMaxMemSize, lJobMaxFileSize, nJobMaxNum, cachePath);
			hasInit=true;
		}
		
	}


	private void start(Intent intent) {
		String url = intent.getStringExtra("url");
		String path = intent.getStringExtra("path");
		// Missing catchType defaults to 2. The url and path extras are passed on even when absent.
		int catchType = intent.getIntExtra("catchType", 2);
		ZenraliaDownloader.getInstance().start(url, path, catchType);
	}


	@Override
	public void onDestroy() {
		// Listeners are removed before native teardown, so no callback reaches a listener during
		// or after Destroy.
		ZenraliaDownloader.getInstance().removeAllCallback();
		ZenraliaDownloader.getInstance().destroy();
		ZenraliaDownloader.logDebug(TAG, "");
		super.onDestroy();
	}


	@Override
	public void onTrimMemory(int level) {
		ZenraliaDownloader.logError(TAG,"level="+level);
		super.onTrimMemory(level);
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		ZenraliaDownloader.logError(TAG,"");
		super.onTaskRemoved(rootIntent);
	}


	@Override
	public void onLowMemory() {
		ZenraliaDownloader.logError(TAG,"");
		super.onLowMemory();
	}


	@Override
	public boolean onUnbind(Intent intent) {
		ZenraliaDownloader.logError(TAG,"");
		return super.onUnbind(intent);
	}


	@Override
	public void onRebind(Intent intent) {
		ZenraliaDownloader.logError(TAG,"");
		super.onRebind(intent);
	}


	public IBinder onBind(Intent intent) {
		ZenraliaDownloader.logError(TAG,"");
		// Returning null means clients cannot bind; the service is reached only through
		// startService intents.
		return null;
	}

}
