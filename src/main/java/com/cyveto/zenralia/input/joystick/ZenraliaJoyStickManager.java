/*
 * Tracks joystick and gamepad devices for one activity and forwards their input to it.
 * ConnectJoyStick reads the activity's manifest meta-data to register device creators and
 * settings, then builds a device object for each bonded Bluetooth device with a matching creator.
 * A broadcast receiver adds or removes devices on timers as the adapter state, bonding and links
 * change. Key and motion events are routed by input-device name to the matching device object or
 * to the HID manager, and device callbacks come back through onKeyDown, onMove, onConnected and
 * the like, which post to the UI thread under one shared lock.
 */
package com.cyveto.zenralia.input.joystick;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyveto.zenralia.ZenraliaSDK;
import com.cyveto.zenralia.input.hid.ZenraliaHIDManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class: ZenraliaJoyStickManager
 * Scan bluetooth devices and read data from joystick
 */
public class ZenraliaJoyStickManager {
	
	/**
	 * Created on first request from getZenraliaJoyStickManager; the constructor also stores itself
	 * here.
	 */
	private static ZenraliaJoyStickManager mManager = null;
	/**
	 * Listener that gets state, attach and input events; it stays null when the activity does not
	 * implement ZenraliaJoyStickCallback.
	 */
	private ZenraliaJoyStickCallback mCallback = null;
	
	/**
	 * Static lock held around every callback call and every write of mBluetoothState, so a
	 * callback swap never interleaves with a delivery.
	 */
	private static final Object mCallbackSync = new Object();
	
