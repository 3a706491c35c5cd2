/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. Attributes choose
 * whether the width, the height or both are derived. They can also name an ancestor view whose
 * size, scaled by widthRatio and heightRatio, caps the available space. onMeasure first takes the
 * space inside the padding, may shrink it to the ancestor bound, and then hands exact measure
 * specs to ImageView. Any case it cannot handle falls back to the incoming specs.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final double widthRatio;
  private final double heightRatio;
  private final int relativeViewId;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableResources.Styleable.AspectRatioImageView, defStyle, 0);
    // adjust is a bit flag: 1 adjusts width, 2 adjusts height, and 3 adjusts both.
    adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    // NO_ID means there is no reference view; both ratios default to 1.
    relativeViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeView, View.NO_ID);
    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int paddingWidth = getPaddingLeft() + getPaddingRight();
    final int paddingHeight = getPaddingTop() + getPaddingBottom();
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
    // The ancestor search runs only when a reference view is set and at least one ratio differs
    // from 1; with both ratios at 1 the ancestor is ignored.
    if (relativeViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
      View parentView = (View) getParent();
      while (parentView != null) {
        if (parentView.getId() == relativeViewId) {
          // Find the dimensions of this parent view
          final ViewGroup.LayoutParams params = parentView.getLayoutParams();
          if (params != null) {
            final double parentViewWidth;
            final double parentViewHeight;
            // A fixed layout size is preferred; match_parent and wrap_content are negative, so
            // those cases use the ancestor's last measured size instead.
            if (params.width > 0) {
              // Example: a width of 400, a widthRatio of 0.5 and 20 of horizontal padding give 400
              // * 0.5 - 20 = 180.
              parentViewWidth = params.width * widthRatio - paddingWidth;
            } else {
              parentViewWidth = parentView.getMeasuredWidth() * widthRatio - paddingWidth;
            }
            if (params.height > 0) {
              parentViewHeight = params.height * heightRatio - paddingHeight;
            } else {
              parentViewHeight = parentView.getMeasuredHeight() * heightRatio - paddingHeight;
            }

            // Constrain the dimensions of this view to be no larger than its parent
            if (parentViewHeight > 0 && maxHeight > parentViewHeight) {
              maxHeight = parentViewHeight;
            }
            if (parentViewWidth > 0 && maxWidth > parentViewWidth) {
              maxWidth = parentViewWidth;
            }
          }

          // Abort parent view search
          break;
        }

        parentView = (View) parentView.getParent();
      }
    }
    final Drawable drawable = getDrawable();
    if (drawable != null) {
      if (adjustWidth && adjustHeight) {
        final double drawableWidth = drawable.getIntrinsicWidth();
        final double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth > 0 && drawableHeight > 0) {
          // Math.abs keeps the scale positive, and the smaller ratio fits the drawable inside both
          // bounds. Example: a space of 300 by 400 and a drawable of 100 by 200 give ratios 3 and
          // 2, so the result is 200 by 400 plus padding.
          final double widthFitRatio = Math.abs(maxWidth / drawableWidth);
          final double heightFitRatio = Math.abs(maxHeight / drawableHeight);
          final double ratio = Math.min(widthFitRatio, heightFitRatio);
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          final int width = (int) (ratio * drawableWidth + 0.5) + paddingWidth;
          final int height = (int) (ratio * drawableHeight + 0.5) + paddingHeight;
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        final double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0) {
          final double drawableHeight = drawable.getIntrinsicHeight();
          // Height follows from the available width: a slot 200 wide and a drawable of 100 by 50
          // give 100 plus vertical padding, and the width spec passes through unchanged.
          final double scaledHeight = maxWidth * drawableHeight / drawableWidth;
          final int height = (int) (scaledHeight + 0.5) + paddingHeight;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        final double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight > 0) {
          final double drawableWidth = drawable.getIntrinsicWidth();
          // This mirrors the width case: the height spec passes through, and the width is scaled
          // from the available height.
          final double scaledWidth = maxHeight * drawableWidth / drawableHeight;
          final int width = (int) (scaledWidth + 0.5) + paddingWidth;
          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      // Without a drawable there is no aspect ratio to apply.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
