/*
 * Base activity for main screens: on create it first checks an app-wide health flag and, if that
 * check restarts the app, stops there; otherwise it joins ActivityStack and binds GeniusService.
 * The service connection stores the bound service. Resume and connect both call its release(), and
 * stop calls its initialize(), so whichever of resume or connect happens last still reaches
 * release(). onActivityResult hands QR scan results to QRCodeScanActivity.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.service.GeniusService;
import com.king.zxing.CameraScan;

import app.chat.forward.ChatOpenObserver;
import app.chat.forward.VideoCallRequestObserver;

import java.util.Observer;

import app.common.ActivityStack;

/**
 * Base screen that binds GeniusService for its lifetime. It registers the video call request
 * and voice call-in observers on every resume and clears them only in onDestroy, so they stay
 * registered while the screen is stopped.
 */
public class AbstractMainActivity extends ActivityRoot {

    private static final String LOG_TAG = AbstractMainActivity.class.getSimpleName();

    /**
     * Set only inside onServiceConnected and reset in onServiceDisconnected, so it is null until
     * the first bind completes and after a disconnect; every use checks for null.
     */
    private GeniusService geniusService;

    private Observer videoCallRequestObserver = new VideoCallRequestObserver(this);

    private Observer voiceCallInObserver=new ChatOpenObserver(this);

    private void unregisterObservers() {
        getAppCore().getObserverCenter().setVideoCallRequestObserver(null);
        getAppCore().getObserverCenter().setRealTimeVoiceCallInObserver(null);
    }

    private void registerObservers() {
        getAppCore().getObserverCenter().setVideoCallRequestObserver(videoCallRequestObserver);
        getAppCore().getObserverCenter().setRealTimeVoiceCallInObserver(voiceCallInObserver);
    }

    /**
     * APP异常现场检测
     * */
    private boolean restartIfCrashed() {
        // Any exception here is logged and the method returns false, so onCreate carries on
        // normally. One example is getLaunchIntentForPackage returning null, which makes addFlags
        // throw.
        try{
            String className = this.getClass().getSimpleName();
            // An appHealthCheckFlag of -1 (its value until the launch screen sets 1) is the value
            // this check treats as an abnormal state. When it is seen, the app relaunches its
            // launcher entry, clears the local session, finishes this screen and returns true.
            if(MyApplication.appHealthCheckFlag == -1) {
                Log.w(LOG_TAG, "【APP异常现场检查-主】已在" + className + "中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");

                // The application context is not an activity context, so the launch intent needs
                // FLAG_ACTIVITY_NEW_TASK to start; CLEAR_TOP drops screens above an existing
                // launcher instance.
                Context c = MyApplication.getInstance();
                Intent intent = c
                        .getPackageManager()
                        .getLaunchIntentForPackage(
                                c.getPackageName()
                        );
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                c.startActivity(intent);

                LoginActivity.clearLocalSession(c, false, false,
                        MyApplication.getInstance().getCoreManager().getLocalUser());

                // Returning true makes onCreate return before it registers in ActivityStack or
                // binds the service.
                finish();
                return true;
            } else {
                Log.d(LOG_TAG, "【APP异常现场检查-主】在"+className+"中未检测到APP异常现场，什么也不需要做！（MyApplication.appHearthCheckFlag="+ MyApplication.appHealthCheckFlag +"）");
            }
        }catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        return false;
    }
    /**
     * 绑定服务
     */
    protected void bindGeniusService(){
        // Binds through the application context, and unbindGeniusService must unbind through the
        // same context.
        Context c = this.getApplicationContext();
        Intent service = new Intent(c, GeniusService.class);
        c.bindService(service, serviceConnection
                // 建立后自动创建服务（但不调用服务的onStartCommand()方法）
                , BIND_AUTO_CREATE);
    }

    /**
     * 解绑服务
     */
    protected void unbindGeniusService(){
        // unbindService throws when no binding exists, for example when onDestroy follows the
        // restart path where onCreate never bound. That exception is caught and only logged.
        try{
            getApplicationContext().unbindService(serviceConnection);
        }catch (Exception e){Log.w(LOG_TAG, e);}
    }

    /**
     * 与服务绑定的连接对象
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the binder to be GeniusService.GeniusBinder. Calling release() here
            // covers the first resume, which usually runs before the connection arrives and so
            // finds geniusService null.
            geniusService = ((GeniusService.GeniusBinder) service).getService();
            if(geniusService != null)
                geniusService.release();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            geniusService = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && data != null) {
            // 二维码扫描结果
            if(requestCode == 1018) {
                // Only results with request code 1018, RESULT_OK and non-null data reach here; the
                // parsed text is passed unchanged to QRCodeScanActivity.handleScanResult.
                String scanResult = CameraScan.parseScanResult(data);
                Log.v(LOG_TAG, "2维码扫码结果：" + scanResult);
                QRCodeScanActivity.handleScanResult(this, scanResult);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate. On the restart path the activity is already finishing, so the
        // remaining setup is skipped.
        if(restartIfCrashed()){
            return;
        }
        ActivityStack.getInstance().addActivity(this);

        // 绑定服务
        bindGeniusService();
    }

    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "onDestroy？");
        // Also runs on the restart path, where observers were never registered; setting the slots
        // to null is then harmless.
        unregisterObservers();
        // 解绑服务
        unbindGeniusService();
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        // Observers are set before super.onResume, so call events can reach this screen as soon as
        // it resumes.
        registerObservers();
        super.onResume();
        if(geniusService != null)
            geniusService.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped if the service is not yet connected or has disconnected.
        if(geniusService != null)
            geniusService.initialize();
    }
}
