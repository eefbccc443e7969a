/*
 * RecyclerView decoration that draws the theme's list divider after each item, below it when
 * vertical and to its right when horizontal. An adapter that implements IDecorationFilter can
 * suppress the divider per position. getItemOffsets reserves the divider's intrinsic size for
 * items that get one, and onDraw paints the divider into that reserved space. Drawing honours
 * clipToPadding and follows item translation so dividers move with animating items. Orientation is
 * validated on construction and on every change.
 */
package io.prover.common.v1.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerFilterItemDecoration extends RecyclerView.ItemDecoration {
  public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
  public static final int VERTICAL = LinearLayout.VERTICAL;

  /**
   * Theme attribute read once in the constructor to obtain the default divider drawable.
   */
  private static final int[] ATTRS = new int[]{
      android.R.attr.listDivider
  };

  private Drawable mDivider;

  private int mOrientation;

  /**
   * Reused for every child to avoid allocating during draw.
   */
  private final Rect mBounds = new Rect();

  public DividerFilterItemDecoration(Context context, int orientation) {
    final TypedArray a = context.obtainStyledAttributes(ATTRS);
    mDivider = a.getDrawable(0);
    a.recycle();
    setOrientation(orientation);
  }

  public void setOrientation(int orientation) {
    if (orientation != HORIZONTAL && orientation != VERTICAL) {
      throw new IllegalArgumentException(
          "Invalid orientation. It should be either HORIZONTAL or VERTICAL");
    }
    mOrientation = orientation;
  }

  public void setDrawable(Drawable drawable) {
    if (drawable == null) {
      throw new IllegalArgumentException("Drawable cannot be null.");
    }
    mDivider = drawable;
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    // Without a layout manager there are no decorated bounds to measure.
    if (parent.getLayoutManager() == null) {
      return;
    }
    // The filter is taken from the adapter when it implements the interface; null means every item
    // gets a divider.
    IDecorationFilter filter = (parent.getAdapter() instanceof IDecorationFilter)? (IDecorationFilter) parent.getAdapter() : null;

    if(mOrientation == VERTICAL) {
      drawVertical(c, parent, filter);
    }else {
      drawHorizontal(c, parent, filter);
    }

  }

  private void drawVertical(Canvas canvas, RecyclerView parent, IDecorationFilter filter) {
    canvas.save();
    final int left;
    final int right;

    // With clipToPadding the divider spans only the padded area and drawing is clipped to it;
    // otherwise it spans the full width.
    if (parent.getClipToPadding()) {
      left = parent.getPaddingLeft();
      right = parent.getWidth() - parent.getPaddingRight();
      canvas.clipRect(left, parent.getPaddingTop(), right,
                      parent.getHeight() - parent.getPaddingBottom());
    } else {
      left = 0;
      right = parent.getWidth();
    }

    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);

      int childIndex;
      // Children with no adapter position (negative) are still drawn here, although getItemOffsets
      // reserves no space for them.
      if(filter != null && (childIndex = parent.getChildAdapterPosition(child)) >= 0 && !filter.shouldDrawDecorator(childIndex))
        continue;

      // The bounds include decoration offsets and margins, so their bottom edge is the bottom of
      // the reserved gap.
      parent.getLayoutManager().getDecoratedBoundsWithMargins(child, mBounds);
      // Example: a bounds bottom of 200 and a translation of 10.4 give 210; with a 2px divider,
      // top is 208.
      final int bottom = mBounds.bottom + Math.round(ViewCompat.getTranslationY(child));
      final int top = bottom - mDivider.getIntrinsicHeight();
      mDivider.setBounds(left, top, right, bottom);
      mDivider.draw(canvas);
    }
    canvas.restore();
  }

  private void drawHorizontal(Canvas canvas, RecyclerView parent, IDecorationFilter filter) {
    canvas.save();
    final int top;
    final int bottom;
    if (parent.getClipToPadding()) {
      top = parent.getPaddingTop();
      bottom = parent.getHeight() - parent.getPaddingBottom();
      canvas.clipRect(parent.getPaddingLeft(), top,
                      parent.getWidth() - parent.getPaddingRight(), bottom);
    } else {
      top = 0;
      bottom = parent.getHeight();
    }
    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);

      int childIndex;
      if(filter != null && (childIndex = parent.getChildAdapterPosition(child)) >= 0 && !filter.shouldDrawDecorator(childIndex))
        continue;

      parent.getLayoutManager().getDecoratedBoundsWithMargins(child, mBounds);
      // Same as the vertical case on the x axis: the divider's right edge follows the item's
      // translated right edge.
      final int right = mBounds.right + Math.round(ViewCompat.getTranslationX(child));
      final int left = right - mDivider.getIntrinsicWidth();
      mDivider.setBounds(left, top, right, bottom);
      mDivider.draw(canvas);
    }
    canvas.restore();
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    RecyclerView.Adapter adapter = parent.getAdapter();
    int pos = parent.getChildAdapterPosition(view);
    // An unknown adapter position gets no offset.
    if(pos < 0)
      return;

    if(adapter instanceof IDecorationFilter && !((IDecorationFilter)adapter).shouldDrawDecorator(pos)) {
      return;
    }

    if (mOrientation == VERTICAL) {
      // Space is reserved only below the item, matching where drawVertical paints.
      outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    } else {
      outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
    }
  }

  /**
   * Implemented by an adapter to choose per position whether the divider and its offset apply.
   */
  public interface IDecorationFilter {
    boolean shouldDrawDecorator(int position);
  }
}
