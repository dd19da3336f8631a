package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Stand-in for the sliding-menu library's SlidingMenu (com.jeremyfeinstein.slidingmenu), which no
 * reachable registry serves. Written from its callers: DashboardActivity.leftSlidingMenu and
 * ProductViewPagerFragment use isMenuShowing(), toggle(boolean) and setSlidingEnabled(boolean).
 * It is a support-v4 DrawerLayout: its first child is the content, and its child with
 * layout_gravity="left" is the menu frame that DashboardActivity.replaceLeftPanelList fills.
 */
public class SlidingMenu extends DrawerLayout {

	public SlidingMenu(Context context) {
		super(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isMenuShowing() {
		// Counts only the left drawer; the library's isMenuShowing also counts its secondary menu.
		return isDrawerOpen(Gravity.LEFT);
	}

	/**
	 * Opens the menu if it is closed, else closes it. DrawerLayout 23.1.1 always animates, so the
	 * argument has no effect.
	 */
	public void toggle(boolean animate) {
		if (isMenuShowing()) {
			closeDrawer(Gravity.LEFT);
		} else {
			openDrawer(Gravity.LEFT);
		}
	}

	/**
	 * When disabled the menu is closed and cannot be dragged open.
	 */
	public void setSlidingEnabled(boolean enabled) {
		setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
	}
}
