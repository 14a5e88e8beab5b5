package com.miritix.oumousangare;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size one or both sides from the drawable's intrinsic aspect ratio. The
 * available space can first be capped by an ancestor with a configured id, scaled by widthRatio
 * and heightRatio.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean widthMatchesRatio;
	private final boolean heightMatchesRatio;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Flag bit 1: the width follows the image ratio, flag bit 2: the height does
		widthMatchesRatio = (a.getInt(R.styleable.AspectRatioImageView_matchRatio, 0) & 1) == 1;
		heightMatchesRatio = (a.getInt(R.styleable.AspectRatioImageView_matchRatio, 0) & 2) == 2;
		
		// NO_ID means no ancestor id is set, which turns the ancestor cap off.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
		
		// Both ratios default to 1.0. When both are 1.0 the ancestor lookup is skipped even if an
		// id is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// Content size without padding, so the ratio applies to the image area. Padding is added
		// back when exact specs are built.
		double finalWidth = widthSpecSize - paddingWidth;
		double finalHeight = heightSpecSize - paddingHeight;
		
		// Limit the final width and height of this view by the size of the ancestor view with the configured id, scaled by the width and height ratios
		if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View currentView = this;
			while (true) {
				View parentView = currentView.getParent() instanceof View ? (View) currentView.getParent() : null;
				if (parentView == null) {
					break;
				}
				else if (parentView.getId() == ratioParentId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					double width = -1.0;
					double height = -1.0;

					if (params != null) {
						width = -1.0;
						height = -1.0;
						// Only a positive layout size is an explicit pixel value. 0, MATCH_PARENT
						// and WRAP_CONTENT fall back to the measured size, which may still be 0. A
						// result of 0 or less leaves that side uncapped.
						if (params.width > 0) {
							width = params.width;
						}
						else {
							width = parentView.getMeasuredWidth();
						}
						width = width * widthRatio - paddingWidth;
						
						if (params.height > 0) {
							height = params.height;
						}
						else {
							height = parentView.getMeasuredHeight();
						}
						height = height * heightRatio - paddingHeight;

						if (width > 0) {
							// get minimal value between this size and the parent's one
							if (finalWidth > width) {
								finalWidth = width;
							}
						}
						if (height > 0) {
							// get minimal value between this size and the parent's one
							if (finalHeight > height) {
								finalHeight = height;
							}
						}
					}
					break;
				}
				else {
					currentView = parentView;
				}
			}
		}
		
		Drawable	drawable = getDrawable();
		
		if (drawable != null) {
			if (widthMatchesRatio && heightMatchesRatio) {
				double	drawableWidth = drawable.getIntrinsicWidth();
				double	drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0) {
					// Takes the smaller scale so the image fits inside both limits. Example:
					// limits 300x400 and drawable 100x50 give min(3, 8) = 3, so the result is
					// 300x150. An unspecified side (a scroll container's) sets no limit; with
					// neither side set, the intrinsic size is kept.
					double	ratio = Math.min(
									widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(finalWidth / drawableWidth),
									heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(finalHeight / drawableHeight)
									);
					if (ratio == Double.MAX_VALUE) {
						ratio = 1.0;
					}
					double	newWidth = ratio * drawableWidth;
					double	newHeight = ratio * drawableHeight;

					// Adding 0.5 before the int cast rounds to the nearest pixel, then padding is
					// added back.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
							);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthMatchesRatio) {
				double	drawableWidth = drawable.getIntrinsicWidth();

				if (drawableWidth > 0) {
					double	newWidth = finalWidth;
					double	newHeight;

					// Only the height is forced; the width spec passes through unchanged. Example:
					// width 200 and drawable 100x50 give a height of 100.
					newHeight = newWidth * drawable.getIntrinsicHeight() / drawableWidth;

					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
							);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightMatchesRatio) {
				double	drawableHeight = drawable.getIntrinsicHeight();

				if (drawableHeight > 0) {
					double	newWidth;
					double	newHeight = finalHeight;

					newWidth = newHeight * drawable.getIntrinsicWidth() / drawableHeight;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec
							);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
