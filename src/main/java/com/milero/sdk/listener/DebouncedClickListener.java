/*
 * Wraps a click handler so onDebouncedClick runs only when at least 500 ms have passed since the
 * previous click, counting ignored clicks too.
 */
package com.milero.sdk.listener;

import android.view.View;

import com.milero.sdk.util.LogUtil;

/**
 * 防抖点击监听，完全兼容OnClickListener接口
 * 两次点击间隔小于500ms时忽略本次点击
 */
public abstract class DebouncedClickListener implements View.OnClickListener
{

    /** 两次点击按钮之间的最小间隔 */
    private final long MIN_CLICK_INTERVAL = 500;//设置防连点时间为500ms

    public long lastClickTime = 0;//上次点击的时间

    /**
     * 防抖点击回调接口
     */
    public abstract void onDebouncedClick(View v);


    //系统回调
    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();//当前系统时间
        // Example with taps 300 ms apart: the first fires, and the second and third are ignored,
        // because each is measured from the tap just before it, not from the last handled one.
        boolean isDoubleClick = (currentTime - lastClickTime) < MIN_CLICK_INTERVAL;//是否为重复点击
       //记录每次点击的时间
        lastClickTime = currentTime;
        if(isDoubleClick) {
            LogUtil.dwithLine("warn click double");
        }
        //不在限制的时间间隔内，正常响应
        else
        {
            onDebouncedClick(v);
        }

    }




}
