/*
 * Tracks the joystick-class axes of one Android input device and turns motion events into scaled
 * integer values, reporting only axes whose value changed since the last read. The constructor
 * lists the axes, picks out the hat (HAT_X/HAT_Y), left stick (X/Y) and right stick (Z/RZ), and
 * puts every other axis in mAxisOther. Each value is scaled by 16384 and compared with the last
 * stored value for that axis id in mAxisOldValues. Stick and other-axis readings share one output
 * buffer, so each returned array is overwritten by the next call. Hat changes go to the gamepad
 * converter stored under key 100.
 */
package com.cyveto.zenralia.input.base;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.cyveto.zenralia.input.joystick.JoystickToGamepad;

public class InputDeviceState
{
    private final InputDevice mDevice;
    /**
     * Axis ids of the joystick-class motion ranges, in the order the device reports them.
     */
    private final int[] mAxis;
    /**
     * Axes that are none of the six hat and stick axes.
     */
    private final int[] mAxisOther;
    /**
     * Shared output buffer: stick getters fill [x, y]; getAxisOtherValues fills [count, axis,
     * value, axis, value, ...].
     */
    private final int[] mAxisValues;
    
    /**
     * Indexed directly by axis id, so it is sized from the largest id; entries start at 0, so a
     * first reading of 0 counts as unchanged.
     */
    private final int[] mAxisOldValues;

    public final SparseIntArray mKeys;
    public static final int SANNING=0;
	public static final int CONNECTED=1;
	public static final int UNCONNECTED = 2;
    public int mScanningState=SANNING;
    /**
     * -1 means the device lacks that axis; otherwise the field holds the axis id itself.
     */
    int padX=-1,padY=-1;
    int leftX=-1,leftY=-1;
    int rightX=-1,rightY=-1;
    
    /**
     * Keyed by move type; the constructor creates converters for 100, 101 and 102.
     */
    public SparseArray<JoystickToGamepad> mJoystickToGamepad = new SparseArray<JoystickToGamepad>();


    public InputDeviceState(InputDevice device)
    {
        mDevice = device;

        // First enumerate axes.
        int numAxes = 0;
        // First pass only counts the axes so mAxis can be sized.
        for (InputDevice.MotionRange range : device.getMotionRanges())
        {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
            {
                numAxes += 1;
            }
        }
        mAxis = new int[numAxes];
        int maxAxis=0;
        
        int i = 0;
        for (InputDevice.MotionRange range : device.getMotionRanges())
        {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
            {
                mAxis[i] = range.getAxis();
                if (mAxis[i] > maxAxis) { maxAxis = mAxis[i]; }
                
                i += 1;
            }
        }

        // Allocate space for axis values and keys.
        mAxisValues = new int[numAxes*2+2];
        mAxisOldValues= new int[maxAxis+2];
        
        int axisCount=this.getAxisCount();
        for(i=0;i<axisCount;i++){
        	int axis=this.getAxis(i);
        	if(axis==MotionEvent.AXIS_HAT_X){
        		padX=axis;
        	}
        	if(axis==MotionEvent.AXIS_HAT_Y){
        		padY=axis;
        	}
        	if(axis==MotionEvent.AXIS_X){
        		leftX=axis;
        	}
        	if(axis==MotionEvent.AXIS_Y){
        		leftY=axis;
        	}
        	if(axis==MotionEvent.AXIS_Z){
        		rightX=axis;
        	}
        	if(axis==MotionEvent.AXIS_RZ){
        		rightY=axis;
        	}

        }
        // Example: a device with X, Y, Z, RZ, HAT_X, HAT_Y and BRAKE gives axisCount 7, num 6, and
        // mAxisOther holds only BRAKE.
        int num=0;
        int[] array={padX,padY,leftX,leftY,rightX,rightY};
        for(i=0;i<6;i++){
        	if(array[i]!=-1){
        		num++;
        	}
        }
        int j=0;
        mAxisOther=new int[axisCount-num];
        int k=0;
        for(i=0;i<axisCount;i++){
        	for(j=0;j<6;j++){
        		if(array[j]==mAxis[i]){
        			break;
        		}
        	}
        	// j reaches 6 only when the axis matched none of the six known ones.
        	if( j>=6 ){
        		mAxisOther[k++]=mAxis[i];
        	}
        }
        
   
        String dName=device.getName();

        mJoystickToGamepad.put(100,new JoystickToGamepad(dName,100));
        mJoystickToGamepad.put(101,new JoystickToGamepad(dName,101));
        mJoystickToGamepad.put(102,new JoystickToGamepad(dName,102));

        mKeys = new SparseIntArray();


        


    }

