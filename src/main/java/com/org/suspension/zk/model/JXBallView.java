/*
 * Floating ball view shown in its own window: a logo that can be dragged, snaps to the left or
 * right screen edge on release, starts an activity by class name when tapped, and fades to a
 * half-hidden edge state when left alone. show() plays a scale-and-fade intro; when the intro
 * ends, an endless loader spin starts, and cancelAnim stops it about 3 s later. timerForHide polls
 * every 3 s after a 6 s delay, and through mTimerHandler on the main thread it collapses the menu
 * and then applies the edge state. Touch events stop the poll, restore the full logo and restart
 * the poll on release. The window manager and layout params come from JXGameBall, so every
 * position or alpha change is pushed through updateViewLayout.
 */
package com.org.suspension.zk.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 悬浮按钮
 */
public class JXBallView extends FrameLayout implements View.OnTouchListener {
    private boolean isActionLoading;//当前动画是否在执行
    private boolean isHideTimerActive;//隐藏定时器是否生效
    private boolean mShowLoader = true;//当前是否加载动画
    /**
     * Message codes for mTimerHandler. HANDLER_TYPE_HIDE_EDGE is the half-hidden edge state.
     */
    private final int HANDLER_TYPE_HIDE_LOGO = 100;
    private final int HANDLER_TYPE_CANCEL_ANIM = 101;
    private final int HANDLER_TYPE_HIDE_EDGE = 102;

    private Context mContext;

    private WindowManager mWindowManager;// 用于操作 WindowManager
    /**
     * Same LayoutParams object that JXGameBall passed to addView. Writes to x, y or alpha here
     * take effect only after updateViewLayout.
     */
    private WindowManager.LayoutParams smallWmParams;//悬浮按钮

    /**
     * Read once in the constructor and refreshed only in onConfigurationChanged. Half of it is the
     * threshold for edge snapping in onTouch.
     */
    public int mScreenWidth;// 手机屏幕宽度
    public int mScreenHeight;// 手机屏幕高度

    /**
     * Offset of the finger inside the logo at ACTION_DOWN. ACTION_MOVE subtracts it so the point
     * under the finger stays under it.
     */
    private float mTouchStartX;// 触摸位置 X
    private float mTouchStartY;// 触摸位置 Y
    /**
     * Raw down position, compared in ACTION_MOVE against the 5 px drag threshold.
     */
    private int mDownRawX;// 按下时相对屏幕的 X
    private int mDownRawY;// 按下时相对屏幕的 Y

    private ImageView mLogoImv;// 展示LOGO
    private ImageView mLoaderImv;// 展示Uploading
    private FrameLayout mFloatLogoFra;// 悬浮球加载动画的FL

    private boolean mIsRight = false;// 悬浮界面是否再右侧（如果是，则菜单展开向左。如果否，则菜单展开向右）
    /**
     * Static, so each newly built view replaces the menu reference seen by all instances.
     */
    private static JXBallMenu mFloatMenuLine;// 悬浮界面菜单
    private boolean mDragging;//是否执行的拖拽

    private Timer mTimer;
    /**
     * Tracks only the repeating hide poll so removeTimerTask can cancel it. The one-shot tasks
     * from cancelAnim and the edge hide are not kept here.
     */
    private TimerTask mTimerTask;

    public JXBallView(Context context) {
        super(context);
        mContext = context;

        mScreenWidth = JXDisplay.getScreenWidth(mContext);
        mScreenHeight = JXDisplay.getScreenHeight(mContext);

        // Shared statics: the view must be built after JXGameBall can reach the game activity, or
        // both may be null.
        mWindowManager = JXGameBall.getWindowManager();

        smallWmParams =JXGameBall.getBallParams();
        JXGameLog.e("原生的"+smallWmParams);

        // Needs mContext set above, because createBigView inflates with it.
        initBallView();

    }

    /**
     * 判断当前页面是否展示在最前
     * @param activity
     * @return
     */
    private boolean isTopActivity(Activity activity) {
        boolean isTop = false;
        if (activity != null) {
            // Matched by substring below, so a top activity whose class name contains this name
            // also counts as top; a null activity gives false.
            String currentClsName = activity.getClass().getName();
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for one task only, the one currently at the top, and reads its top activity.
            ActivityManager.RunningTaskInfo topTask = am.getRunningTasks(1).get(0);
            ComponentName topActivity = topTask.topActivity;
            String actName = topActivity.getClassName();
            if (actName.contains(currentClsName)) {
               isTop = true;
            } else {
                isTop = false;
            }
        }
        return isTop;
    }



