/*
 * Sets up controller input outside VR mode: Connect(Activity, String) runs once per connection
 * under objSyncIsConnect, storing the activity, calling ParseMetaData, loading the config file,
 * configuring every device factory in mFactoryList and then binding the callback. AddProtocal and
 * RemoveProtocal map "Protocol_Bluetooth" and "Protocol_Bluetooth_BLE" to their factory
 * singletons, and the first AddProtocal call also decides whether the over-net controller factory
 * is added. ReloadConfig reloads key maps only while connected.
 */
package com.cyveto.zenralia.input;

import android.app.Activity;

import com.cyveto.zenralia.ZenraliaSDK;
import com.cyveto.zenralia.input.base.ZenraliaInputConfig;
import com.cyveto.zenralia.input.base.ZenraliaInputDeviceFactory;
import com.cyveto.zenralia.input.bluetooth.ZenraliaBluetoothFactoryBLE;
import com.cyveto.zenralia.input.bluetooth.ZenraliaBluetoothFactoryNew;
import com.cyveto.zenralia.input.overnet.ZenraliaInputDeviceFactoryOverNet;

//非VR操作初始化的输入管理器
public class ZenraliaInputManagerForNormal extends ZenraliaInputManagerBaseClass {

	/**
	 * Has no state of its own; everything it uses comes from ZenraliaInputManagerBaseClass.
	 */
	public ZenraliaInputManagerForNormal() {

	}

	@Override
	protected boolean Connect(Activity activiy) {
		// Connect() runs only when setCallback accepts the activity; otherwise nothing is started
		// and false is returned.
		if (this.setCallback(activiy)) {
			this.Connect();
			return true;
		} else {
			return false;
		}
	}
@Override
	public void AddProtocal(String strProtocol) {
		if ("Protocol_Bluetooth".equals(strProtocol)) {
			this.AddDeviceFactory(ZenraliaBluetoothFactoryNew
					.getZenraliaBluetoothFactory());
		} else if ("Protocol_Bluetooth_BLE".equals(strProtocol)) {
			this.AddDeviceFactory(ZenraliaBluetoothFactoryBLE
					.getZenraliaBluetoothFactory());
			ZenraliaSDK.LogTrace("ZenraliaInputManagerForNormal add protocal:"
					+ strProtocol);
		}
		// The DayDream check runs on the first call only, and its result stays in
		// IsUseSDKMotionController for all later calls.
		if (this.IsFirstRun) {
			this.IsFirstRun = false;
			if (!ZenraliaSDK.IsUseForDayDream()) {
				this.IsUseSDKMotionController = true;
			} else {
				// Under DayDream the over-net controller is used only inside the machine and only
				// when the host app package is "com.cyveto.mj".
				if (ZenraliaSDK.IsInMachine()
						&& "com.cyveto.mj".equals(ZenraliaSDK
					.getAppPackageName(this.mActivity))) {
					this.IsUseSDKMotionController = true;
				}
			}
		}
		// Checked on every call, so the over-net factory is passed to AddDeviceFactory each time a
		// protocol is added, even when the string matches neither branch above.
		if (this.IsUseSDKMotionController) {
				this.AddDeviceFactory(ZenraliaInputDeviceFactoryOverNet
						.getZenraliaBluetoothFactory());
			}
	}

	@Override
	public void RemoveProtocal(String strProtocol) {

		if ("Protocol_Bluetooth".equals(strProtocol)) {
			this.RemoveDeviceFactory(ZenraliaBluetoothFactoryNew
					.getZenraliaBluetoothFactory());
		} else if ("Protocol_Bluetooth_BLE".equals(strProtocol)) {
			this.RemoveDeviceFactory(ZenraliaBluetoothFactoryBLE
					.getZenraliaBluetoothFactory());
			ZenraliaSDK.LogTrace("ZenraliaInputManagerForNormal remove protocal:"
					+ strProtocol);
		}
	}

	@Override
	public void Connect(Activity activity, String configFileName) {
		synchronized (objSyncIsConnect) {
			ZenraliaSDK
					.LogTrace("MojingInputManagerForNormal::Connect>>>>>>>>>>>");
			if (mbIsConnect) {
				ZenraliaSDK
						.LogTrace("ZenraliaInputManagerForNormal::Connect call connect again without calling disconnect<<<<<<<<<");
				return;
			}
			// Set before the enable check, so a disabled manager still counts as connected: later
			// Connect calls return early and ReloadConfig still reloads maps.
			mbIsConnect = true;

			this.mInitActivity = activity;
			ParseMetaData(activity);
			if (false == isEnableInputManager) {
				return;
			}

			String configFile = "";
			super.loadConfigFile(configFileName, 1);

			// Factories are configured after the config file is loaded and before the callback is
			// bound.
			for (ZenraliaInputDeviceFactory factory : this.mFactoryList) {
				factory.ConfigFactory();
			}
			this.Connect(activity);
			ZenraliaSDK
					.LogTrace("ZenraliaInputManagerForNormal::Connect activity: "
							+ activity.getComponentName());
			ZenraliaSDK
					.LogTrace("MojingInputManagerForNormal::Connect<<<<<<<<<<");
		}
	}

	@Override
	protected boolean ReloadConfig(String configFileName) {
		synchronized (objSyncIsConnect) {
			if (mbIsConnect) {
				ZenraliaInputConfig config = ZenraliaInputConfig.getZenraliaInputConfig();
				config.LoadMap(configFileName, 1);
				// The user config file, when set and non-empty, is loaded after the named file
				// into the same config object.
				if (this.mUserConfigFile != null
						&& !this.mUserConfigFile.isEmpty()) {
					config.LoadMap(this.mUserConfigFile, 1);
				}
			}
		}
		// Returns true whether or not a reload happened.
		return true;
	}

}
