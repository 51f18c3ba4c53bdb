/*
 * Loads the emoji face list once, in the constructor, from the asset file face/face_data.json.
 * Gson parses the JSON into FaceEntity objects, and each entity then gets a Drawable decoded from
 * face/emoji/ plus its file name. getFaces returns the same list the constructor filled. The
 * constructor therefore does its asset reads and bitmap decoding on the calling thread.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * FaceDataProvider - 表情数据提供者
 *
 * 【功能说明】
 * - 从 assets 目录加载 face_data.json 文件
 * - 解析表情数据
 * - 预加载表情图片资源
 * - 提供表情数据列表
 *
 * 【表情资源】
 * - 表情图片位于 assets/face/emoji/ 目录
 * - 表情数据定义在 assets/face/face_data.json 中
 */
public class FaceDataProvider {

    private static final String TAG = FaceDataProvider.class.getSimpleName();

    private Context context;
    /**
     * Filled only by loadFaceData; getFaces hands out this same list object.
     */
    private ArrayList faces = new ArrayList();

    /**
     * 构造函数
     */
    public FaceDataProvider(Context context) {
        this.context = context;
        loadFaceData();
    }

    /**
     * 加载表情数据
     */
    private void loadFaceData() {
        // 读取表情数据
        String jsonString = WidgetUtils.readAssetText(context, "face/face_data.json");
        ArrayList faces = parseFaces(jsonString);
        this.faces.addAll(faces);
        Log.d(TAG, "表情数据加载完成了");
    }

    /**
     * 加载表情图片
     * <p>
     * 表情图片来自apk里面的assets/face/emoji目录
     *
     * @param entity     表情对象
     * @param imageUrl   表情图片的路径
     * @param expectedHeight 表情图显示的高度（单位：px）
     * @param expectedWidth  表情图显示的宽度（单位：px）
     */
    private void loadFaceImage(FaceEntity entity, String imageUrl, int expectedHeight, int expectedWidth) {
        imageUrl = imageUrl.replace("file:///android_asset/", "");
        Bitmap bitmap = WidgetUtils.loadAssetBitmap(context, imageUrl, expectedHeight, expectedWidth);
        // A null bitmap leaves the entity without an image and only logs a warning.
        if (bitmap != null) {
            // 把加载到的图像放到表情项里，方便图显示时直接使用
            try {
                Drawable image = new BitmapDrawable(context.getResources(), bitmap);
                entity.setImage(image);
            } catch (Exception e) {
                Log.w(TAG, "加载表情图片，将Bitmap对象转化为Drawable对象时出错了:" + e.toString());
            }
        } else {
            Log.w(TAG, "读取表情bitmap时为null");
        }
    }

    /**
     * 将json文件内容解析成表情列表对象
     */
    private ArrayList parseFaces(String json) {
        ArrayList faceList = new ArrayList();
        try {
            Gson googleGson = new Gson();
            // TypeToken captures the generic list type so Gson builds FaceEntity elements instead
            // of generic maps.
            Type listType = new TypeToken<ArrayList<FaceEntity>>() {
            }.getType();
            faceList = (ArrayList) googleGson.fromJson(json, listType);

            // 为每个表情项加载出表情图过来
            for (FaceEntity face : (ArrayList<FaceEntity>) faceList) {
                String url = "file:///android_asset/face/emoji/"
                        + face.getFileName();
                // Images are loaded one at a time while parsing, so an exception thrown here ends
                // the loop and is logged by the catch below, and later faces keep no image.
                loadFaceImage(face, url, 0, 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "解析表情数据字符串为数组时出错了:" + e);
        }

        // After an exception, faceList keeps whatever it last held, which is the empty list when
        // fromJson itself threw.
        return faceList;
    }

    public ArrayList getFaces() {
        return faces;
    }
}
