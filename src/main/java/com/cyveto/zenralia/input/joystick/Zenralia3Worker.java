/*
 * Keeps one Bluetooth RFCOMM link to a Zenralia3 controller and turns its 16-byte packets into key
 * and stick events. Connect builds the three key trackers and the gamepad adapter, then starts a
 * high-priority reader thread that opens the socket, tells mZenralia3 the link is up and arms a
 * watchdog timer. The reader passes each full packet through check_sum and hands the result to
 * handleData, which reports buttons to the key trackers and stick moves to the manager or the
 * adapter. The watchdog, the reader's error path and DisConnect all tear down through _DisConnect,
 * and the watchdog then starts a fresh reader with ReConnect.
 */
package com.cyveto.zenralia.input.joystick;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.KeyEvent;

import com.cyveto.zenralia.ZenraliaSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Zenralia3Worker  {
    /**
     * Current reader. It is replaced on each reconnect and set to null once torn down, so a reader
     * compares itself against it to see whether it is still current.
     */
    private readThread rThread;
    public boolean isListening() {
		return rThread != null && rThread.isAlive();
	}
    
	private BluetoothSocket btSocket = null;
    /**
     * Set by the reader only after the socket connects. _DisConnect clears it, and writeData
     * refuses to write while it is false.
     */
    public boolean isConnected = false;
    /**
     * Well-known Serial Port Profile service UUID, used to open the RFCOMM channel.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private String name = null;
    private String address = null;
    /**
     * Trackers for the three buttons: index 0 is menu, 1 is back and 2 is enter. They match bits
     * 0, 1 and 2 of packet byte 8 in handleData.
     */
    private ZenraliaKeyStatus[] mKeyStatus = new ZenraliaKeyStatus[3];
    private JoystickToGamepad joystickToGamepad = null;
    
    BluetoothDevice mDevice = null;
    ZenraliaJoyStickZenralia3 mZenralia3 = null;
    /**
     * Must run before any other call. It fills name, the key trackers and the adapter that the
     * reader uses, then returns at once while the link is opened on the reader thread. The name is
     * the device name, a dot and the address, so two controllers with the same name stay distinct.
     */
    public void Connect(ZenraliaJoyStickManager manager, ZenraliaJoyStickZenralia3 zenralia3, BluetoothDevice device) {
    	mZenralia3 = zenralia3;
    	mDevice = device;
    	address = device.getAddress();
    	name = device.getName() + "." + address;
    	mKeyStatus[0] = new ZenraliaKeyStatus(manager, KeyEvent.KEYCODE_MENU, name);
    	mKeyStatus[1] = new ZenraliaKeyStatus(manager, KeyEvent.KEYCODE_BACK, name);
    	mKeyStatus[2] = new ZenraliaKeyStatus(manager, KeyEvent.KEYCODE_ENTER, name);
    	joystickToGamepad = new JoystickToGamepad(name, 100);
    	rThread = new readThread(this, device);
    	rThread.setPriority(Thread.MAX_PRIORITY);
    	rThread.start();
    }
    
    /**
     * Reuses the trackers and adapter from Connect and only starts a new reader for the same
     * device. The watchdog calls it right after _DisConnect.
     */
    private void ReConnect() {
    	rThread = new readThread(this, mDevice);
    	rThread.setPriority(Thread.MAX_PRIORITY);
    	rThread.start();
    }
    
    /**
     * Stops the watchdog first, under the reader's timer lock, so it cannot fire a reconnect while
     * the link is being closed.
     */
    public void DisConnect() {
    	readThread thread = rThread;
    	if (thread != null) {
    		synchronized (thread.mTimerSync) {
    			if (thread.timer != null) {
	    			thread.timer.cancel();
	    			thread.timer.purge();
	    			thread.timer = null;
    			}
    		}
    	}
    	_DisConnect();
    }
    
    /**
     * Synchronized on the worker, so two teardowns cannot both close the socket. Only a live link
     * sends the closing write, closes the socket and notifies mZenralia3; a failed close is logged
     * and the socket is still dropped. The reader is joined for at most 3 seconds. When the reader
     * itself calls this it is not joined, since a thread joining itself would wait the full
     * timeout.
     */
    public synchronized void _DisConnect() {
    	if (isConnected) {
    		isConnected = false;
	    	if (btSocket != null) {
	    		try {
					writeEnd();
					btSocket.close();
	    		} catch (Exception e) {
	    			ZenraliaSDK.LogTrace("Disconnected with Zenralia3 failed: " + e.toString());
	    		}
	    		btSocket = null;
	    	}
    		mZenralia3.OnDisConnected(mDevice);
    	}
    	if (rThread != null) {
    		try {
    			if (rThread != Thread.currentThread()) {
    				rThread.join(3000);
    			}
    		} catch (Exception e) {}
    		rThread = null;
    	}
    }
    
    /**
     * Opens the socket, then reads fixed 16-byte packets until the socket is dropped or a read
     * fails.
     */
    private class readThread extends Thread {
    	ZenraliaJoyStickManager mManager = null;
    	BluetoothDevice mDevice = null;
    	public readThread(Zenralia3Worker worker, BluetoothDevice device) {
    		mDevice = device;
    		mWorker = worker;
    		mManager = ZenraliaJoyStickManager.getZenraliaJoyStickManager();
    	}
    	private InputStream mInStream;
    	final int len = 16;
    	byte[] packet = new byte[len];
    	
    	private Zenralia3Worker mWorker = null;
    	
    	/**
    	 * Returns true with mInStream ready, or false after logging. A failure after the socket
    	 * connects also tears the link down through DisConnect.
    	 */
    	private boolean connect() {
    		ZenraliaSDK.LogTrace("Enter Zenralia3Worker::connect thread.");
    		try {
    			mWorker.btSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);  
    		} catch (IOException e) {
        			ZenraliaSDK.LogTrace("createRfcommSocketToServiceRecord failed: " + e.toString());
        			try {
        				// The fallback opens RFCOMM channel 1 directly through the device's
        				// createRfcommSocket method, reached by reflection.
        				mWorker.btSocket = (BluetoothSocket) (mDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class }).invoke(mDevice, 1));
        			} catch (Exception e2) {
        				ZenraliaSDK.LogTrace("createRfcommSocket failed: " + e2.toString());
        				ZenraliaSDK.LogTrace("Leave Zenralia3Worker::connect thread.");
        				return false;
        			}
    		}
    		
    		try {  
	            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();  
	            // Discovery is cancelled before connecting because an ongoing scan slows an RFCOMM
	            // connect.
	            mBluetoothAdapter.cancelDiscovery();  
	
	            mWorker.btSocket.connect();
	        } catch (Exception e) {  
    			ZenraliaSDK.LogTrace("Socket connect failed: " + e.toString());  
    			try {
    				mWorker.btSocket.close();
    			} catch (IOException e1) {}
    			ZenraliaSDK.LogTrace("Leave Zenralia3Worker::connect thread.");
    			return false;
	        }  
	        
	        ZenraliaSDK.LogTrace("Socket connect with Zenralia3 successfully");  
	        
	        // Set before the probe write because writeData returns false while isConnected is
	        // false.
	        mWorker.isConnected = true;
        	// Writing an empty buffer checks that the output stream can be obtained and written.
        	if (writeData(new byte[]{}) != true) {
        		DisConnect();
    			ZenraliaSDK.LogTrace("Leave Zenralia3Worker::connect thread.");
        		return false;
        	}
	        
	        try {
	        	mInStream = mWorker.btSocket.getInputStream();
	        } catch (Exception e) {
    			ZenraliaSDK.LogTrace("Socket communicate with Zenralia3 failed: " + e.toString());
    			DisConnect();
    			ZenraliaSDK.LogTrace("Leave Zenralia3Worker::connect thread.");
    			return false;
	        }
	        ZenraliaSDK.LogTrace("Leave Zenralia3Worker::connect thread.");
	        return true;
    	}
    	
    	/**
    	 * Time of the last full packet, which the watchdog compares against.
    	 */
    	long mTime = 0;
    	public Timer timer = null;
    	/**
    	 * Lock shared by the watchdog, DisConnect and the reader's error path. It guards timer and
    	 * orders reconnects against teardown.
    	 */
    	public Object mTimerSync = new Object();
    	public void run() {
    		if (!connect()) {
    			return;
    		}
    		// Reported only after connect succeeds; a failed connect ends the thread with no
    		// callback.
    		mWorker.mZenralia3.OnDelayConnected(mWorker, mDevice);
    		// Starts the idle clock at connect, so the first watchdog check 5 seconds later does
    		// not fire at once.
    		mTime = System.currentTimeMillis();
    		synchronized (mTimerSync) {
    			if (timer != null) {
	    			timer.cancel();
	    			timer.purge();
	    			timer = null;
    			}
    			timer = new Timer();
				// Reconnect when no data has arrived for more than 5 seconds
				timer.schedule(new TimerTask()
			    {
			        public void run()
			        {
		    			synchronized (mTimerSync) {
				        	try {
			        			// Checked every second after a 5-second delay. For example, with
			        			// the last packet at 10,000 ms, a check at 15,001 ms sees a gap of
			        			// 5,001 and reconnects.
			        			if (System.currentTimeMillis() - mTime > 5000) {
			        				if (timer != null) {
			        					timer.cancel();
			        					timer.purge();
			        					timer = null;
			        					// _DisConnect waits up to 3 seconds for the old reader,
			        					// then ReConnect starts a new one while the lock is still
			        					// held.
			        					_DisConnect();
			        					ReConnect();
			        				}
			        			}
				        	} catch (Exception e) {
				        		ZenraliaSDK.LogTrace("Zenralia3 monitor timer error: " + e.toString());
				        	}
		    			}
			        }
			    }, 5000, 1000);
    		}
    		// The loop ends once _DisConnect drops the socket.
    		while (mWorker.btSocket != null) {
    			try {
    				// A packet may come in several reads.
    				int q = 0;
    				while (q < len) {
    					int n = mInStream.read(packet, q, len - q);
    					// At end of stream the partial packet is dropped: q stays below len, so
    					// handleData is skipped.
    					if (n < 0) break;
    					q += n;
    				}
    				if (q == len) {
    					int[] value = new int[len];
    					for (int i = 0; i < len; i++) {
							// Masking with 0xff turns signed bytes into 0..255; for example, byte
							// -1 becomes 255.
							value[i] = packet[i] & 0xff;
						}
    					// Only complete packets reset the idle clock.
    					mTime = System.currentTimeMillis();
    					handleData(check_sum(value));
    				}
    				continue;
    			} catch (Exception e) {
    				// The stream is closed only when the exception's text names
    				// java.io.IOException; other errors go straight to teardown.
    				if (e.toString().contains("java.io.IOException")) {
    					try {
    						mInStream.close();
    					} catch (Exception e1) {}
    				}
    				// A reader that a reconnect has replaced leaves the new link alone; the lock
    				// waits out a reconnect under way.
    				synchronized (mTimerSync) {
    					if (mWorker.rThread == this) {
    						mWorker.DisConnect();
    					}
    				}
    				break;
    			}
    		}
    	}
    	int mLastX = 0, mLastY = 0;
    	/**
    	 * Bits 0, 1 and 2 of byte 8 drive menu, back and enter. Bytes 2 and 3 give x and y,
    	 * centred on 128 and scaled by 128, so 128 gives 0, 255 gives 16256 and 0 gives -16384.
    	 */
    	private void handleData(int[] pData ) {
    		int n = pData[8];
    		mWorker.mKeyStatus[0].SetKeyStatus(n & 0x01); //KEYCODE_MENU
    		mWorker.mKeyStatus[1].SetKeyStatus((n & 0x02) >> 1); //KEYCODE_BACK
    		mWorker.mKeyStatus[2].SetKeyStatus((n & 0x04) >> 2); //KEYCODE_ENTER
    		int x = (pData[2] - 128) * 128;
    		int y = (pData[3] - 128) * 128;
    		// In joystick usage only changed positions reach the manager, so a stick at rest sends
    		// nothing. Otherwise every packet goes to the gamepad adapter with the current time.
    		if (mManager.mUsage == ZenraliaJoyStickManager.USAGE_JOYSTICK) {
        		if (x != mLastX || y != mLastY) {
        			mManager.onMove(mWorker.name, 100, x, y, 0);
        			mLastX = x;
        			mLastY = y;
        		}
    		} else {
        		mWorker.joystickToGamepad.dispatchJoyStickMovement(x, y, System.currentTimeMillis());
    		}
    	}
    }
    
    final int level01 = 1;
    final int level02 = 2;
    final int level03 = 3;
    final int level04 = 4;
    final int level05 = 5;
    final int level06 = 6;
    final int level07 = 7;
    final int level08 = 8;
    final int level09 = 9;
    final int level10 = 10;
    final int level11 = 11;
    final int level12 = 12;
    final int level13 = 13;
    final int level14 = 14;
    final int level15 = 15;
    final int bit0 = 0;
    final int bit1 = 1;
    final int bit2 = 2;
    final int bit3 = 3;
    final int bit4 = 4;
    final int bit5 = 5;
    final int bit6 = 6;
    final int bit7 = 7;
    /**
     * Entry x*8+y pairs target index x+2 with bit 7-y. Its 12 rows cover indexes 2 to 13, 96
     * entries in all, matching the two loops in check_sum.
     */
    final int[][] jiami_data_tab = new int[][]{
		{level02, bit7}, {level02, bit6}, {level02, bit5}, {level02, bit4}, {level02, bit3}, {level02, bit2}, {level02, bit1}, {level02, bit0},
		{level03, bit7}, {level03, bit6}, {level03, bit5}, {level03, bit4}, {level03, bit3}, {level03, bit2}, {level03, bit1}, {level03, bit0},
		{level04, bit7}, {level04, bit6}, {level04, bit5}, {level04, bit4}, {level04, bit3}, {level04, bit2}, {level04, bit1}, {level04, bit0},
		{level05, bit7}, {level05, bit6}, {level05, bit5}, {level05, bit4}, {level05, bit3}, {level05, bit2}, {level05, bit1}, {level05, bit0},
		{level06, bit7}, {level06, bit6}, {level06, bit5}, {level06, bit4}, {level06, bit3}, {level06, bit2}, {level06, bit1}, {level06, bit0},
		{level07, bit7}, {level07, bit6}, {level07, bit5}, {level07, bit4}, {level07, bit3}, {level07, bit2}, {level07, bit1}, {level07, bit0},
		{level08, bit7}, {level08, bit6}, {level08, bit5}, {level08, bit4}, {level08, bit3}, {level08, bit2}, {level08, bit1}, {level08, bit0},
		{level09, bit7}, {level09, bit6}, {level09, bit5}, {level09, bit4}, {level09, bit3}, {level09, bit2}, {level09, bit1}, {level09, bit0},
		{level10, bit7}, {level10, bit6}, {level10, bit5}, {level10, bit4}, {level10, bit3}, {level10, bit2}, {level10, bit1}, {level10, bit0},
		{level11, bit7}, {level11, bit6}, {level11, bit5}, {level11, bit4}, {level11, bit3}, {level11, bit2}, {level11, bit1}, {level11, bit0},
		{level12, bit7}, {level12, bit6}, {level12, bit5}, {level12, bit4}, {level12, bit3}, {level12, bit2}, {level12, bit1}, {level12, bit0},
		{level13, bit7}, {level13, bit6}, {level13, bit5}, {level13, bit4}, {level13, bit3}, {level13, bit2}, {level13, bit1}, {level13, bit0},
    };

	/**
	 * Builds a new 16-int array bit by bit through jiami_data_tab: bit 7-y of source byte x+2 sets
	 * bit tab[x*8+y][1] of output byte tab[x*8+y][0]. With the table as laid out, this copies
	 * bytes 2 to 13 in place. For example, source byte 2 of 0x81 sets bit 7 via entry {2,7} and
	 * bit 0 via entry {2,0}, giving 0x81. Bytes 0, 14 and 15 are copied directly, and byte 1 stays
	 * 0.
	 */
	public int[] check_sum(int[] pSourceData) {
		byte x, y = 0, m, n;
		int[] Out_str = new int[16];

		for (x = 0; x < 12; x++) {
			for (y = 0; y < 8; y++) {
				n = ((byte)jiami_data_tab[x*8+y][1]);
				m = ((byte) (pSourceData[x+2] & (1<<(7-y))));
				if (m != 0) {
					Out_str[jiami_data_tab[x*8+y][0]] = Out_str[jiami_data_tab[x*8+y][0]] | (1 << n);//获得目标第几位的具体数值
				}
			}
		}
		Out_str[0] = pSourceData[0];
	    Out_str[0] = pSourceData[0];
	    Out_str[14] = pSourceData[14];
	    Out_str[15] = pSourceData[15];
		return Out_str;
	}
	
	/**
	 * Sends an empty buffer as the closing write before the socket is closed.
	 */
	private void writeEnd() {
		writeData(new byte[]{});
	}
	
	/**
	 * Returns false without writing when the socket is gone or the link is not marked connected. A
	 * null buffer is skipped but still counts as success, and a failed write is logged and returns
	 * false.
	 */
	private boolean writeData(byte[] buffer) {
	    if (btSocket == null || !isConnected) return false;
		try {
			OutputStream mOutStream = btSocket.getOutputStream();
			if (mOutStream != null && buffer != null) {
				mOutStream.write(buffer);
			}
			return true;
		} catch (Exception e) {
			ZenraliaSDK.LogError("Send data to Zenralia3 failed: " + e.toString());
			return false;
		}
	}
}
