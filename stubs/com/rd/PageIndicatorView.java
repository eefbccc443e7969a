package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Stand-in for the page indicator library, which is not served: a row of dots, one a page of the
 * ViewPager2 beside it, the current one dark, following the pager's events.
 */
public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int selection;
    private float offset;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setSelection(int position) {
        selection = position;
        offset = 0;
        invalidate();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        selection = position;
        offset = positionOffset;
        invalidate();
    }

    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager2.SCROLL_STATE_IDLE) {
            offset = 0;
            invalidate();
        }
    }

    /** The page count of the ViewPager2 in the same parent. */
    private int count() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child instanceof ViewPager2 && ((ViewPager2) child).getAdapter() != null) {
                    return ((ViewPager2) child).getAdapter().getItemCount();
                }
            }
        }
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (radius * 8), widthMeasureSpec), resolveSize((int) (radius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        float step = radius * 4;
        float left = (getWidth() - step * (count - 1)) / 2;
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        for (int i = 0; i < count; i++) canvas.drawCircle(left + i * step, y, radius, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(left + (selection + offset) * step, y, radius, paint);
    }
}
