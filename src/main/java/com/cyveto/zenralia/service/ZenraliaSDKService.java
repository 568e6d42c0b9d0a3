/*
 * Runs a bound service that finds a USB device or USB accessory matching fixed ID lists, passes
 * its file descriptor to the native library, and reports state to one client through an
 * IServiceResponse callback. A client calls clientResume with JSON options: it stores the
 * callback, connects any matching hardware that has permission (or starts phone sensors when none
 * is found), starts the native sensor and schedules a timer task every 2000 ms. Each tick checks
 * the client heartbeat, follows a firmware upgrade through upload and reboot, handles plug-in and
 * plug-out, and turns changes in the native working state and flag bits into JSON events.
 * clientPause, a failed heartbeat or onDestroy cancel the timer and stop the sensors. A flinger
 * mode skips USB handling and the timer altogether.
 */
package com.cyveto.zenralia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.cyveto.zenralia.sensor.ZenraliaServiceSensorManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenraliaSDKService extends Service {

	public static final String TAG = "VrService";

	/**
	 * Skin names are appended to this path by plain string concatenation, so the trailing slash is
	 * needed.
	 */
	public static final String SkinsDir = "/sdcard/ZenraliaSDK/mjsensor/skins/";

	// Firmware images are taken from this folder only.
	public static final String SDKDir = "/sdcard/ZenraliaSDK/";

	/**
	 * Each entry is a {vendorId, productId} pair, and detectDevice compares both values exactly.
	 */
	static final int[][] SENSORIDS_LIST = {{0x2D29, 0x1001}, {0xAC51, 0x1141}, {0x071B, 0x3205}};
	/**
	 * Each entry is a {manufacturer, model} pair, compared with case-sensitive equals in
	 * detectAccessory.
	 */
	static final String[][] ACCESSORIES_LIST = {{"Google, Inc.", "AccessoryChat"}, {"Cyveto, Inc.", "AccessoryActions"}};

	/**
	 * Bits 24 and 25 of the value from GetFlags. The shift is done in int and widened to long,
	 * giving 16777216 here and 33554432 on the next line.
	 */
	static final long FLAG_HMD_LOW_POWER = (1<<24);
	static final long FLAG_HMD_JOYSTICK = (1<<25);

	/**
	 * Static, so it is shared by every instance of the service; pause() cancels it and sets it to
	 * null, and clientResume creates a new one when it finds it null.
	 */
	private static Timer g_DeviceTimer;
	/**
	 * The whole body of each timer tick runs while holding this lock.
	 */
	private static Object g_DeviceTimerSync = new Object();

	private UsbManager mUsbManager;
	/**
	 * Stays open for as long as the native side uses its file descriptor; while it is non-null,
	 * the timer treats the device as plugged in.
	 */
	private UsbDeviceConnection usbDeviceConnection = null;
	private UsbInterface usbInterface;
	/**
	 * Same role as usbDeviceConnection, but for accessory mode; a non-null value means an
	 * accessory is connected.
	 */
	private ParcelFileDescriptor accessoryFileDescriptor;

	/**
	 * Static so that the static onControllerKeyData can reach it. Each clientResume replaces it,
	 * so only the client that resumed last gets events.
	 */
	private static IServiceResponse clientCallback;

	/**
	 * True between a non-flinger clientResume and the next pause(); a second resume while this is
	 * set pauses first.
	 */
	private boolean isResumed  = false;
	/**
	 * Java-side upgrade phase: startUpgrade sets it, and the timer clears it once native
	 * IsRebooting() or !IsUpgrading() reports the upload's end.
	 */
	private boolean isUpgrading = false;
	/**
	 * Set when the upload finishes and cleared when native IsRebooting() turns false again while a
	 * connection exists; the binder's isUpgrading() returns true while either flag is set.
	 */
	private boolean isRebooting = false;

	/**
	 * Last value seen from native IsWorking(); the timer sends HMDWorking only when the two
	 * differ.
	 */
	private boolean isWorking = false;
	private String clientPackageName;

	private String currentGlassName;
	private String skinListJson = "";
	/**
	 * Last value from GetFlags, compared each tick to find which bits changed; 0 until the first
	 * tick.
	 */
	private long flags = 0;

	/**
	 * Both IDs stay 0 while no USB device is open; getVID and getPID return them as they are.
	 */
	private int currentVID = 0;
	private int currentPID = 0;
	private String currentManufacturer;
	private String currentModel;
	
	/**
	 * Once a flinger resume sets it, every later clientResume takes the flinger path and returns
	 * early, until a flinger clientPause clears it.
	 */
	private boolean bIsFlinger = false;

	private boolean bFromJava = false;
	private boolean bEnableSensorFusion = false;
	private boolean bUseSocket = false;

    static {
        // Loading in the static initializer ensures the native methods below are bound before any
        // instance or static method can call them.
        System.loadLibrary("mojingservice");
    }

	public native void OnNativeCreate();

	public native void OnNativeDestroy();

	/**
	 * The descriptor belongs to usbDeviceConnection; the Java side keeps that connection open
	 * until releaseDevice.
	 */
	public native void ConnectDevice(String path, int fd, int vid, int pid);

	public native void ReleaseDevice();

	public native void ConnectAccessory(int fd, String manufacturer, String model);

	public native void ReleaseAccessory();

	public native void StartSensor(String packageName, boolean enableSensorFusion, boolean bUseSocket);

	public native void StopSensor();

	public native int GetMCUVersion();

	public native int GetBLEVersion();

	public native String GetSN();

	public native void StartUpgrade(byte[] data, int len);

	public native float GetUpgradeProgress();

	public native boolean IsUpgrading();

	public native boolean IsRebooting();

	public native long GetFlags();

	public native boolean IsWorking();

	/**
	 * The static natives need no service instance, so any code can call them without a reference
	 * to the service.
	 */
	public native static void StartMobileSensor(boolean fromJava);

	public native static void StopMobileSensor(boolean fromJava);

	public native static void SendSensorData(float[] data, double timestamp);

	public native static void AddSocketTarget(int port);

	public native static void RemoveSocketTarget(int port);

	public native static void SocketHeartbeat(int port);

	public native boolean TransSkinBuffer(byte[] buffer, int size, int w, int h);

	/**
	 * Wraps msg as {"Name":"HMDMsg","Msg":msg}. Does nothing when no client callback is set; a
	 * RemoteException is printed, not thrown.
	 */
	public void reportMsg(String msg) {
		JSONObject eventJson = new JSONObject();
		try {
			eventJson.put("Name", "HMDMsg");
			eventJson.put("Msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (clientCallback != null){
			try {
				clientCallback.event(eventJson.toString());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the first device in the manager's list whose vendor and product IDs match an entry.
	 * The first match decides the result: when the app has no permission for it, null is returned
	 * at once and later devices are not checked.
	 */
	private UsbDevice detectDevice() {
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			for (int[] sensorIds : SENSORIDS_LIST) {
				if (device.getVendorId() == sensorIds[0] && device.getProductId() == sensorIds[1]) {
					if (mUsbManager.hasPermission(device)) {
						return device;
					} else {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Works the same way for accessories: the first accessory whose manufacturer and model match
	 * decides the result, and that accessory is returned only when permission is granted.
	 * getAccessoryList may return null, which is treated as no accessory.
	 */
	private UsbAccessory detectAccessory() {
		UsbAccessory[] accessoryList = mUsbManager.getAccessoryList();
		if (accessoryList != null) {
			for (UsbAccessory device : accessoryList) {
				for (String[] accessory : ACCESSORIES_LIST) {
					if (device.getManufacturer().equals(accessory[0]) && device.getModel().equals(accessory[1])) {
						if (mUsbManager.hasPermission(device)) {
							return device;
						} else {
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing if a connection is already open or device is null. If openDevice fails, the IDs
	 * stay 0 and the native side is not called.
	 */
	private void connectDevice(UsbDevice device) {
		if (usbDeviceConnection == null && device != null) {
			usbDeviceConnection = mUsbManager.openDevice(device);
			if (usbDeviceConnection != null) {
				currentVID = device.getVendorId();
				currentPID = device.getProductId();
				ConnectDevice(device.getDeviceName(), usbDeviceConnection.getFileDescriptor(), currentVID, currentPID);
			}
		}
	}

	/**
	 * The native side is released before the connection is closed, so it is told to stop before
	 * the descriptor it was given goes away. The IDs are reset so getVID and getPID read 0
	 * afterwards.
	 */
	private void releaseDevice() {
		if (usbDeviceConnection != null) {
			currentVID = 0;
			currentPID = 0;
			ReleaseDevice();
			usbDeviceConnection.close();
			usbDeviceConnection = null;
		}
	}

	/**
	 * Unlike connectDevice, this has no null check on accessory, so callers pass only a non-null
	 * result from detectAccessory.
	 */
	private void connectAccessory(UsbAccessory accessory) {
		if (accessoryFileDescriptor == null) {
			accessoryFileDescriptor = mUsbManager.openAccessory(accessory);
			if (accessoryFileDescriptor != null) {
				currentManufacturer = accessory.getManufacturer();
				currentModel = accessory.getModel();
				ConnectAccessory(accessoryFileDescriptor.getFd(), currentManufacturer, currentModel);
			}
		}
	}

	/**
	 * Same order as releaseDevice: native release first, then close the descriptor. A close
	 * failure is printed, and the field is still cleared so a later connect can run.
	 */
	private void releaseAccessory() {
		if (accessoryFileDescriptor != null) {
			currentManufacturer = "";
			currentModel = "";
			ReleaseAccessory();
			try {
				accessoryFileDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			accessoryFileDescriptor = null;
		}
	}

	/**
	 * Sends a {"Name":"HeartBeat"} event. A thrown exception of any kind marks the client as dead:
	 * pause() cancels the timer and false is returned, so the tick stops. With no callback set, it
	 * returns true.
	 */
	private boolean clientCheckHeartBeat() {
		JSONObject eventJson = new JSONObject();
		try {
			eventJson.put("Name", "HeartBeat");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Catches Exception rather than only RemoteException, so any failure in the call also
		// counts as a dead client.
		try{
			if (clientCallback != null) {
				clientCallback.event(eventJson.toString());
			}
		}
		catch (Exception e){
			Log.d(TAG, "Client dead.");
			pause();
			return false;
		}

		return true;

	}

	// Stops the device timer and the sensors.
	private void pause() {
		// Safe to call again after a pause: a null timer is skipped and the sensor stop calls are
		// simply repeated.
		Log.d(TAG, "Service paused");
		if (g_DeviceTimer != null) {
			g_DeviceTimer.cancel();
			g_DeviceTimer = null;
		}

		isWorking = false;
		isResumed = false;
	
		// Phone sensors are stopped only when no USB device connection is open; an open accessory
		// descriptor does not prevent this stop.
		if (usbDeviceConnection == null){
			Log.d(TAG, "StopMobileSensor...");
			StopMobileSensor(bFromJava);
		}
		StopSensor();
	}

	/**
	 * Builds {"ClassName":"SkinList","FileList":[names]} from the skins folder and stores it for
	 * getSkinList. On a JSON error, the previous value is kept.
	 */
	private void listSkins() {
		File file = new File(SkinsDir);
		String[] fileName = file.list();

		Log.d(TAG, "List skin file: ");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ClassName", "SkinList");
			JSONArray jsonArray = new JSONArray();
			for (String name : fileName) {
				jsonArray.put(name);
				Log.d(TAG, name);
			}
			jsonObject.put("FileList", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		skinListJson = jsonObject.toString();
		Log.d(TAG, "Skin list json: " + skinListJson);
	}

	// A path that a client names is taken only inside the given folder.
	private static boolean isInside(File file, String dir) {
		try {
			// Both paths are made canonical, so ".." and links are resolved before comparing. The
			// added separator means the folder itself and a sibling such as "/sdcard/ZenraliaSDKx"
			// do not match; for example "/sdcard/ZenraliaSDK/../a.bin" becomes "/sdcard/a.bin" and
			// fails. An IOException counts as outside.
			return file.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// handle with controller
	private static List<DeviceInfo> controllerList = new CopyOnWriteArrayList<DeviceInfo>();

	/**
	 * Looks up the controller by id, keeping the last match in the list. An unknown id is added as
	 * a connected entry named "AirMouse". The keycode goes to the client only when it differs from
	 * the stored one, so repeated key data produces no duplicate callbacks.
	 */
	public static void onControllerKeyData(int id, int keycode) {
		DeviceInfo controller = null;
		for (DeviceInfo dinfo : controllerList) {
			if (dinfo.id == id) {
				controller = dinfo;
			}
		}
		if (controller == null) {
			controller = new DeviceInfo(id, "AirMouse", 1);
			controllerList.add(controller);
			Log.d(TAG, "New controller added: " + controller.toString());
		}

		if (controller.keycode != keycode) {
			controller.keycode = keycode;

			try {
				if (clientCallback != null) {
					// ByteBuffer writes big-endian by default, so keycode 258 is sent as the bytes
					// 00 00 01 02.
					ByteBuffer bb = ByteBuffer.allocate(4);
					bb.putInt(keycode);
					clientCallback.onControllerData(id, bb.array());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

    @Override
    public void onCreate() {
    	super.onCreate();

		// Must be set before any binder call, since detectDevice and detectAccessory use it.
		mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        OnNativeCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the base Service return value.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// The timer is stopped first, so a tick cannot reconnect hardware while it is being
    	// released; the native side is torn down only after both connections are released.
    	if (isResumed) {
    		pause();
    	}
    	releaseDevice();
    	releaseAccessory();
        OnNativeDestroy();
    	super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * A single stub serves every bound client, so they share the service fields above.
     */
    ZenraliaSDKAIDLService.Stub mBinder = new ZenraliaSDKAIDLService.Stub() {

		// Reads PackageName, EnableSensorFusion, SensorDataFromJava, UseSocket and IsFlinger from
		// the JSON params; missing booleans default to false. If params is not valid JSON, parsing
		// stops at the exception, and fields not yet assigned keep their values from the previous
		// resume.
		public void clientResume(String params, IServiceResponse callback) throws RemoteException {

			// 设置服务的回调介口
			clientCallback = callback;
			boolean isFlinger = false;

			try {
				
				JSONObject paramsObj = new JSONObject(params);
				
				if (paramsObj.has("PackageName")){
                	clientPackageName = paramsObj.getString("PackageName");
				}
                Log.d(TAG, "clientResume executed: " + clientPackageName);
                
                if (paramsObj.has("EnableSensorFusion")){
                	bEnableSensorFusion = paramsObj.getBoolean("EnableSensorFusion");
                }else{
                	bEnableSensorFusion = false;
                }
                if(bEnableSensorFusion){
                	Log.d(TAG, "clientResume enable sensor fusion");
                }else{
                	Log.d(TAG, "clientResume disable sensor fusion");
                }
                

        		if (paramsObj.has("SensorDataFromJava")){
        			bFromJava = paramsObj.getBoolean("SensorDataFromJava");
        		}else{
            		bFromJava = false;
            	}
        		ZenraliaServiceSensorManager.getInstance().SetUseJavaSensor(bFromJava);
        		
        		if (paramsObj.has("UseSocket")){
        			bUseSocket = paramsObj.getBoolean("UseSocket");
        		}else{
        			bUseSocket = false;
            	}
        		if(bUseSocket){
        			Log.d(TAG, "clientResume use socket");
        		}else{
        			Log.d(TAG, "clientResume use mmap");
        		}
        		
        		if (paramsObj.has("IsFlinger")){
        			isFlinger = paramsObj.getBoolean("IsFlinger");
        		}else{
        			isFlinger = false;
            	}
        		if(isFlinger){
        			Log.d(TAG, "resume by flinger");
        		}
        		
        		
            } catch (JSONException e) {
                e.printStackTrace();
            }
			
			// start sensor directly when use flinger
			if (!bIsFlinger && isFlinger) {
				StartMobileSensor(bFromJava);
				bIsFlinger = isFlinger;
			}
			
			// In flinger mode, the USB scan and the timer are both skipped. The client always
			// hears that no tracker is present (State false), and GlassName tells which sensor
			// source is in use.
			if (bIsFlinger) {
				try {
					StartSensor(clientPackageName, bEnableSensorFusion, bUseSocket);
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("GlassName", bFromJava?"FromJAVA":"FromNative");
					callback.sensorSuccess(jsonObj.toString());

					JSONObject eventJson = new JSONObject();
					eventJson.put("Name", "HMDTracker");
					eventJson.put("State", false);
					clientCallback.event(eventJson.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
            
        	// A repeated resume without a pause first cancels the old timer and sensors, so two
        	// timer tasks never run at once.
        	if (isResumed) {
        		Log.d(TAG, "Service resume: not paused last time.");
                pause();
        	}
        	isResumed = true;

			// While the native side reports an upgrade, the open connections are left untouched
			// and no sensor is started. The timer is still scheduled so it can follow the upgrade.
			if (!IsUpgrading()) {
	        	// Detect whether hmd exists.
	        	releaseDevice();
	        	releaseAccessory();
	        	// A device and an accessory can both be connected. When both are found,
	        	// currentGlassName ends up as the accessory's "manufacturer:model"; otherwise it
	        	// is the device's "vendorId:productId" in decimal.
	        	UsbDevice device = detectDevice();
	        	if (device != null) {
                    Log.d(TAG, "Resume VID: " + device.getVendorId() + ", PID: " + device.getProductId() + ", Path: " + device.getDeviceName());
                    connectDevice(device);
                    currentGlassName = "" + device.getVendorId() + ":" + device.getProductId();
	        	}
	        	UsbAccessory accessory = detectAccessory();
	        	if (accessory != null) {
                    Log.d(TAG, "Resume Manufacturer: " + accessory.getManufacturer() + ", Model: " + accessory.getModel());
                    connectAccessory(accessory);
                    currentGlassName = "" + accessory.getManufacturer() + ":" + accessory.getModel();
	        	}

	        	JSONObject jsonObj = new JSONObject();
	
	            // Start hmd.
	            if (device == null && accessory == null) {
	            	Log.d(TAG, "HMDTracker not exists.");
	                // Enable phone sensor.
	            	Log.d(TAG, "StartMobileSensor...");
	            	StartMobileSensor(bFromJava);
	            	StartSensor(clientPackageName, bEnableSensorFusion, bUseSocket);

	            	try {
	            		jsonObj.put("GlassName", bFromJava?"FromJAVA":"FromNative");
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            	}
	            	callback.sensorSuccess(jsonObj.toString());

	            	// 发出事件
	            	JSONObject eventJson = new JSONObject();
	            	try {
	            		eventJson.put("Name", "HMDTracker");
	            		eventJson.put("State", false);
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            	}
	            	clientCallback.event(eventJson.toString());
	            } else {
	            	StartSensor(clientPackageName, bEnableSensorFusion, bUseSocket);

					// Calls the binder's isUpgrading(), which reads the Java flags rather than the
					// native state, so sensorSuccess is held back during an upload or reboot that
					// this service started.
					if (!isUpgrading()) {
						// 触发回调，获得 眼镜名称
						try {
							jsonObj.put("GlassName", currentGlassName);
							jsonObj.put("PackageName", clientPackageName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						callback.sensorSuccess(jsonObj.toString());
					}

	            	JSONObject eventJson = new JSONObject();
	            	try {
	            		eventJson.put("Name", "HMDTracker");
	            		eventJson.put("State", true);
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            	}
	            	clientCallback.event(eventJson.toString());
	            }
			} else {
				Log.w(TAG, "Upgrading. Don't start sensor.");
			}

			if (g_DeviceTimer == null) {
				g_DeviceTimer = new Timer();
			}
            // Resume TimerTask
            g_DeviceTimer.schedule(new TimerTask() {

				@Override
                public void run() {
    				synchronized (g_DeviceTimerSync) {
    					// Re-checked under the lock because pause() may have cancelled and cleared
    					// the timer after this run was already queued.
    					if (g_DeviceTimer != null) {
	    					// if no heartbeat, cancel the timer
	    					if(!clientCheckHeartBeat()){
	    						return;
	    					}

	                    	// Upgrading
	                    	if (isUpgrading) {
	                    		// Native IsRebooting() becoming true means the upload has finished
	                    		// and the device is restarting. The phase moves from upgrading to
	                    		// rebooting, and HMDUpload is sent.
	                    		if (IsRebooting()) {
	                    			Log.d(TAG, "Upload complete.");
	                    			// Upload complete.
	                    			isUpgrading = false;
	                    			isRebooting = true;
	                    			try {
	                    				JSONObject eventJson = new JSONObject();
	                        			try {
	                        				eventJson.put("Name", "HMDUpload");
	                        			} catch (JSONException e) {
	                        				e.printStackTrace();
	                        			}
	                        			if (clientCallback != null) {
	                        				clientCallback.event(eventJson.toString());
	                        			}
	                    			} catch (RemoteException e) {
	                    				e.printStackTrace();
	                    			}
	                    		} else if (!IsUpgrading()) {
	                    			Log.d(TAG, "Upgrade failed.");
	                    			// Upgrade failed.
	                    			isUpgrading = false;
	                        		isRebooting = false;

	                        		if (usbDeviceConnection != null || accessoryFileDescriptor != null) {
	                                	StartSensor(clientPackageName, bEnableSensorFusion, bUseSocket);
	                        		}

	                        		try {
	                        			JSONObject eventJson = new JSONObject();
	                        			try {
	                        				eventJson.put("Name", "HMDUpgrade");
	                        				eventJson.put("Result", false);
	                        			} catch (JSONException e) {
	                        				e.printStackTrace();
	                        			}
	                        			if (clientCallback != null) {
	                        				clientCallback.event(eventJson.toString());
	                        			}
	                    			} catch (RemoteException e) {
	                    				e.printStackTrace();
	                    			}
	                    		}
	                    	}

	                		// Check whether hmd plug in or plug out.
		                	UsbDevice device = detectDevice();
		                	UsbAccessory accessory = detectAccessory();

		                	// Plug out
		                	if ((usbDeviceConnection != null && device == null) || (accessoryFileDescriptor != null && accessory == null)) {
			                    try {
		                        	Log.d(TAG, "HMD plug out");
		                        	if (clientCallback != null) {
		                        		clientCallback.sensorStopped();
		                        	}
									StopSensor();
									if (usbDeviceConnection != null){
										releaseDevice();
									}
									if (accessoryFileDescriptor != null){
										releaseAccessory();
									}
									
			                    	JSONObject eventJson = new JSONObject();
			                    	try {
			                    		eventJson.put("Name", "HMDTracker");
			                    		eventJson.put("State", false);
			                    	} catch (JSONException e) {
			                    		e.printStackTrace();
			                    	}
			                        if (clientCallback != null) {
			                        	clientCallback.event(eventJson.toString());
			                        }
			                    } catch (RemoteException e) {
			                        e.printStackTrace();
			                    }
		                	} else if ((usbDeviceConnection == null && device != null) || (accessoryFileDescriptor == null && accessory != null)) {
		                		// Plug in
			                    try {
			                    	// When both appear in the same tick, the device is taken ahead
			                    	// of the accessory.
			                    	if (device != null) { // Glass
			                    		Log.d(TAG, "HMD plug in VID: " + device.getVendorId() + ", PID: " + device.getProductId() + ", Path: " + device.getDeviceName());
			                    		connectDevice(device);
			                            currentGlassName = "" + device.getVendorId() + ":" + device.getProductId();
			                    	} else if (accessory != null) { // Accessory
			                    		Log.d(TAG, "HMD plug in Manufacturer: " + accessory.getManufacturer() + ", Model: " + accessory.getModel());
			                    		connectAccessory(accessory);
			                            currentGlassName = "" + accessory.getManufacturer() + ":" + accessory.getModel();
			                    	}
				                    // openDevice or openAccessory can fail and leave both handles
				                    // null; the sensor is started only when a connection really
				                    // exists.
				                    if (usbDeviceConnection != null || accessoryFileDescriptor != null) {
			                        	StartSensor(clientPackageName, bEnableSensorFusion, bUseSocket);
				                    }

				                    JSONObject eventJson = new JSONObject();
			                    	try {
			                    		eventJson.put("Name", "HMDTracker");
			                    		eventJson.put("State", true);
			                    	} catch (JSONException e) {
			                    		e.printStackTrace();
			                    	}
			                        if (clientCallback != null) {
			                        	clientCallback.event(eventJson.toString());
			                        }

			                        // During a reboot the connection comes back through this
			                        // branch but sensorStarted is held back; the reboot-complete
			                        // check below sends it once native IsRebooting() turns false.
			                        if (!isUpgrading()) {
			                        	// 触发回调，获得 眼镜名称
			                        	JSONObject jsonObj = new JSONObject();
			                        	try {
			                        		jsonObj.put("GlassName", currentGlassName);
			                        		jsonObj.put("PackageName", clientPackageName);
			                        	} catch (JSONException e) {
			                        		e.printStackTrace();
			                        	}
			                        	if (clientCallback != null) {
			                        		clientCallback.sensorStarted(jsonObj.toString());
			                        	}
			                        }
			                    } catch (RemoteException e) {
			                        e.printStackTrace();
			                    }
		                	}

		                	// Check upgrade complete.
		                	if ((usbDeviceConnection != null || accessoryFileDescriptor != null) && isRebooting) {
		                    	if (!IsRebooting()) {
		                    		Log.d(TAG, "Reboot complete.");
		                    		isRebooting = false;
		                        	StartSensor(clientPackageName, bEnableSensorFusion, bUseSocket);

		    						try {
		    							// 触发回调，获得 眼镜名称
		    							JSONObject jsonObj = new JSONObject();
		    							try {
		    								jsonObj.put("GlassName", currentGlassName);
		    								jsonObj.put("PackageName", clientPackageName);
		    							} catch (JSONException e) {
		    								e.printStackTrace();
		    							}
		    							if (clientCallback != null) {
		    								clientCallback.sensorStarted(jsonObj.toString());
		    							}

		                    			JSONObject eventJson = new JSONObject();
		                    			try {
		                    				eventJson.put("Name", "HMDUpgrade");
		                    				eventJson.put("Result", true);
		                    			} catch (JSONException e) {
		                    				e.printStackTrace();
		                    			}
		                    			if (clientCallback != null) {
		                    				clientCallback.event(eventJson.toString());
		                    			}
		                			} catch (RemoteException e) {
		                				e.printStackTrace();
		                			}
		                    	}
		                    }

		                	// Check device working.
		                	if (isWorking != IsWorking()) {
		                		isWorking = !isWorking;
			                    try {
			                    	JSONObject eventJson = new JSONObject();
			                    	try {
			                    		eventJson.put("Name", "HMDWorking");
			                    		eventJson.put("State", isWorking);
			                    	} catch (JSONException e) {
			                    		e.printStackTrace();
			                    	}
			                        if (clientCallback != null) {
			                        	clientCallback.event(eventJson.toString());
			                        }
			                    } catch (RemoteException e) {
			                        e.printStackTrace();
			                    }
		                	}

		                	long newFlags = GetFlags();
		                	if (flags != newFlags) {
		                		// XOR keeps only the bits that changed. For example, flags 0 and
		                		// newFlags 1<<24 give xorFlags with only bit 24 set, so one
		                		// HMDLowPower event with State true is sent and no HMDJoystick
		                		// event.
		                		long xorFlags = newFlags ^ flags;
		                		if ((xorFlags & FLAG_HMD_LOW_POWER) != 0) {
		                			try {
		                				JSONObject eventJson = new JSONObject();
		                				try {
		                					eventJson.put("Name", "HMDLowPower");
		                					eventJson.put("State", (newFlags & FLAG_HMD_LOW_POWER) != 0);
		                				} catch (JSONException e) {
		                					e.printStackTrace();
		                				}
		                				if (clientCallback != null) {
		                					clientCallback.event(eventJson.toString());
		                				}
		                			} catch (RemoteException e) {
		                				e.printStackTrace();
		                			}
		                		}
		                		if ((xorFlags & FLAG_HMD_JOYSTICK) != 0) {
		                			try {
		                				JSONObject eventJson = new JSONObject();
		                				try {
		                					eventJson.put("Name", "HMDJoystick");
		                					eventJson.put("State", (newFlags & FLAG_HMD_JOYSTICK) != 0);
		                				} catch (JSONException e) {
		                					e.printStackTrace();
		                				}
		                				if (clientCallback != null) {
		                					clientCallback.event(eventJson.toString());
		                				}
		                			} catch (RemoteException e) {
		                				e.printStackTrace();
		                			}
		                		}

		                		// Updated after both checks, so each changed bit is reported once
		                		// per change.
		                		flags = newFlags;
		                	}
    					}
    				}
                }
            }, 0, 2000);
		}

		// PackageName is read with getString, so params without it throw a JSONException that is
		// caught, and nothing is paused.
		public void clientPause(String params) throws RemoteException {
			// Only the client whose package was resumed may pause the service.
			boolean isFlinger = false;
			try {
				JSONObject paramsObj = new JSONObject(params);

				if (paramsObj.has("IsFlinger")){
					isFlinger = paramsObj.getBoolean("IsFlinger");
				}

				if(isFlinger){
					Log.d(TAG, "pause by flinger");
				}

				Log.d(TAG, "clientPause executed: " + paramsObj.getString("PackageName"));

				// A full pause happens only outside flinger mode. In flinger mode, only a pause
				// marked IsFlinger stops the phone sensor and leaves the mode; a plain pause does
				// nothing.
				if (paramsObj.getString("PackageName").equals(clientPackageName)) {
					if (!bIsFlinger) {
						pause();
					} else if (isFlinger) {
						StopMobileSensor(bFromJava);
						StopSensor();
						bIsFlinger = false;
					}
				} else {
					Log.d(TAG, "client packageName is not same!!!");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Both read 0 when no USB device is open.
		public int getVID() throws RemoteException {
			return currentVID;
		}

		public int getPID() throws RemoteException {
			return currentPID;
		}

		public int getMCUVersion() throws RemoteException {
			return GetMCUVersion();
		}

		public int getBLEVersion() throws RemoteException {
			return GetBLEVersion();
		}

		public String getSN() throws RemoteException {
			return GetSN();
		}

		// Rejects the request while an upload or reboot is in progress, or when the path is not
		// inside SDKDir. The whole file is read into memory before the native upgrade starts, and
		// the flags are set only after StartUpgrade, so a failed read leaves the state unchanged.
		public boolean startUpgrade(String path) throws RemoteException {
			if (!isUpgrading()) {
				File file = new File(path);
				if (!isInside(file, SDKDir)) {
					return false;
				}
				// A missing file has length 0, and opening it then throws, so the method returns
				// false.
				byte[] buffer = new byte[(int) file.length()];
				try (FileInputStream fileInputStream = new FileInputStream(file)) {
					new DataInputStream(fileInputStream).readFully(buffer);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				StartUpgrade(buffer, (int) file.length());
				isUpgrading = true;
				isRebooting = false;
				
				return true;
			} else {
				return false;
			}
		}

		public float getUpgradeProgress() throws RemoteException {
			return GetUpgradeProgress();
		}

		public boolean isUpgrading() throws RemoteException {
			// Covers both phases: the upload and the reboot that follows it.
			return isUpgrading || isRebooting;
		}

		public String getSkinList() throws RemoteException {
			// Returns whatever listSkins last stored, and an empty string before then.
			return skinListJson;
		}

		// Returns the number of pixel bytes passed to the native side, or -1 when the name leads
		// outside SkinsDir, the file cannot be decoded, or TransSkinBuffer fails.
		public int loadOneSkin(String skinName) throws RemoteException {
			String pathName = SkinsDir + skinName;
			if (!isInside(new File(pathName), SkinsDir)) {
				return -1;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(pathName);
			if (bitmap == null) {
				return -1;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			// Equals row bytes times height; a 100x50 ARGB_8888 bitmap at 4 bytes per pixel gives
			// 20000 bytes.
			int nByteCount = bitmap.getByteCount();
			byte[] buffer = new byte[nByteCount];
			ByteBuffer buf = ByteBuffer.wrap(buffer, 0, buffer.length);
			bitmap.copyPixelsToBuffer(buf);

			if (TransSkinBuffer(buffer, buffer.length, w, h)) {
				return buffer.length;
			} else {
				return -1;
			}
		}

		// Returns {"ClassName":"DeviceList","DeviceList":[{"ID","DeviceName","Connect"}...]} from
		// the shared controller list; the list is empty until onControllerKeyData adds entries.
		public String getControllerList() throws RemoteException {
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonDeviceList = new JSONArray();
			try {
				for (DeviceInfo dinfo : controllerList) {
					JSONObject jsonDevice = new JSONObject();
					jsonDevice.put("ID", dinfo.id);
					jsonDevice.put("DeviceName", dinfo.name);
					jsonDevice.put("Connect", dinfo.connect);
					jsonDeviceList.put(jsonDevice);
				}
				jsonObj.put("ClassName", "DeviceList");
				jsonObj.put("DeviceList", jsonDeviceList);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return jsonObj.toString();
		}

		// Marks only the first entry with this id and notifies the client. The result is true
		// whether or not the id was found.
		public boolean connectController(int id) throws RemoteException {
			for (DeviceInfo dinfo : controllerList) {
				if (dinfo.id == id) {
					dinfo.connect = 1;
					if (clientCallback != null) {
						clientCallback.onControllerConnect(dinfo.id);
					}
					break;
				}
			}
			return true;
		}

		// Mirrors connectController: clears the first matching entry and returns true even for an
		// unknown id.
		public boolean disconnectController(int id) throws RemoteException {
			for (DeviceInfo dinfo : controllerList) {
				if (dinfo.id == id) {
					dinfo.connect = 0;
					if (clientCallback != null) {
						clientCallback.onControllerDisconnect(dinfo.id);
					}
					break;
				}
			}
			return true;
		}

		// An unknown id reads as not connected.
		public boolean isControllerConnected(int id) throws RemoteException {
			for (DeviceInfo dinfo : controllerList) {
				if (dinfo.id == id) {
					return dinfo.connect != 0;
				}
			}
			return false;
		}

		public boolean getHMDJoystickState() throws RemoteException {
			// Reads the flags cached by the timer, so the value can be up to one tick old and is
			// false before the first tick.
			return (flags & FLAG_HMD_JOYSTICK) != 0;
		}

		public boolean getHMDLowPowerState() throws RemoteException{
			return (flags & FLAG_HMD_LOW_POWER) != 0;
		}
		
		// socket targets
		public void addSocketTarget(int port) throws RemoteException {
			// The port is passed straight to the native side without any check here.
			AddSocketTarget(port);
		}
		public void removeSocketTarget(int port) throws RemoteException {
			RemoveSocketTarget(port);
		}
		public void socketHeartbeat(int port) throws RemoteException {
			SocketHeartbeat(port);
		}
	};
}
