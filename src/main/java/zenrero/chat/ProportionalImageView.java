/*
 * Measures itself from its drawable: the width comes from the parent's spec and the height from
 * the drawable's intrinsic ratio; without a drawable of known width it measures as a plain
 * ImageView.
 */
package zenrero.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView as wide as its place whose height keeps the picture's aspect ratio.
 */
public class ProportionalImageView extends ImageView {

	public ProportionalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// Drawables without an intrinsic size report -1, so they fall back here.
		if (d != null && d.getIntrinsicWidth() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// E.g. 300 wide with an 800 by 600 picture gives 300 * 600 / 800 = 225; multiplying
			// first keeps the integer division exact enough, and heightMeasureSpec is ignored.
			int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
