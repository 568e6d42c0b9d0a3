package com.cyveto.zenralia.input.joystick;

public interface ZenraliaJoyStickCallback {
    public void onBluetoothAdapterStateChanged(int state);

    /**
     * 处理摇杆活动，仅做输入通知
     *
     * @param deviceName 活动主体设备的名称
     */
    public boolean onZenraliaMove(String deviceName, int keyCode, int x, int y, int z);

    /**
     * 处理键盘按下事件，本函数仅实现对事件的通知
     *
     * @param keyCode 触发次按事件的键的键值
     * @param deviceName 触发此按键事件的设备名称
     * @return 返回该函数处理事件与否
     */
    public boolean onZenraliaKeyDown(String deviceName, int keyCode);

    /**
     * 处理键盘长按事件，本函数仅实现对事件的通知
     *
     * @param keyCode 触发此按键事件的键的键值
     * @param deviceName 触发此按键事件的设备名称
     * @return 返回该函数处理事件与否
     */
    public boolean onZenraliaKeyLongPress(String deviceName, int keyCode);

    /**
     * 处理键盘按键松开事件，本函数仅实现对事件的通知
     *
     * @param keyCode 触发此按键事件的键的键值
     * @param deviceName 触发此按键事件的设备名称
     * @return 返回该函数处理事件与否
     */
    public boolean onZenraliaKeyUp(String deviceName, int keyCode);

    /**
     * 通知外插设备连接事件
     *
     * @param deviceName 连接的设备名称
     */
    public void onZenraliaDeviceAttached(String deviceName);

    /**
     * 通知外插设备取消连接事件
     *
     * @param deviceName 断开连接的设备名称
     */
    public void onZenraliaDeviceDetached(String deviceName);
}
