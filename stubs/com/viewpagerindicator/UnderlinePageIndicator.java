/*
 * Stand-in for ViewPagerIndicator's UnderlinePageIndicator (com.viewpagerindicator), which has
 * no build for AndroidX. A small working replacement: it draws an underline under the selected
 * page's share of the width and follows the pager as it scrolls. Only the members the app calls.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int FADE_DELAY = 300;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private boolean mFades = true;
    private int mCurrentPage;
    private float mPositionOffset;

    private final Runnable mFadeRunnable = new Runnable() {
        @Override
        public void run() {
            // Alpha drops to 0 in one step here, whereas ViewPagerIndicator's class fades the
            // underline out gradually over a fade length.
            mPaint.setAlpha(0);
            invalidate();
        }
    };

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is fixed in this stub, whereas ViewPagerIndicator's class reads its selected
        // colour from the view's XML attributes.
        mPaint.setColor(0xFF26A69A);
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    /**
     * With fading on, the underline disappears shortly after the pager stops.
     */
    public void setFades(boolean fades) {
        mFades = fades;
        removeCallbacks(mFadeRunnable);
        mPaint.setAlpha(0xFF);
        if (fades) {
            postDelayed(mFadeRunnable, FADE_DELAY);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(),
                mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        if (mFades) {
            removeCallbacks(mFadeRunnable);
            mPaint.setAlpha(0xFF);
        }
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mFades && state == ViewPager.SCROLL_STATE_IDLE) {
            postDelayed(mFadeRunnable, FADE_DELAY);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        mPositionOffset = 0;
        invalidate();
    }
}
