/*
 * Holds a fixed list of quick-reply faces and the adapter that shows them. The singleton builds
 * seven ReplyFaceItem entries once, each pairing a name with a number and a drawable resource id.
 * getResIdByName maps a name back to its resource id. The adapter draws each item not from its
 * resource id but from a PNG file under the assets folder 'reply_face/', named after the item, and
 * reports the tapped item to a listener. getFaces returns the manager's own list, so any change to
 * it is seen by every caller.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 快捷回表情管理器
 * 负责加载和管理快捷回表情资源
 */
public class ReplyFaceManager {
    private static ReplyFaceManager instance;
    /**
     * Filled once by the constructor, and the order of the adds below is the list order.
     */
    private List<ReplyFaceItem> faces; // 表情列表

    private ReplyFaceManager() {
        initDefaultFaces(); // 初始化默认表情资源
    }
    /**
     * 初始化默认表情资源
     */
    private void initDefaultFaces() {
        faces = new ArrayList<>();
        // Each index repeats the number in its name and resource. Each name must also match an
        // asset file reply_face/<name>.png for the adapter to show it.
        faces.add(new ReplyFaceItem("lottie_default_40", 40, R.drawable.lottie_default_40));
        faces.add(new ReplyFaceItem("lottie_default_47", 47, R.drawable.lottie_default_47));
        faces.add(new ReplyFaceItem("lottie_default_38", 38, R.drawable.lottie_default_38));
        faces.add(new ReplyFaceItem("lottie_default_31", 31, R.drawable.lottie_default_31));
        faces.add(new ReplyFaceItem("lottie_default_32", 32, R.drawable.lottie_default_32));
        faces.add(new ReplyFaceItem("lottie_default_39", 39, R.drawable.lottie_default_39));
        faces.add(new ReplyFaceItem("lottie_default_10", 10, R.drawable.lottie_default_10));
    }

    public static ReplyFaceManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check, inside the
        // lock, stops two threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized (ReplyFaceManager.class) {
                if (instance == null) {
                    instance = new ReplyFaceManager();
                }
            }
        }
        return instance;
    }

    /**
     * 根据名称获取资源ID
     * @param name 表情名称
     * @return 资源ID
     */
    public int getResIdByName(String name) {
        // A linear search in which the first item with an equal name wins. Example:
        // 'lottie_default_31' returns R.drawable.lottie_default_31, while an unknown or null name
        // returns 0, which Android does not use as a resource id.
        for (ReplyFaceItem item : faces) {
            if (item.getName().equals(name)) {
                return item.getResId();
            }
        }
        return 0; // 默认资源ID
    }

    /**
     * 获取表情列表
     * @return 快捷回表情列表
     */
    public List<ReplyFaceItem> getFaces() {
        return faces;
    }

    /**
     * 表情项类
     * 包含表情文件名、索引和资源ID等信息
     */
    public static class ReplyFaceItem {
        public String name;   // 表情文件名(不含扩展名)
        public int index;     // 资源ID名称中的数字部分
        private int resId;    // 资源ID
        public String getName() { return name; }
        public int getResId() { return resId; }
        public ReplyFaceItem(String name, int index, int resId) {
            this.name = name;
            this.index = index;
            this.resId = resId;
        }
    }

    /**
     * 从assets加载图片
     * @param context 上下文
     * @param imageView 要设置图片的ImageView
     * @param filename 图片文件名(不包含扩展名)
     */
    public void loadAssetImage(Context context, ImageView imageView, String filename) {
        try {
            // Example: 'lottie_default_40' opens 'reply_face/lottie_default_40.png'. The file is
            // read and decoded on the calling thread. If it cannot be opened, the IOException is
            // printed and the ImageView keeps its previous image.
            InputStream inputStream = context.getAssets().open("reply_face/" + filename + ".png");
            imageView.setImageBitmap(BitmapFactory.decodeStream(inputStream));
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 快捷回表情适配器
     * 用于在RecyclerView中显示所有可用的快捷回表情
     */
    public static class ReplyFaceAdapter extends RecyclerView.Adapter<ReplyFaceAdapter.ReplyFaceViewHolder> {
        private List<ReplyFaceItem> items;
        private Context context;
        private OnReplyFaceSelectedListener listener;

        /**
         * 表情选择监听器接口
         */
        public interface OnReplyFaceSelectedListener {
            void onFaceSelected(ReplyFaceItem item);
        }

        /**
         * 构造方法
         * @param context 上下文
         * @param items 表情列表
         * @param listener 表情选择监听器
         */
        public ReplyFaceAdapter(Context context, List<ReplyFaceItem> items, OnReplyFaceSelectedListener listener) {
            this.context = context;
            this.items = items;
            this.listener = listener;
        }

        @Override
        public ReplyFaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent with attachToRoot false, so the item layout's own size
            // attributes apply and RecyclerView adds the view itself.
            View view = LayoutInflater.from(context).inflate(R.layout.item_face_reply, parent, false);
            return new ReplyFaceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ReplyFaceViewHolder holder, int position) {
            ReplyFaceItem item = items.get(position);
            // 加载表情图片
            ReplyFaceManager.getInstance().loadAssetImage(context, holder.faceImage, item.name);
            // 为整个项设置点击事件，而不仅仅是ImageView
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFaceSelected(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            // items is the list given to the constructor, read directly. Changes to it show up
            // only after the adapter is notified.
            return items.size();
        }

        /**
         * 表情查看持有者类
         * 用于缓存列表项的View引用，提高滚动性能
         */
        public static class ReplyFaceViewHolder extends RecyclerView.ViewHolder {
            ImageView faceImage; // 表情图片视图

            /**
             * 构造方法
             * @param itemView 列表项视图
             */
            public ReplyFaceViewHolder(View itemView) {
                super(itemView);
                faceImage = itemView.findViewById(R.id.iv_face);
            }
        }
    }
}
