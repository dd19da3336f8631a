package com.dramemex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.adapter.LeftPanelListAdapter;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.APPConstants;
import com.dramemex.interfaces.OnProductInfoItemPositionChanged;

import java.io.Serializable;
import java.util.ArrayList;

public class LeftPanelListFragment extends Fragment implements APPConstants,DBConstants,Serializable,OnProductInfoItemPositionChanged
{
	private String title = "";

	public ListView lst_left_panel;

	public LeftPanelListAdapter adapter;

	public View listFooterView;
	private int currentPosition = 0;

	private boolean isFromRecent = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registers this instance statically so other screens can move the highlighted row; a
		// newer instance replaces the older one.
		MageApplication.onProductInfoItemPositionChanged = this;
		title = getArguments().getString("title");

		currentPosition = getArguments().getInt("position");

		isFromRecent = getArguments().getBoolean("fromRecent");
		
		// The related and "don't miss" pagers pass their own list; the product list's pager passes none.
		ArrayList<ProductInfoDTO> productInfoList = (ArrayList<ProductInfoDTO>) getArguments().getSerializable("productInfoLIst");
		adapter = new LeftPanelListAdapter(getActivity(), productInfoList != null ? productInfoList : ProductListFragment.dataList, currentPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View leftPanelView = inflater.inflate(R.layout.lay_left_menu_list, null);
		
		TextView txt_left_panel_list_title = (TextView) leftPanelView.findViewById(R.id.txt_left_panel_list_title);
		lst_left_panel = (ListView) leftPanelView.findViewById(R.id.left_panel_list);

		// A product list's total (mProductCount) takes priority; the related, recent and wishlist
		// pagers (fromRecent) show the size of the list shown, and no count appears for an empty list.
		if (!isFromRecent && ProductListFragment.mProductCount != 0)
		{
			txt_left_panel_list_title.setText(title + " (" + ProductListFragment.mProductCount + " Results )");
		}
		else if (adapter.getCount() > 0)
		{
			txt_left_panel_list_title.setText(title + " (" + adapter.getCount() + " Results )");
		}
		else
		{
			txt_left_panel_list_title.setText(title);
		}
		lst_left_panel.setAdapter(adapter);
		// One row is highlighted, the product shown: each click marks its row and clears the last.
		lst_left_panel.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		lst_left_panel.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				view.setActivated(true);
				MageApplication.onProductPositionChanged.setPorductInfoItemPosition(position); 
			}
		});
		listFooterView = inflater.inflate(R.layout.list_footer_view, null);
		// The footer is added before any scrolling so totalItemCount always counts it in onScroll.
		lst_left_panel.addFooterView(listFooterView);
		listFooterView.setVisibility(View.GONE);

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 5);
		listFooterView.setLayoutParams(params);
		listFooterView.requestLayout();

		
		lst_left_panel.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				try
				{
					// Ask the pager to load more products once the item before the footer becomes visible
					if(!isFromRecent)
					{
						// Stops requesting more once the loaded list size equals the total product
						// count reported by ProductListFragment.
						if(ProductListFragment.dataList.size() != ProductListFragment.mProductCount)
						{
							if(lst_left_panel.getLastVisiblePosition() > 0)
							{
								if((totalItemCount - 2) > 0)
								{
									// totalItemCount includes the footer view, so totalItemCount -
									// 2 is the last data row; e.g. 20 products plus footer gives
									// 21, and the load request fires when row 19 is the last
									// visible position.
									if(lst_left_panel.getLastVisiblePosition() == totalItemCount - 2)
									{
										if(ProductViewPagerFragment.mContext != null)
										{
											// onScroll fires repeatedly while that row stays in
											// view, so this message can be sent several times; the
											// 300 ms delay only postpones each one.
											ProductViewPagerFragment.mContext.handler.sendEmptyMessageDelayed(0, 300);  
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		});
		setLeftPanelListItemPosition(currentPosition);		
		return leftPanelView;
	}
	
	@Override
	public void setLeftPanelListItemPosition(int position)
	{
		try
		{
			// Builds a detached row view only to pass to performItemClick, which marks the row
			// and triggers the click listener, reporting the position to onProductPositionChanged.
			View view =  adapter.getView(position, null, lst_left_panel);
			view.setSelected(true);
			
			lst_left_panel.performItemClick(view, position, view.getId());
			lst_left_panel.setSelection(position);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
