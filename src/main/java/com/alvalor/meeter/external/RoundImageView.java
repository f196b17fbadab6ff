/*
 * ImageView that clips its drawing to the largest circle centred in the view.
 */
package com.alvalor.meeter.external;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

// 圆形头像：把任意图片裁成圆形显示
public class RoundImageView extends ImageView {

	private final Path circlePath = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		circlePath.reset();
		// The radius is half the shorter side; for example, a 100×80 view gets a circle of radius
		// 40 centred at (50, 40).
		circlePath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
				Path.Direction.CW);
		// save and restore keep the clip from affecting any drawing after this view's content.
		canvas.save();
		canvas.clipPath(circlePath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
