/*
 * Composes and submits a moment in one of three modes, chosen by the launch intent that the static
 * create*Intent factories build. onInitData wires the views, the image grid with its add, delete
 * and drag callbacks, and the option rows, then reads the intent. Every change to text, images or
 * video reruns updatePublishButton, which enables publishing only when the current mode's required
 * content exists. Location, remind and visibility choices come back from pickers started with
 * request codes 1024, 1023 and 1021, and onActivityResult stores them in fields and refreshes the
 * matching row. publish() validates, puts a local item into MomentCache, queues the upload with
 * MomentsPublishManager under the same random id, and finishes with RESULT_OK.
 */
package com.selsatec.chat.logic.moments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppUtils;
import model.MomentItem;
import app.moments.AvatarRowUtils;
import app.moments.ImageSizeUtils;
import app.moments.MomentCache;
import app.moments.MomentsColorUtils;
import app.moments.MomentsMediaCache;
import app.moments.MomentsVideoPlayer;
import app.moments.VideoPickValidator;
import app.moments.VideoThumbLoader;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;

import static com.selsatec.chat.logic.moments.MomentsPublishVisibilityActivity.VISIBILITY_EXCLUDE;
import static com.selsatec.chat.logic.moments.MomentsPublishVisibilityActivity.VISIBILITY_PARTIAL;
import static com.selsatec.chat.logic.moments.MomentsPublishVisibilityActivity.VISIBILITY_PRIVATE;
import static com.selsatec.chat.logic.moments.MomentsPublishVisibilityActivity.VISIBILITY_PUBLIC;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 发布朋友圈页面，支持文本、图片、视频三种发布形态。
 */
public class MomentsPublishActivity extends ActivityRoot {

    /** 页面模式：0-文本，1-图片，2-视频。 */
    private int mode = 0;

    /** 正文输入框。 */
    private EditText contentInput;

    /** 发布按钮。 */
    private Button publishButton;

    /** 图片模式下的图片网格。 */
    private RecyclerView imageGrid;

    /** 图片拖拽与删除适配器。 */
    private MomentsPublishImageAdapter imageAdapter;

    /** 选择图片的 launcher。 */
    private ActivityResultLauncher<String> imagePickerLauncher;

    /** 视频模式下的视频路径。 */
    private String videoPath;

    /** 视频模式下的视频预览容器。 */
    private FrameLayout videoContainer;

    /** 视频预览图。 */
    private ImageView videoThumb;

    /** 视频删除按钮。 */
    private ImageView videoDelete;

    /** 位置行根视图。 */
    private View locationRow;

    /** 提醒谁看行根视图。 */
    private View remindRow;

    /** 可见范围行根视图。 */
    private View visibilityRow;

    /** 位置展示文案。 */
    private TextView locationValue;

    /** 提醒谁看标题文案。 */
    private TextView remindLabel;

    /** 提醒谁看箭头图标。 */
    private ImageView remindIcon;

    /** 提醒谁看已选头像容器。 */
    private LinearLayout remindAvatarContainer;

    /** 可见范围标题文案。 */
    private TextView visibilityLabel;

    /** 可见范围说明文案。 */
    private TextView visibilityValue;

    /** 可见范围人员名字文案。 */
    private TextView visibilityDetail;

    /** 可见范围箭头图标。 */
    private ImageView visibilityIcon;

    /** 当前选中的可见范围类型（默认公开）。 */
    private int visibilityType = VISIBILITY_PUBLIC;

    /** 当前选中的可见范围用户 ID 列表。 */
    private ArrayList<String> selectedIds = new ArrayList<>();

    /** 当前选中的可见范围用户名字列表。 */
    private ArrayList<String> selectedNames = new ArrayList<>();

    /** 提醒谁看已选用户列表。 */
    private final ArrayList<MomentsPublishRemindUser> selectedUsers = new ArrayList<>();

    /** 当前位置信息，null 表示未选择位置。 */
    private LocationMeta location;

