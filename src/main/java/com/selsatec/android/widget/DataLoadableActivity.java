package com.selsatec.android.widget;

import android.os.Bundle;

import com.selvanor.framework.dto.DataFromServer;

/**
 * DataLoadableActivity 可异步加载数据的Activity实现类
 */
public abstract class DataLoadableActivity extends ActivityRoot
{
	/**
	 * Defaults to true, so onCreate starts a load unless a subclass turns it off before this
	 * class's onCreate runs.
	 */
	private boolean autoLoad = true;
	
	/**
	 * 加载的任务类型
	 */
	private class LoadTask extends AsyncLoadTask
	{
		public LoadTask(boolean showLoading)
		{
			super(DataLoadableActivity.this);
			setShowLoading(showLoading);
		}
		
		@Override
		protected Object doInBackground(Object... params)
		{
			return fetchData((String[]) params);
		}
		
		@Override
		protected void onTaskFinished(Object result)
		{
			// A null result skips the failure hook but still reaches onDataLoaded. A server reply
			// hands on its return value, a failed one null (after the failure hook).
			if (result != null)
			{
				if ((result instanceof DataFromServer))
				{
					if (!((DataFromServer) result).isSuccess())
					{
						// By default this finishes the Activity.
						onLoadFailed(result);
						result = null;
					}
					else
					{
						result = ((DataFromServer) result).getReturnValue();
					}
				}
			}
			onDataLoaded(result);
		}
		
		protected DataFromServer fetchData(String... params)
		{
			return requestData(params);
		}
	}
	
	/**
	 * 是否自动加载
	 * @return boolean
	 */
	public boolean isAutoLoad()
	{
		return autoLoad;
	}
	
	/**
	 * 加载数据
	 * @param showLoading 是否显示加载动画
	 * @param params 加载参数集合
	 */
	public void startLoad(boolean showLoading, String... params)
	{
		LoadTask task = new LoadTask(showLoading);
		task.execute(params);
	}
	
	/**
	 * 加载数据
	 * @param params 加载参数集合
	 */
	public void loadData(String... params)
	{
		startLoad(true, params);
	}
	
	/**
	 * 加载失败直接销毁Activity
	 * @param result 加载失败的结果
	 */
	protected void onLoadFailed(Object result)
	{
		finish();
	}
	
	/**
	 * 请求数据
	 * @param params
	 */
	protected abstract DataFromServer requestData(String... params);
	
	/**
	 * 加载回来的数据的回调
	 * @param result 加载的数据
	 */
	protected abstract void onDataLoaded(Object result);
	
	/**
	 * 设置是否自动加载
	 * @param autoLoad
	 */
	public void setAutoLoad(boolean autoLoad)
	{
		this.autoLoad = autoLoad;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (isAutoLoad())
		{
			// Runs after super.onCreate, with an empty parameter list.
			loadData(new String[0]);
		}
	}
	
}
