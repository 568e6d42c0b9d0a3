package com.cyveto.zenralia.unity.inputinterface;

/**
 * Each callback receives the key string identifying the affected button.
 */
public interface InputListenerCallBack {
    public void OnButtonDown(String key);
    public void OnButtonUp(String key);
    public void OnButtonLongPress(String key);

}
