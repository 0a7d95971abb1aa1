/*
 * A frame that takes the banner view given by AdsEngine.loadBanner, centres it and asks the engine
 * to show it. setup sets the container's own click listener and starts the load.
 * invalidateBannerPosition does nothing until a banner has arrived.
 */
package com.valdaza.file.manager.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * Holds the banner ad at the bottom of the main screen. A tap on the container itself (outside the
 * ad) goes to the listener given to {@link #setup}.
 */
public class BannerAdContainer extends FrameLayout {

    /**
     * Set when the banner arrives; while it is null, invalidateBannerPosition is a no-op.
     */
    private View mBannerView;

    public BannerAdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the click listener and loads the banner; it is added here once the SDK has it.
     */
    public void setup(@NonNull View.OnClickListener onClickListener) {
        setOnClickListener(onClickListener);
        AdsEngine.loadBanner(view -> {
            // A view that still has another parent can't be added here, so it is detached from
            // that parent first.
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            mBannerView = view;
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            AdsEngine.showBanner();
        });
    }

    /**
     * Lays the banner out again, e.g. after a rotation changed the screen's width.
     */
    public void invalidateBannerPosition() {
        if (mBannerView != null) {
            mBannerView.requestLayout();
            AdsEngine.showBanner();
        }
    }
}