    public InputDevice getDevice() {
        return mDevice;
    }
    
    public int getAxisCount() {
        return mAxis.length;
    }

    public int getAxis(int axisIndex) {
    	
        return mAxis[axisIndex];
    }


    public int[] getLeftAxisValues(MotionEvent event) {
    	if(leftX<0 || leftY<0){
    		//不存在
    		return null;
    	}
    	// Scaling example: 0.5 gives 8192.499, cast to 8192; -1.0 gives -16383.501, and the cast
    	// truncates toward zero to -16383.
    	int x=(int)(event.getAxisValue(leftX)*16384+0.499f);
    	int y=(int)(event.getAxisValue(leftY)*16384+0.499f);

    	// Returns null when neither coordinate changed, so callers see only changes; the returned
    	// array is the shared buffer.
    	if( x!=mAxisOldValues[leftX] || y!=mAxisOldValues[leftY] ){
    		    mAxisValues[0] =x;
    	        mAxisValues[1] =y;  	        
    	        mAxisOldValues[leftX]=x;
    	        mAxisOldValues[leftY]=y;  	 	
    	        
                return mAxisValues;
    	}else {
    		return null;
    	}

    }
    
    public int[] getRightAxisValues(MotionEvent event) {
    	
    	if(rightX<0 || rightY<0){
    		//不存在
    		return null;
    	}
    	int x=(int)(event.getAxisValue(rightX)*16384+0.499f);
    	int y=(int)(event.getAxisValue(rightY)*16384+0.499f);

    	if( x!=mAxisOldValues[rightX] || y!=mAxisOldValues[rightY] ){
    		    mAxisValues[0] =x;
    	        mAxisValues[1] =y;  	        
    	        mAxisOldValues[rightX]=x;
    	        mAxisOldValues[rightY]=y;  	  
    	        
                return mAxisValues;
    	}else {
    		return null;
    	}

    }

    /**
     * Example: if two axes changed the buffer becomes [2, a1, v1, a2, v2, ...], and slots past
     * index 2*count hold stale data from earlier calls. Never returns null; a count of 0 means
     * nothing changed.
     */
    public int[] getAxisOtherValues(MotionEvent event) {
    	int num=0;
        for (int i = 0; i < mAxisOther.length; i++)
        {
        	int axis=mAxisOther[i];
        	int x=(int)(event.getAxisValue(axis)*16384+0.499f);
        	if( x!=mAxisOldValues[axis] ){
        		
        		mAxisValues[num*2+1] = axis;
                mAxisValues[num*2+2] = x;                
                mAxisOldValues[axis]=x;
                
                num++;
        	}
        	

        }
        mAxisValues[0] = num;
        return mAxisValues;
    }

    public int getKeyCount() {
        return mKeys.size();
    }

    public int getKeyCode(int keyIndex) {
        return mKeys.keyAt(keyIndex);
    }

    /**
     * Any nonzero stored value counts as pressed.
     */
    public boolean isKeyPressed(int keyIndex) {
        return mKeys.valueAt(keyIndex) != 0;
    }
    
    /**
     * moveType selects one of the converters created in the constructor.
     */
    public boolean dispatchJoyStickMovement(int moveType,int x,int y,long downTime)
    {
    	JoystickToGamepad j2g = mJoystickToGamepad.get(moveType);
    	return j2g.dispatchJoyStickMovement(x, y, downTime);

    }
    /**
     * Returns true when the device has no hat or the hat did not move; otherwise the result comes
     * from converter 100, given the event time.
     */
    public boolean dispatchGamePad(MotionEvent event)
    {
    	
    	if(padX<0 || padY<0){
    		//不存在
    		return true;
    	}
    	int x=(int)(event.getAxisValue(padX)*16384+0.499f);
    	int y=(int)(event.getAxisValue(padY)*16384+0.499f);

    	if( x!=mAxisOldValues[padX] || y!=mAxisOldValues[padY] ){
    		mAxisOldValues[padX]=x;
    		mAxisOldValues[padY]=y;
    		return dispatchJoyStickMovement(100,x,y,event.getEventTime());
    	}else {
    		return true;
    	}

    }

    

}
