/*
 * Array layout: indices 0-2 hold accelerometer x, y, z, 3-5 gyroscope, 6-8 magnetic field and 9-11
 * the uncalibrated sensor's bias, the last two groups scaled from microtesla to gauss.
 * RegisterSensor does nothing unless SetUseJavaSensor(true) was called first; otherwise it starts
 * the worker thread, allocates the array and registers four listeners at the fastest rate, each
 * feeding pushData. UnRegisterSensor removes the listeners and stops the worker under ThreadMutex,
 * the same lock the gyroscope path holds while posting, so no message is posted once the thread
 * reference is gone.
 */
package com.cyveto.zenralia.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.cyveto.zenralia.service.ZenraliaSDKService;

import java.util.List;

/**
 * A lazily created singleton that collects accelerometer, gyroscope and magnetic readings into one
 * 12-float array. Each gyroscope sample hands a copy of that array to ZenraliaSDKService on a worker
 * thread.
 */
public class ZenraliaServiceSensorManager {
    private static final String TAG = "ZenraliaServiceSensorManager";
    private static ZenraliaServiceSensorManager instance;


    private Sensor accelerometerSensor;
    private Sensor gyroscopeSensor;
    private Sensor magneticFieldSensor;
    private Sensor magneticFieldUncalibratedSensor;

    /**
     * Shared by all four listeners; created on first register or first sample and kept across
     * unregister, so values from an earlier session remain until overwritten.
     */
    private float[] sensorArr = null;
    /**
     * Set once a calibrated magnetic sample arrives; from then on the uncalibrated listener no
     * longer writes indices 6-8.
     */
    boolean hasMagneticField = false;

    private HandlerThread handlerThread;
    private Handler threadHandler;

    private Context m_context = null;
    private boolean bUseJavaSensor = false;
    private final Object ThreadMutex = new Object();

    private ZenraliaServiceSensorManager() {

    }

    public boolean useJavaSensor() {
        return bUseJavaSensor;
    }

    /**
     * Must be called with true before RegisterSensor, which checks this flag; changing it later
     * neither registers nor unregisters anything.
     */
    public void SetUseJavaSensor(boolean bSensorFromJava) {
        bUseJavaSensor = bSensorFromJava;
    }

    public static ZenraliaServiceSensorManager getInstance() {
        if (instance == null) {
            instance = new ZenraliaServiceSensorManager();
        }
        return instance;
    }

    public static void RegisterSensor(Context context) {
        getInstance().register(context);
    }

    public static void UnRegisterSensor(Context context) {
        getInstance().unRegister(context);
    }

