/*
 * Measures AspectRatioImageView under Robolectric with a 100x50 image, so every expected size
 * keeps a 2:1 width to height ratio. Each test builds the view from layout attributes, calls
 * measure with given specs and compares the measured size as one string.
 */
package com.miritix.oumousangare;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A view with a 100x50 image, from the layout attributes given. */
	private static AspectRatioImageView view(String matchRatio, String... ancestorCap) {
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.matchRatio, matchRatio);
		if (ancestorCap.length > 0) {
			// With two values the caps are taken against the content view's id; a third value
			// names another ancestor id instead.
			attrs.addAttribute(R.attr.ratioParentId, ancestorCap.length > 2 ? ancestorCap[2] : "@android:id/content")
					.addAttribute(R.attr.widthRatio, ancestorCap[0])
					.addAttribute(R.attr.heightRatio, ancestorCap[1]);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		GradientDrawable image = new GradientDrawable();
		image.setSize(100, 50);
		view.setImageDrawable(image);
		return view;
	}

	private static void assertMeasured(AspectRatioImageView view, int width, int height) {
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void widthFollowsSetsTheHeightFromTheWidth() {
		AspectRatioImageView view = view("width");
		// Width 200 is exact, so height follows as 200 / 2 = 100, within the 1000 limit.
		view.measure(makeMeasureSpec(200, EXACTLY), makeMeasureSpec(1000, AT_MOST));
		assertMeasured(view, 200, 100);
	}

	@Test
	public void heightFollowsSetsTheWidthFromTheHeight() {
		AspectRatioImageView view = view("height");
		// Height 100 is exact, so width follows as 100 × 2 = 200.
		view.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(100, EXACTLY));
		assertMeasured(view, 200, 100);
	}

	@Test
	public void bothFitTheImageInsideBothSides() {
		AspectRatioImageView view = view("width|height");
		// Inside 300x400 the width binds: 300 wide needs only 150 high, while 400 high would need
		// 600 wide.
		view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(400, EXACTLY));
		assertMeasured(view, 300, 150);
		// An unspecified side, as in a vertical scroll container, sets no limit.
		view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
		assertMeasured(view, 300, 150);
	}

	@Test
	public void theAncestorWithTheIdCapsTheSizeByTheRatios() {
		// Width may take 0.5 of the ancestor and height 0.25.
		AspectRatioImageView view = view("width|height", "0.5", "0.25");
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 800));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		parent.addView(view);
		// The ancestor is 400x800, so the caps are 200 wide and 200 high; fitting 2:1 inside
		// 200x200 gives 200x100, well under the 1000 offered.
		view.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(1000, EXACTLY));
		assertMeasured(view, 200, 100);
	}

	@Test
	public void anIdThatNoAncestorHoldsLeavesTheSizeUncapped() {
		// The activity's content view holds this view, but no ancestor has this id, so the ratios
		// cap nothing and the 300x400 box gives 300x150.
		AspectRatioImageView view = view("width|height", "0.5", "0.25", "@id/audio_cache_notification");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
		activity.setContentView(view, new ViewGroup.LayoutParams(300, 400));
		view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(400, EXACTLY));
		assertMeasured(view, 300, 150);
	}

}
