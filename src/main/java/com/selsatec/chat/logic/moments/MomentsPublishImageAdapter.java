/*
 * Shows up to nine picked image paths in a RecyclerView, plus one trailing "add" cell while fewer
 * than nine are held. Both cell kinds use the same layout, and binding decides which child views
 * are visible. The path list changes only through setImages, appendImages, removeImage and
 * moveImage; the drag callback from createDragCallback sends reorders into moveImage. Taps on the
 * add cell or on a delete icon do not change the list; they are passed to the registered
 * ImageActionListener, and the delete tap carries the photo's adapter position.
 */
package com.selsatec.chat.logic.moments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.moments.MomentsImageLoader;

import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.List;

public class MomentsPublishImageAdapter extends RecyclerView.Adapter<MomentsPublishImageAdapter.PhotoViewHolder> {

  private static final int VIEW_TYPE_ADD = 0;
  private static final int VIEW_TYPE_PHOTO = 1;
  private static final int MAX_PHOTO_COUNT = 9;
  /**
   * Paths in display order; adapter position i shows imagePaths.get(i), and the add cell, when
   * present, sits at position size(). setImages and appendImages keep it at MAX_PHOTO_COUNT
   * entries or fewer.
   */
  private final List<String> imagePaths = new ArrayList<>();
  private ImageActionListener listener;
  /**
   * Cell side length in pixels; zero or less keeps the layout's own size. Setting it does not
   * notify, so it only affects cells bound afterwards.
   */
  private int imageSize;

  @Override
  public int getItemViewType(int position) {
    // Any position at or past the list size is the single add cell; for example, with 3 paths
    // positions 0 to 2 are photos and position 3 is add.
    if (position < imagePaths.size()) {
      return VIEW_TYPE_PHOTO;
    }
    return VIEW_TYPE_ADD;
  }

