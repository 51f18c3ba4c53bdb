/*
 * A base activity that removes the window title, runs a fixed sequence of init hooks from
 * onCreate, and binds an optional custom title bar whenever content is set. A subclass sets
 * titleBarId before calling setContentView; each setContentView overload then looks the bar up,
 * and the title setters write to it when it is present. setTitleText recognises connecting or
 * receiving status titles and, on the main screen's alarms tab, hands them to an animator that
 * draws growing dots; otherwise it stops that animator and shows plain text. Setting interceptBack
 * makes the back key do nothing.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.utils.ConnectingTitleAnimator;

/**
 * Activity基类
 */
public abstract class ActivityRoot extends BaseActivity {
	/**
	 * When true, onBackPressed skips the default handling, so the screen stays open.
	 */
	protected boolean interceptBack=false;

    private CustomeTitleBar titleBar = null;
    /**
     * -1 means no title bar; bindTitleBar then leaves titleBar null.
     */
    protected int titleBarId = -1;

    public CustomeTitleBar getTitleBar() {
        return titleBar;
    }

    /**
     * ONCREATE后开始执行
     * @param savedInstanceState
     */
    protected void initActivity(Bundle savedInstanceState) {
        // The intent is read first, so onInitData and onAfterInit can use the values it sets.
        initDataFromIntent();
        onInitData(savedInstanceState);
        onAfterInit();
    }

    protected void bindTitleBar(){
    	if(titleBarId != -1){
    		titleBar = (CustomeTitleBar)findViewById(titleBarId);
    	}
    }

    /**
     * ONCREATE，INIT后调用
     */
    protected void onAfterInit() {
    }

    /**
     * ONCREATE后，onCreated后调用
     * @param savedInstanceState
     */
    protected void onInitData(Bundle savedInstanceState){
    }

    /**
     * OnCreate之后调用，在这里进行视图和Activity常用对象的初始化，在其他initData之前调用
     */
    protected void onCreated() {

    }


    public void setBottomShadowVisible(boolean visible){
        titleBar.setBottomShadowLineVisible(visible);
    }

    /**
     * 设置标题
     * @param resId 资源id
     */
    public void setTitleRes(int resId) {
        setTitleText(getText(resId));
    }

    /**
     * 设置标题
     * @param msg 文本信息
     */
    public void setTitleText(CharSequence msg) {
        if (titleBar != null) {

            // 判断是否是收取消息界面、当前的连接状态界面，就需要动态显示字符和字符后面个数增长的点
            boolean isShowConnectingTitle = false;
            String titleString = msg.toString();
            // 判断连接服务器动画标题的关键字
            String linkingKeyword = getString(R.string.chatting_status_linking).replaceAll("\\.+$", "");
            String receivingKeyword = getString(R.string.title_message_receiving).replaceAll("\\.+$", "");
            if (titleString.contains(linkingKeyword) || titleString.contains(receivingKeyword)) {
                isShowConnectingTitle = true;
                // The title's own dots are removed so that the animator can add its growing dots.
                titleString = titleString.replaceAll("\\.+$", "");
            }

            // The animation is used only on MainActivity while its alarms tab is shown; every
            // other case gets plain text.
            if (isShowConnectingTitle && this instanceof MainActivity && ((MainActivity) this).isAlarmsTab()) {
                if (titleAnimator == null) {
                    // titleAnimator is static, so a single animator is shared by all instances of
                    // this class.
                    titleAnimator = new ConnectingTitleAnimator();
                }
                TextView titleView = titleBar.getTitleViewLeft();
                if (titleView != null && titleString != null) {
                    titleAnimator.start(titleView, titleString);
                    // This returns early, so setTextLeft and super.setTitle are skipped while the
                    // animation runs.
                    return;
                }
            }
            // A running animation is stopped first so that it does not overwrite the plain text
            // set next.
            if (titleAnimator != null && titleAnimator.isRunning()) {
                titleAnimator.stop();
            }
            titleBar.setTextLeft(msg.toString());
        }
        // Runs whether or not a title bar is bound.
        super.setTitle(msg);
    }


    /**
     * 不需要Title
     */
    protected void requestNoTitle() {
        // Window features must be requested before content is added, so onCreate calls this before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResId) {
    	super.setContentView(layoutResId);
    	// The bar is looked up after the layout is set, so findViewById can find it.
    	bindTitleBar();
    }

    @Override
    public void setTitle(int titleId) {
    	if(titleBar!=null) {
    		// This writes to getTitleView, while setTitleText writes to the left title view.
    		titleBar.getTitleView().setText(getText(titleId));
    	}

		super.setTitle(titleId);
	}

	@Override
    public void setContentView(View view) {
    	super.setContentView(view);
    	bindTitleBar();
    }

    @Override
    public void setTitle(CharSequence title) {
    	if(titleBar!=null) {
    		titleBar.getTitleView().setText(title);
    	}
		super.setTitle(title);
	}

	@Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        bindTitleBar();
    }

    protected void initDataFromIntent() {

    }

    /** Before the content is set: a screen builds its own top bar here (none by default). */
    protected void initTopBar() {
    }

    /** While the screen is started, the title bar area may draw (e.g. over the status bar). */
    protected void onStartTitleBar() {
    }

    protected void onStopTitleBar() {
    }

	@Override
	protected void onStart() {
		super.onStart();
		// The title bar hook runs after the base onStart and, in onStop, before the base onStop,
		// so the two hooks mirror each other.
		onStartTitleBar();
	}

	@Override
	protected void onStop() {
		onStopTitleBar();
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * 设置Activity返回键不受系统接管
	 */
	public void onBackPressed() {
		if (!interceptBack) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestNoTitle();
		super.onCreate(savedInstanceState);
		// Order is onCreated, initTopBar, then initDataFromIntent, then onInitData, then onAfterInit.
		onCreated();
		// Runs after onCreated and before any of the data hooks.
		initTopBar();
		initActivity(savedInstanceState);
	}

	/**
	 * 连接中标题动画
	 */
	private static ConnectingTitleAnimator titleAnimator;
}