    /** 当前是否隐藏位置。 */
    private boolean hideLocation;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.moments_publish_title_bar;
        setContentView(R.layout.moments_publish_activity);
        setTitle(R.string.moments_publish_title);

        contentInput = findViewById(R.id.moments_publish_content);
        publishButton = findViewById(R.id.moments_publish_btn);
        imageGrid = findViewById(R.id.moments_publish_image_grid);
        videoContainer = findViewById(R.id.moments_publish_video_container);
        videoThumb = findViewById(R.id.moments_publish_video_thumb);
        videoDelete = findViewById(R.id.moments_publish_video_delete);
        locationRow = findViewById(R.id.moments_publish_location_row);
        remindRow = findViewById(R.id.moments_publish_remind_row);
        visibilityRow = findViewById(R.id.moments_publish_visibility_row);
        locationValue = findViewById(R.id.moments_publish_location_value);
        remindLabel = findViewById(R.id.moments_publish_remind_label);
        remindIcon = findViewById(R.id.moments_publish_remind_icon);
        remindAvatarContainer = findViewById(R.id.moments_publish_remind_avatar_container);
        visibilityLabel = findViewById(R.id.moments_publish_visibility_label);
        visibilityValue = findViewById(R.id.moments_publish_visibility_value);
        visibilityDetail = findViewById(R.id.moments_publish_visibility_detail);
        visibilityIcon = findViewById(R.id.moments_publish_visibility_icon);

