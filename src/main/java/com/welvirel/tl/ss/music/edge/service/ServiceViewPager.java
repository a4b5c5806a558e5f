/*
 * Builds the content of the expanded panel. Its backdrop and pager are published through static
 * fields, which MainService reads to slide and fade them. Each new instance overwrites those
 * statics, so they always point at the panel built most recently.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Content of the expanded edge window: a dim backdrop and a two-page pager that slides in from the
 * edge's side. Page 0 is empty (swiping to it closes the panel), page 1 is the panel.
 */
public class ServiceViewPager extends FrameLayout {
    public static ViewPager viewPager;
    public static View containerLayout;
    public static View backgroundView;

    public ServiceViewPager(Context context, View panel) {
        super(context);
        backgroundView = new View(context);
        backgroundView.setBackgroundColor(0x99000000);
        // Starts transparent; MainService fades it to full opacity when the panel opens.
        backgroundView.setAlpha(0f);
        addView(backgroundView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewPager = new ViewPager(context);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so an identity check identifies
                // the page.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Page 1 always reuses the panel view passed in; page 0 gets a new blank view each
                // time.
                View page = position == 1 ? panel : new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The pager itself is what slides, so the backdrop stays fixed while the panel moves.
        containerLayout = viewPager;
        addView(viewPager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
