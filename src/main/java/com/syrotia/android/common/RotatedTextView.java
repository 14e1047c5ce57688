/*
 * A TextView that draws its usual text turned a quarter turn clockwise, leaving measuring and
 * layout to TextView.
 */
package com.syrotia.android.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotatedTextView extends TextView {
	
	public RotatedTextView(Context ctx) {
		super(ctx);
	}
	
	public RotatedTextView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public RotatedTextView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	// draws the text rotated by 90 degrees around (30, 30)
    @Override
    protected void onDraw(Canvas canvas)
    {
		// Saving first lets restore undo the rotation, so later drawing on the shared canvas is
		// not rotated.
		canvas.save();
		canvas.rotate(90, 30, 30);
		super.onDraw(canvas);
		canvas.restore();
    }


}