        // Registered during initialization, since the Activity Result API requires registration
        // before the activity is started. Picked URIs are delivered to onImagesPicked.
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetMultipleContents(),
                this::onImagesPicked);

        // Cell width is the screen width minus 16dp padding on each side and an 8dp gap between
        // each pair of columns, divided by the column count. For example, 1080px at density 3
        // gives (1080 - 96 - 48) / 3 = 312px.
        int spanCount = 3;
        int itemSizePx = (getResources().getDisplayMetrics().widthPixels
                - dpToPx(16) * 2
                - dpToPx(8) * (spanCount - 1))
                / spanCount;
        imageAdapter = new MomentsPublishImageAdapter();
        imageAdapter.setImageSize(itemSizePx);
        // Add opens the system picker for any image type. Delete re-evaluates the button because
        // removing the last image must disable publishing.
        imageAdapter.setListener(new MomentsPublishImageAdapter.ImageActionListener() {
            @Override
            public void onAddRequested() {
                imagePickerLauncher.launch("image/*");
            }

            @Override
            public void onDeleteRequested(int position) {
                imageAdapter.removeImage(position);
                updatePublishButton();
            }
        });
        imageGrid.setLayoutManager(new GridLayoutManager(this, spanCount));
        imageGrid.setAdapter(imageAdapter);
        // The drag callback receives updatePublishButton, so reordering also refreshes the button
        // state.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                imageAdapter.createDragCallback(this::updatePublishButton));
        itemTouchHelper.attachToRecyclerView(imageGrid);

        videoContainer.setOnClickListener(this::onVideoPreviewClick);
        videoDelete.setOnClickListener(this::onVideoRemoveClick);

        // Row click handlers and initial row text are set up from field defaults before the intent
        // is read.
        bindRowListeners();
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePublishButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        publishButton.setOnClickListener(this::onPublishClick);

        // handleLaunchIntent must run after imageAdapter exists, because image mode hands the
        // launch paths to it. updateMediaRows and updatePublishButton then apply the mode it read.
        handleLaunchIntent();
        updateMediaRows();
        updatePublishButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without data leaves every current selection unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // Missing id or name lists become empty lists, so later joins and publish params never see
        // null. A missing type falls back to public.
        if (requestCode == 1021) {
            visibilityType = data.getIntExtra("visibility_type", VISIBILITY_PUBLIC);
            ArrayList<String> ids = data.getStringArrayListExtra("selected_ids");
            ArrayList<String> names = data.getStringArrayListExtra("selected_names");
            selectedIds = ids != null ? ids : new ArrayList<>();
            selectedNames = names != null ? names : new ArrayList<>();
            updateVisibilityViews();
        } else if (requestCode == 1024) {
            // Choosing to hide the location discards any chosen location, so neither the row nor
            // the built item shows a title.
            hideLocation = data.getBooleanExtra("hide_location", false);
            if (hideLocation) {
                location = null;
            } else {
                location = (LocationMeta) data.getSerializableExtra("selected_location");
                if (location == null) {
                    location = (LocationMeta) data.getSerializableExtra("selected_location");
                }
            }
            updateLocationRow();
        } else if (requestCode == 1023) {
            onUsersPicked(data);
        }
    }

    private void handleLaunchIntent() {
        Intent intent = getIntent();
        // Mode is 0 (text) when the extra is absent.
        mode = intent.getIntExtra(EXTRA_MODE, 0);
        if (mode == 1) {
            ArrayList<String> paths = intent.getStringArrayListExtra(EXTRA_IMAGE_PATHS);
            imageAdapter.setImages(paths);
        } else if (mode == 2) {
            videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH);
            // An empty video path passes through and only leaves the preview hidden. Only a
            // non-empty path that fails validation closes the screen.
            if (!TextUtils.isEmpty(videoPath)
                    && !VideoPickValidator.isValidVideo(this, videoPath)) {
                videoPath = null;
                finish();
                return;
            }
            updateVideoPreview();
        }
    }

    /**
     * 刷新视频预览。
     */
    private void updateVideoPreview() {
        if (TextUtils.isEmpty(videoPath)) {
            videoContainer.setVisibility(View.GONE);
            // Clearing the drawable keeps a removed video's thumbnail from staying in the view.
            videoThumb.setImageDrawable(null);
            return;
        }
        videoContainer.setVisibility(View.VISIBLE);
        VideoThumbLoader.loadThumb(this, videoPath, videoThumb);
    }

    /**
     * Builds the locally shown copy of the moment from the current selections. Upload progress
     * starts at 0 only in the media modes. Image dimensions are read from the file only when
     * exactly one image is attached. Video dimensions are read and the thumbnail preloaded
     * whenever a path exists.
     */
    private MomentItem buildPublishItem(UserEntity user, String momentsId, String content, List<String> imagePaths) {
        MomentItem item = new MomentItem();
        item.setMomentsId(momentsId);
        item.setUserUid(user.getUser_uid());
        item.setNickname(user.getNickname());
        item.setUserAvatarFileName(user.getUserAvatarFileName());
        item.setContent(content);
        item.setCreateTime(System.currentTimeMillis());
        item.setPublishStatus(1);
        if (mode == 1 || mode == 2) {
            item.setUploadProgress(0f);
        }
        item.setLocalFlag(1);
        item.setVisibleType(visibilityToType(visibilityType));
        // Remind ids and nicknames are stored as two separate lists; see collectNicknames for why
        // they need not match by index.
        item.setRemindUserIds(collectUserIds(selectedUsers));
        item.setRemindNicknames(collectNicknames(selectedUsers));
        if (mode == 1 && imagePaths != null) {
            item.setImages(new ArrayList<>(imagePaths));
            if (imagePaths.size() == 1) {
                int[] imageSize = ImageSizeUtils.getImageSize(imagePaths.get(0));
                item.setImageWidth(imageSize[0]);
                item.setImageHeight(imageSize[1]);
            }
        } else if (mode == 2 && !TextUtils.isEmpty(videoPath)) {
            item.setVideoPath(videoPath);
            int[] videoSize = AppUtils.getVideoSize(videoPath);
            item.setVideoWidth(videoSize[0]);
            item.setVideoHeight(videoSize[1]);
            VideoThumbLoader.preloadThumb(this, videoPath);
        }
        // A location title is attached only when the location is not hidden, one is chosen, and
        // its title is non-empty.
        if (!hideLocation && location != null && !TextUtils.isEmpty(location.getLocationTitle())) {
            item.setLocationTitle(location.getLocationTitle());
        }
        return item;
    }

    /**
     * Skips null users and users with an empty nickname. The ids from collectUserIds skip empty
     * ids instead, so the two lists can differ in length and need not line up by index.
     */
    private static ArrayList<String> collectNicknames(List<MomentsPublishRemindUser> users) {
        ArrayList<String> out = new ArrayList<>();
        if (users == null) {
            return out;
        }
        for (MomentsPublishRemindUser user : users) {
            if (user != null && !TextUtils.isEmpty(user.getNickname())) {
                out.add(user.getNickname());
            }
        }
        return out;
    }

    private static ArrayList<String> collectUserIds(List<MomentsPublishRemindUser> users) {
        ArrayList<String> out = new ArrayList<>();
        if (users == null) {
            return out;
        }
        for (MomentsPublishRemindUser user : users) {
            if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                out.add(user.getUserId());
            }
        }
        return out;
    }

    /**
     * The mode extra written by each factory is what handleLaunchIntent reads. The image factory
     * passes the caller's list through unchanged.
     */
    public static Intent createTextIntent(Context context) {
        Intent intent = new Intent(context, MomentsPublishActivity.class);
        intent.putExtra(EXTRA_MODE, 0);
        return intent;
    }

    public static Intent createImageIntent(Context context, ArrayList<String> tempImagePaths) {
        Intent intent = new Intent(context, MomentsPublishActivity.class);
        intent.putExtra(EXTRA_MODE, 1);
        intent.putStringArrayListExtra(EXTRA_IMAGE_PATHS, tempImagePaths);
        return intent;
    }

    public static Intent createVideoIntent(Context context, String videoPath) {
        Intent intent = new Intent(context, MomentsPublishActivity.class);
        intent.putExtra(EXTRA_MODE, 2);
        intent.putExtra(EXTRA_VIDEO_PATH, videoPath);
        return intent;
    }

    /**
     * Rounds to the nearest pixel. For example, 16dp at density 2.75 gives 44.0 + 0.5 = 44.5,
     * truncated to 44.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Unknown types fall back to the public label, matching the default branch of
     * visibilityToType.
     */
    private String getVisibilityText(int type) {
        int resId;
        switch (type) {
            case VISIBILITY_PRIVATE:
                resId = R.string.moments_publish_visibility_private;
                break;
            case VISIBILITY_PARTIAL:
                resId = R.string.moments_publish_visibility_part;
                break;
            case VISIBILITY_EXCLUDE:
                resId = R.string.moments_publish_visibility_exclude;
                break;
            default:
                resId = R.string.moments_publish_visibility_public;
                break;
        }
        return getString(resId);
    }

    private void bindRowListeners() {
        locationRow.setOnClickListener(this::onLocationRowClick);
        updateLocationRow();
        remindRow.setOnClickListener(this::onRemindRowClick);
        visibilityRow.setOnClickListener(this::onVisibilityRowClick);
        updateRemindViews();
        updateVisibilityViews();
    }

    private void updateLocationRow() {
        if (hideLocation) {
            locationValue.setText(R.string.moments_publish_location_hide);
        } else if (location != null && !TextUtils.isEmpty(location.getLocationTitle())) {
            locationValue.setText(location.getLocationTitle());
        } else {
            locationValue.setText(R.string.moments_publish_location_not_set);
        }
    }

    private void updateRemindViews() {
        // The row is styled as active only when at least one remind user is chosen. The avatar
        // strip is rebuilt from that same list.
        boolean hasRemind = !selectedUsers.isEmpty();
        AvatarRowUtils.applyActiveState(this, remindLabel, remindIcon, hasRemind);
        AvatarRowUtils.showAvatarRow(this, remindAvatarContainer, selectedUsers, 28, 4);
    }

    private void updateVisibilityViews() {
        visibilityValue.setText(getVisibilityText(visibilityType));
        String namesText = joinNames(selectedNames);
        boolean hasSubset = !TextUtils.isEmpty(namesText);
        // The names line appears only for partial or exclude visibility, and only when the names
        // join to a non-empty string. Every other type hides and clears it, even when
        // selectedNames is non-empty.
        if ((visibilityType == VISIBILITY_PARTIAL || visibilityType == VISIBILITY_EXCLUDE) && hasSubset) {
            visibilityDetail.setVisibility(View.VISIBLE);
            visibilityDetail.setText(namesText);
        } else {
            visibilityDetail.setVisibility(View.GONE);
            visibilityDetail.setText(null);
        }
        MomentsColorUtils.applyCommentColors(this, visibilityType, hasSubset,
                visibilityLabel, visibilityValue, visibilityDetail, visibilityIcon);
    }

    /**
     * Joins with the enumeration comma, so ["Ann","Bo"] gives "Ann、Bo". A null or empty list
     * returns null, which the caller reads as no subset.
     */
    private String joinNames(ArrayList<String> names) {
        if (names == null || names.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append("、");
            }
            sb.append(names.get(i));
        }
        return sb.toString();
    }

    private void onLocationRowClick(View view) {
        openLocationPicker();
    }

    private void onRemindRowClick(View view) {
        openUserPicker();
    }

    private void onVisibilityRowClick(View view) {
        openVisibilityPicker();
    }

    private void onVideoPreviewClick(View view) {
        if (!TextUtils.isEmpty(videoPath)) {
            MomentsVideoPlayer.playVideo(this, videoPath);
        }
    }

    /**
     * Only the path is cleared. The screen stays in video mode, so the publish button becomes
     * disabled until another video is set.
     */
    private void onVideoRemoveClick(View view) {
        videoPath = null;
        updateVideoPreview();
        updatePublishButton();
    }

    private void onPublishClick(View view) {
        publish();
    }

    /**
     * Maps picker constants to the item's type numbers: private becomes 3, partial 4, exclude 5,
     * and anything else 1.
     */
    private int visibilityToType(int visibilityType) {
        if (visibilityType == VISIBILITY_PRIVATE) {
            return 3;
        }
        if (visibilityType == VISIBILITY_PARTIAL) {
            return 4;
        }
        if (visibilityType == VISIBILITY_EXCLUDE) {
            return 5;
        }
        return 1;
    }

    /**
     * Picks are ignored outside image mode.
     */
    private void onImagesPicked(List<Uri> uris) {
        if (uris == null || uris.isEmpty() || mode != 1) {
            return;
        }
        int remaining = imageAdapter.getRemainingSlots();
        if (remaining <= 0) {
            Toast.makeText(this, R.string.moments_publish_image_limit, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> cached = new ArrayList<>();
        // Only the first "remaining" URIs are examined. A non-image URI or a failed cache copy
        // among them is dropped without taking the next URI, so fewer images than free slots may
        // be added. For example, 2 free slots and 5 picks give at most 2 images plus the limit
        // toast.
        int limit = Math.min(uris.size(), remaining);
        for (int i = 0; i < limit; i++) {
            Uri uri = uris.get(i);
            if (MomentsMediaCache.isImage(this, uri)) {
                String path = MomentsMediaCache.cacheImage(this, uri);
                if (!TextUtils.isEmpty(path)) {
                    cached.add(path);
                }
            }
        }
        imageAdapter.appendImages(cached);
        if (uris.size() > remaining) {
            Toast.makeText(this, R.string.moments_publish_image_limit, Toast.LENGTH_SHORT).show();
        }
        updatePublishButton();
    }

    private void onUsersPicked(Intent data) {
        // Replaces the whole remind selection with the picker result. It keeps at most the first
        // 10 entries, matching the chooser's maximum, and drops any entry without a user id. A
        // missing or empty result clears the selection.
        ArrayList<TargetEntity> users = (ArrayList<TargetEntity>) data.getSerializableExtra("selected_users");
        selectedUsers.clear();
        if (users != null && !users.isEmpty()) {
            int limit = Math.min(users.size(), 10);
            for (int i = 0; i < limit; i++) {
                MomentsPublishRemindUser remindUser = MomentsPublishRemindUser.from(users.get(i));
                if (remindUser != null && !TextUtils.isEmpty(remindUser.getUserId())) {
                    selectedUsers.add(remindUser);
                }
            }
        }
        updateRemindViews();
    }

    private void openLocationPicker() {
        ActivityCompat.startActivityForResult(this,
                new Intent(this, MomentsPublishLocationActivity.class),
                1024,
                null);
    }

    /**
     * Opens a multi-select target chooser capped at 10 choices. Its result returns under request
     * code 1023 and is read by onUsersPicked.
     */
    private void openUserPicker() {
        Intent intent = ActivityIntents.getTargetChooseIntent(
                this, 2, null, null, null, null, null, null);
        intent.putExtra("__singleSelection__", false);
        intent.putExtra("__maxSelectCount__", 10);
        ActivityCompat.startActivityForResult(this, intent, 1023, null);
    }

    private void openVisibilityPicker() {
        Intent intent = MomentsPublishVisibilityActivity.createIntent(this, visibilityType,
                selectedIds, selectedNames);
        ActivityCompat.startActivityForResult(this, intent, 1021, null);
    }

    /**
     * Checks run in this order: required content for the mode, the local user, S3 availability for
     * image or video, then a fresh video validation. Any failure returns without publishing, and
     * every failure except the video check shows a toast. Text is trimmed, so whitespace-only text
     * counts as empty in text mode, while image and video modes publish with empty text.
     */
    private void publish() {
        String content = contentInput.getText().toString().trim();
        List<String> imagePaths = imageAdapter.getImagePaths();
        if ((mode == 0 && TextUtils.isEmpty(content))
                || (mode == 1 && imagePaths.isEmpty())
                || (mode == 2 && TextUtils.isEmpty(videoPath))) {
            Toast.makeText(this, R.string.moments_error_publish_content_required, Toast.LENGTH_SHORT).show();
            return;
        }
        UserEntity self = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        if (self == null) {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mode == 1 && !MomentsMediaUploader.isS3Enabled()) {
            Toast.makeText(this, R.string.moments_publish_s3_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mode == 2 && !MomentsMediaUploader.isS3Enabled()) {
            Toast.makeText(this, R.string.moments_publish_s3_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mode == 2) {
            if (!VideoPickValidator.isValidVideo(this, videoPath)) {
                return;
            }
        }
        // One random id ties the cached local item to the queued publish job.
        String momentsId = UUID.randomUUID().toString();
        MomentItem optimisticItem = buildPublishItem(self, momentsId, content, imagePaths);
        MomentCache.addMoment(optimisticItem);
        // The manager receives the raw selections: the picker's visibility constant, the selected
        // ids, the remind users, the location and the hide flag. It does not receive the converted
        // values stored on the cached item.
        MomentsPublishParams params = new MomentsPublishParams(momentsId,
                content, mode, imagePaths, videoPath, visibilityType, selectedIds, selectedUsers,
                location, hideLocation);
        MomentsPublishManager.getInstance().enqueuePublish(self, params);
        AppUtils.hideKeyboard(this, contentInput);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Applies the same per-mode content rule as the checks in publish(). Any mode other than 0 or
     * 1 uses the video check.
     */
    private void updatePublishButton() {
        boolean hasText = !TextUtils.isEmpty(contentInput.getText().toString().trim());
        boolean hasImage = imageAdapter.getImageCount() > 0;
        boolean hasVideo = !TextUtils.isEmpty(videoPath);
        if (mode == 0) {
            publishButton.setEnabled(hasText);
        } else if (mode == 1) {
            publishButton.setEnabled(hasImage);
        } else {
            publishButton.setEnabled(hasVideo);
        }
    }

    /** 按页面模式显示图片网格或视频预览。 */
    private void updateMediaRows() {
        boolean showImage = mode == 1;
        boolean showVideo = mode == 2;
        imageGrid.setVisibility(showImage ? View.VISIBLE : View.GONE);
        // The video container shows only in video mode with a non-empty path, the same rule
        // updateVideoPreview applies.
        videoContainer.setVisibility(showVideo && videoPath != null && !videoPath.isEmpty()
                ? View.VISIBLE : View.GONE);
    }

    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_IMAGE_PATHS = "image_paths";
    private static final String EXTRA_VIDEO_PATH = "video_path";
}