    /**
     * Puts the full logo image back and zeroes the margins and padding, undoing the half-hidden
     * edge state set by HANDLER_TYPE_HIDE_EDGE.
     */
    private void resetLogoSize() {

        // Removes the negative edge margins and swaps the drawable, so the logo is whole again
        // after the edge state.
        mLogoImv.setBackgroundResource(JXResUtils.getDrawableId("ll_logo"));
        FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams)mFloatLogoFra.getLayoutParams();
        logoParams.setMargins(0,0, 0 , 0);
        mFloatLogoFra.setLayoutParams(logoParams);
        mFloatLogoFra.setPadding(0, 0,0,0);
    }

    /**
     * 创建悬浮球
     */
    private void initBallView() {
        // createBigView assigns mFloatMenuLine, so it must run before the menu is hidden on the
        // next line.
        addView(createBigView(mContext));
        bringToFront();
        mFloatMenuLine.setVisibility(View.GONE);
        // One Timer per view. It is shared by the hide polling, the 3 s cancel delay and the edge
        // hide, and it is cancelled when the view leaves its window.
        mTimer = new Timer();

    }

    /**
     * 创建悬浮按钮详情
     * @param context
     * @return
     */
    private View createBigView(Context context) {

        FrameLayout rootFloatView = new FrameLayout(context);
        FrameLayout.LayoutParams params = JXDisplay.createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                JXDisplay.dp2Px(
                        getResources().getDimensionPixelSize
                                (JXResUtils.getDimenId("ll_menu_height"))
                        , context)
        );
        params.gravity = Gravity.CENTER;
        rootFloatView.setLayoutParams(params);
        // The menu comes from JXGameBall.getMenuView, which builds it on the game activity.
        JXGameBall ball = new JXGameBall();
        mFloatMenuLine = ball.getMenuView();
        rootFloatView.addView(mFloatMenuLine);

        // Inflated without a parent; only the inner logo frame is taken out and added to the root
        // below.
        View ballLayout = LayoutInflater.from(context).inflate(
                JXResUtils.getLayoutId("llsdk_ball_view"), null);

        mFloatLogoFra = ballLayout.findViewById(JXResUtils.getId("jxsdk_ball_layout"));
        mLogoImv = ballLayout.findViewById(JXResUtils.getId("mFloatLogoImv"));
        mLoaderImv = ballLayout.findViewById(JXResUtils.getId("mFloatLoaderImv"));


        mLogoImv.setOnTouchListener(this);
        mLogoImv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // mDragging is set in onTouch. onTouch returns false so the click still fires, and
                // this check is what stops a drag from opening the page.
                if (mDragging) {
                    // 拖拽不触发Click事件
                    return;
                }else{
                    if(context!=null){
                        Intent intent = new Intent();
                        intent.setClassName(context.getPackageName(),
                                "com.ll.xf.WebActivity"
                        );
                        // NEW_TASK lets the start work from whatever Context this view was built
                        // with.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                    }
                }
            }
        });

        // Kept hidden until the intro animation ends and LoadImgListener starts its spin.
        mLoaderImv.setVisibility(View.INVISIBLE);
        // No clipping on the logo frame, so the scaled intro and the spinning loader may draw past
        // its bounds.
        mFloatLogoFra.setClipChildren(false);
        mFloatLogoFra.setClipToPadding(false);

        rootFloatView.setClipChildren(true);
        rootFloatView.setClipToPadding(true);
        rootFloatView.addView(mFloatLogoFra);
        // Measured with UNSPECIFIED specs so the root has a size before the window manager lays it
        // out.
        rootFloatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return rootFloatView;
    }


    /**
     * 当前 View 可见时
     */
    public  void show(){

        // Because this is set just above the check, the loader branch runs on every call to show.
        mShowLoader = true;//只执行一次加载动画
        refreshFloatMenu(mIsRight);
        isHideTimerActive = true;
        // Clears any half-hidden edge state left from an earlier hide.
        resetLogoSize();

        smallWmParams.alpha = 1.0f;
        mWindowManager.updateViewLayout(this, smallWmParams);
        if(mShowLoader){// 且需要展示Loader动画

            // 执行Loading动画
            mShowLoader = false;

            AnimationSet animationSet = new AnimationSet(true);
            // Grows from half size to full size, pivoting on the bottom-left corner, while alpha
            // goes from 0.5 to 1.
            animationSet.addAnimation(new ScaleAnimation(0.5f, 1.0f,0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1.0f));
            animationSet.addAnimation(new AlphaAnimation(0.5f,1.0f));
            animationSet.setDuration(600);
            animationSet.setInterpolator(new AccelerateInterpolator());
            animationSet.setFillAfter(false);
            animationSet.setAnimationListener(new LoadImgListener());
            mLogoImv.startAnimation(animationSet);

            // Starts the hide poll together with the intro: first tick at 6 s, after the 600 ms
            // intro and the roughly 3 s spin.
            timerForHide();
        }

    }

    /**
     * 刷新Float界面
     *
     */
    @SuppressLint("RtlHardcoded")
    private void refreshFloatMenu(boolean right) {

        // Moves the logo to the matching side of the full-width root so the menu can open toward
        // the screen centre.
        if (right) {
            FrameLayout.LayoutParams paramsFloatImage = (LayoutParams) mLogoImv.getLayoutParams();
            paramsFloatImage.gravity = Gravity.RIGHT;
            mLogoImv.setLayoutParams(paramsFloatImage);
        } else {
            FrameLayout.LayoutParams params = (LayoutParams) mLogoImv.getLayoutParams();
            params.gravity = Gravity.LEFT;
            mLogoImv.setLayoutParams(params);
        }

        if (mFloatMenuLine != null) {
            mFloatMenuLine.showMenuOrientation(right);
        }
    }

    /**
     * 动画监听
     */
    private class LoadImgListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        /**
         * Chains the intro into an endless 800 ms spin on the loader. cancelAnim stops the spin
         * about 3 s later on the main thread.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs when the 600 ms intro ends; cancelAnim schedules the stop on the shared timer.
            mLoaderImv.setVisibility(View.VISIBLE);
            Animation rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // 设置这个动画匀速
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);// 设置动画执行次数
            rotateAnimation.setDuration(800);// 设置动画持续时间
            rotateAnimation.setRepeatMode(Animation.RESTART);
            mLoaderImv.startAnimation(rotateAnimation);

            cancelAnim();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * 方法描述:    定时隐藏logo（6秒后开始，每3秒检查一次）
     */
    private void timerForHide() {
        if (isActionLoading) {// loading动画正在执行

            Log.e( "", "加载动画正在执行,不能启动隐藏悬浮的定时器");
        } else {
            // Re-armed here so that ticks from the new poll act again after a previous hide turned
            // it off.
            isHideTimerActive = true;

            // Only one poll may run at a time. A cancelled TimerTask cannot be scheduled again, so
            // a new one is built below.
            removeTimerTask();
            mTimerTask = new TimerTask() {

                public void run() {
                    // run() executes on the Timer thread, so the work is handed to the main-looper
                    // handler instead of touching views here.
                    Message message = mTimerHandler.obtainMessage();
                    message.what = HANDLER_TYPE_HIDE_LOGO;
                    mTimerHandler.sendMessage(message);
                }

            };

            // isHideTimerActive was just set to true, so only a null mTimer can skip the schedule.
            if(isHideTimerActive && mTimer != null){
                // First tick after 6 s, then every 3 s: a release at t = 0 gives checks at 6, 9,
                // 12 s and so on.
                mTimer.schedule(mTimerTask, 6000, 3000);
            }
        }
    }


    /**
     * Bound to the main looper so every view and window update below runs on the UI thread
     * whatever thread sends the message.
     */
    final Handler mTimerHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_TYPE_HIDE_LOGO){// 隐藏
                if (isHideTimerActive) {
                    // If the game activity is missing or not on top, the flag stays true and the
                    // next 3 s tick tries again.
                    if (!isTopActivity( JXActivityUtils.getInstance().getGameActivity())) {
                        return;
                    }

                    // Later poll ticks still arrive but do nothing until timerForHide, show or
                    // ACTION_DOWN sets the flag again.
                    isHideTimerActive = false;//不再执行定时器
                    mShowLoader = false;
                    mFloatMenuLine.setVisibility(View.GONE);

                    // The view's timer delays the edge hide (HANDLER_TYPE_HIDE_EDGE) by 100 ms after the
                    // menu collapses.
                    mTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            mTimerHandler.sendEmptyMessage(HANDLER_TYPE_HIDE_EDGE);
                        }
                    }, 100);
                }
            }else if (msg.what == HANDLER_TYPE_CANCEL_ANIM) {

                // Loading动画执行完成，恢复Loading等待之前的界面
                resetLogoSize();
                // Stops the infinite spin; without clearAnimation the RotateAnimation would keep
                // repeating.
                mLoaderImv.clearAnimation();
                mLoaderImv.setVisibility(View.GONE);
                mShowLoader = false;

            } else if (msg.what == HANDLER_TYPE_HIDE_EDGE) {
                // Edge state: the drawable is swapped only when the margin on that side is not
                // positive (right) or not negative (left). resetLogoSize leaves both at 0, so the
                // swap normally happens.
                FrameLayout.LayoutParams logoParams = (LayoutParams) mFloatLogoFra.getLayoutParams();
                if (mIsRight) {
                    if (logoParams.rightMargin <= 0) {
                        logoParams.setMargins(0, 0, 0, 0);
                        mFloatLogoFra.setLayoutParams(logoParams);
                        mLogoImv.setBackgroundResource(JXResUtils.getDrawableId("ll_logo_right"));
                    }

                } else {
                    if (logoParams.leftMargin >= 0) {
                        logoParams.setMargins(0, 0, 0, 0);
                        mFloatLogoFra.setLayoutParams(logoParams);
                        mLogoImv.setBackgroundResource(JXResUtils.getDrawableId("ll_logo_left"));
                    }
                }

                // Alpha is applied whatever happened to the margins, so the ball turns half
                // transparent at the edge.
                smallWmParams.alpha = 0.5f;
                mWindowManager.updateViewLayout(JXBallView.this, smallWmParams);
                JXGameLog.e("结束动画" + smallWmParams);

                refreshFloatMenu(mIsRight);
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each touch event cancels the hide poll, so it cannot fire during a drag; ACTION_UP
        // starts it again through timerForHide.
        removeTimerTask();

        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 获取相对View的坐标，即以此View左上角为原点
                mTouchStartX =event.getX();
                mTouchStartY =event.getY();
                mDownRawX = x;
                mDownRawY = y;
                // Pressing brings the ball back to full size and full opacity straight away, even
                // from the edge state.
                isHideTimerActive = true;
                resetLogoSize();

                smallWmParams.alpha = 1.0f;
                mWindowManager.updateViewLayout(this, smallWmParams);
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                // 移动量大于5视为拖拽
                if (Math.abs(x - mDownRawX) > 5
                        || Math.abs(y - mDownRawY) > 5) {
                    mDragging = true;
                }

                // 更新浮动窗口位置参数
                if (Math.abs(mTouchStartX - moveX) > 0
                        || Math.abs(mTouchStartY - moveY) > 0) {
                    // Example: with a finger 20 px into the logo and rawX 300, the window x
                    // becomes 280, which keeps the logo under the finger.
                    smallWmParams.x = (int) (x - mTouchStartX);
                    smallWmParams.y = (int) (y - mTouchStartY);
                    mWindowManager.updateViewLayout(this, smallWmParams);// 刷新显示

                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 设置拖动区域
                if (smallWmParams.x >= (mScreenWidth / 2)) {
                    smallWmParams.x = mScreenWidth;
                    mIsRight = true;
                } else if (smallWmParams.x < (mScreenWidth / 2)) {
                    mIsRight = false;
                    smallWmParams.x = 0;
                }

                refreshFloatMenu(mIsRight);
                // The poll restarts only on release, so the 6 s idle delay counts from the last
                // lift of the finger.
                timerForHide();

                mWindowManager.updateViewLayout(this, smallWmParams);
                mTouchStartY = mTouchStartX = 0;
                break;
        }

        return false;
    }



    /**
     * 当屏幕方向发生变化
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing is repositioned while the view is GONE; the width is then refreshed only at the
        // next change that arrives while visible.
        if (getVisibility()!=View.GONE) {

            DisplayMetrics dm = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(dm);
            mScreenWidth = dm.widthPixels;
            int oldX = smallWmParams.x;
            int oldY = smallWmParams.y;
            // Both orientations act the same: a right-side ball is moved to the new width, a
            // left-side ball keeps its x, and y is never changed.
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:// 手机横屏
                    if (mIsRight) {
                        smallWmParams.x = mScreenWidth;
                        smallWmParams.y = oldY;
                    } else {
                        smallWmParams.x = oldX;
                        smallWmParams.y = oldY;
                    }
                    break;
                case Configuration.ORIENTATION_PORTRAIT:// 手机竖屏
                    if (mIsRight) {
                        smallWmParams.x = mScreenWidth;
                        smallWmParams.y = oldY;
                    } else {
                        smallWmParams.x = oldX;
                        smallWmParams.y = oldY;
                    }
                    break;
            }
            mWindowManager.updateViewLayout(this, smallWmParams);
        }

    }
    //3秒后结束加载动画
    public void cancelAnim(){
        // Runs from LoadImgListener after the intro. The stop itself arrives as
        // HANDLER_TYPE_CANCEL_ANIM about 3000 ms later.
        mShowLoader = false;
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mTimerHandler.sendEmptyMessage(HANDLER_TYPE_CANCEL_ANIM);
            }
        }, 3000);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling the Timer drops every pending task, and the next line drops messages already
        // queued, so nothing updates a removed window.
        mTimer.cancel();
        mTimerHandler.removeCallbacksAndMessages(null);
    }

    //去掉当前的定时任务
    private void removeTimerTask() {
        // Cancels only the repeating poll; one-shot tasks already scheduled on mTimer still run.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

    }
}
