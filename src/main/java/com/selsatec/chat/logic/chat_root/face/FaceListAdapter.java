/*
 * RecyclerView adapter that shows each ChatFace of one list as a cell. It hands image loading to
 * FaceManager.showFace and forwards taps and long presses to the FaceClickListener. Emoji cells
 * get 1 dp of padding and other faces get none. The padding is set on every bind because a
 * recycled holder may last have shown the other kind. setFaces must be called before the
 * RecyclerView asks for items, since getItemCount and binding read the list directly.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import java.util.List;

public class FaceListAdapter extends RecyclerView.Adapter<FaceListAdapter.FaceImageViewHolder> {
    protected FaceInputView.FaceClickListener clickListener;
    private List faces;

    @Override
    public void onBindViewHolder(FaceImageViewHolder holder, int position) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
            // faces is a raw List and each item is cast to ChatFace, so the list may hold only
            // ChatFace objects.
            ChatFace face = (ChatFace) faces.get(position);

            if (face instanceof Emoji) {
                int padding = WidgetUtils.dip2px(holder.image.getContext(), 1.0F);
                holder.image.setPaddingRelative(padding, padding, padding, padding);
            } else {
                holder.image.setPaddingRelative(0, 0, 0, 0);
            }

            FaceManager.showFace(face, holder.image);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // clickListener is read when the tap happens, not at bind time, so a listener
                    // set after binding still receives the click.
                    if(null!=clickListener){
                        clickListener.onFaceClick(face);
                    }
                }
            } );

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(null!=clickListener){
                        clickListener.onFaceLongClick(face);
                    }
                    // Returning true consumes the long press, so it is not also delivered as a
                    // click.
                    return true;
                }
            });

    }

    @Override
    public FaceImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout_ attributes on the item layout's root are not
        // applied when the view is created.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_face_item_layout, null);
        return new FaceImageViewHolder(view);
    }

    public void setFaces(List faces) {
        this.faces = faces;
    }

    public void setClickListener(FaceInputView.FaceClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return faces.size();
    }

    static class FaceImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;

        public FaceImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.face_image);
        }
    }

}
