/*
 * Shows the emoji list as swipeable grid pages of 27 faces in 7 columns, with a row of dot
 * indicators below them. initData loads the shared face list and pads it to a multiple of 27.
 * setupViews then cuts the list into subList pages, builds one GridView and one indicator for each
 * page, and hands the grids to FacePagerAdapter. Taps resolve to a face on that page and reach
 * faceClickListener as a face selection or a delete request.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.AFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.List;

public class EmojiPageFragment extends AFragment {

    /**
     * Static, so every instance shares one list; setupViews reads it, so initData must have filled
     * it first.
     */
    private static List faceList;
    private Activity activity;

    private LinearLayout indicatorContainer;
    private ViewPager facePager;
    private GridView[] gridViews;
    private RadioButton[] indicatorButtons;

    private FaceBoardView.FaceSelectionListener faceClickListener;

    // Pads the list with empty entries so every page holds exactly 27 slots
    private static void padFaceList() {
        if (faceList.size() % 27 != 0) {
            // This equals 27 minus size % 27: with 60 faces, 60 % 27 = 6, so 21 entries are added
            // and the list reaches 81, three full pages.
            int needed = 27 - (faceList.size() - (faceList.size() / 27) * 27);
            for (int i = 0; i < needed; i++) {
                faceList.add(new FaceEntity("", "", null));
            }
        }
    }

    /**
     * Counts the padded list, filler entries included.
     */
    public static int getFaceCount() {
        return faceList.size();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        return inflater.inflate(R.layout.chatting_face_emojipage_fragment, null);
    }

    @Override
    protected void setupViews(View root) {
        super.setupViews(root);
        facePager = (ViewPager) root.findViewById(R.id.frag_pager_face);
        indicatorContainer = (LinearLayout) root.findViewById(R.id.frag_point);
        DisplayMetrics metrics = root.getContext().getResources().getDisplayMetrics();
        int heightPixels = metrics.heightPixels; // 屏幕高度（像素）
        int widthPixels = metrics.widthPixels; // 屏幕宽度（像素）
        // Each cell is a seventh of the screen width, capped at 120 px; four rows plus the 15 px
        // top padding give the pager height, so a 1080 px wide screen gives 120 * 4 + 15 = 495.
        int cellSize = Math.min(120, widthPixels / 7);
        int pageHeight = cellSize * 4 + 15;
        System.out.println("表情页面尺寸(像素), 手机屏幕=" + heightPixels + "*" + widthPixels + ", 表情页面高度=" + pageHeight);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight);
        facePager.setLayoutParams(params);
        facePager.setPadding(0, 15, 0, 0);

        int faceCount = faceList.size();
        // This is the ceiling of faceCount / 27; after padding the remainder is zero, so 81 faces
        // give 3 pages.
        int pageCount = (faceCount / 27) + ((faceCount % 27 == 0) ? 0 : 1);
        gridViews = new GridView[pageCount];
        indicatorButtons = new RadioButton[pageCount];

        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            int fromIndex = pageIndex * 27;
            int toIndex = fromIndex + 27;
            if (toIndex > faceCount) {
                toIndex = faceCount;
            }
            // Each page is a subList view over the shared list, and fromIndex is passed to the
            // adapter as the page's starting offset.
            List pageFaces = faceList.subList(fromIndex, toIndex);
            GridView gridView = new GridView(activity);
            // The page index stored as the tag lets the click listener rebuild the list position
            // as tag * 27 + position.
            gridView.setTag(pageIndex);
            FaceGridAdapter adapter = new FaceGridAdapter(gridView.getContext(), pageFaces, fromIndex);
            gridView.setNumColumns(7);
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setPadding(2, 0, 2, 0);
            gridView.setBackgroundResource(android.R.color.transparent);
            gridView.setSelector(android.R.color.transparent);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setGravity(Gravity.CENTER);
            gridView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int tag = (Integer) parent.getTag();
                    // For example, position 4 on page 2 gives index 58.
                    int gridPosition = tag * 27 + position;
                    int totalFaces = getFaceCount();
                    // A slot at position 27, or at or past the end of the list, counts as the
                    // delete key; any other slot is a face from this page.
                    if (position == 27 || gridPosition >= totalFaces) {
                        // 删除按钮
                        if (faceClickListener != null) {
                            faceClickListener.onDeleteClick();
                        }
                    } else {
                        // 表情
                        FaceEntity face = (FaceEntity) pageFaces.get(position);
                        // Faces with an empty description are ignored, so tapping them does
                        // nothing.
                        if (TextUtils.isEmpty(face.getDesc())) {
                            return;
                        }
                        if (faceClickListener != null) {
                            faceClickListener.onFaceSelected(face);
                        }
                    }
                }
            });

            gridViews[pageIndex] = gridView;

            RadioButton indicator = new RadioButton(activity);
            indicator.setBackgroundResource(R.drawable.selector_chat_face_pager_indicator);
            // Each indicator is a 5 dp dot, and every dot but the first gets a 6 dp gap on its
            // left; the first dot starts checked to match page 0.
            RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(WidgetUtils.dip2px(activity, 5.0F), WidgetUtils.dip2px(activity, 5.0F));
            if (pageIndex != 0) {
                radioParams.leftMargin = WidgetUtils.dip2px(activity, 6.0F);
            }
            indicatorContainer.addView(indicator, radioParams);
            if (pageIndex == 0) {
                indicator.setChecked(true);
            }
            indicatorButtons[pageIndex] = indicator;
        }

        FacePagerAdapter pagerAdapter = new FacePagerAdapter(gridViews);
        facePager.setAdapter(pagerAdapter);

        facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the checked indicator in step with the page the user swipes to.
                indicatorButtons[position].setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // Padding right after loading keeps the page count a whole number of 27-slot pages.
        faceList = MyApplication.getInstance().getCoreManager().getEmojiManager().getFaces();
        padFaceList();
    }


    /**
     * Serves prebuilt grid pages. instantiateItem adds the stored GridView to the pager and
     * returns that same view as the page key, which isViewFromObject matches by identity.
     * destroyItem removes it again, while the grids themselves stay in the array.
     */
    public static class FacePagerAdapter extends PagerAdapter {
        private final GridView[] gridViews;

        public FacePagerAdapter(GridView[] gridViews) {
            this.gridViews = gridViews;
        }

        @Override
        public int getCount() {
            return gridViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // The default result keeps existing pages in place when the adapter is notified of
            // changes.
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(gridViews[position]);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(gridViews[position]);
            return gridViews[position];
        }
    }
}
