/*
 * Base class for input managers: holds the host activity and its callback, keeps a map from device
 * name to device object, and routes Android key and motion events to the device whose name matches
 * the event's device. Device objects report back through onKeyDown, onKeyUp, onKeyLongPress,
 * onMove, onConnected and onDisConnected, each of which posts a Runnable to the activity's UI
 * thread and calls the callback there while holding mCallbackSync, logging any exception instead
 * of letting it propagate. A callback is set only when the activity implements
 * ZenraliaJoyStickCallback. Subclasses supply Connect() and Connect(InputDevice).
 */
package com.cyveto.zenralia.input.base;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.zenralia.ZenraliaSDK;
import com.cyveto.zenralia.input.joystick.ZenraliaJoyStickCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ZenraliaInputManagerBase {
    
	/**
	 * Needed to post callbacks to the UI thread; while null, the event methods post nothing and
	 * the boolean ones return false.
	 */
	protected Activity mActivity=null;
	protected ZenraliaJoyStickCallback mCallback = null;
	/**
	 * Held around every callback invocation made on the UI thread.
	 */
	protected final Object mCallbackSync = new Object();	
	public ZenraliaInputManagerBase(){
			mActivity=null; 
			mCallback = null;		
	}
 
	
	public ZenraliaJoyStickCallback getCallback(){
		return mCallback;
	}
	
	/**
	 * Clears any previous callback first, so an activity that does not implement the interface
	 * leaves none set; the activity is stored either way, so posting still works but nothing is
	 * delivered.
	 */
	public boolean setCallback(Activity activity)
	{
		mActivity=activity;
		mCallback = null;
		if(activity instanceof ZenraliaJoyStickCallback)
		{
			mCallback = (ZenraliaJoyStickCallback)activity;			
			return true;
		}
	
		return false;
	}
	
	/**
	 * Returns false without calling Connect() when the activity does not implement
	 * ZenraliaJoyStickCallback.
	 */
	public boolean Connect(Activity activity)
	{
		boolean t = setCallback(activity);
		// When the activity is accepted, the result is whatever the subclass's Connect() returns.
		if(t)
			t = Connect();
    	return t;
		
	}

	
	public abstract boolean Connect();
	

    public abstract boolean Connect(InputDevice device);
    
    public void Disconnect(){
    	
    	Iterator<Map.Entry<String, ZenraliaInputBase>> iter = deviceList.entrySet().iterator();
    	while (iter.hasNext())
    	{
    	      Map.Entry<String, ZenraliaInputBase> entry = iter.next();
    	      ZenraliaInputBase val = entry.getValue();
    	}    		
    	
		// After this, IsSupportedDevice and event dispatch find no device until AddSupportedDevice
		// registers one again.
		deviceList.clear();

    }
    
    /**
     * Several names can map to the same device object; registering a name again replaces the
     * earlier entry.
     */
    HashMap<String,ZenraliaInputBase> deviceList=new HashMap<String,ZenraliaInputBase>(); 
    
    public void AddSupportedDevice(ZenraliaInputBase device){
    	
    	String[] deviceList=device.mDeviceNameArray;
    	// Each name in the device's name array becomes a key, so events from any of those names
    	// reach this device.
    	for(String dName:deviceList){
    		this.deviceList.put(dName,device);
    	}
    }
    
    public boolean IsSupportedDevice(String name){
    
    	if(deviceList.containsKey(name)){
    		return true;
    	}
    	return false;
    }

    /**
     * Appends a space and then strips all trailing spaces, e.g. "Pad  " becomes "Pad"; other
     * trailing whitespace such as tabs is kept.
     */
    protected String TrimEnd(String name)
    {
    	//some device name with tail
        String myName=name+" ";
        while (myName.endsWith(" ")){
            myName=myName.substring(0,myName.length()-1);
        }
        return myName;
    }
    
    /**
     * Unknown names return false rather than failing.
     */
    public boolean IsConnected(String name){
    	
    	ZenraliaInputBase device=deviceList.get(name);
    	if(device != null){
	    	return device.isConnected();
    	}
    	return false;
    }
    
    protected ZenraliaInputBase getDevice(String name){
 
 
    	return deviceList.get(name);
    }
       
    protected void RemoveDevice(String name,Object deviceObj){
    	
    	ZenraliaInputBase device=deviceList.get(name);

    }    

    /**
     * Looks the device up by its exact name with no trimming; returns false for unregistered
     * devices so the caller can handle the event itself.
     */
    public boolean dispatchKeyEvent(KeyEvent event){
    	
    	InputDevice input=event.getDevice();
    	
    	ZenraliaInputBase device=getDevice(input.getName());
    	
    	if(device!=null){
    		return device.dispatchKeyEvent(event);
    	}else{
	    	return false;
    	}
    }
    
    public boolean dispatchGenericMotionEvent(MotionEvent event){
    	
    	InputDevice input=event.getDevice();
    	ZenraliaInputBase device=getDevice(input.getName());
    	if(device!=null){
    		return device.dispatchGenericMotionEvent(event);
    	}else{
	    	return false;
    	}
    }
    
    

    /**
     * true means the call was posted to the UI thread, not that the callback has run; the
     * parameters are final because the Runnable captures them.
     */
    public boolean onKeyDown(final String deviceName,final int keyCode){

    	if(mActivity!=null){
    		mActivity.runOnUiThread(
    				new Runnable(){

    					@Override
    					public void run() {

                            try {
                                // An exception thrown by the callback is caught and logged here
                                // rather than escaping the UI thread's Runnable.
                                synchronized (mCallbackSync) {
                                    if (mCallback != null) {
                                        mCallback.onZenraliaKeyDown(deviceName, keyCode);
                                    }
                                }
                            } catch (Exception e) {
                                ZenraliaSDK.LogError(e.toString());
                            }

    					}		
    		});
    		return true;
    	}else{
    		return false;
    	}
    	
    }
    
    /**
     * Same posting pattern as onKeyDown, delivering a key-up.
     */
    public boolean onKeyUp(final String deviceName,final int keyCode){

    	if(mActivity!=null){
    		mActivity.runOnUiThread(
    				new Runnable(){
	
    					@Override
    					public void run() {

                            try {
                                synchronized (mCallbackSync) {
                                    if (mCallback != null) {
                                        mCallback.onZenraliaKeyUp(deviceName, keyCode);
                                    }
                                }
                            } catch (Exception e) {
                                ZenraliaSDK.LogError(e.toString());
                            }

    					}		
    		});
    		return true;
    	}else{
    		return false;
    	}
    }

    /**
     * Same posting pattern, delivering a long press.
     */
    public boolean onKeyLongPress(final String deviceName,final int keyCode){
    	
    	if(mActivity!=null){
    		mActivity.runOnUiThread(
    				new Runnable(){

    					@Override
    					public void run() {

                            try {
                                synchronized (mCallbackSync) {
                                    if (mCallback != null) {
                                        mCallback.onZenraliaKeyLongPress(deviceName, keyCode);
                                    }
                                }
                            } catch (Exception e) {
                                ZenraliaSDK.LogError(e.toString());
                            }

    					}		
    		});
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * source, axis and the three coordinates are passed to the callback unchanged.
     */
    public boolean onMove(final String source,final int axis,final int x,final int y,final int z){

    	if(mActivity!=null){
    		mActivity.runOnUiThread(
    				new Runnable(){

    					@Override
    					public void run() {

                            try {
                                synchronized (mCallbackSync) {
                                    if (mCallback != null) {
                                        mCallback.onZenraliaMove(source, axis, x, y, z);
                                    }
                                }
                            } catch (Exception e) {
                                ZenraliaSDK.LogError(e.toString());
                            }

    					}		
    		});
    		return true;
    	}else{
    		return false;
    	}
    	
    	
    }
    

    /**
     * Posts nothing and reports nothing back when no activity is set.
     */
    public void onConnected(final String deviceName)
	{
		if(mActivity != null)
		{
			mActivity.runOnUiThread(
					new Runnable(){
						
						@Override
						public void run()
						{

                            try {
                                synchronized (mCallbackSync) {
                                    if (mCallback != null) {
                                        mCallback.onZenraliaDeviceAttached(deviceName);
                                    }
                                }
                            } catch (Exception e) {
                                ZenraliaSDK.LogError(e.toString());
                            }

						}		
			});
		}
	}
	
    /**
     * Mirrors onConnected, delivering a detach to the callback.
     */
    public void onDisConnected(final String deviceName)
	{
		if(mActivity != null)
		{
			mActivity.runOnUiThread(
					new Runnable(){
						
						@Override
						public void run()
						{

                            try {
                                synchronized (mCallbackSync) {
                                    if (mCallback != null) {
                                        mCallback.onZenraliaDeviceDetached(deviceName);
                                    }
                                }
                            } catch (Exception e) {
                                ZenraliaSDK.LogError(e.toString());
                            }

						}		
			});
		}
	}

}
