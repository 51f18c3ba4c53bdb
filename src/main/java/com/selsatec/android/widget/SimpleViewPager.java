/*
 * Shows caller-supplied page views one at a time in a ViewPager, with a row of indicator views
 * that follows the current page. The constructor inflates the given layout into this frame, finds
 * the pager and the indicator container by id, and hooks a page-change listener. setPages stores
 * the page and indicator lists, rebuilds the indicator container, installs a new adapter and
 * selects the first indicator. The adapter and selectIndicator both read the fields at call time,
 * so they always use whatever setPages stored last.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * 简单的分页控件：布局中 id 为 viewPagerId 的 ViewPager 逐页显示 setPages 给的视图，
 * id 为 indicatorLayoutId 的容器放每页一个指示器，当前页的指示器为选中状态。
 */
public class SimpleViewPager extends FrameLayout {

    /** 分页指示器：默认以透明度区分选中与否，子类可换成自己的图标 */
    public static class DefaultPaggerIndicatorImageView extends ImageView {
        public DefaultPaggerIndicatorImageView(Context context) {
            super(context);
        }

        public void setIndicatorSelected(boolean selected) {
            // The selected indicator is fully opaque and every other one is drawn at 40% opacity.
            setAlpha(selected ? 1f : 0.4f);
        }
    }

    protected View rootView;
    private final ViewPager viewPager;
    private final ViewGroup indicatorLayout;
    private ArrayList<View> views = new ArrayList<View>();
    private ArrayList<DefaultPaggerIndicatorImageView> indicators = new ArrayList<DefaultPaggerIndicatorImageView>();

    public SimpleViewPager(Activity context, int layoutId, int indicatorLayoutId, int viewPagerId) {
        super(context);
        // The layout is inflated with attachToRoot false so its own layout params are kept, and it
        // is added explicitly on the next line. Both ids must exist in this layout; otherwise the
        // fields are null and the listener registration below throws.
        rootView = LayoutInflater.from(context).inflate(layoutId, this, false);
        addView(rootView);
        viewPager = rootView.findViewById(viewPagerId);
        indicatorLayout = rootView.findViewById(indicatorLayoutId);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page change re-selects indicators by index, so indicator i must belong to
                // page i.
                selectIndicator(position);
            }
        });
    }

    /** 设置全部分页及其指示器（两者个数应相同），并回到第一页 */
    @SuppressWarnings("unchecked")
    public void setPages(ArrayList pages, ArrayList pageIndicators) {
        // The lists are stored as passed rather than copied, so the adapter's getCount and
        // instantiateItem read the caller's list directly. A null argument becomes an empty list.
        views = pages == null ? new ArrayList<View>() : pages;
        indicators = pageIndicators == null ? new ArrayList<DefaultPaggerIndicatorImageView>() : pageIndicators;
        // The container is cleared first so indicators from an earlier call do not pile up next to
        // the new ones.
        indicatorLayout.removeAllViews();
        for (DefaultPaggerIndicatorImageView indicator : indicators) {
            indicatorLayout.addView(indicator);
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = views.get(position);
                // A page view can still sit in another parent, such as the container of an earlier
                // adapter. Adding a view that already has a parent throws, so the view is detached
                // first.
                if (page.getParent() != null) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The first indicator is set directly rather than through the listener. With an empty
        // indicator list this does nothing.
        selectIndicator(0);
    }

    private void selectIndicator(int position) {
        // Any position is accepted. If the position is outside the list, all indicators end up
        // unselected, and indicators with no matching page stay unselected.
        for (int i = 0; i < indicators.size(); i++) {
            indicators.get(i).setIndicatorSelected(i == position);
        }
    }

    public ArrayList<View> getViews() {
        return views;
    }
}
