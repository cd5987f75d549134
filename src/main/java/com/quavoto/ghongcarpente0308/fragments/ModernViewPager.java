/*
 * Acts as a ViewPager whose touch interception and handling run the default logic inside a catch.
 * Any exception from that logic is logged through CrashUtils, and the event is reported as not
 * handled.
 */
package com.quavoto.ghongcarpente0308.fragments;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jalnotra.android.utils.CrashUtils;

public class ModernViewPager extends ViewPager {

    public ModernViewPager(Context context) {
        super(context);
    }

    public ModernViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            CrashUtils.logException("Intercept event failed", e);
        }
        // Reached only after an exception; false means the pager neither intercepts the gesture
        // nor consumes it.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            CrashUtils.logException("Touch event failed", e);
        }
        return false;
    }
}
