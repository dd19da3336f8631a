/*
 * Builds a bundle product's option picker. Each bundle item gets a titled block: radio buttons
 * with a quantity box for radio, dropdown and select types, or check boxes for checkbox and
 * multiple types. Values are preselected from the passed-in selection or from their default flag.
 * Each check-change listener rewrites mSelectedData, keyed by option_id, and calls setTotalPrice.
 * Preselection fires these listeners while setViews runs, so onCreateView binds priceTxt first.
 * Done validates required options and quantities, then hands mSelectedData to the target fragment
 * and pops the back stack.
 */
package com.dramemex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.dtos.BundleItemsDTO;
import com.dramemex.dtos.BundleProductDTO;
import com.dramemex.dtos.BundleValuesDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class BundleProductFragment extends  Fragment {
	
	private View layout_custom_option_view;
	private LayoutInflater layoutInflater;
	private TextView priceTxt;
	private LinearLayout viewContainer;
	private Button btnCancel,btnDone;
	/**
	 * The current pick per option_id: each entry holds a copy of the item's title and type plus
	 * the list of chosen values, and an option with nothing chosen has no entry.
	 */
	private LinkedHashMap<String, BundleItemsDTO> mSelectedData;

	/**
	 * Read-only preselection from the "SelectedOptions" argument, used only while building the
	 * views to decide which buttons start checked.
	 */
	private LinkedHashMap<String, BundleItemsDTO> mTempSelectedData;
	
	private BundleProductDTO mBundleProductDto;
	
	/**
	 * Quantity boxes of radio-style options that currently have a value picked, keyed by
	 * option_id; each box's tag is the picked value.
	 */
	private HashMap<String, EditText> mEditViews;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditViews=new HashMap<String, EditText>();
		// Both arguments are read here, so the fragment must be created with "BundleProducts" set;
		// an absent "SelectedOptions" falls back to an empty map, meaning defaults decide the
		// preselection.
		mBundleProductDto=(BundleProductDTO)getArguments().getSerializable("BundleProducts");
		mTempSelectedData=(LinkedHashMap<String, BundleItemsDTO>) getArguments().getSerializable("SelectedOptions");
		if(mTempSelectedData==null)
			mTempSelectedData=new LinkedHashMap<String, BundleItemsDTO>();
		// Starts empty and is filled by the check listeners as setViews checks preselected
		// buttons.
		mSelectedData=new LinkedHashMap<String,BundleItemsDTO>();
	}

	
	/**
	 * Adds one block per bundle item to viewContainer. The try covers the whole loop, so an
	 * exception such as a bad number string stops the remaining items from being built while
	 * already added blocks stay shown.
	 */
	private void setViews()
	{
		Typeface face=Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font));
		try {
			for (int i = 0; i < mBundleProductDto.items.size(); i++) {
				final BundleItemsDTO bundleItemDTO=mBundleProductDto.items.get(i);
				View titleView = layoutInflater.inflate(R.layout.custom_options_view,null);
				
				final TextView title=(TextView)titleView.findViewById(R.id.optionTitle);
				final TextView txtQty=(TextView)titleView.findViewById(R.id.optionPrice);
				final EditText editQty=(EditText)titleView.findViewById(R.id.optionQty);
				final ListView listView=(ListView)titleView.findViewById(R.id.list_costom_options);
				final LinearLayout llFileds=(LinearLayout)titleView.findViewById(R.id.ll_fields);
				
				ArrayList<BundleValuesDTO> bundleValuesDto=bundleItemDTO.value;
				boolean isRequired = false;
				// Only the exact trimmed string "1" marks an item required; it gets a red asterisk
				// and, for radio types, no "None" choice.
				if(bundleItemDTO.is_required!=null && bundleItemDTO.is_required.trim().equals("1"))
				{
					isRequired = true;
					SpannableStringBuilder builder = new SpannableStringBuilder();
					builder.append(bundleItemDTO.title.trim());
					int length = builder.length();
					builder.append("*");
					builder.setSpan(new ForegroundColorSpan(Color.RED),
							length, builder.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					title.setText(builder);
				}
				else
				{
					isRequired = false;
					title.setText(bundleItemDTO.title.trim());
				}
				llFileds.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				
				final View valuesView = layoutInflater.inflate(R.layout.raw_bundle_values,null);
				final LinearLayout llValues=(LinearLayout) valuesView.findViewById(R.id.ll_radio);
				
				
				if(bundleItemDTO.type.trim().equals(Utils.C_OPTIONS_RADIO) ||
						bundleItemDTO.type.trim().equals(Utils.C_OPTIONS_DROPDOWN) ||
						bundleItemDTO.type.trim().equals(Utils.C_OPTIONS_SELECT))
				{

					txtQty.setVisibility(View.VISIBLE);
					txtQty.setText("Qty :");
					
					editQty.setVisibility(View.VISIBLE);
					// The watcher added below fires on this text, but the box has no tag yet, so
					// nothing is checked.
					editQty.setText("0");
					
					editQty.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
							
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							// The tag is the value currently picked in this group; it stays null
							// until a radio button is checked.
							BundleValuesDTO dto=(BundleValuesDTO) editQty.getTag();
							if(dto!=null)
							{
								if(!editQty.getText().toString().trim().equals(""))
								{
									int qty=Integer.parseInt(editQty.getText().toString());
									// Stock is parsed as a double and truncated, so "5.0" allows
									// at most 5; typing 6 shows the error and leaves the total as
									// it was.
									int maxQty=(int)Double.parseDouble(dto.product_qty);
									if(qty>maxQty)
									{
										editQty.setError(getResources().getString(R.string.requested_quantity_not_available));
									}
									else 
									{
										setTotalPrice();
										editQty.setError(null);
									}
								}
								else
								{
									editQty.setError(getResources().getString(R.string.select_quantity));
								}
							}
						}
					});
					
					// One group per item, so checking a value unchecks its siblings and fires
					// their listeners with isChecked false, which they ignore.
					final RadioGroup group=new RadioGroup(getActivity());

					// A single 70dp preview shared by all values of this item; a picked value with
					// a thumbnail URL loads into it, otherwise it keeps its current image.
					final ImageView imgIcon=new ImageView(getActivity());
					imgIcon.setImageResource(R.drawable.default_img);
					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
							Utils.convertDpToPixel(70, getActivity()), Utils.convertDpToPixel(70, getActivity()));
					params.setMargins(0, 0, 15, 0);
					imgIcon.setLayoutParams(params);

					llValues.removeAllViews();
					for (final BundleValuesDTO dto : bundleValuesDto) {
						final RadioButton button=new RadioButton(getActivity());
						button.setTypeface(face);
						button.setPadding(10,8,10,8);
						button.setCompoundDrawablePadding(8);
						button.setButtonDrawable(R.drawable.checkbox_drawable);
						button.setText(Html.fromHtml(dto.title + "  -" + "<font color=\"red\">" + MageApplication.CONFIG_DATA.currency_symbol + dto.price + "</font>"));
						button.setTag(dto);
						
						button.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								BundleValuesDTO selectedDto=(BundleValuesDTO) buttonView.getTag();
								if (selectedDto != null && isChecked) {
									if (selectedDto.thumbnail_url != null && !selectedDto.thumbnail_url
											.trim().equals("")) {
										MageApplication.imageLoader.get(selectedDto.thumbnail_url,
												ImageLoader.getImageListener(imgIcon,
														R.drawable.default_img,
														R.drawable.default_img));
									}

//									selected for bundle product
									ArrayList<BundleValuesDTO> valuesDto=new ArrayList<BundleValuesDTO>();
									valuesDto.add(selectedDto);
									
									BundleItemsDTO itemDto=new BundleItemsDTO();
									itemDto.title=bundleItemDTO.title;
									itemDto.type=bundleItemDTO.type;
									itemDto.value=valuesDto;
									
									mSelectedData.put(bundleItemDTO.option_id, itemDto);

									// Both branches reach the same result: the box is editable
									// exactly when the picked value's user_define_qty is "1".
									if (mTempSelectedData.containsKey(bundleItemDTO.option_id) && selectedDto.user_define_qty!=null && selectedDto.user_define_qty.trim().equals("1")) {
										editQty.setFocusable(true);
										editQty.setFocusableInTouchMode(true);
										editQty.setClickable(true);
										editQty.setEnabled(true);
									} else{
										if (selectedDto.user_define_qty!=null && selectedDto.user_define_qty.trim().equals("1"))
										{
											editQty.setFocusable(true);
											editQty.setFocusableInTouchMode(true);
											editQty.setClickable(true);
											editQty.setEnabled(true);
										}
										else
										{
											editQty.setFocusable(false);
											editQty.setFocusableInTouchMode(false);
											editQty.setClickable(false);
											editQty.setEnabled(false);
										}
									}
									
									
									// The tag is set before the text so the watcher validates the
									// new quantity against the new value's stock.
									editQty.setTag(selectedDto);
									// The default quantity is truncated, so "2.0000" shows as "2".
									editQty.setText("" + (int) Double.parseDouble(selectedDto.default_qty));
									// The box is registered only after setText, so the watcher's
									// total used quantity 1 for a first pick; the call below
									// recomputes with the box counted.
									mEditViews.put(bundleItemDTO.option_id, editQty);
									setTotalPrice();
								}
							}
						});
						
						group.addView(button);
						// A passed-in selection takes priority: defaults are ignored for any
						// option it contains, and only its first value is matched.
						if (mTempSelectedData.containsKey(bundleItemDTO.option_id)) {
							if(mTempSelectedData.get(bundleItemDTO.option_id).value.get(0).value_id.trim().equals(dto.value_id))
							{
								button.setChecked(true);
							}
						}
						else if(dto.is_default!=null && dto.is_default.trim().equals("1"))
						{
							button.setChecked(true);
						}
						// A value after the default leaves the box as the default's pick set it.
						else if(!mSelectedData.containsKey(bundleItemDTO.option_id))
						{
							editQty.setFocusable(false);
							editQty.setFocusableInTouchMode(false);
							editQty.setClickable(false);
							editQty.setEnabled(false);
						}
					}
					
					// Optional groups get a trailing "None" button with a null tag; checking it
					// drops the option from both maps so Done neither requires nor validates it.
					if(!isRequired)
					{
						final RadioButton button=new RadioButton(getActivity());
						button.setTypeface(face);
						button.setText("None");
						button.setPadding(10,8,10,8);
						button.setCompoundDrawablePadding(8);
						button.setButtonDrawable(R.drawable.checkbox_drawable);
						button.setTag(null);

						button.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {

								if (isChecked) 
								{
									imgIcon.setImageResource(R.drawable.default_img);
									editQty.setText("0");
									editQty.setFocusable(false);
									editQty.setFocusableInTouchMode(false);
									editQty.setClickable(false);
									editQty.setEnabled(false);
									mSelectedData.remove(bundleItemDTO.option_id);
									mEditViews.remove(bundleItemDTO.option_id);
									setTotalPrice();
								}
							}
						});
						
						group.addView(button);
					}

					llValues.addView(imgIcon);
					llValues.addView(group);
					llFileds.addView(valuesView);
				}
				else if(bundleItemDTO.type.trim().equals(Utils.C_OPTIONS_CHECKBOX)
						|| Utils.C_OPTIONS_MULTIPLE.startsWith(bundleItemDTO.type.trim()))
				{
					// Check-box options have no quantity box and never enter mEditViews, so
					// setTotalPrice counts each checked value once.
					editQty.setVisibility(View.GONE);
					txtQty.setVisibility(View.GONE);
					
					llFileds.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					
					final ImageView imgIcon=new ImageView(getActivity());
					imgIcon.setImageResource(R.drawable.default_img);
					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
							Utils.convertDpToPixel(70, getActivity()), Utils.convertDpToPixel(70, getActivity()));
					params.setMargins(0, 0, 15, 0);
					imgIcon.setLayoutParams(params);
					
					for (final BundleValuesDTO dto : bundleValuesDto) {
						final CheckBox button=new CheckBox(getActivity());
						button.setButtonDrawable(R.drawable.checkbox_drawable);
						button.setTypeface(face);
						button.setPadding(10,8,10,8);
						button.setCompoundDrawablePadding(8);
						button.setText(Html.fromHtml(dto.title + "  -" + "<font color=\"red\">" + MageApplication.CONFIG_DATA.currency_symbol + dto.price + "</font>"));
						
						button.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								BundleItemsDTO itemDto;
								ArrayList<BundleValuesDTO> valuesDto;
								
								if(isChecked)
								{
									if (dto.thumbnail_url != null && !dto.thumbnail_url
											.trim().equals("")) {
										MageApplication.imageLoader.get(dto.thumbnail_url,
												ImageLoader.getImageListener(imgIcon,
														R.drawable.default_img,
														R.drawable.default_img));
									}
									
									
									// The first check creates the list; later checks append to
									// that same list object held in mSelectedData.
									if(mSelectedData.containsKey(bundleItemDTO.option_id))
									{
										itemDto=mSelectedData.get(bundleItemDTO.option_id);
										valuesDto=itemDto.value;
										valuesDto.add(dto);
									}
									else
									{
										itemDto=new BundleItemsDTO();
										valuesDto=new ArrayList<BundleValuesDTO>();
										valuesDto.add(dto);
									}
									itemDto.title=bundleItemDTO.title;
									itemDto.type=bundleItemDTO.type;
									itemDto.value=valuesDto;

									mSelectedData.put(bundleItemDTO.option_id, itemDto);
								}
								else
								{
									if(mSelectedData.containsKey(bundleItemDTO.option_id))
									{
										itemDto=mSelectedData.get(bundleItemDTO.option_id);
										// Unchecking the last value drops the option from
										// mSelectedData, so a required group counts as unpicked
										// on Done.
										itemDto.value.remove(dto);
										if(itemDto.value.size()==0)
											mSelectedData.remove(bundleItemDTO.option_id);
										else
											mSelectedData.put(bundleItemDTO.option_id, itemDto);
									}
								}
								setTotalPrice();
							}
						});
						
						if (mTempSelectedData.containsKey(bundleItemDTO.option_id)) {
							ArrayList<BundleValuesDTO> values=mTempSelectedData.get(bundleItemDTO.option_id).value;
							for (BundleValuesDTO vDto : values) 
							{
								// Every stored value is compared, so several boxes can start
								// checked when restoring a multi-select.
								if(vDto.value_id.trim().equals(dto.value_id))
								{
									button.setChecked(true);
								}
							}
						}
						else if(dto.is_default!=null && dto.is_default.trim().equals("1"))
							{
								button.setChecked(true);
								button.setSelected(true);
							}
						// the shared icon can only be attached once
						if(imgIcon.getParent()==null)
							llValues.addView(imgIcon);
						llValues.addView(button);
					}

					llFileds.addView(valuesView);
				}
				viewContainer.addView(titleView);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sums price times quantity over every value in mSelectedData; for example a radio value at
	 * 12.5 with quantity 2 plus check boxes at 3 and 4.5 gives 25 + 7.5 = 32.5, shown with two
	 * decimals after the currency symbol.
	 */
	private void setTotalPrice()
	{
		double price=0;
		ArrayList<String> keyTitles=new ArrayList<String>(mSelectedData.keySet());
		for (String key : keyTitles) 
		{
			// Options without a quantity box, and boxes left empty, count as quantity 1.
			int qty=1;
			if(mEditViews.containsKey(key))
			{
				String selectedQty=mEditViews.get(key).getText().toString();
				if(!selectedQty.trim().equals(""))
				{
					qty=Integer.parseInt(selectedQty);
				}
			}
			BundleItemsDTO item=mSelectedData.get(key);
			for (BundleValuesDTO dto : item.value) 
			{
				// Both branches add the value's cost; starting from 0 they give the same sum.
				if (price == 0) {
					price = (Double.parseDouble(dto.price)) * qty;
				}
				else 
				{
					price = price + (Double.parseDouble(dto.price)) * qty;
				}
			}
		}

		// A zero total, including nothing selected, clears the label instead of showing "Total :
		// 0.00".
		if(price != 0)
			priceTxt.setText(Html.fromHtml("Total : <b><font color=\"red\">" + MageApplication.CONFIG_DATA.currency_symbol + Utils.formatWith2Precision.format((price)) + "</font></b>"));
		else
			priceTxt.setText("");

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
		// The views must be bound before setViews runs, because preselecting buttons calls
		// setTotalPrice, which writes priceTxt.
		layout_custom_option_view = inflater.inflate(R.layout.lay_product_custom_options, null);
		layoutInflater=inflater;
		viewContainer=(LinearLayout)layout_custom_option_view.findViewById(R.id.optionsContainer);
		btnCancel=(Button)layout_custom_option_view.findViewById(R.id.btnCancel);
		btnDone=(Button)layout_custom_option_view.findViewById(R.id.btnDone);
		priceTxt=(TextView)layout_custom_option_view.findViewById(R.id.txtPriceTotal);
		
		setViews();

		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		
		btnDone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String missingAttribute="";
				ArrayList<BundleItemsDTO> itemsDTO = mBundleProductDto.items;

/*
* Validating selected options for bundle product
* */
				for (BundleItemsDTO dto : itemsDTO)
				{
					// Required options are checked by presence in mSelectedData, so an unchecked
					// "None" or all boxes unchecked both count as missing.
					if(dto.is_required!=null && dto.is_required.trim().equals("1") && !mSelectedData.containsKey(dto.option_id))
					{
						if(missingAttribute.trim().equals(""))
							missingAttribute=dto.title;
						else
							missingAttribute=missingAttribute+" , " + dto.title;
					}
				}

				String missingQuantity="";

				ArrayList<String> keyTitles=new ArrayList<String>(mEditViews.keySet());

/*
								* Validating quantity for each selected option
								* present in bundle product
								* */
				for (String key : keyTitles)
				{
					EditText edit = mEditViews.get(key);
					BundleValuesDTO dto=(BundleValuesDTO) edit.getTag();
					String selectedQty=edit.getText().toString();
					// Each registered box is checked in turn: empty, above the truncated stock, or
					// zero each add the value's title to the message.
					if(selectedQty.trim().equals(""))
					{
						if(missingQuantity.trim().equals(""))
							missingQuantity="Select Quantity for " + dto.title;
						else
							missingQuantity=missingQuantity+" , "+dto.title;
					}
					else
					{
						int qty=Integer.parseInt(selectedQty);
						int maxQty=(int) Double.parseDouble(dto.product_qty);
						if(qty>maxQty)
						{
							if(missingQuantity.trim().equals(""))
								missingQuantity="Select available Quantity for "+dto.title;
							else
								missingQuantity=missingQuantity+" , "+dto.title;
						}
						else if(qty==0)
						{
							if(missingQuantity.trim().equals(""))
								missingQuantity="Select available Quantity for "+dto.title;
							else
								missingQuantity=missingQuantity+" , "+dto.title;
						}
					}
				}

				// Missing options take precedence: with Size and Color missing the toast is
				// "Select option Size , Color", and any quantity problems are not shown until
				// those are picked.
				if(missingAttribute.trim().equals(""))
					missingAttribute=missingQuantity;
				else
					missingAttribute="Select option "+missingAttribute;
				if (missingAttribute.trim().equals("")) {

/*
						* updating default quantity to all selected options
						* present in bundle product
						* */

						for (String key : keyTitles)
						{
							EditText edit = mEditViews.get(key);
							BundleValuesDTO dto=(BundleValuesDTO) edit.getTag();
							String selectedQty=edit.getText().toString();
							dto.default_qty=selectedQty;
							BundleItemsDTO item=mSelectedData.get(key);
							item.value.clear();
							ArrayList<BundleValuesDTO> valuesDto=new ArrayList<BundleValuesDTO>();
							valuesDto.add(dto);
							item.value=valuesDto;
						}
						
						Intent intent = new Intent();
						// The whole map is sent; a checkbox group whose values were all unchecked
						// is no longer in it.
						intent.putExtra("selectedBundle",mSelectedData);

						// The result is delivered by calling the target fragment's
						// onActivityResult directly, so a target must have been set before this
						// fragment was shown.
						getTargetFragment().onActivityResult(getTargetRequestCode(),Activity.RESULT_OK, intent);
						getFragmentManager().popBackStack();
					
				}
				else
				{
					((DashboardActivity)getActivity()).showToast(missingAttribute);
				}
			}
		});
		return layout_custom_option_view;
	}
	



@Override
	public void onResume() {
		super.onResume();
		((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
	}


	/**
	 * Restores the side menu, which onCreateView and onResume disable while the picker is open.
	 */
	@Override
	public void onDestroy() {
		((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(true, 1);
		super.onDestroy();
	}
}
