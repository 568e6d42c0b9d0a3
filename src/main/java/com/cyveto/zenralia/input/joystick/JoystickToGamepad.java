/*
 * Turns a two-axis position in the range ±16384 into one direction key code and reports key down,
 * up, repeat and long-press events to the ZenraliaJoyStickManager singleton.
 * dispatchJoyStickMovement picks the key from the position and the manager's 4- or 8-direction
 * setting. checkAndInitKeyState then compares that key with the last one to choose which events to
 * send.
 */
package com.cyveto.zenralia.input.joystick;

import android.view.KeyEvent;

public class JoystickToGamepad {

    int mX;
    int mY;

    int mKeyDownLast = -1;	// 上一次摇杆的数值
    int mKeyDownNow = -1;	// 当前的摇杆数值换算成的键值
    long mDownTimeLast = -1;	// 上一次执行DOWN的时间，用于控制重复按键
    long mEventTimeLast = -1;	// 上一次执行DOWN的时间，用于控制重复按键

    ZenraliaJoyStickManager mManager;
    int mAxis = 0;
    String mName = null;

    public JoystickToGamepad(String name, int Axis) {
        mManager = ZenraliaJoyStickManager.getZenraliaJoyStickManager();
        mAxis = Axis;
        // Events carry the device name joined with the axis id, for example "Pad/100".
        mName = name + "/" + Axis;
    }

    final int max = 16384;
    /**
     * The dead-zone half-width is 4096, a quarter of full deflection, and applies to both axes.
     */
    final int center = max/4;


    public boolean dispatchJoyStickMovement(int x, int y, long downTime) {
        if(x > -center && x <center && y > -center && y <center ) {
            mKeyDownNow = KeyEvent.KEYCODE_DPAD_CENTER;
        } else {
            // 此处按角度测量
            if (mManager.isUsePad8Direction()) {
                // |y/x| is the tangent of the angle from horizontal; with x = 0 outside the dead
                // zone it is infinite and gives up or down. Example: x = 10000 and y = 5000 give
                // 0.5, which lies between tan 22.5° ≈ 0.414 and tan 67.5° ≈ 2.414, so the key is
                // down-right (202).
                float radio = Math.abs((float)y/x);
                if(radio < Math.tan(22.5* Math.PI/180)) {  // 角度范围为 0 到 22.5
                    if(x > 0) {
                        mKeyDownNow = KeyEvent.KEYCODE_DPAD_RIGHT;
                    } else {
                        mKeyDownNow = KeyEvent.KEYCODE_DPAD_LEFT;
                    }
                } else if(radio < Math.tan(67.5* Math.PI/180) ) { // 角度范围为 22.5 到 67.5
                    // Diagonal directions use custom key codes
                    if(x > 0) {
                        if(y > 0) {
                            mKeyDownNow = 202;	// down-right
                        } else {
                            mKeyDownNow = 203;	// up-right
                        }
                    } else {
                        if(y > 0) {
                            mKeyDownNow = 200;	// down-left
                        } else {
                            mKeyDownNow = 201;	// up-left
                        }
                    }
                } else {  // 角度范围为 67.5 到 90
                    if(y > 0) {
                        mKeyDownNow = KeyEvent.KEYCODE_DPAD_DOWN;
                    } else {
                        mKeyDownNow = KeyEvent.KEYCODE_DPAD_UP;
                    }
                }
            } else {
                // 此处按角度测量
                float radio = Math.abs((float)y/x);
                // Four directions split at 45°, so the same 0.5 gives RIGHT; positive y maps to
                // DOWN.
                if(radio >= 1) {
                    if(y > 0) {
                        mKeyDownNow = KeyEvent.KEYCODE_DPAD_DOWN;
                    } else {
                        mKeyDownNow = KeyEvent.KEYCODE_DPAD_UP;
                    }
                } else {
                    if(x > 0) {
                        mKeyDownNow = KeyEvent.KEYCODE_DPAD_RIGHT;
                    } else {
                        mKeyDownNow = KeyEvent.KEYCODE_DPAD_LEFT;
                    }
                }
            }
        }

        checkAndInitKeyState(downTime);
        return true;
    }


    private void checkAndInitKeyState(long downTime) {

        if(mKeyDownNow == mKeyDownLast) {  //摇杆数值与上一次的相同
            if( (mManager.isUsePadCenterKey() == false) && (mKeyDownNow == KeyEvent.KEYCODE_DPAD_CENTER) ) {
                return; //摇杆回中
            }

            // Past the long-press time, a long press fires and both times restart, so while the
            // key is held it fires again after each further period; before that, repeat sends at
            // most one down per repeat interval.
            if(downTime - mDownTimeLast > mManager.getLongPressTime() ) { // 超过长按时间 触发长按事件
                mManager.onKeyLongPress(mName, mKeyDownLast);

                mDownTimeLast = downTime;
                mEventTimeLast = downTime;
            } else {
                if(mManager.isRepeatSendKeyEvent()) {
                    long time = System.currentTimeMillis();
                    if( time - mEventTimeLast >= mManager.getRepeatInterval() ) {
                        mManager.onKeyDown(mName, mKeyDownLast);
                        mEventTimeLast = time;
                    }
                }
            }
        } else {
            // On a change, the previous key gets its up first, skipped when there was none (-1) or
            // it was a suppressed centre; then the new key goes down under the same centre rule.
            if(  (mKeyDownLast != -1) &&
                    !((mManager.isUsePadCenterKey() == false) && (mKeyDownLast == KeyEvent.KEYCODE_DPAD_CENTER)) //摇杆回中
            ) {
                mManager.onKeyUp(mName, mKeyDownLast);
            }
            if( (mManager.isUsePadCenterKey() == true ) ||
                    (mKeyDownNow != KeyEvent.KEYCODE_DPAD_CENTER) ) {
                mManager.onKeyDown(mName, mKeyDownNow);
            }


            // Both times restart here, so long-press and repeat timing count from the new key's
            // first down.
            mKeyDownLast = mKeyDownNow;
            mDownTimeLast = downTime;
            mEventTimeLast = downTime;
        }
    }
}
