package com.miritix.oumousangare;

/**
 * Attribute arrays that the views read with obtainStyledAttributes. They come from R.styleable,
 * which aapt sorts by attribute id, as obtainStyledAttributes needs.
 */
final class StyleableResources {

	static final class AspectRatioStyleable {
		/**
		 * Indices: 0 matchRatio (flags: 1 width, 2 height), 1 heightRatio, 2 ratioParentId,
		 * 3 widthRatio.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}

}
