/*
 * Runs a swipeable guide: a ViewPager shows one full-screen image page per entry of the chosen
 * image array, plus a final inflated page, and a row of dot indicators follows the selected page.
 * onCreate reads the start mode and the alternate-image flag from the intent. initViews must then
 * build the pages before initIndicators sizes the dot array from them. The nested adapter hands
 * the same page views to the pager and wires the last page's button. Depending on startMode, that
 * button either records that the first run is over and opens the login screen, or simply closes
 * the guide. A leftward fling on the last page also exits, recording first-run completion and
 * opening login only when useAltImages is false.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.ArrayList;
import java.util.List;

import ui.StatusBars;

/**
 * The activity is its own pager, touch and gesture listener, so page changes and flings are
 * handled in one place. Touches on the pager are forwarded to the gesture detector.
 */
public class HelpActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnTouchListener,
        GestureDetector.OnGestureListener {

    private ViewPagerAdapter pagerAdapter;
    private GestureDetector gestureDetector;
    /**
     * Both arrays hold the same three drawables, so useAltImages changes only the exit behaviour,
     * not the pictures shown.
     */
    private int[] guideImages = new int[]
            {R.drawable.help_one, R.drawable.help_two, R.drawable.help_three};

    private int[] guideImagesAlt = new int[]
            {R.drawable.help_one, R.drawable.help_two, R.drawable.help_three};

    private List<View> pages;
    private ImageView[] indicators;
    private ViewPager viewPager;
    /**
     * Index of the highlighted indicator. It is kept in step with the pager by selectIndicator,
     * and onFling uses it to detect the last page.
     */
    private int currentIndex;

    private int startMode = 0; // 0为静态的引导页，1为开机线面的引导页
    /**
     * When true, the pager uses guideImagesAlt, and leaving from the last page skips the first-run
     * flag and the login screen.
     */
    private boolean useAltImages = false;

    // 引导页面的指示位图
    private void initIndicators() {
        ViewGroup group = (LinearLayout) findViewById(R.id.ll);
        // indicator index
        indicators = new ImageView[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            ImageView imageView = new ImageView(HelpActivity.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            imageView.setPadding(WidgetUtils.dip2px(this, 10), WidgetUtils.dip2px(this, 2),
                    WidgetUtils.dip2px(this, 10), WidgetUtils.dip2px(this, 2));
            imageView.setClickable(true);

            imageView.setImageResource((i == 0 ?
                    R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon :
                    R.drawable.chatting_morefunc_pager_medium_indicator_unselected_icon));

            imageView.setLayoutParams(params);
            group.addView(imageView);
            indicators[i] = imageView;
            imageView.setEnabled(true);
        }
        // Starts at page 0, matching the selected image given to the first dot in the loop.
        currentIndex = 0;
        indicators[0].setEnabled(false);
    }

    private void selectIndicator(int position) {
        // Ignores out-of-range positions and reselection of the current page, so the only
        // highlighted dot is never cleared. For example, with four pages, moving from 0 to 2 marks
        // dot 2 selected and dot 0 unselected.
        if (position < 0 || position > pages.size() - 1 || currentIndex == position)
            return;
        indicators[position].setImageResource(R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon);
        indicators[currentIndex].setImageResource(R.drawable.chatting_morefunc_pager_medium_indicator_unselected_icon);
        currentIndex = position;
    }

    private void initViews() {
        // The single-argument constructor takes this activity as the listener for onDown, onFling
        // and the other gesture callbacks below.
        gestureDetector = new GestureDetector(this);
        LayoutInflater inflater = LayoutInflater.from(this);

        pages = new ArrayList<>();
        // The adapter holds a reference to this same list, so the pages added below are the ones
        // it later counts and instantiates.
        pagerAdapter = new ViewPagerAdapter(pages, this);
        pagerAdapter.startMode = startMode;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int[] currentImgRes = this.useAltImages ? guideImagesAlt : guideImages;
        for (int imgRes : currentImgRes) {
            LinearLayout page = new LinearLayout(this);
            page.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams bgLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            page.setOrientation(LinearLayout.HORIZONTAL);
            ImageView img = new ImageView(this);
            img.setLayoutParams(bgLayoutParams);
            img.setImageResource(imgRes);
            // FIT_XY stretches each image to fill the whole page regardless of its aspect ratio.
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            page.addView(img);

            pages.add(page);
        }

        // 添加最后的一个页面,用于跳转
        pages.add(inflater.inflate(R.layout.guide_lastloading, null));

        // The last page's image comes from the inflated layout's img_bg view, and it is set here
        // separately from the image arrays.
        ImageView lastPageImage = (ImageView) pages.get(pages.size() - 1).findViewById(R.id.img_bg);

        lastPageImage.setImageResource(R.drawable.help_four);
        lastPageImage.setScaleType(ImageView.ScaleType.FIT_XY);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(this);
        // The gesture callbacks here return false, so onTouch normally returns false and the pager
        // still processes each touch for its own paging.
        viewPager.setOnTouchListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBars.setTranslucentStatus(this, true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.guide);

        // The parsed list is read by position: index 0 must be an Integer start mode and index 1 a
        // Boolean. A different type throws ClassCastException, and a null fails on unboxing.
        ArrayList<Object> args = ActivityIntents.parseHelpArgs(getIntent());
        this.startMode = (Integer) args.get(0);
        this.useAltImages = (Boolean) args.get(1);
        // initViews fills pages, whose size initIndicators needs for its dot count, so this order
        // is required.
        initViews();
        initIndicators();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling counts as leftward when the finger ends more than 50 pixels left of where it
        // started; any nonzero horizontal speed qualifies.
        if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 0) {
            // Exits only from the last, inflated page; on earlier pages the fling is left to the
            // ViewPager for normal paging.
            if (this.currentIndex == pages.size() - 1) {
                if (!useAltImages) {
                    ViewPagerAdapter.markFirstRunDone(HelpActivity.this);
                    startActivity(ActivityIntents.getLogoutLoginIntent(this));
                }
                this.finish();
            }

        } else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 0) {

        }
        // Returning false leaves the event unconsumed in all cases.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position == pages.size()) {
            // 跳转
            if (!useAltImages) {
                ViewPagerAdapter.markFirstRunDone(HelpActivity.this);
                startActivity(ActivityIntents.getLogoutLoginIntent(this));
            }
            this.finish();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the dots in step with every page change reported by the pager.
        selectIndicator(position);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Serves the prebuilt page views instead of creating them. isViewFromObject matches by
     * identity, because instantiateItem returns the view itself as the page key.
     */
    public static class ViewPagerAdapter extends PagerAdapter {

        /**
         * Writes isFirstIn=false to the first_pref preferences. commit writes synchronously, so
         * the flag is stored before the login screen starts.
         */
        public static void markFirstRunDone(Context ctxt) {
            SharedPreferences settings = ctxt.getSharedPreferences("first_pref", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isFirstIn", false);

            // Commit the edits!
            editor.commit();
        }

        private List<View> pages;
        /**
         * Copied from the activity's startMode in initViews, and read when the last page's button
         * is clicked.
         */
        public int startMode;
        public Activity activity;

        public ViewPagerAdapter(List<View> pages, Activity activity) {
            this.pages = pages;
            this.activity = activity;
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            // A null list reports zero pages instead of throwing.
            if (pages != null) {
                return pages.size();
            }

            return 0;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position), 0);

            // The button is looked up in the whole container once the last page is added. Its
            // listener is set again each time that page is instantiated, replacing the earlier
            // one.
            if (position == pages.size() - 1) {
                Button btn = (Button) container.findViewById(R.id.iv_start_weibo);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (startMode == 1) {// 在启动页面中，必须要跳转
                            markFirstRunDone(activity);
                            goToLoginAndFinish();
                        } else if (startMode == 0) {// 可以返回的移动页面
                            activity.finish();
                        }
                    }
                });
            }
            return pages.get(position);
        }

        /**
         * Starts the login screen and closes the guide.
         */
        private void goToLoginAndFinish() {
            activity.startActivity(ActivityIntents.getLogoutLoginIntent(this.activity));
            activity.finish();
        }

        // 判断是否应该显示某一界面
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

    }

}
