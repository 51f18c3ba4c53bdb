package com.selsatec.android.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.lang.ref.SoftReference;

/**
 * Android Fragment基类
 *
 */
public abstract class AFragment extends Fragment implements View.OnClickListener {
	/**
	 * 保存页面的View对象
	 */
	protected View rootView;
	/**
	 * 异步回调接口
	 */
	private SuccessCallback callback;

	/**
	 * Handler() with no arguments binds to the Looper of the thread that builds the fragment, so
	 * the fragment must be created on a thread with a Looper, normally the main thread.
	 */
	private FragmentHandler handler = new FragmentHandler(this);

	/**
	 * 初始化异步回调接口
	 */
	protected void initCallback(){
		callback = new SuccessCallback() {
			@Override
			public void onSuccess() {
				onDataLoaded();
			}
		};
	}

	/**
	 * View初始化（在{@link #createContentView(LayoutInflater, ViewGroup, Bundle)}之后调用），
	 * 因为View的创建在此，所有的View初始化操作都要在此动作后完成
	 *
	 * @param view
	 */
	protected void setupViews(View view) {

	}

	/**
	 * 后台异步操作完成后的回调接口
	 */
	protected void onDataLoaded() {
	}

	protected void handleClick(View v) {

	}

	/**
	 * 子类重写父类这函数来进行成员变量初始化
	 */
	protected void initData(){


	}


	/**
	 * 子类实现页面的createView
	 * @return
	 */
	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public void onClick(View v) {
		handleClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order is createContentView, then initData, then setupViews; onDataLoaded comes later,
		// through the handler.
		rootView = createContentView(inflater, container, savedInstanceState);
		initData();
		setupViews(rootView);
		//异步调用初始化onDataLoaded方法
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The callback must be assigned before the message is sent, or handleMessage would
				// read a null callback.
				initCallback();
				// This code must match the case in FragmentHandler.handleMessage; any other value
				// is silently ignored.
				handler.sendEmptyMessage(233864);
			}
		}).start();
		return rootView;
	}



	private static class FragmentHandler extends Handler {
		/**
		 * A handler can be leaked if it contains an inner class that outlives the fragment.
		 * Instances of static inner classes don't hold an implicit reference to their outer class.
		 * In order to access the Fragment's data in a static inner class,
		 * we will hold a SoftReference to the underlying Fragment
		 * */
		private final SoftReference fragmentRef;

		FragmentHandler(AFragment fragment) {
			fragmentRef = new SoftReference(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// The soft reference may already be cleared, in which case the message is dropped and
			// onDataLoaded never runs.
			AFragment fragment = (AFragment) fragmentRef.get();
			switch (msg.what){
				case 233864:{
						if(fragment!=null) {
							fragment.callback.onSuccess();
						}
					break;
				}
			}
		}
	}

	/**
	 * 异步接口回调
	 */
	private interface SuccessCallback{
		void onSuccess();
	}
}
