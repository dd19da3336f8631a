/*
 * Shows the banners passed in the "banners_list" argument in a ViewPager with circle indicators,
 * sized to a fixed share of the screen width. A Timer fires every three seconds from its own
 * thread and posts the Update runnable to a Handler, which moves the pager to the next page and
 * wraps to the first after the last. Dragging the pager cancels the timer, and only the next
 * onResume starts a new one.
 */
package com.dramemex.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dramemex.DashboardActivity;
import com.dramemex.R;
import com.dramemex.adapter.FragmentAdapter;
import com.dramemex.customviews.CirclePageIndicator;
import com.dramemex.customviews.PageIndicator;
import com.dramemex.dtos.BannerDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BannerFragment extends Fragment implements Serializable {
	private static final long serialVersionUID = 1L;
	private View bannerView;
	private ArrayList<BannerDTO> bannersList;
	private ViewPager mPager;
	private FragmentAdapter mAdapter;
	public PageIndicator mIndicator;
	private Handler handler = new Handler();
	/**
	 * The index of the next page Update will show; a page selected by the user also sets it.
	 */
	private int index = 0;
	private Timer timer;
	public  Resources res;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		bannerView = inflater.inflate(R.layout.lay_banner, null);
		bannersList = (ArrayList<BannerDTO>) getArguments().getSerializable(
				"banners_list");
		mPager = (ViewPager) bannerView.findViewById(R.id.pager);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		// The height is 25/64 of the screen width; on a 1080-pixel-wide screen, 1080 * 25 = 27000,
		// and 27000 / 64.0 = 421.875, truncated to 421 pixels.
		int finalHeight = (int) (displaymetrics.widthPixels * 25 / 64.0f);

		mPager.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, finalHeight));

		mAdapter = new FragmentAdapter((DashboardActivity) getActivity(),bannersList, finalHeight);
		mPager.setAdapter(mAdapter);

		// Keeps one banner page on each side of the current one alive.
		mPager.setOffscreenPageLimit(1);

		mIndicator = (CirclePageIndicator) bannerView.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pageNo) {
				index = pageNo;

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// A user drag stops auto-advance so the timer does not pull the page away
				// mid-swipe; it stays off until the next onResume.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					handler.removeCallbacks(Update);
					timer.cancel();
				}

			}
		});

		return bannerView;
	}

	@Override
	public void onResume() {
		// Cancels any earlier timer so that resuming twice does not leave two timers advancing the
		// pager.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The TimerTask runs on the Timer's background thread, so the page change is
				// posted to the handler instead of touching the pager here, and any queued Update
				// is dropped first so ticks do not pile up.
				handler.removeCallbacks(Update);
				handler.post(Update);
			}

		}, 100, 3000);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Auto-advance stops while the banner is away; onResume schedules a new timer.
		timer.cancel();
		handler.removeCallbacks(Update);
		super.onPause();
	}

	// create a runnable to update your views
	Runnable Update = new Runnable() {
		public void run() {
			// With 3 banners, index 3 wraps to 0, page 0 is shown, and the post-increment leaves
			// index at 1 for the next tick.
			if (index == bannersList.size())
				index = 0;

			mPager.setCurrentItem(index++, true);

		}
	};

}
