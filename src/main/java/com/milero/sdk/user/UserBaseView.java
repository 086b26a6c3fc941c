/*
 * Serves as the base for the pages UserActivity hosts, each a LinearLayout that reports its
 * DialogPage through getPage. Every constructor stores the context and then calls initAttributes
 * and initView. Layout, view and id lookups go by resource name through ResourceUtil. isFastClick
 * offers a shared 500 ms double-tap guard.
 */
package com.milero.sdk.user;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milero.sdk.listener.DialogPage;
import com.milero.sdk.listener.ViewMarker;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;

public abstract class UserBaseView extends LinearLayout {
    public long lastClickTime = 0;
    public Context context ;
    public Object data ;
    /**
     * initAttributes and initView run inside the super constructor chain, before a subclass's own
     * field initializers. A subclass must not rely on its initialized fields inside those two
     * methods.
     */
    public UserBaseView(Context context) {
        super(context);
        this.context = context ;
        initAttributes(context , null);
        initView();
    }

    public UserBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context ;
        initAttributes(context , attrs);
        initView();
    }

    public UserBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context ;
        initAttributes(context , attrs);
        initView();
    }

    /** 设置view的高度 */
    public void setViewHeight(int height){}

    /** 初始化属性 */
    public abstract void initAttributes(Context ctx , AttributeSet attrs) ;

    /** 初始化界面 */
    public abstract void initView() ;

    /** 对应的佈局名称 */
    public View inflateLayout(String layoutName){
       // With this view as root and attaching on, inflate adds the layout's children to this view
       // and returns this view, not the inflated root.
       return LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context , layoutName) , this) ;
    }

    public <T extends View> T findViewByName(String name){
        return findViewById(ResourceUtil.getId(context , name))  ;
    }

    public TextView getTitleTextView(){
        return findViewByName("tv_login_title") ;
    }

    /**
     * Needs a layout that holds a TextView named tv_login_title; findViewByName returns null
     * otherwise.
     */
    public void setTitle(int id){
        ((TextView) findViewByName("tv_login_title")).setText(id);
    }

    public void setTitle(String title){
        ((TextView) findViewByName("tv_login_title")).setText(title);
    }
    public abstract DialogPage getPage() ;

    /** 释放一些系统资源 */
    public void onRelease(){}

    public boolean isFastClick(){
        long curClickTime = System.currentTimeMillis() ;
        long interval = curClickTime - lastClickTime ;
        // The time is stored on every call, fast or not, so taps 400 ms apart keep returning true.
        lastClickTime = curClickTime ;
        // The first call compares against 0, giving a huge interval and false. For example, calls
        // at 1000 and 1300 ms give an interval of 300, so the second returns true.
        if(interval < 500){//两次点击相隔的时长
            LogUtil.dwithLine("快速点击了两次...");
            return true ;
        }else {
            return false ;
        }
    }

    /**
     * 设置一些数据
     */
    public void setData(Object obj){
        data = obj ;
    }

    public Intent getIntent(){
        // Only works when the view was built with a UserActivity as its context; any other context
        // throws ClassCastException.
        return (((UserActivity)context).getIntent()) ;
    }

    /**
     * 获取资源id
     */
    public int getIdByName(String name){
        return ResourceUtil.getId(context , name) ;
    }

    /**
     * The base version keeps nothing, even though UserActivity passes itself here on every
     * showView and prepareView.
     */
    public void setOnAppViewCliListener(ViewMarker listener){

    }

}
