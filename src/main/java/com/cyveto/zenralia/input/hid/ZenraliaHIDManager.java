/*
 * Keeps one input manager that, once connected, rescans all Android input devices on a timer and
 * passes each one to Connect(InputDevice). The first setCallback the base class accepts reads the
 * activity's meta-data and registers MagP90 support when its flag is set. Connect starts the timer
 * and Disconnect stops it and resets the init flag, so the next accepted setCallback parses
 * meta-data again. mTimerSync guards the timer field against the timer thread.
 */
package com.cyveto.zenralia.input.hid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.InputDevice;

import com.cyveto.zenralia.ZenraliaSDK;
import com.cyveto.zenralia.input.base.ZenraliaInputManagerBase;

import java.util.Timer;
import java.util.TimerTask;

public class ZenraliaHIDManager extends ZenraliaInputManagerBase {


    static private ZenraliaHIDManager mManager = null;
    static public ZenraliaHIDManager getZenraliaHIDManager() {
        // Created on first call; the private constructor also stores itself in mManager.
        if(mManager == null ) {
            mManager = new ZenraliaHIDManager();
        }
        return mManager;
    }

    private ZenraliaHIDManager() {
    	super();
        mManager = this;
    }

    boolean isInited = false;
    @Override
    public boolean setCallback(Activity callback) {
    	// Meta-data is parsed only on the first callback the base class accepts after creation or a
    	// Disconnect. Later accepted calls return false.
    	if(super.setCallback(callback) ) {
    		if(isInited == false) {
    			ParseMetaData(callback);
    			isInited =true;    			
    			return true;
    		}
    	}        
        return false;
    }
    


    /**
     * Connect by Device is not supported in SDK
     */
    @Override
    public boolean Connect(InputDevice device) {
        if (null == device) {
            return false;
        }
        String deviceName = device.getName();

        // The name is looked up through the base class but the result is not used, and this method
        // always returns false.
        super.getDevice(deviceName);
        return false;
    }

    Timer mTimer = null;
    final public Object mTimerSync = new Object();
    @Override
    public  boolean Connect() {
        synchronized (mTimerSync) {
            // Only one timer exists; calling Connect while it runs just returns true.
            if (mTimer == null) {
                mTimer = new Timer();
                // Rescan the input devices every 5 seconds
                mTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // The task checks mTimer again under the same lock, so a run that was
                        // already waiting when Disconnect cleared the field skips its scan; Scan
                        // then runs on the timer thread while holding mTimerSync.
                        synchronized (mTimerSync) {
                            if (mTimer != null) {
                                Scan();
                            }
                        }
                    }
                }, 0, 5000);
            }
        }
        return true;
    }
    
    /**
     * ScanningGamePad
     */
    public  boolean Scan() {
    	boolean rt=false;
    	// Ids are read fresh on each scan; a device that fails lookup is logged, and any device
    	// that comes back null is skipped.
    	int[] deviceIds = InputDevice.getDeviceIds();
        for (int i = 0; i < deviceIds.length; i++) {
        	InputDevice inputDevice = null;
        	try
        	{
        		inputDevice = InputDevice.getDevice(deviceIds[i]);
        	} catch (Exception e) {
        		e.printStackTrace();
        		ZenraliaSDK.LogTrace(e.getMessage());
        	}
            
            if (null == inputDevice) {
                continue;
            }
            rt = rt || Connect(inputDevice);
        }
        return rt;
    }

    @Override
    public void Disconnect() {

        synchronized (mTimerSync) {
            if (mTimer != null) {
                // cancel stops future runs and purge drops the cancelled task; clearing the field
                // lets the next Connect create a new timer.
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }

        super.Disconnect();
        // Cleared after the base disconnect so the next accepted setCallback parses meta-data
        // again.
        isInited = false;
    }
    
    public void ParseMetaData(Activity activity) {    	
        try 
        { 
            ActivityInfo ai = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA); 
            if(ai == null) {
            	ZenraliaSDK.LogError("Can not getActivityInfo : ComponentName = " + activity.getComponentName());
            	return;
            }
            
            if(ai.metaData == null) {
            	ZenraliaSDK.LogError("Can not get metaData , ComponentName = " + activity.getComponentName());
            	return;
            }
            
            // The flag defaults to false, so the gun is added only when the manifest sets it true;
            // lookup failures land in the catch, which only logs.
            if(ai.metaData.getBoolean("com.cyveto.zenralia.joystick.use.MagP90", false) ) {
            	AddSupportedDevice(new MagP90(this));
            	ZenraliaSDK.LogTrace("Add Mag P90 gun support");
            }
            
        } catch (Exception e) { 
        	ZenraliaSDK.LogError("Get meta-data error: " + e.toString()); 
        } 
    	
    }

}
