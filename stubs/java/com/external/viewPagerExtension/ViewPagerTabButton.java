/*
 * Stand-in for the view pager extension's tab button: a Button that draws a line along its bottom,
 * in the selected colour while selected and the normal colour otherwise.
 */
package com.external.viewPagerExtension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class ViewPagerTabButton extends Button {

	private final Paint linePaint = new Paint();
	private int lineColor;
	private int lineColorSelected;

	public ViewPagerTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLineColor(int color) {
		lineColor = color;
		invalidate();
	}

	public void setLineColorSelected(int color) {
		lineColorSelected = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float height = getResources().getDisplayMetrics().density * (isSelected() ? 4 : 1);
		linePaint.setColor(isSelected() ? lineColorSelected : lineColor);
		canvas.drawRect(0, getHeight() - height, getWidth(), getHeight(), linePaint);
	}
}
