/*
 * On process start, runs the parent application's setup, initialises SdkBridge, then makes
 * UpdateActivity hand over to AppActivity with default settings.
 */
package org.cocos2dx.javascript;

import app.resource.UpdateActivity;
import app.resource.UpdateConfig;

import com.pridebex.agent.sdk.MyApplication;

public class WtApplication extends MyApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        SdkBridge.appInit(this);

        // 更新界面完成后进入游戏界面
        UpdateActivity.setLaunchConfig(AppActivity.class, new UpdateConfig());
    }
}
