package com.dramemex.zoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dramemex.MageApplication;
import com.dramemex.fragments.FullImageViewFragment;

import java.util.ArrayList;

/**
 * Pages of the full-screen gallery, one zoomable image per URL. Each image, once loaded, is also
 * put into the matching thumbnail of the strip, and a single tap on a page shows or hides that
 * strip.
 */
public class UrlPagerAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<String> urlList;
	private ArrayList<ImageView> thumbnails;
	private FullImageViewFragment fullImageViewFragment;

	public UrlPagerAdapter(Context context, ArrayList<String> urlList,
			ArrayList<ImageView> thumbnails, FullImageViewFragment fullImageViewFragment) {
		super();
		this.context = context;
		this.urlList = urlList;
		this.thumbnails = thumbnails;
		this.fullImageViewFragment = fullImageViewFragment;
	}

	@Override
	public int getCount() {
		return urlList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key is its own view, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final TouchImageView imageView = new TouchImageView(context);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fullImageViewFragment.showAnimation();
			}
		});
		// The page must be added to the container here, because the pager only receives the
		// returned key.
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		MageApplication.imageLoader.get(urlList.get(position), new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				Bitmap bitmap = response.getBitmap();
				// The first, immediate call has no bitmap unless the image was cached.
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					// thumbnails needs an entry for every URL position, or a loaded image fails
					// here.
					thumbnails.get(position).setImageBitmap(bitmap);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are only logged, and the page stays empty.
				error.printStackTrace();
			}
		});
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view that instantiateItem added.
		container.removeView((View) object);
	}
}