    private void initHandler() {
        handlerThread = new HandlerThread("jerome");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The timestamp, in seconds, is taken when the worker handles the message rather
                // than when the sample was read, e.g. 2,500,000,000 ns gives 2.5.
                ZenraliaSDKService.SendSensorData((float[]) msg.obj, System.nanoTime() / 1e09);
            }

        };
    }

    private void register(Context context) {
        if (!useJavaSensor()) {
            Log.i(TAG, "useJavaSensor=false");
            return;
        }
        Log.i(TAG, "useJavaSensor=true");
        initHandler();
        // Reset on each registration so the uncalibrated sensor fills indices 6-8 until a
        // calibrated reading arrives.
        hasMagneticField = false;
        if (sensorArr == null) {
            sensorArr = new float[12];
        }
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        register(sensorManager);
        m_context = context;
    }

    /**
     * Used as the message's what value and incremented per gyroscope sample; the handler ignores
     * it, so wrapping past Integer.MAX_VALUE changes nothing sent.
     */
    private int what = 0;

    private void pushData(int sensorType, float[] data) {

        if (sensorArr == null) {
            sensorArr = new float[12];
        }

        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                sensorArr[0] = data[0];
                sensorArr[1] = data[1];
                sensorArr[2] = data[2];
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                hasMagneticField = true;
                // Dividing by 100 converts microtesla to gauss, e.g. 45 microtesla becomes 0.45.
                sensorArr[6] = data[0] / 100f;
                sensorArr[7] = data[1] / 100f;
                sensorArr[8] = data[2] / 100f;
                break;
            // Only gyroscope samples trigger a send, so the send rate follows the gyroscope and
            // the other slots carry their most recent value.
            case Sensor.TYPE_GYROSCOPE:
                sensorArr[3] = data[0];
                sensorArr[4] = data[1];
                sensorArr[5] = data[2];
                // each gyroscope sample sends the whole sensor array to the worker thread
                synchronized (ThreadMutex) {
                    // Both references are cleared together under ThreadMutex in unRegister, so
                    // this check and the post cannot interleave with shutdown.
                    if (threadHandler != null && handlerThread.isAlive()) {
                        // The message carries a copy of the array, so later samples do not
                        // change what the worker sends.
                        threadHandler.obtainMessage(what++, sensorArr.clone()).sendToTarget();
                    }
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                // Uncalibrated readings stand in for the calibrated field only until a calibrated
                // sample has arrived.
                if (!hasMagneticField) {
                    sensorArr[6] = data[0] / 100f;
                    sensorArr[7] = data[1] / 100f;
                    sensorArr[8] = data[2] / 100f;
                }
                //part 2 to push extra magnetic info
                sensorArr[9] = data[3] / 100f;
                sensorArr[10] = data[4] / 100f;
                sensorArr[11] = data[5] / 100f;
                break;
        }
    }

    private void register(SensorManager sensorManager) {
        // getDefaultSensor returns null on a device without that sensor; the matching registration
        // then fails and its array slots never update.
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        magneticFieldUncalibratedSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        sensorManager.registerListener(accelerometerListrner, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(gyroscopeListrner, gyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(magneticFieldListrner, magneticFieldSensor, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(magneticFieldUncalibratedListrner, magneticFieldUncalibratedSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void unRegister(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (accelerometerListrner != null) {
            sensorManager.unregisterListener(accelerometerListrner);
        }
        if (gyroscopeListrner != null) {
            sensorManager.unregisterListener(gyroscopeListrner);
        }
        if (magneticFieldListrner != null) {
            sensorManager.unregisterListener(magneticFieldListrner);
        }
        if (magneticFieldUncalibratedListrner != null) {
            sensorManager.unregisterListener(magneticFieldUncalibratedListrner);
        }
        // Quitting the looper drops queued messages, so samples posted but not yet handled are
        // discarded.
        synchronized (ThreadMutex) {
            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
                threadHandler = null;
            }
        }
    }

    /**
     * Builds one numbered block per sensor, counting from 1, and logs it under the tag
     * adjustSensor.
     */
    private void list(SensorManager sensorManager) {
        List<Sensor> sensors;
        sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        int iIndex = 1;
        StringBuilder strLog = new StringBuilder();
        for (Sensor item : sensors) {
            strLog.append(iIndex + ".");
            strLog.append("\tSensor Type - " + item.getType() + "\r\n");
            strLog.append("\tSensor Name - " + item.getName() + "\r\n");
            strLog.append("\tSensor Version - " + item.getVersion() + "\r\n");
            strLog.append("\tSensor Vendor - " + item.getVendor() + "\r\n");
            strLog.append("\tMaximum Range - " + item.getMaximumRange() + "\r\n");
            strLog.append("\tMinimum Delay - " + item.getMinDelay() + "\r\n");
            strLog.append("\tPower - " + item.getPower() + "\r\n");
            strLog.append("\tResolution - " + item.getResolution() + "\r\n");
            strLog.append("\r\n");
            iIndex = iIndex + 1;
        }
        Log.i("adjustSensor", strLog.toString());
    }

    /**
     * Each listener forwards its event's values with its own sensor type; accuracy changes are
     * only logged.
     */
    private SensorEventListener accelerometerListrner = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            pushData(Sensor.TYPE_ACCELEROMETER, event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i("adjustSensor", "accelerometerListrner " + sensor.toString() + ",accuracy=" + accuracy);
        }
    };

    private SensorEventListener gyroscopeListrner = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            pushData(Sensor.TYPE_GYROSCOPE, event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i("adjustSensor", "gyroscopeListrner " + sensor.toString() + ",accuracy=" + accuracy);
        }
    };

    private SensorEventListener magneticFieldListrner = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            pushData(Sensor.TYPE_MAGNETIC_FIELD, event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i("adjustSensor", "magneticFieldListrner " + sensor.toString() + ",accuracy=" + accuracy);
        }
    };

    private SensorEventListener magneticFieldUncalibratedListrner = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            pushData(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i("adjustSensor", "magneticFieldUncalibratedListrner " + sensor.toString() + ",accuracy=" + accuracy);
        }
    };
}