	public ZenraliaJoyStickCallback getCallback() {
		return mCallback;
	}
	/**
	 * Replays the current adapter state and one attach event per connected device name to the new
	 * callback. onConnected does not change mConnectedDeviceList here because each name is already
	 * a key, so the iteration is not disturbed.
	 */
	public void setCallback(Activity activity) {
		ZenraliaJoyStickCallback call=null;
		if(activity instanceof ZenraliaJoyStickCallback ) {
			call=(ZenraliaJoyStickCallback )activity;
		}
		mCallback = call;
		mActivity = activity;
		
		// Send bluetooth state and already connected devices to callback
		synchronized(mCallbackSync) {
			if(call != null) {
				call.onBluetoothAdapterStateChanged(mBluetoothState);
				Iterator<Map.Entry<String, String>> iter = mConnectedDeviceList.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String val = entry.getValue();
					onConnected(val);
				}
			}
		}
	}
	private Activity mActivity=null;
	
	public static ZenraliaJoyStickManager getZenraliaJoyStickManager()
	{
		if(mManager == null)
		{
			mManager = new ZenraliaJoyStickManager();
		}
		return mManager;
	}
	
	private ZenraliaJoyStickManager()
	{
		mManager = this;
		mCallback = null;
		mActivity = null;
	}

	/**
	 * Usage modes passed to each device through setUsage; valid values are 0 up to USAGE_LAST
	 * minus one.
	 */
	public static final int USAGE_JOYSTICK=0;
	public static final int USAGE_GAMEPAD_5KEY=1;
	public static final int USAGE_GAMEPAD_9KEY=2;
	public final int USAGE_LAST=3;
	
	/**
	 * Defaults to the 5-key gamepad until ParseMetaData sets a mode from the manifest.
	 */
	public int mUsage=USAGE_GAMEPAD_5KEY;	
	/**
	 * Rejects values outside 0..2 and leaves mUsage unchanged, so setUsage(3) returns false. A
	 * valid value is also pushed to every device already created.
	 */
	public boolean setUsage(int usage) {
		if(usage >= 0 && usage < USAGE_LAST ) {
			mUsage = usage;
			setUsage();
		} else {
			return false;
		}
		return true;
	}

	private void setUsage() {
		Collection<ZenraliaJoyStickBase> devices = deviceList.values();
		for(ZenraliaJoyStickBase joystick:devices) {
			joystick.setUsage(mUsage);
		}
	}
	
	private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	
	/**
	 * Timer task that adds or removes one device. An add retries each period until CreateDevice
	 * succeeds or three tries fail. A remove, or any exception, ends after the first run, and the
	 * timer is then cancelled.
	 */
	public class FindJoyStickTask extends TimerTask {

		private BluetoothDevice mDevice = null;
		private Timer mTimer = null;
		private boolean mIsAdd = true;
		private int mTries = 3;
		
		public FindJoyStickTask(Timer t, BluetoothDevice d, boolean bAdd) {
			mTimer = t;
			mDevice = d;
			mIsAdd = bAdd;
		}

	    @Override  
	    public void run()  
	    {
		    try{
			    ZenraliaJoyStickManager theManager = ZenraliaJoyStickManager.getZenraliaJoyStickManager();
			    if(mIsAdd)
			    {
				    if(theManager.CreateDevice(mDevice)== false) {
				    	mTries--;
				    } else {
				    	mTries = 0;
				    }
			    } else {
					// Remove device
				    theManager.RemoveDevice(mDevice);
				    mTries = 0;
			    }
		    }catch(Exception e){ 
		    	ZenraliaSDK.LogError(e.toString());
		    	mTries = 0;
		    }

		    // Cancelling the timer stops any further runs; without it an add task would keep
		    // retrying forever after success.
		    if(mTries == 0) {
				
		        mTimer.cancel();
		        mTimer = null;
		        mDevice = null;
		        
		    }
	    }  
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			ZenraliaJoyStickManager theManager = ZenraliaJoyStickManager.getZenraliaJoyStickManager();

			// Switching on a String here throws if the intent has no action.
			switch(action)
			{
			case BluetoothDevice.ACTION_CLASS_CHANGED:
				// Class
				break;
			case BluetoothAdapter.ACTION_STATE_CHANGED:
			{
				int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.STATE_OFF);
				ZenraliaSDK.LogTrace("ZenraliaJoyStickManager - BluetoothAdapter: " + action + " - new state" + newState);
				synchronized(mCallbackSync)
				{
					theManager.mBluetoothState = newState;
					if(mCallback != null)
					{
						theManager.mCallback.onBluetoothAdapterStateChanged(newState);
					}
				}
				break;
			}
			case BluetoothDevice.ACTION_ACL_CONNECTED:
			{
				// Connected to a device
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int connectState = device.getBondState();
				ZenraliaSDK.LogTrace("ZenraliaJoyStickManager - ACTION_ACL_CONNECTED: " + device.getName() + device.getAddress() + " : " + connectState);
				if(connectState == BluetoothDevice.BOND_BONDED)
				{
					Timer timer = new Timer();
					FindJoyStickTask sendFindTask = new FindJoyStickTask(timer,device,true);
					// First try after 500 ms, then once a second, for at most three tries.
					timer.schedule(sendFindTask, 500,1000);
				}
				break;
			}
			case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
			case BluetoothDevice.ACTION_ACL_DISCONNECTED:
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int connectState = device.getBondState();
				ZenraliaSDK.LogTrace("ZenraliaJoyStickManager - ACTION_ACL_DISCONNECTED: " + device.getName() + device.getAddress() + " : " + connectState);
				if(connectState == BluetoothDevice.BOND_BONDED)
				{
					ZenraliaSDK.LogTrace("ZenraliaJoyStickManager - RemoveDevice: " + device.getName() + device.getAddress());
					Timer timer = new Timer();
					FindJoyStickTask sendFindTask = new FindJoyStickTask(timer,device,false);
					// The remove task sets mTries to 0 on its first run, so the 5000 ms period
					// never repeats.
					timer.schedule(sendFindTask, 500,5000);
				}
				break;
			}
			case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
				// Pair
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int connectState = device.getBondState();
				ZenraliaSDK.LogTrace("ZenraliaJoyStickManager - BOND_STATE_CHANGED: " + device.getName() + device.getAddress() + " : " + connectState);
				// Only a change to the bonded state starts a device search; other bond states are
				// only logged.
				switch(connectState)
				{
				case BluetoothDevice.BOND_BONDED:
					Timer timer = new Timer();
					FindJoyStickTask sendFindTask = new FindJoyStickTask(timer,device,true);
					timer.schedule(sendFindTask, 500,1000);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Listens for adapter state, bonding, class and link events on the given activity.
	 */
	private void RegisterJoyStickReceiver(Activity activity)
	{
		IntentFilter intentFilter = new IntentFilter();
        
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        
        activity.registerReceiver(receiver,intentFilter);
		isRegisterJoyStickReceiver = true;
	}
	
	private void UnregisterJoyStickReceiver(Activity activity)
	{
		activity.unregisterReceiver(receiver);
	}
	
	
	ZenraliaHIDManager mHidManager = ZenraliaHIDManager.getZenraliaHIDManager();
	
	/**
	 * Last known adapter state, replayed to each callback set later through setCallback.
	 */
	int mBluetoothState = BluetoothAdapter.STATE_OFF;
	/**
	 * Counts bonded devices for which CreateDevice succeeded during ConnectJoyStick.
	 */
	int connectedJoyStick = 0;
	boolean isRegisterJoyStickReceiver = false;
	/**
	 * ParseMetaData runs before the bonded-device scan, because CreateDevice finds a device's
	 * creator only after the meta-data has registered it. The receiver is registered only once. A
	 * null adapter skips the state report and the scan.
	 */
	public void ConnectJoyStick(Activity activity) 
	{
		if(activity instanceof ZenraliaJoyStickCallback)
		{
			mCallback = (ZenraliaJoyStickCallback)activity;
		}
		mHidManager.Connect(activity);
		mActivity = activity;
		ParseMetaData(activity);
		if(isRegisterJoyStickReceiver == false)
		{
			RegisterJoyStickReceiver(activity);
			isRegisterJoyStickReceiver = true;
		}
		
		if (mAdapter != null) 
		{
			if (mAdapter.isEnabled()) 
			{
				synchronized(mCallbackSync)
				{
					mBluetoothState = BluetoothAdapter.STATE_ON;
					if(mCallback != null)
					{
						mCallback.onBluetoothAdapterStateChanged(BluetoothAdapter.STATE_ON);
					}
				}
				// Enumerate the bonded BT devices.
				Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
				for (BluetoothDevice device : devices) 
				{
					device.getName();
					if (CreateDevice(device))
						connectedJoyStick++;
				}
			}
			else
			{
				synchronized(mCallbackSync)
				{
					mBluetoothState = BluetoothAdapter.STATE_OFF;
					if(mCallback != null)
					{
						mCallback.onBluetoothAdapterStateChanged(BluetoothAdapter.STATE_OFF);
					}
				}
			}
		}
	}
	
	/**
	 * Clears the creators as well as the devices, so a later ConnectJoyStick must parse the
	 * meta-data again before any device can be created.
	 */
	public void DisconnectJoyStick(Activity activity)
	{
		if(isRegisterJoyStickReceiver)
		{
			UnregisterJoyStickReceiver(activity);
			isRegisterJoyStickReceiver = false;
		}
		mHidManager.Disconnect();
		Iterator<Map.Entry<String, ZenraliaJoyStickBase>> iter = deviceList.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ZenraliaJoyStickBase> entry = iter.next();
			ZenraliaJoyStickBase val = entry.getValue();
			val.OnDisConnectedAll();
		}
		deviceList.clear();
		deviceCreator.clear();
		
		mConnectedDeviceList.clear();
	}

	/**
	 * Device objects keyed by Bluetooth device name; the same name is looked up from InputDevice
	 * names when dispatching events.
	 */
	HashMap<String, ZenraliaJoyStickBase> deviceList = new HashMap<String, ZenraliaJoyStickBase>();
	/**
	 * Creators keyed by each supported name; a later creator listing the same name replaces the
	 * earlier one.
	 */
	HashMap<String,ZenraliaJoyStickCreator> deviceCreator = new HashMap<String,ZenraliaJoyStickCreator>();
	
	public void AddJoySupportedJoystick(ZenraliaJoyStickCreator joyStickCreator) 
	{
		for(String joystickName:joyStickCreator.joystickNameArray)
		{
			deviceCreator.put(joystickName, joyStickCreator);
		}
	}	
	private boolean bSupportGeneralHidJoystick = false;
	public void AddGeneralHidJoystick() {
		bSupportGeneralHidJoystick = true;
	}
	
	private String TrimEnd(String name)
	{
		String myName = name + " ";
		do {
			if(myName.endsWith(" ")) {
				myName = myName.substring(0, myName.length() - 1);
			} else
				break;
		} while(true);
		return myName;
	}
	/**
	 * A named creator wins over the general HID creator, which is used only when general HID
	 * support is on and no named creator matches. A device already in deviceList is reconnected,
	 * not rebuilt. A new device returns true even when AddDevice does not store it, so the add
	 * task stops retrying. Unbonded devices return false.
	 */
	protected boolean CreateDevice(BluetoothDevice device) 
	{
		String name = device.getName();
		ZenraliaJoyStickCreator creator = deviceCreator.get(name);
		if(creator != null && device.getBondState() == BluetoothDevice.BOND_BONDED)
		{
			if(IsConnectedDevice(name))
			{
				ZenraliaJoyStickBase joystick = getDevice(name);
				joystick.setUsage(mUsage);
				return joystick.OnConnected(device);
			}
			ZenraliaJoyStickBase joystick = creator.CreatJoystick(this, name, device.getAddress());
			joystick.setUsage(mUsage);
			AddDevice(device,joystick);
			return true;
		} else if(bSupportGeneralHidJoystick && creator == null && device.getBondState() == BluetoothDevice.BOND_BONDED)
		{
			if(IsConnectedDevice(name))
			{
				return getDevice(name).OnConnected(device);
			}
			creator = ZenraliaJoyStickHID.joystickHidCreator;
			ZenraliaJoyStickBase joystick = creator.CreatJoystick(this, name, device.getAddress());
			joystick.setUsage(mUsage);
			AddDevice(device,joystick);
			return true;
		} else {
			if(creator != null && name.startsWith("Zeemote"))
			{
				creator.CreatJoystick(this, name, device.getAddress());
				
			}
		}
		
		return false;
	}
	
	/**
	 * The device is stored only when its OnConnected returns true.
	 */
	protected void AddDevice(BluetoothDevice device,ZenraliaJoyStickBase joystick)
	{
		if(joystick.OnConnected(device))
		{
			ZenraliaSDK.LogTrace("Add bluetooth device: " + device.getName());
			deviceList.put(device.getName(), joystick);
		}
	}

	protected boolean IsConnectedDevice(String name) {
		return deviceList.containsKey(name);
	}
	protected ZenraliaJoyStickBase getDevice(String name) {
		return deviceList.get(name);
	}
	
	/**
	 * The entry is removed only when the device object agrees to disconnect; otherwise it stays
	 * and the failure is logged.
	 */
	protected void RemoveDevice(BluetoothDevice device)
	{
		String name = device.getName();
		ZenraliaJoyStickBase joystick = deviceList.get(device.getName());
		if((joystick != null) && (joystick.OnDisConnected(device)))
		{
			deviceList.remove(device.getName());
			ZenraliaSDK.LogTrace("Remove bluetooth device: " + name);
		}
		else {
			ZenraliaSDK.LogTrace("Try remove device: " + name + " failed.");
		}
	}
	
	/**
	 * Events from a named device object are consumed by that object; any other device falls
	 * through to the HID manager. Events with no source device return false.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {

		InputDevice device = event.getDevice();
		if(device != null) {
			ZenraliaJoyStickBase joystick = getDevice(device.getName());
			if(joystick != null)
				return joystick.dispatchKeyEvent(event);
			else {
				return mHidManager.dispatchKeyEvent(event);
			}
		}
		return false;
	}
	public boolean dispatchGenericMotionEvent(MotionEvent event) {

		InputDevice device = event.getDevice();
		if(device != null) {
			ZenraliaJoyStickBase joystick = getDevice(device.getName());
			if(joystick != null)
				return joystick.dispatchGenericMotionEvent(event);
			else {
				return mHidManager.dispatchGenericMotionEvent(event);
			}
		}
		return false;
	}
	
	/**
	 * Returns true once the call is queued on the UI thread, even if no callback is set when it
	 * runs. Exceptions thrown by the callback are logged, not passed on.
	 */
	public boolean onKeyDown(
			final String deviceName,
			final int keyCode)
	{
		if(mActivity != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						synchronized(mCallbackSync) {
							if(mCallback != null)
							mCallback.onZenraliaKeyDown(deviceName,keyCode);
						}
					} catch(Exception e) {
				    	ZenraliaSDK.LogError(e.toString());
				    }
				}
			});
			return true;
		}
		return false;
	}
	public boolean onKeyUp(
			final String deviceName,
			final int keyCode)
	{
		if(mActivity != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						synchronized(mCallbackSync) {
							if(mCallback != null)
							mCallback.onZenraliaKeyUp(deviceName,keyCode);
						}
					} catch(Exception e) {
				    	ZenraliaSDK.LogError(e.toString());
				    }
				}
			});
			return true;
		}
		return false;
	}
	public boolean onKeyLongPress(
			final String deviceName,
			final int keyCode)
	{
		if(mActivity != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						synchronized(mCallbackSync) {
							if(mCallback != null)
							mCallback.onZenraliaKeyLongPress(deviceName,keyCode);
						}
					} catch(Exception e) {
				    	ZenraliaSDK.LogError(e.toString());
				    }
				}
			});
			return true;
		}
		return false;
	}
	public boolean onMove(
			final String source,
			final int axis,
			final int x,
			final int y,
			final int z)
	{
		if(mActivity != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						synchronized(mCallbackSync) {
							if(mCallback != null)
							mCallback.onZenraliaMove(source,axis,x,y,z);
						}
					} catch(Exception e) {
				    	ZenraliaSDK.LogError(e.toString());
				    }
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Used as a set of attached device names, so a name is stored once however many times it
	 * attaches.
	 */
	HashMap<String, String> mConnectedDeviceList = new HashMap<String, String>();
	public void onConnected(final String deviceName) {
		if(mActivity != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						synchronized(mCallbackSync) {
							if(mCallback != null)
							mCallback.onZenraliaDeviceAttached(deviceName);
						}
					} catch(Exception e) {
				    	ZenraliaSDK.LogError(e.toString());
				    }
				}
			});
		}
		
		if(mConnectedDeviceList.containsKey(deviceName) == false) {
			mConnectedDeviceList.put(deviceName, deviceName);
		}
	}
	public void onDisConnected(final String deviceName) {
		if(mActivity != null) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						synchronized(mCallbackSync) {
							if(mCallback != null)
							mCallback.onZenraliaDeviceDetached(deviceName);
						}
					} catch(Exception e) {
				    	ZenraliaSDK.LogError(e.toString());
				    }
				}
			});
		}
		
		if(mConnectedDeviceList.containsKey(deviceName) == true) {
			mConnectedDeviceList.remove(deviceName);
		}
	}

	private int mLongPressMS = 3000;
	public int getLongPressTime() {return mLongPressMS;}
	
	/**
	 * Clamped to at least 50 ms. A missing LongPressTime key keeps the 3000 ms default.
	 */
	public void setLongPressTime(int ms) { if(ms > 50 ) {
		mLongPressMS = ms; 
	} else {
		mLongPressMS = 50;
	}}
	
	private boolean mRepeatEvent = false;
	public boolean isRepeatSendKeyEvent() {return mRepeatEvent;	}
	private int mRepeatInterval = 15;
	public int getRepeatInterval() { return mRepeatInterval; }
	/**
	 * Intervals below 3 become 3; for example 1 gives 3 and 15 stays 15.
	 */
	public void setRepeat(boolean bRepeatSend, int nRepeatInterval) {
		mRepeatEvent = bRepeatSend; if(nRepeatInterval > 3) { mRepeatInterval = nRepeatInterval; } else { mRepeatInterval = 3; } 
	}

	private boolean mIsSendPadCenterKeyEvent = false;
	public boolean isUsePadCenterKey() { return mIsSendPadCenterKeyEvent; }
	public void setUsePadCenterKey(boolean b) { mIsSendPadCenterKeyEvent = b; }
	/**
	 * True only in the 9-key gamepad mode.
	 */
	public boolean isUsePad8Direction() { return (mUsage == ZenraliaJoyStickManager.USAGE_GAMEPAD_9KEY); }

	/**
	 * With no keys present, the defaults give a 3000 ms long press, no repeated key events with a
	 * 15 interval, and the 5-key gamepad mode. Each enabled creator flag registers its names. Any
	 * exception is logged, and settings applied before it stay in force.
	 */
	public void ParseMetaData(Activity activity) {
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
			if(info == null) {
				ZenraliaSDK.LogError("Can not getActivityInfo : ComponentName = " + activity.getComponentName());
			}
			if(info.metaData == null ) {
				ZenraliaSDK.LogError("Can not get metaData , ComponentName = " + activity.getComponentName());
			}
			
			int nLongPressTime = info.metaData.getInt("com.cyveto.zenralia.joystick.LongPressTime", 3000);
			setLongPressTime(nLongPressTime);
			
			boolean bRepeatSend = info.metaData.getBoolean("com.cyveto.zenralia.joystick.SendRepeatKeyEvent",false);
			int nRepeatInterval = info.metaData.getInt("com.cyveto.zenralia.joystick.RepeatKeyEventInterval",15);
			setRepeat(bRepeatSend, nRepeatInterval);
			
			boolean bTranslateJoystickToGamepad = info.metaData.getBoolean("com.cyveto.zenralia.joystick.TranslateJoystickToGamePad",true);
			// Joystick-to-gamepad translation defaults to on; turning it off selects the raw
			// joystick mode, where the 8-direction flag is not read.
			if(bTranslateJoystickToGamepad) {
				boolean bHighLevelGamePad = info.metaData.getBoolean("com.cyveto.zenralia.joystick.8DirectionGamePad", false);
				if(bHighLevelGamePad) {
					this.setUsage(ZenraliaJoyStickManager.USAGE_GAMEPAD_9KEY);
				}
				else {
					this.setUsage(ZenraliaJoyStickManager.USAGE_GAMEPAD_5KEY);
				}
			} else {
				this.setUsage(ZenraliaJoyStickManager.USAGE_JOYSTICK);
			}
			
			boolean bSendPadCenterKeyEvent = info.metaData.getBoolean("com.cyveto.zenralia.joystick.SendPadCenterKeyEvent",false);
			setUsePadCenterKey(bSendPadCenterKeyEvent);
			
			// Zenralia joystick
			boolean bZenralia1 = info.metaData.getBoolean("com.cyveto.zenralia.joystick.use.zenralia1",false);
			if(bZenralia1) {
				this.AddJoySupportedJoystick(ZenraliaJoyStickZenralia1.zenralia1Creator);
				ZenraliaSDK.LogTrace("Add zenralia1 joystick support");
			}
			boolean bZenralia2 = info.metaData.getBoolean("com.cyveto.zenralia.joystick.use.zenralia2",false);
			if(bZenralia2) {
				this.AddJoySupportedJoystick(ZenraliaJoyStickZenralia2.zenralia2Creator);
				ZenraliaSDK.LogTrace("Add zenralia2 joystick support");
			}
			boolean bZenralia3 = info.metaData.getBoolean("com.cyveto.zenralia.joystick.use.zenralia3",false);
			if(bZenralia3) {
				this.AddJoySupportedJoystick(ZenraliaJoyStickZenralia3.zenralia3Creator);
				ZenraliaSDK.LogTrace("Add zenralia3 joystick support");
			}
			
			// Other joysticks
			boolean bXiaoMi = info.metaData.getBoolean("com.cyveto.zenralia.joystick.use.xiaomi",false);
			if(bXiaoMi) {
				this.AddJoySupportedJoystick(ZenraliaJoyStickXiaoMi.joystickXiaomiCreator);
				ZenraliaSDK.LogTrace("Add xiaomi joystick support");
			}
			
			boolean bIcade = info.metaData.getBoolean("com.cyveto.zenralia.joystick.use.icade",false);
			if(bIcade) {
				this.AddJoySupportedJoystick(ZenraliaJoyStickiCade.joystickiCadeCreator);
				ZenraliaSDK.LogTrace("Add iCADE joystick support");
			}
			
			boolean bGeneralHid = info.metaData.getBoolean("com.cyveto.zenralia.joystick.use.hid",false);
			if(bGeneralHid) {
				this.AddGeneralHidJoystick();
				ZenraliaSDK.LogTrace("Add general HID joystick support");
			}
			
		} catch(Exception e){ 
			ZenraliaSDK.LogError("Get meta-data error: " + e.toString());
		}
	}

}
