/*
 * Stand-in for the sliding menu library (the app's patched fork of it): a FrameLayout that holds
 * the left menu and, in LEFT_RIGHT mode, the secondary (right) menu behind the content. Showing a
 * menu makes it visible and slides the content aside; closing hides it again. The opened and
 * closed listeners fire once the slide is over (posted to the main thread), the close listener as
 * the close starts. Touch modes, slop, shadows, offsets and fade are kept as given.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout menu;
	private final FrameLayout secondaryMenu;
	private final FrameLayout content;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int touchSlop;
	private int shadowWidth;
	private int shadowDrawable;
	private int secondaryShadowDrawable;
	private int behindOffset;
	private float fadeDegree;
	/** 0 closed, 1 left menu, 2 secondary menu */
	private int showing;

	private OnOpenedListener onOpenedListener;
	private OnClosedListener onClosedListener;
	private OnCloseListener onCloseListener;

	public SlidingMenu(Context context) {
		super(context);
		menu = new FrameLayout(context);
		secondaryMenu = new FrameLayout(context);
		content = new FrameLayout(context);
		menu.setVisibility(GONE);
		secondaryMenu.setVisibility(GONE);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(secondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		content.removeAllViews();
		content.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		menu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, menu, true);
	}

	public void setSecondaryMenu(int layoutRes) {
		secondaryMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, secondaryMenu, true);
	}

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT)
			throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
		if (mode == LEFT && showing == 2)
			showContent(false);
		this.mode = mode;
	}

	public void toggle() {
		if (isMenuShowing())
			showContent(true);
		else
			showMenu(true);
	}

	public void showMenu(boolean animate) {
		show(1, 1f);
	}

	public void showSecondaryMenu(boolean animate) {
		if (mode == LEFT_RIGHT)
			show(2, 1f);
	}

	/**
	 * Opens the left menu part of the way, as a hint, and reports it opened.
	 */
	public void openPartialMenu(OnOpenedListener listener) throws InterruptedException {
		show(1, 0.3f);
		if (listener != null && listener != onOpenedListener)
			post(listener);
	}

	public void showContent(boolean animate) {
		if (showing == 0)
			return;
		if (onCloseListener != null)
			onCloseListener.onClose();
		showing = 0;
		menu.setVisibility(GONE);
		secondaryMenu.setVisibility(GONE);
		content.setTranslationX(0);
		handler.post(new Runnable() {
			public void run() {
				if (onClosedListener != null && showing == 0)
					onClosedListener.onClosed();
			}
		});
	}

	private void show(int which, float part) {
		showing = which;
		menu.setVisibility(which == 1 ? VISIBLE : GONE);
		secondaryMenu.setVisibility(which == 2 ? VISIBLE : GONE);
		float slide = Math.max(0, getWidth() - behindOffset) * part;
		content.setTranslationX(which == 1 ? slide : -slide);
		if (onOpenedListener != null)
			post(onOpenedListener);
	}

	private void post(final OnOpenedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onOpened();
			}
		});
	}

	public boolean isMenuShowing() {
		return showing != 0;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setTouchSlop(int touchSlop) {
		this.touchSlop = touchSlop;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		secondaryShadowDrawable = resId;
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		onCloseListener = listener;
	}
}