  @NonNull
  @Override
  public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Both view types inflate one layout, so each bind branch must set the visibility of all three
    // child views, because a recycled holder may come from the other type.
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.moments_publish_image_item, parent, false);
    return new PhotoViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
    // Forces a square cell of imageSize on every bind, whichever type the cell is.
    if (imageSize > 0) {
      ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
      params.width = imageSize;
      params.height = imageSize;
      holder.itemView.setLayoutParams(params);
    }

    if (getItemViewType(position) == VIEW_TYPE_ADD) {
      holder.thumbView.setVisibility(View.GONE);
      holder.deleteView.setVisibility(View.GONE);
      holder.addView.setVisibility(View.VISIBLE);
      // The plus icon and the whole cell both lead to onAddRequested.
      holder.addView.setOnClickListener(this::onAddButtonClicked);
      holder.itemView.setOnClickListener(this::onAddItemClicked);
      return;
    }

    holder.addView.setVisibility(View.GONE);
    holder.thumbView.setVisibility(View.VISIBLE);
    holder.deleteView.setVisibility(View.VISIBLE);
    MomentsImageLoader.loadImage(holder.thumbView, imagePaths.get(position));
    // The position is read when the click happens, not captured from the bind argument, because
    // notifyItemMoved shifts holders without rebinding them; NO_POSITION means the holder no
    // longer maps to an item, so the tap is ignored.
    holder.deleteView.setOnClickListener(view -> {
      int currentPosition = holder.getBindingAdapterPosition();
      if (currentPosition != RecyclerView.NO_POSITION) {
        onDeleteClicked(currentPosition, view);
      }
    });
    // Clears any add-cell click listener left on a recycled holder, so tapping a photo body does
    // nothing.
    holder.itemView.setOnClickListener(null);
  }

  // One extra trailing cell for the "add" button until the limit is reached
  @Override
  public int getItemCount() {
    // For example, 8 paths give 9 cells with add at position 8, while 9 paths give exactly 9 photo
    // cells and no add cell.
    return imagePaths.size() >= MAX_PHOTO_COUNT ? imagePaths.size() : imagePaths.size() + 1;
  }

  public void setListener(ImageActionListener listener) {
    this.listener = listener;
  }

  /**
   * Replaces the whole list with the first nine entries of the argument; null just empties it.
   * addAll copies the subList view, so later changes to the caller's list are not seen.
   */
  public void setImages(List<String> imagePaths) {
    this.imagePaths.clear();
    if (imagePaths != null) {
      int count = Math.min(imagePaths.size(), MAX_PHOTO_COUNT);
      this.imagePaths.addAll(imagePaths.subList(0, count));
    }
    notifyDataSetChanged();
  }

  /**
   * Adds as many leading entries as free slots allow and drops the rest; for example, with 7 held
   * and 5 given, only the first 2 are added. Null or empty input returns without notifying.
   */
  public void appendImages(List<String> imagePaths) {
    if (imagePaths == null || imagePaths.isEmpty()) {
      return;
    }
    int remainCount = getRemainingSlots();
    int count = Math.min(imagePaths.size(), remainCount);
    for (int index = 0; index < count; index++) {
      this.imagePaths.add(imagePaths.get(index));
    }
    notifyDataSetChanged();
  }

  /**
   * Out-of-range indexes are ignored. A full refresh is used so that the add cell reappears when
   * the count drops from 9 to 8.
   */
  public void removeImage(int index) {
    if (index < 0 || index >= imagePaths.size()) {
      return;
    }
    imagePaths.remove(index);
    notifyDataSetChanged();
  }

  public int getRemainingSlots() {
    // Clamped at zero, so it never goes negative.
    return Math.max(0, MAX_PHOTO_COUNT - imagePaths.size());
  }

  public int getImageCount() {
    return imagePaths.size();
  }

  public List<String> getImagePaths() {
    // Returns a copy, so callers cannot change the adapter's list behind its notifications.
    return new ArrayList<>(imagePaths);
  }

  /**
   * Long press starts a drag in any of four directions, and swipe is disabled (swipe flags 0,
   * empty onSwiped). onMoveFinished runs after each successful step of a drag, so it can fire
   * several times during one gesture.
   */
  public ItemTouchHelper.Callback createDragCallback(@Nullable Runnable onMoveFinished) {
    return new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
      @Override
      public boolean isLongPressDragEnabled() {
        return true;
      }

      @Override
      public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int adapterPosition = viewHolder.getBindingAdapterPosition();
        // The add cell (position equal to size) and holders without a position get no movement
        // flags, so they cannot be picked up.
        if (adapterPosition < 0 || adapterPosition >= imagePaths.size()) {
          return 0;
        }
        return super.getMovementFlags(recyclerView, viewHolder);
      }

      @Override
      public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getBindingAdapterPosition();
        int toPosition = target.getBindingAdapterPosition();
        // moveImage also rejects the add cell as a target, so a photo cannot be dropped past the
        // end of the photos.
        boolean moved = moveImage(fromPosition, toPosition);
        if (moved && onMoveFinished != null) {
          onMoveFinished.run();
        }
        return moved;
      }

      @Override
      public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
      }
    };
  }

  /**
   * Remove-then-insert shifts the items in between; for example, [a,b,c] moving 0 to 2 becomes
   * [b,c,a]. Both indexes must be photo positions. notifyItemMoved animates the change without
   * rebinding the cells.
   */
  public boolean moveImage(int fromPosition, int toPosition) {
    if (fromPosition < 0 || toPosition < 0 || fromPosition >= imagePaths.size() || toPosition >= imagePaths.size()) {
      return false;
    }
    String imagePath = imagePaths.remove(fromPosition);
    imagePaths.add(toPosition, imagePath);
    notifyItemMoved(fromPosition, toPosition);
    return true;
  }

  public void setImageSize(int imageSize) {
    this.imageSize = imageSize;
  }

  private void onAddButtonClicked(View view) {
    if (listener != null) {
      listener.onAddRequested();
    }
  }

  private void onAddItemClicked(View view) {
    if (listener != null) {
      listener.onAddRequested();
    }
  }

  private void onDeleteClicked(int position, View view) {
    if (listener != null) {
      listener.onDeleteRequested(position);
    }
  }

  static class PhotoViewHolder extends RecyclerView.ViewHolder {

    final ImageView thumbView;
    final ImageView deleteView;
    final ImageView addView;

    PhotoViewHolder(@NonNull View itemView) {
      super(itemView);
      thumbView = itemView.findViewById(R.id.moments_publish_image);
      deleteView = itemView.findViewById(R.id.moments_publish_image_delete);
      addView = itemView.findViewById(R.id.moments_publish_image_add);
    }
  }

  /**
   * Receives add and delete requests; the delete position equals the index in imagePaths at the
   * moment of the tap.
   */
  public interface ImageActionListener {

    void onAddRequested();

    void onDeleteRequested(int position);
  }
}
