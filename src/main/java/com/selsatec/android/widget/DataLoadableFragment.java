/*
 * Builds a fragment view from a shared container layout whose two ViewStubs are filled with a
 * loading layout and a subclass's content layout. Both are inflated when the view is created, with
 * the content hidden. showContent later swaps them by hiding the loading view and revealing the
 * content.
 */
package com.selsatec.android.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.selsatec.chat.R;

/**
 * DataLoadableFragment
 */
public abstract class DataLoadableFragment extends BaseFragment
{
	protected View loadingView = null; // 加载中的视图

	protected View contentView = null; // 内容视图

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.common_fragment_loading_layout, container, false);

		ViewStub loadingViewStub = (ViewStub) view.findViewById(R.id.loadingViewStub);
		ViewStub contentViewStub = (ViewStub) view.findViewById(R.id.contentViewStub);

		// A subclass can override getLoadingLayoutId. Each stub's layout must be set before
		// inflate, which replaces the stub in the hierarchy and returns the new view.
		loadingViewStub.setLayoutResource(getLoadingLayoutId());
		loadingView = loadingViewStub.inflate();

		contentViewStub.setLayoutResource(getContentLayoutId());
		contentView = contentViewStub.inflate();

		contentView.setVisibility(View.GONE);

		return view;
	}

	/**
	 * 获取内容对应的布局id
	 * @return
	 */
	protected abstract int getContentLayoutId();

	/**
	 * 获取默认加载布局id
	 * @return
	 */
	protected int getLoadingLayoutId()
	{
		return R.layout.common_fragment_loading_progress;
	}

	/**
	 * 显示内容
	 */
	protected void showContent()
	{
		// Returning early makes repeated calls harmless. This relies on createView having run,
		// since both views are null before that.
		if (contentView.getVisibility() == View.VISIBLE)
		{
			return;
		}

		loadingView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
	}

}
