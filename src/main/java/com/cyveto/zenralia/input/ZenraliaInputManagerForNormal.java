/*
 * Chooses input device factories by protocol name and runs the connect sequence for this input
 * manager. AddProtocal and RemoveProtocal map the two Bluetooth protocol strings to their factory
 * singletons. Connect(Activity, String) holds objSyncIsConnect while it returns early if already
 * connected, records the activity, reads its metadata, loads the config file, configures each
 * factory in mFactoryList and finally binds the callback. ReloadConfig reloads the key maps under
 * the same lock.
 */
package com.cyveto.zenralia.input;

import android.app.Activity;

import com.cyveto.zenralia.ZenraliaSDK;
import com.cyveto.zenralia.input.base.ZenraliaInputConfig;
import com.cyveto.zenralia.input.base.ZenraliaInputDeviceFactory;
import com.cyveto.zenralia.input.bluetooth.ZenraliaBluetoothFactoryBLE;
import com.cyveto.zenralia.input.bluetooth.ZenraliaBluetoothFactoryNew;
import com.cyveto.zenralia.input.overnet.ZenraliaInputDeviceFactoryOverNet;

import java.util.Iterator;

public class ZenraliaInputManagerForNormal extends ZenraliaInputManagerBaseClass
{
	/**
	 * Returns whether the activity was accepted as the callback; the result of the no-argument
	 * Connect() is not passed back.
	 */
	@Override
	protected boolean Connect(Activity activity)
	{
		// Connect() runs only when the activity implements ZenraliaJoyStickCallback; otherwise this
		// returns false and nothing is started.
		boolean t = setCallback(activity);
		if (t)
		{
			Connect();
		}
		return t;
	}

	/**
	 * Any string other than the two Bluetooth protocol names adds no factory.
	 */
	@Override
	public void AddProtocal(String strProtocol)
	{
		if ("Protocol_Bluetooth".equals(strProtocol))
		{
			AddDeviceFactory( ZenraliaBluetoothFactoryNew.getZenraliaBluetoothFactory());
		}
		else if ("Protocol_Bluetooth_BLE".equals(strProtocol))
		{
			AddDeviceFactory( ZenraliaBluetoothFactoryBLE.getZenraliaBluetoothFactory());
			ZenraliaSDK.LogTrace("ZenraliaInputManagerForNormal add protocal:" + strProtocol);
		}
		boolean isUseOvernet = false; // 本地默认不使用远程服务，这里先写死！
		if (isUseOvernet)
		{
			AddDeviceFactory(ZenraliaInputDeviceFactoryOverNet.getZenraliaBluetoothFactory());
		}
		return;
	};

	/**
	 * Mirrors AddProtocal; unknown protocol strings are ignored.
	 */
	@Override
	public void RemoveProtocal(String strProtocol)
	{
		if ("Protocol_Bluetooth".equals(strProtocol))
		{
			RemoveDeviceFactory( ZenraliaBluetoothFactoryNew.getZenraliaBluetoothFactory());
		}
		else if ("Protocol_Bluetooth_BLE".equals(strProtocol))
		{
			RemoveDeviceFactory( ZenraliaBluetoothFactoryBLE.getZenraliaBluetoothFactory());
			ZenraliaSDK.LogTrace("ZenraliaInputManagerForNormal remove protocal:"+strProtocol);
		}
		return;
	};
	@Override
	public void Connect(Activity activity, String configFileName)
	{
		synchronized (objSyncIsConnect)
		{
			String strConfigFileName = "";
			ZenraliaSDK.LogTrace("MojingInputManagerForNormal::Connect>>>>>>>>>>>");
			// The flag is set before the enable check below, so even when the input manager is
			// disabled a later call still returns here early.
			if (mbIsConnect)
			{
				ZenraliaSDK.LogTrace("ZenraliaInputManagerForNormal::Connect call connect again without calling disconnect<<<<<<<<<");
				return;
			}
			mbIsConnect = true;

			mInitActivity = activity;
			ParseMetaData(activity);
			if (false == isEnableInputManager)
			{
				return;
			}

			// The config file is loaded before the factories are configured and before the
			// callback is bound.
			super.loadConfigFile(configFileName,1);
			//foreach Factory
			Iterator itFactory = mFactoryList.iterator();
			while (itFactory.hasNext())
			{
				ZenraliaInputDeviceFactory factory = null;
				factory = (ZenraliaInputDeviceFactory) itFactory.next();
				factory.ConfigFactory();
			}

			// Binds the activity as callback and starts connecting only if it implements the
			// callback interface; a false result is not checked here.
			Connect(activity);

			ZenraliaSDK.LogTrace("ZenraliaInputManagerForNormal::Connect activity: " + activity.getComponentName());
			ZenraliaSDK.LogTrace("MojingInputManagerForNormal::Connect<<<<<<<<<<");
		}
	};

	/**
	 * Does nothing unless connected, and returns true in either case.
	 */
	@Override
	protected boolean ReloadConfig(String configFileName)
	{
		synchronized (objSyncIsConnect)
		{
	
			if (mbIsConnect)
			{
				//重新加载Config
				ZenraliaInputConfig config = ZenraliaInputConfig.getZenraliaInputConfig();
				config.LoadMap(configFileName,1);

	    		// The user config file is loaded after the given file, so it is applied last.
	    		if ((mUserConfigFile != null) && (!mUserConfigFile.isEmpty()))
	    		{		
	    			config.LoadMap(mUserConfigFile,1);
	    		} 				
			}
		}
	
		return (true);
	}

}
