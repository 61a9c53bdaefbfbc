/*
 * Service that owns the floating ball window and keeps it in static fields. openBall starts the
 * service from the game activity; onCreate records the instance, builds the window through
 * createBallWindow and then calls showBall. The window manager, layout params and JXBallView are
 * created lazily by their static getters and shared with JXBallView, which changes the same params
 * object. closeWindow and showWindow only toggle visibility, while dismiss removes the view, stops
 * the service and clears every static so the next openBall builds everything again.
 */
package com.org.suspension.zk.model;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pridebex.agent.sdk.MyApplication;

/**
 * 入口： 启动service 创建悬浮按钮
 *
 */
public class JXGameBall extends Service {

    private static JXBallView ballView;
    private static WindowManager.LayoutParams mParams;
    private static WindowManager mWindowManager;

    private static boolean mBallVisible = false;
    private static JXGameBall mInstance = null;
    private JXBallMenu menuView;

    public  static void  openBall() {
        Activity activity = JXActivityUtils.getInstance().getGameActivity();
        System.out.println("JXGameBall--openBall");
        // Without a game activity the service is not started. Starting a service that is already
        // running does not run onCreate again, so the window is built once per service lifetime.
        if (activity != null) {
            System.out.println("JXGameBall--openBall" + activity);
            mBallVisible = true;

            Intent serviceIntent = new Intent(activity, JXGameBall.class);
            activity.startService(serviceIntent);
        }
    }

    public static void closeWindow() {
        if (mWindowManager != null && ballView !=null) {


            // GONE keeps the view attached to the window manager, so showWindow can bring it back
            // without adding it again.
            ballView.setVisibility(View.GONE);




        }
    }

    public static void showWindow() {
        if (mWindowManager != null && ballView !=null) {



            System.out.println("--------------showWindow------");
            ballView.setVisibility(View.VISIBLE);
        }
    }
    public static void dismiss() {
        Activity activity = JXActivityUtils.getInstance().getGameActivity();

        // Without a game activity or a live instance, the removal and stopService are skipped, but
        // the static fields below are still cleared.
        if (activity != null && mInstance!=null) {
            if (ballView !=null){
                System.out.println("--------------dismiss-------ball------");
                // Hides the view and takes it out of its window before the static references to
                // it are dropped.
                ballView.setVisibility(View.GONE);
                mWindowManager.removeView(ballView);
            }
            Intent serviceIntent = new Intent(activity, JXGameBall.class);
            activity.stopService(serviceIntent);
            System.out.println("--------------dismiss-------stopService------");

        }
        mBallVisible = false;
        ballView = null;
        mWindowManager = null;
        mParams = null;
        mInstance=null;
        JXActivityUtils.clear();
    }
    @Override
    public void onCreate() {
        System.out.println("JXGameBall--onCreate");
        // mInstance is set before the view is built, so dismiss can still stop the service if
        // createBallWindow fails.
        mInstance=this;
        super.onCreate();
        createBallWindow();
        showBall();

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();


    }
    public void createBallWindow (){

        mWindowManager = getWindowManager();
        if(mWindowManager == null) {
            System.out.println("mWindowManager--null");
            // Stops through the application context because no game activity could supply a window
            // manager. ballView is not built here, so showBall below skips it.
            Intent intent = new Intent(MyApplication.context, JXGameBall.class);
            MyApplication.context.stopService(intent);
            return;
        }
        mParams =getBallParams();
        ballView=getBallView();

        // Adds the view with the same params object that JXBallView later edits and passes to
        // updateViewLayout.
        mWindowManager.addView(ballView,mParams);


    }
    /**
     * 开启BallView 释放显示WINDOWS
     */
    public void showBall(){
        if(ballView!=null){
            ballView.show();
        }
    }


    public static WindowManager getWindowManager(){
        Activity activity = JXActivityUtils.getInstance().getGameActivity();
        // A cached manager is returned even after the game activity is gone; the result is null
        // only if neither exists.
        if (mWindowManager==null&&activity != null) {
            mWindowManager =(WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;

    }
    public static WindowManager.LayoutParams getBallParams(){
        Activity activity = JXActivityUtils.getInstance().getGameActivity();

        if(mParams ==null){
            mParams = new WindowManager.LayoutParams();
            // The permission result is only logged and does not change the params built below.
            boolean permission = JXResUtils.checkFloatPermission(activity);
            if (permission){
                System.out.println("permission----true");
            }else {
                System.out.println("permission----false");
            }
            // 悬浮按钮默认显示的位置
            mParams.format = PixelFormat.RGBA_8888;  // 支持透明
            // Not focusable, so keys and input focus stay with the window underneath;
            // LAYOUT_IN_SCREEN places the window in screen coordinates.
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;//大小

            mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // With LEFT|TOP gravity, x and y count from the top-left corner, which the drag and
            // snap maths in JXBallView assume.
            mParams.gravity = Gravity.LEFT | Gravity.TOP;// 调整悬浮窗口至左上
            mParams.x = 0;
            // Example: a screen height of 1920 puts the ball at y = 192, on the left edge.
            mParams.y = JXDisplay.getScreenHeight(activity)/10;//开始位置

        }

        return mParams;
    }
    public JXBallMenu getMenuView(){
        Activity activity = JXActivityUtils.getInstance().getGameActivity();

        // Cached per instance, so each new JXGameBall builds its own menu.
        if(menuView==null){
            menuView= new JXBallMenu(activity);
        }
        return menuView;
    }
    public static JXBallView getBallView(){
        Activity activity = JXActivityUtils.getInstance().getGameActivity();

        if(ballView==null){
            // Built on the game activity, so the view and its menu use that activity as their
            // Context.
            ballView= new JXBallView(activity);
        }
        return ballView;
    }


}
