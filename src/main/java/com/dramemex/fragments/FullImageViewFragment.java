/*
 * Shows a full-screen pager of the images named in the "urlList" argument, with a strip of
 * thumbnails below that stays in step with it. Tapping a thumbnail moves the pager there; turning
 * a page highlights the matching thumbnail and scrolls the strip to it. Handler message 0 hides
 * the strip after 8 seconds without touch: each touch down cancels it and each lift schedules it
 * again, and showAnimation slides the strip in or out. The side menu and drawer are locked while
 * the screen is open and restored in onDestroy.
 */
package com.dramemex.fragments;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dramemex.DashboardActivity;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.interfaces.APPConstants;
import com.dramemex.zoomview.GalleryViewPager;
import com.dramemex.zoomview.UrlPagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;

public class FullImageViewFragment extends Fragment implements APPConstants,
		DBConstants, Serializable {
	private View fullImageView;
	private GalleryViewPager viewPager;
	private LinearLayout lay_image_galary;
	private ImageView closeImage;
	private UrlPagerAdapter adapter;
	private ArrayList<String> mediaGalaryUrlList;
	private HorizontalScrollView horizontalScrollView;
	private ArrayList<ImageView> imageViews;
	private Animation mAnim_Up, mAnim_Down;
	/**
	 * Width of one thumbnail in pixels, 110 dp converted for the screen, used to turn a page index
	 * into a strip scroll offset.
	 */
	private int imageSize = 0;
	/**
	 * Holds the same ImageViews as imageViews in the same order, so index j in either list is page
	 * j.
	 */
	private ArrayList<ImageView> views;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate so the list exists before onCreateView builds one thumbnail per URL.
		mediaGalaryUrlList = (ArrayList<String>) getArguments()
				.getSerializable("urlList");
		imageViews = new ArrayList<ImageView>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false,
				View.GONE);
		((DashboardActivity) getActivity()).mDrawerLayout
				.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		fullImageView = inflater.inflate(R.layout.lay_product_zoom_view, null);
		imageSize = Utils.convertDpToPixel(110.0F, getActivity());
		viewPager = (GalleryViewPager) fullImageView.findViewById(R.id.pager);
		lay_image_galary = (LinearLayout) fullImageView
				.findViewById(R.id.lay_image_galary);
		closeImage = (ImageView) fullImageView.findViewById(R.id.close);
		horizontalScrollView = (HorizontalScrollView) fullImageView
				.findViewById(R.id.galaryview);
		horizontalScrollView.setSmoothScrollingEnabled(true);
		horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {

				// Returning false leaves the strip's own scrolling working while the hide timer is
				// paused during a drag.
				if (event.getAction() == MotionEvent.ACTION_UP) {

					handler.sendEmptyMessageDelayed(0, 8000);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					handler.removeMessages(0);
				}
				return false;
			}
		});

		views = new ArrayList<ImageView>();
		for (int i = 0; i < mediaGalaryUrlList.size(); i++) {
			final View imageItem = inflater
					.inflate(R.layout.galary_image_item, null);
			final ImageView imageView = (ImageView) imageItem
					.findViewById(R.id.galary_item_image);

			Bitmap galaryBitmap = Utils.drawableToBitmap(getActivity()
					.getResources().getDrawable(R.drawable.placeholder_cat));

			imageView.setImageBitmap(galaryBitmap);
			// The tag is the page index, which the click handler matches against each thumbnail's
			// tag.
			imageView.setTag(i);
			imageViews.add(imageView);
			imageView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					// A tap's lift goes to the thumbnail, not the strip, so it restarts the 8 s timer here.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						handler.removeMessages(0);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						handler.sendEmptyMessageDelayed(0, 8000);
					}
					return false;
				}
			});
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						for (int j = 0; j < mediaGalaryUrlList.size(); j++) {
							// Selects the thumbnail whose tag matches, moves the pager there with
							// animation, and deselects the rest.
							if ((Integer) v.getTag() == (Integer) views.get(j)
									.getTag()) {
								views.get(j).setSelected(true);
								viewPager.setCurrentItem(j, true);
							} else {
								views.get(j).setSelected(false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// The pager starts on page 0, so its thumbnail starts highlighted.
			if (i == 0) {
				imageView.setSelected(true);
			}

			lay_image_galary.addView(imageItem);
			views.add(imageView);
		}
		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getFragmentManager().popBackStack();
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				for (int j = 0; j < views.size(); j++) {
					if (pos == j) {
						// Animates scrollX over 600 ms; e.g. with 330 px thumbnails, page 3
						// scrolls the strip to 990 px.
						ObjectAnimator.ofInt(horizontalScrollView, "scrollX",
								new int[] { imageSize * pos })
								.setDuration(600).start();
						views.get(j).setSelected(true);
					} else {
						views.get(j).setSelected(false);
					}

				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// The adapter receives the thumbnail list and this fragment as well as the URLs.
		adapter = new UrlPagerAdapter(getActivity(), mediaGalaryUrlList,
				imageViews, FullImageViewFragment.this);
		viewPager.setAdapter(adapter);
		// Keeps every page alive, so swiping back does not rebuild a page, at the cost of holding
		// all of them.
		viewPager.setOffscreenPageLimit(mediaGalaryUrlList.size());

		mAnim_Up = AnimationUtils.loadAnimation(getActivity(),
				R.anim.bottom_anim_up);
		mAnim_Down = AnimationUtils.loadAnimation(getActivity(),
				R.anim.bottom_anim_down);
		// Starts the first 8 s countdown to hide the strip.
		handler.sendEmptyMessageDelayed(0, 8000);

		return fullImageView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Hides the thumbnail strip once it has been idle for a while
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Only a visible strip is acted on; showAnimation toggles, so calling it on a hidden
			// strip would show it instead.
			if (horizontalScrollView.getVisibility() == View.VISIBLE) {
				showAnimation();
			}
		}
	};

	@Override
	public void onDestroy() {
		// Undoes the locks set in onCreateView and makes the activity's currentView visible again.
		super.onDestroy();
		((DashboardActivity) getActivity()).currentView
				.setVisibility(View.VISIBLE);
		((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(true,
				1);
		((DashboardActivity) getActivity()).mDrawerLayout
				.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void showAnimation() {
		// Hidden strip: scroll to the current page's thumbnail before sliding it in, then schedule
		// the next hide.
		if (horizontalScrollView.getVisibility() != View.VISIBLE) {
			horizontalScrollView.smoothScrollTo(
					viewPager.getCurrentItem() * imageSize, 0);
			horizontalScrollView.startAnimation(mAnim_Up);
			horizontalScrollView.setVisibility(View.VISIBLE);
			handler.sendEmptyMessageDelayed(0, 8000);
		} else {
			// Visible strip: cancel any pending hide so it cannot fire during the slide, and set
			// GONE only when the slide-down ends so the animation is seen.
			handler.removeMessages(0);
			mAnim_Down.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					horizontalScrollView.setVisibility(View.GONE);
				}
			});
			horizontalScrollView.startAnimation(mAnim_Down);

		}
	}
}
