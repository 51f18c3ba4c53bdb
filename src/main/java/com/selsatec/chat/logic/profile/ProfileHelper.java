/*
 * Fetches a user's photo and PVoice counts off the UI thread and reports them through two abstract
 * callbacks. The nested task's doInBackground queries the server with the user id, and
 * onPostExecute casts the reply to DataFromServer and passes it to processCounts. processCounts
 * parses the JSON return value into [count, type] pairs and calls onPhotoCount and then
 * onPVoiceCount. Subclasses supply both callbacks and may override processCounts.
 */
package com.selsatec.chat.logic.profile;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Vector;

import app.common.BackgroundTask;

import app.util.StringUtils;

/**
 * Holds only the nested task and has no members of its own.
 */
public class ProfileHelper {
/**
 * 异步方式查询获取照片数和PVoice数
 */
public abstract static class QueryPhotosAndPVoiceCountAsyncTask extends BackgroundTask
{
    private Context context = null;
    private String userId = null;
    public QueryPhotosAndPVoiceCountAsyncTask(Context context, String userId)
    {
        this.context = context;
        this.userId = userId;
    }

    @Override
    protected DataFromServer doInBackground(Object... objects)
    {
        return HttpRestHelper.queryUserResources(this.userId);
    }

    @Override
    protected void onPostExecute(Object o)
    {
        // The cast relies on doInBackground always returning a DataFromServer or null.
        DataFromServer dfs = (DataFromServer)o;
        processCounts(dfs);
    }

    /**
     * 处理服务器的响应结果。
     * <p>
     * 响应结果数据结构如下：
     * <pre>
     * data （JSONArray型）
     *   [														//数组里为num+type的集合
     *     "1"（String型，照片数/PVoice数）,
     *     "0"（String型，resType:资源类型；0：照片，1：PVoice；）
     *   ],
     *   [
     *     "0"（String型，照片数/PVoice数）,
     *     "1"（String型，resType:资源类型；0：照片，1：PVoice；）
     *   ]
     * </pre>
     * 说明：此方法是可以被覆盖实现的，以增加特定功能。
     *
     */
    protected void processCounts(DataFromServer dfs)
    {
        // When the reply is null or not successful, neither callback runs, so subclasses get no
        // zeros in that case.
        boolean success = dfs!=null && dfs.isSuccess();
        if(success)
        {
            Gson gson = new Gson();
            Type type = new TypeToken<Vector<Vector>>(){}.getType();
            // The return value must be a JSON string; a null or empty array reports zero for both
            // counts.
            Vector<Vector> photoAndPVoiceCount = gson.fromJson((String)dfs.getReturnValue(), type);
            if(photoAndPVoiceCount == null || photoAndPVoiceCount.size() <= 0)
            {
                //设置照片数为0
                this.onPhotoCount(0);
                //设置PVoice数为0
                this.onPVoiceCount(0);
            }
            else
            {
                //照片数
                int photoCount = 0;
                //PVoice数
                int pVoiceCount = 0;

                // For example, [["3","0"],["5","1"]] gives photoCount 3 and pVoiceCount 5; a later
                // pair of the same type overwrites an earlier one, and a type that never appears
                // stays 0.
                for(Vector pvDto : photoAndPVoiceCount)
                {
                    // 获得数目及资源类型
                    String numStr = (String)pvDto.get(0);
                    String resType = (String)pvDto.get(1);
                    // 无效结果？
                    if(StringUtils.isEmpty(resType, true))
                    {
                        // Pairs with an empty type are skipped without changing either count.
                        continue;
                    }

                    // Type "0" is photos and "1" is PVoice; any other type is logged and ignored.
                    if("0".equals(resType))
                        photoCount = StringUtils.getIntValue(numStr);
                    else if("1".equals(resType))
                        pVoiceCount = StringUtils.getIntValue(numStr);
                    else
                        Log.w(QueryPhotosAndPVoiceCountAsyncTask.class.getSimpleName(), "未知的resType="+resType+"!!");
                }
                //设置照片数
                this.onPhotoCount(photoCount);
                //设置PVoice数
                this.onPVoiceCount(pVoiceCount);
            }
        }
    }

    /**
     * 设置照片数目功能的回调方法。
     * @param photoCount 照片数目
     */
    protected abstract void onPhotoCount(int photoCount);

    /**
     * 设置PVoice数目功能的回调方法。
     * @param pVoiceCount PVoice数目
     */
    protected abstract void onPVoiceCount(int pVoiceCount);
}
}
