/*
 * Builds a product options screen whose optional sections, in order, are configurable super
 * attributes, custom options and bundle items, each rendered from serialized DTO lists passed in
 * the fragment arguments. Every pick is written into working maps (tempSelectedIdsMap,
 * tempSelectedSuperIdsMap, mSelectedData), and setTotalPrice recomputes the shown total from the
 * base price plus those maps after each change. Super attributes form a chain: choosing a value
 * reveals the next attribute, whose list is narrowed to values sharing a product with the pick.
 * Done checks required options and bundle quantities, then returns the maps to the target fragment
 * through onActivityResult and pops the back stack; Cancel just pops it. onCreate must run before
 * onCreateView, which builds the views and wires both buttons.
 */
package com.dramemex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.adapter.CustomOptionsListAdapter;
import com.dramemex.adapter.SuperAttributesOptionsListAdapter;
import com.dramemex.dtos.BundleItemsDTO;
import com.dramemex.dtos.BundleProductDTO;
import com.dramemex.dtos.BundleValuesDTO;
import com.dramemex.dtos.CustomOptionsDTO;
import com.dramemex.dtos.CustomOptionsValueDTO;
import com.dramemex.dtos.SuperAttributesDTO;
import com.dramemex.dtos.SuperAttributesValuesDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Fragment that edits option selections for a single product and reports them back to the fragment
 * that set itself as target.
 */
public class ProductCustomOptionFragment extends Fragment {

    /**
     * Custom option definitions from the "customOptionsDTO" argument; it is empty when the
     * argument is missing, so that section adds no views.
     */
    private ArrayList<CustomOptionsDTO> customOptionsDTOList;
    /**
     * Super attribute definitions in display order; an attribute's index here matches the index of
     * its view in mHiddenView.
     */
    private ArrayList<SuperAttributesDTO> superAttributesDTOList;
    /**
     * Inflated section views for the super attributes, added in the same order as
     * superAttributesDTOList so a click on attribute n can reveal view n + 1.
     */
    private ArrayList<View> mHiddenView;
    /**
     * Selections the caller passed in, keyed by option_id; read to preselect rows and restore
     * text, and replaced by copies of the working maps on a successful Done.
     */
    private LinkedHashMap<String, CustomOptionsDTO> selectedIdsMap;
    private LinkedHashMap<String, SuperAttributesDTO> selectedSuperIdsMap;
    /**
     * Working selections keyed by option_id, edited by every click handler and read by
     * setTotalPrice and Done; only these maps decide the price and the result.
     */
    private LinkedHashMap<String, CustomOptionsDTO> tempSelectedIdsMap;
    private LinkedHashMap<String, SuperAttributesDTO> tempSelectedSuperIdsMap;
    /**
     * Bundle selections the caller passed in ("SelectedOptions"); used only while building bundle
     * views to restore earlier picks.
     */
    private LinkedHashMap<String, BundleItemsDTO> mTempSelectedData;
    /**
     * Working bundle picks keyed by option_id; each entry is a new BundleItemsDTO holding the
     * chosen values, filled by clicks and sent back as "selectedBundle".
     */
    private LinkedHashMap<String, BundleItemsDTO> mSelectedData;
    private LayoutInflater layoutInflater;
    private LinearLayout viewContainer;
    private Button btnCancel, btnDone;
    private View layout_custom_option_view;
    private InputMethodManager imm;
    private ArrayList<EditText> mTextFields;
    private Typeface face;
    private TextView mTextFinalPrice;
    /**
     * Product price before options, parsed from the "price" argument; setTotalPrice starts every
     * total from it.
     */
    private double mBasePrice=0;
    private BundleProductDTO mBundleProductDto;
    /**
     * Trimmed title of the last bundle item built, kept across loop passes so a run of items with
     * the same title shows one header.
     */
    private String mPrevTitle = "";
    /**
     * Quantity boxes of bundle items whose pick has a per-value quantity, keyed by option_id;
     * setTotalPrice multiplies by their text and Done validates it.
     */
    private HashMap<String, EditText> mEditViews;

    /**
     * Radio buttons of each bundle item, keyed by the item's loop index; each button's view id is
     * set to that same index so its click handler can find and clear its group.
     */
    private HashMap<Integer, ArrayList<RadioButton>> mRadio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Input method service, used by Cancel and Done to hide the soft keyboard before leaving
        // or showing a message.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mHiddenView = new ArrayList<View>();
        tempSelectedIdsMap = new LinkedHashMap<String, CustomOptionsDTO>();
        tempSelectedSuperIdsMap = new LinkedHashMap<String, SuperAttributesDTO>();
        mTextFields = new ArrayList<EditText>();
        // The casts assume the argument values are LinkedHashMaps; a null or missing entry is
        // replaced below by an empty map so later code can call containsKey without checks.
        selectedIdsMap = (LinkedHashMap<String, CustomOptionsDTO>) getArguments().getSerializable("selectedIds");
        // A blank or missing price keeps the base at 0; for example "12.50" becomes 12.5.
        if(getArguments().getString("price")!= null && !getArguments().getString("price").trim().equals(""))
            mBasePrice = Double.parseDouble(getArguments().getString("price"));

        selectedSuperIdsMap = (LinkedHashMap<String, SuperAttributesDTO>) getArguments().getSerializable("selectedSuperIds");
        if (selectedIdsMap == null)
            selectedIdsMap = new LinkedHashMap<String, CustomOptionsDTO>();

        if (selectedSuperIdsMap == null)
            selectedSuperIdsMap = new LinkedHashMap<String, SuperAttributesDTO>();
        // Missing lists become empty lists, so the build loops in setViews simply run zero times.
        if (getArguments().containsKey("customOptionsDTO"))
            customOptionsDTOList = (ArrayList<CustomOptionsDTO>) getArguments().getSerializable("customOptionsDTO");
        else
            customOptionsDTOList = new ArrayList<CustomOptionsDTO>();

        if (getArguments().containsKey("superAttributesOptionsDTO"))
            superAttributesDTOList = (ArrayList<SuperAttributesDTO>) getArguments().getSerializable("superAttributesOptionsDTO");
        else
            superAttributesDTOList = new ArrayList<SuperAttributesDTO>();

        mEditViews = new HashMap<>();

        // When there is no "BundleProducts" argument mBundleProductDto stays null, and
        // setBundleOptions and Done skip all bundle work.
        if (getArguments().containsKey("BundleProducts"))
            mBundleProductDto = (BundleProductDTO) getArguments().getSerializable("BundleProducts");
        mTempSelectedData = (LinkedHashMap<String, BundleItemsDTO>) getArguments().getSerializable("SelectedOptions");
        if (mTempSelectedData == null)
            mTempSelectedData = new LinkedHashMap<String, BundleItemsDTO>();

        // Starts empty on every creation; earlier bundle picks re-enter it only through the clicks
        // or checks replayed in setBundleOptions.
        mSelectedData = new LinkedHashMap<String, BundleItemsDTO>();

    }

    /**
     * Adds one section per bundle item to viewContainer: radio-like types get radio buttons plus a
     * quantity box, checkbox-like types get check boxes. Earlier picks or defaults are replayed
     * through the listeners so mSelectedData, mEditViews and the total match the screen. Needs
     * layoutInflater, face, viewContainer and mTextFinalPrice from onCreateView.
     */
    private void setBundleOptions() {
        // Rebuilt on each call so button groups only hold buttons from this build.
        mRadio = new HashMap<Integer, ArrayList<RadioButton>>();
        try {
            if (mBundleProductDto != null && mBundleProductDto.items != null) {
                for (int i = 0; i < mBundleProductDto.items.size(); i++) {
                    final BundleItemsDTO bundleItemDTO = mBundleProductDto.items.get(i);
                    // Every bundle section uses the field container of the shared layout and hides
                    // its list view.
                    View mainView = layoutInflater.inflate(R.layout.custom_options_view, null);
                    TextView title = (TextView) mainView.findViewById(R.id.optionTitle);
                    final ListView listView = (ListView) mainView.findViewById(R.id.list_costom_options);
                    LinearLayout llFileds = (LinearLayout) mainView.findViewById(R.id.ll_fields);
                    LinearLayout llTitle = (LinearLayout) mainView.findViewById(R.id.ll_title);
                    ArrayList<BundleValuesDTO> bundleValuesDto = bundleItemDTO.value;

                    // Example: items titled "Size", "Size", "Color" show headers for the first and
                    // third only; a blank previous title always shows the header.
                    if (mPrevTitle.trim().equals("") || !mPrevTitle.equals(bundleItemDTO.title.trim())) {
                        llTitle.setVisibility(View.VISIBLE);
                    } else {
                        llTitle.setVisibility(View.GONE);
                    }
                    boolean isRequired = false;

                    // Only the string "1" marks an item as required; its title gets a red asterisk
                    // and, for radio types, no "None" row is added.
                    if (bundleItemDTO.is_required != null && bundleItemDTO.is_required.trim().equals("1")) {
                        isRequired = true;
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        builder.append(bundleItemDTO.title.trim());
                        // Span bounds cover just the appended asterisk: for the title "Size" that
                        // is start 4, end 5.
                        int start = builder.length();
                        builder.append("*");
                        int end = builder.length();
                        builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title.setText(builder);
                    } else {
                        title.setText(bundleItemDTO.title.trim());
                    }



                    // Saved after the header decision above, so the comparison always uses the
                    // previous item's title.
                    mPrevTitle = bundleItemDTO.title.trim();


                    llFileds.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    View childOption = layoutInflater.inflate(R.layout.raw_bundle_values, null);
                    final LinearLayout llCheckbox = (LinearLayout) childOption.findViewById(R.id.ll_checkbox);
                    final TextView txtQty = (TextView) childOption.findViewById(R.id.optionPrice);
                    final EditText editQty = (EditText) childOption.findViewById(R.id.optionQty);
                    // Radio, dropdown and select bundle types are all drawn the same way, as a
                    // radio group with one quantity box per item.
                    if (bundleItemDTO.type.trim().equals(Utils.C_OPTIONS_RADIO) || bundleItemDTO.type.trim().equals(Utils.C_OPTIONS_DROPDOWN) || bundleItemDTO.type.trim().equals(Utils.C_OPTIONS_SELECT)) {
                        llCheckbox.setVisibility(View.VISIBLE);
                        txtQty.setVisibility(View.VISIBLE);
                        txtQty.setText("Qty :");
                        editQty.setVisibility(View.VISIBLE);
                        // "0" is only a placeholder; clicking a value replaces it with that
                        // value's default quantity.
                        editQty.setText("0");

                        // The box's tag is the chosen BundleValuesDTO; until a value is clicked
                        // the tag is null and edits are ignored.
                        editQty.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                BundleValuesDTO dto = (BundleValuesDTO) editQty.getTag();
                                if (dto != null){
                                    if(!editQty.getText().toString().trim().equals("")) {
                                        int qty = Integer.parseInt(editQty.getText().toString());
                                        // product_qty is stored as a decimal string and truncated,
                                        // so "5.0" allows at most 5; a larger entry shows an error
                                        // and leaves the total unchanged.
                                        int maxQty = (int) Double.parseDouble(dto.product_qty);
                                        if (qty > maxQty) {
                                            editQty.setError(getResources().getString(R.string.requested_quantity_not_available));
                                        } else {
                                            // Only an accepted quantity recalculates the total; a
                                            // blank box gets the select-quantity error instead.
                                            setTotalPrice();
                                            editQty.setError(null);
                                        }

                                    }else
                                    editQty.setError(getResources().getString(R.string.select_quantity));
                                }
                            }
                        });

                        // One radio row per value of this item, each sharing the same item's
                        // quantity box.
                        for (BundleValuesDTO dto : bundleValuesDto) {
                            View view = getActivity().getLayoutInflater().inflate(R.layout.row_radio, null);
                            final RadioButton button = (RadioButton) view.findViewById(R.id.radioButton1);
                            // Adds the button to its item's group, creating the group for the
                            // first value.
                            if (mRadio.containsKey(i)) {
                                mRadio.get(i).add(button);
                            } else {
                                ArrayList<RadioButton> btn = new ArrayList<RadioButton>();
                                btn.add(button);
                                mRadio.put(i, btn);
                            }

                            TextView textPrice = (TextView) view.findViewById(R.id.textPrice);

                            // A zero price shows no label, so free values appear without "0.00".
                            if (dto.price != null && !dto.price.trim().equals("")) {
                                double price = Double.parseDouble(dto.price);
                                if (price != 0.0)
                                    textPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatWith2Precision.format(price));
                                else
                                    textPrice.setText("");
                            }
                            button.setVisibility(View.VISIBLE);
                            // All buttons of one item share the view id i; the click handler uses
                            // this id, not the layout, to unselect siblings.
                            button.setId(i);
                            button.setTypeface(face);

                            button.setPadding(10, 8, 10, 8);
                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            button.setCompoundDrawablePadding(8);
                            button.setButtonDrawable(R.drawable.radio_drawable);
                            button.setText(dto.title);
                            button.setTag(dto);
                            button.setTextColor(getResources().getColor(R.color.grey_text_color));

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int id = v.getId();
                                    // Unchecks every button in the item's group, then checks only
                                    // the clicked one, so a single value per item stays selected.
                                    if(mRadio.containsKey(id)){
                                        ArrayList<RadioButton> buttons = mRadio.get(id);
                                        for(RadioButton btn : buttons){
                                            btn.setButtonDrawable(R.drawable.radio_unselect);
                                            btn.setChecked(false);
                                        }
                                    }
                                    button.setChecked(true);
                                    button.setButtonDrawable(R.drawable.radio_select);

                                    // The "None" row carries a null tag and has its own handler,
                                    // so this branch always has a real value.
                                    BundleValuesDTO selectedDto = (BundleValuesDTO) v.getTag();
                                    if(selectedDto != null) {
                                        ArrayList<BundleValuesDTO> valuesDto = new ArrayList<BundleValuesDTO>();
                                        valuesDto.add(selectedDto);
                                        BundleItemsDTO itemDto = new BundleItemsDTO();
                                        itemDto.title = bundleItemDTO.title;
                                        itemDto.type = bundleItemDTO.type;
                                        itemDto.value = valuesDto;
                                        // Replaces any earlier entry for the item, keeping one
                                        // chosen value per radio item.
                                        mSelectedData.put(bundleItemDTO.option_id, itemDto);

                                        // The quantity box becomes editable only when the value's
                                        // user_define_qty is "1"; otherwise it is disabled and
                                        // keeps the default quantity.
                                        if(mTempSelectedData.containsKey(bundleItemDTO.option_id) && selectedDto.user_define_qty != null && selectedDto.user_define_qty.trim().equals("1")) {
                                            editQty.setFocusable(true);
                                            editQty.setFocusableInTouchMode(true);
                                            editQty.setClickable(true);
                                            editQty.setEnabled(true);

                                        } else if(selectedDto.user_define_qty != null && selectedDto.user_define_qty.trim().equals("1")){
                                            editQty.setFocusable(true);
                                            editQty.setFocusableInTouchMode(true);
                                            editQty.setClickable(true);
                                            editQty.setEnabled(true);
                                        } else {
                                            editQty.setFocusable(false);
                                            editQty.setFocusableInTouchMode(false);
                                            editQty.setClickable(false);
                                            editQty.setEnabled(false);
                                        }
                                        // Tagging the box before setting its text lets the watcher
                                        // validate the new quantity against this value's stock.
                                        editQty.setTag(selectedDto);
                                        // A default_qty of "0.0" or "0" becomes 1, so a chosen
                                        // value always counts at least once; "2.0" gives 2.
                                        int defQty = (int) Double.parseDouble(selectedDto.default_qty);
                                        if(defQty == 0)
                                            defQty = 1;
                                        editQty.setText("" + defQty);


                                        // Registering the box makes setTotalPrice multiply this
                                        // item's price by the entered quantity and makes Done
                                        // validate it.
                                        mEditViews.put(bundleItemDTO.option_id, editQty);
                                        setTotalPrice();
                                    }
                                }
                            });
                            llCheckbox.addView(view);

                            // Restoring a stored pick clicks the button whose value_id equals the
                            // stored first value's trimmed id, so the full click path rebuilds the
                            // maps and total.
                            if(mTempSelectedData.containsKey(bundleItemDTO.option_id)){
                                if(mTempSelectedData.get(bundleItemDTO.option_id).value.get(0).value_id.trim().equals(dto.value_id))
                                    button.performClick();
                            } else if (dto.is_default != null && dto.is_default.trim().equals("1")){
                                // With no stored pick, a value flagged is_default "1" is clicked
                                // as if by the user.
                                button.performClick();
                            } else if (!mSelectedData.containsKey(bundleItemDTO.option_id)) {
                                // A value after the default leaves the box as the default's pick
                                // set it.
                                editQty.setFocusable(false);
                                editQty.setFocusableInTouchMode(false);
                                editQty.setClickable(false);
                                editQty.setEnabled(false);
                            }
                        }

                        // Optional radio items get a trailing "None" row that clears the item's
                        // pick.
                        if(!isRequired){
                            View view = getActivity().getLayoutInflater().inflate(R.layout.row_radio, null);
                            final RadioButton button = (RadioButton) view.findViewById(R.id.radioButton1);

                            if (mRadio.containsKey(i)) {
                                mRadio.get(i).add(button);
                            } else {
                                ArrayList<RadioButton> btn = new ArrayList<RadioButton>();
                                btn.add(button);
                                mRadio.put(i, btn);
                            }

                            TextView textPrice = (TextView) view.findViewById(R.id.textPrice);

                            textPrice.setText("");
                            button.setVisibility(View.VISIBLE);
                            // Same id as the item's value buttons, so it joins their group for
                            // unselecting.
                            button.setId(i);
                            button.setTypeface(face);
                            button.setText("None");
                            button.setPadding(10, 8, 10, 8);
                            button.setCompoundDrawablePadding(8);

                            button.setButtonDrawable(R.drawable.radio_drawable);
                            button.setTag(null);
                            button.setTextColor(getResources().getColor(R.color.grey_text_color));
                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int id = v.getId();
                                    if(mRadio.containsKey(id)){
                                        ArrayList<RadioButton> buttons = mRadio.get(id);
                                        for(RadioButton btn : buttons){
                                            btn.setButtonDrawable(R.drawable.radio_unselect);
                                            btn.setChecked(false);
                                        }
                                    }
                                    button.setChecked(true);
                                    button.setButtonDrawable(R.drawable.radio_select);

                                    // Resetting to "0" and disabling the box, then removing the
                                    // item from both maps, makes the item contribute nothing to
                                    // the total or to Done's quantity checks.
                                    editQty.setText("0");
                                    editQty.setFocusable(false);
                                    editQty.setFocusableInTouchMode(false);
                                    editQty.setClickable(false);
                                    editQty.setEnabled(false);

                                    mSelectedData.remove(bundleItemDTO.option_id);
                                    mEditViews.remove(bundleItemDTO.option_id);
                                    setTotalPrice();
                                }
                            });
                            llCheckbox.addView(view);


                        }
                        // The finished value rows and quantity box are placed in the section's
                        // field container.
                        llFileds.addView(childOption);

                    } else if (bundleItemDTO.type.trim().equals(Utils.C_OPTIONS_CHECKBOX) || Utils.C_OPTIONS_MULTIPLE.startsWith(bundleItemDTO.type.trim())) {
                        // Clears the row container so only this item's check boxes appear in it.
                        llCheckbox.removeAllViews();
                        llCheckbox.setVisibility(View.VISIBLE);
                        editQty.setVisibility(View.GONE);
                        txtQty.setVisibility(View.GONE);
                        llFileds.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);

                        // One check box row per value; each listener edits the item's shared value
                        // list in mSelectedData.
                        for (final BundleValuesDTO dto : bundleValuesDto) {
                            View view = getActivity().getLayoutInflater().inflate(R.layout.row_radio, null);
                            CheckBox button = (CheckBox) view.findViewById(R.id.checkBox);
                            TextView textPrice = (TextView) view.findViewById(R.id.textPrice);

                            if (dto.price != null && !dto.price.trim().equals("")) {
                                double price = Double.parseDouble(dto.price);
                                if (price != 0.0)
                                    textPrice.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatWith2Precision.format(price));
                                else
                                    textPrice.setText("");
                            }
                            button.setVisibility(View.VISIBLE);
                            button.setButtonDrawable(R.drawable.checkbox_drawable);
                            button.setTypeface(face);

                            button.setTextColor(getResources().getColor(R.color.grey_text_color));
                            button.setPadding(10, 8, 10, 8);
                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            button.setCompoundDrawablePadding(8);
                            button.setText(dto.title);

                            // Set before any preselection below, so setChecked calls during
                            // restore also pass through this listener and fill mSelectedData.
                            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        BundleItemsDTO itemDto ;
                                        ArrayList<BundleValuesDTO> valuesDto;
                                        // Appends to the item's existing value list when one
                                        // exists, otherwise starts a new item entry with just this
                                        // value.
                                        if(mSelectedData.containsKey(bundleItemDTO.option_id)){
                                            itemDto = mSelectedData.get(bundleItemDTO.option_id);
                                            valuesDto = itemDto.value;
                                            valuesDto.add(dto);
                                        } else {
                                            itemDto = new BundleItemsDTO();
                                            valuesDto = new ArrayList<BundleValuesDTO>();
                                            valuesDto.add(dto);
                                        }


                                        itemDto.title = bundleItemDTO.title;
                                        itemDto.type = bundleItemDTO.type;
                                        itemDto.value = valuesDto;
                                        mSelectedData.put(bundleItemDTO.option_id, itemDto);
                                    } else {
                                        // Unchecking removes the value; when the list becomes
                                        // empty the whole item is dropped so it no longer counts
                                        // as selected for required checks.
                                        if(mSelectedData.containsKey(bundleItemDTO.option_id)){
                                            BundleItemsDTO itemDto = mSelectedData.get(bundleItemDTO.option_id);
                                            itemDto.value.remove(dto);
                                            if(itemDto.value.size() == 0)
                                                mSelectedData.remove(bundleItemDTO.option_id);
                                            else
                                                mSelectedData.put(bundleItemDTO.option_id, itemDto);
                                        }
                                    }
                                    setTotalPrice();
                                }
                            });

                            // A stored pick takes precedence over defaults: each value whose id
                            // matches any stored value is checked again.
                            if(mTempSelectedData.containsKey(bundleItemDTO.option_id)){
                                ArrayList<BundleValuesDTO> dtos = mTempSelectedData.get(bundleItemDTO.option_id).value;
                                for(BundleValuesDTO vDto:dtos){
                                    if(vDto.value_id.trim().equals(dto.value_id))
                                        button.setChecked(true);
                                }
                            } else if (dto.is_default != null && dto.is_default.trim().equals("1")){
                                // Defaults apply only when nothing was stored for this item.
                                button.setChecked(true);
                                button.setSelected(true);
                            }


                            llCheckbox.addView(view);
                        }

                        llFileds.addView(childOption);

                    }
                    // Sections are appended after those added by setViews, in item order.
                    viewContainer.addView(mainView);

                }

            }
        } catch (Exception e) {
            // Any exception while building stops adding bundle sections; views added so far stay
            // on screen.
            e.printStackTrace();
        }
    }

    /**
     * Adds super attribute sections first, then custom option sections, to viewContainer. Super
     * attribute sections after the first start hidden and are filled when the previous attribute
     * gets a pick; custom options become text fields, single-choice lists or multi-choice lists
     * depending on their type.
     */
    private void setViews() {
        try {
            for (int i = 0; i < superAttributesDTOList.size(); i++) {
                final SuperAttributesDTO superAttributesDTO = superAttributesDTOList.get(i);

                View mainView = layoutInflater.inflate(R.layout.custom_options_view, null);
                TextView title = (TextView) mainView.findViewById(R.id.optionTitle);
                final ListView listView = (ListView) mainView.findViewById(R.id.list_costom_options);
                LinearLayout llFileds = (LinearLayout) mainView.findViewById(R.id.ll_fields);
                ArrayList<SuperAttributesValuesDTO> superAttributesValuesDTOs = superAttributesDTO.value;
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Every super attribute title gets the red asterisk, since Done requires a pick
                // for each one.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(superAttributesDTO.title.trim());
                int start = builder.length();
                builder.append("*");
                int end = builder.length();
                builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(builder);
                title.setTypeface(face);
                // Only the first attribute is visible at first; the rest wait for a pick in the
                // attribute before them.
                if (i > 0)
                    mainView.setVisibility(View.GONE);

                // Only the first attribute gets an adapter here; later lists get theirs from the
                // click handler of the previous list.
                if (i == 0) {
                    ArrayList<String> ids = new ArrayList<String>();
                    if (selectedSuperIdsMap.containsKey(superAttributesDTO.option_id)) {
                        SuperAttributesDTO selectedDto = selectedSuperIdsMap.get(superAttributesDTO.option_id);
                        // A stored pick for the first attribute is copied into the working map so
                        // it counts in the price and in Done's count check even without a click.
                        tempSelectedSuperIdsMap.put(superAttributesDTO.option_id, selectedDto);
                        for (SuperAttributesValuesDTO valueDto : selectedDto.value)
                            ids.add(valueDto.value_id);
                    }
                    BaseAdapter adapter = new SuperAttributesOptionsListAdapter(getActivity(), superAttributesValuesDTOs, ids);
                    llFileds.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(adapter);

                    // Posted so the height is set once the list is attached and laid out by the
                    // activity's helper.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            ((DashboardActivity) getActivity()).setListViewHeight(listView);
                        }
                    });
                }

                // The tag holds this attribute's index so the shared click logic knows which
                // attribute is next.
                listView.setTag(i);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final int listPos = (int) listView.getTag();
                        int count = listView.getChildCount();
                        // Marks the clicked row as selected and every other visible row as not
                        // selected by swapping their drawables.
                        for (int i = 0; i < count; i++) {
                            LinearLayout ll = (LinearLayout) listView.getChildAt(i);
                            CheckBox tv = (CheckBox) ll.findViewById(R.id.checkBox);
                            if (i != position)
                                tv.setButtonDrawable(R.drawable.checkbox_unselect);
                            else
                                tv.setButtonDrawable(R.drawable.checkbox_select);
                        }
                        final SuperAttributesValuesDTO dto = (SuperAttributesValuesDTO) listView.getItemAtPosition(position);

                        ArrayList<String> ids = new ArrayList<String>();
                        ArrayList<String> title = new ArrayList<String>();
                        ids.add(dto.value_id);
                        title.add(dto.title);

                        SuperAttributesDTO newSuperDto = new SuperAttributesDTO();
                        newSuperDto.title = superAttributesDTO.title;
                        newSuperDto.option_id = superAttributesDTO.option_id;
                        newSuperDto.value = new ArrayList<SuperAttributesValuesDTO>();
                        newSuperDto.value.add(dto);
                        // A new single-value entry replaces any earlier pick for this attribute.
                        tempSelectedSuperIdsMap.put(superAttributesDTO.option_id, newSuperDto);
                        // The next attribute is revealed only when the chosen value lists products
                        // and a next attribute exists; picking on the last attribute just updates
                        // the price.
                        if (dto.products != null && dto.products.size() > 0 && superAttributesDTOList.size() > listPos + 1) {

                            // mHiddenView and superAttributesDTOList share indexes, so listPos + 1
                            // is the next attribute's section.
                            View hiddenView = mHiddenView.get(listPos + 1);
                            hiddenView.setVisibility(View.VISIBLE);
                            final ListView hiddenList = (ListView) hiddenView.findViewById(R.id.list_costom_options);
                            ArrayList<String> products = dto.products;
                            final SuperAttributesDTO newDto = superAttributesDTOList.get(listPos + 1);
                            ArrayList<String> selectedIds = new ArrayList<String>();
                            // With a stored pick for the next attribute, its ids are passed as
                            // preselection and an entry holding the next attribute's first listed
                            // value is put in the working map; without one, any working entry for
                            // it is removed.
                            if (selectedSuperIdsMap.containsKey(newDto.option_id)) {
                                for (SuperAttributesValuesDTO valueDto : selectedSuperIdsMap.get(newDto.option_id).value)
                                    selectedIds.add(valueDto.value_id);

                                SuperAttributesDTO nextSuperDto = new SuperAttributesDTO();
                                nextSuperDto.title = newDto.title;
                                nextSuperDto.option_id = newDto.option_id;
                                nextSuperDto.value = new ArrayList<SuperAttributesValuesDTO>();
                                nextSuperDto.value.add(newDto.value.get(0));
                                tempSelectedSuperIdsMap.put(newDto.option_id, nextSuperDto);

                            } else if (tempSelectedSuperIdsMap.containsKey(newDto.option_id)) {
                                tempSelectedSuperIdsMap.remove(newDto.option_id);
                            }
                            // Keeps next-attribute values that share a product id with the chosen
                            // value; a value is added once for each of its products found in the
                            // chosen value's list.
                            ArrayList<SuperAttributesValuesDTO> newList = new ArrayList<SuperAttributesValuesDTO>();
                            for (SuperAttributesValuesDTO nextValueDto : newDto.value) {
                                for (String data : nextValueDto.products) {
                                    if (products.contains(data)) newList.add(nextValueDto);
                                }
                            }

                            BaseAdapter adapter = new SuperAttributesOptionsListAdapter(getActivity(), newList, selectedIds);

                            hiddenList.setAdapter(adapter);
                            ((DashboardActivity) getActivity()).setListViewHeight(hiddenList);
                        }
                        // Recalculates after every pick, whether or not a next attribute was
                        // revealed.
                        setTotalPrice();
                    }
                });


                // Added to mHiddenView before the next loop pass so its index equals the attribute
                // index.
                mHiddenView.add(mainView);
                viewContainer.addView(mainView);

            }
            // Custom option sections follow the super attributes, one per option definition.
            for (int i = 0; i < customOptionsDTOList.size(); i++) {
                final CustomOptionsDTO customOptionsDTO = customOptionsDTOList.get(i);
                View mainView = layoutInflater.inflate(R.layout.custom_options_view, null);
                TextView title = (TextView) mainView.findViewById(R.id.optionTitle);
                TextView priceTxt = (TextView) mainView.findViewById(R.id.optionPrice);
                priceTxt.setVisibility(View.GONE);
                final ListView listView = (ListView) mainView.findViewById(R.id.list_costom_options);
                LinearLayout llFileds = (LinearLayout) mainView.findViewById(R.id.ll_fields);
                ArrayList<CustomOptionsValueDTO> customOptionsValueDTOs = customOptionsDTO.value;
                // Required options get a red asterisk and, for radio types, no "None" row.
                boolean isRequire = false;

                if (customOptionsDTO.is_required != null && customOptionsDTO.is_required.trim().equals("1")) {
                    isRequire = true;
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(customOptionsDTO.title.trim());
                    int start = builder.length();
                    builder.append("*");
                    int end = builder.length();
                    builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(builder);
                } else {
                    title.setText(customOptionsDTO.title.trim());
                }
                // Field and area options use a single text box, configured from the option's first
                // value entry.
                if (customOptionsDTO.type.trim().equals(Utils.C_OPTIONS_FIELD) || customOptionsDTO.type.trim().equals(Utils.C_OPTIONS_AREA)) {

                    listView.setVisibility(View.GONE);
                    llFileds.setVisibility(View.VISIBLE);
                    final EditText view = (EditText) getActivity().getLayoutInflater().inflate(R.layout.custom_options_edittext, null);
                    // A max_characters of "50" limits input to 50 characters; blank or "0" leaves
                    // it unlimited.
                    if (customOptionsValueDTOs.get(0).max_characters != null && !customOptionsValueDTOs.get(0).max_characters.trim().equals("") && !customOptionsValueDTOs.get(0).max_characters.trim().equals("0"))
                        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(customOptionsValueDTOs.get(0).max_characters))});
                    // Returns false in every case so the default editor action handling still
                    // runs.
                    view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_GO) {
                                String text = view.getText().toString();
                                // Only the GO action records the field. An empty field drops
                                // the option, and any other text stores the option's definition,
                                // not the typed text. Done later replaces it with the typed text.
                                if (text.trim().equals("")) {
                                    tempSelectedIdsMap.remove(customOptionsDTO.option_id);
                                } else {
                                    tempSelectedIdsMap.put(customOptionsDTO.option_id, customOptionsDTO);
                                }
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                setTotalPrice();
                            }
                            return false;
                        }
                    });
                    // The price label is shown only for a non-zero price; it stays hidden
                    // otherwise.
                    if (customOptionsValueDTOs.get(0).price != null && !customOptionsValueDTOs.get(0).price.trim().equals("")) {
                        double price = Double.parseDouble(customOptionsValueDTOs.get(0).price);
                        if (price != 0.0) {
                            priceTxt.setVisibility(View.VISIBLE);
                            priceTxt.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatWith2Precision.format(price));
                        }
                    }
                    // The tag lets Done read the option id, title and price when it records the
                    // typed text.
                    view.setTag(customOptionsDTO);
                    view.setTypeface(face);
                    llFileds.addView(view);
                    // Restores the text from the stored value_id, which Done fills with the typed
                    // text, and counts the option in the working map and total.
                    if (selectedIdsMap.containsKey(customOptionsDTO.option_id)) {
                        tempSelectedIdsMap.put(customOptionsDTO.option_id, customOptionsDTO);
                        view.setText(selectedIdsMap.get(customOptionsDTO.option_id).value.get(0).value_id);
                        setTotalPrice();
                    }
                    // Done walks this list to record or drop each text option.
                    mTextFields.add(view);
                } else if (customOptionsDTO.type.trim().equals(Utils.C_OPTIONS_RADIO) || customOptionsDTO.type.trim().equals(Utils.C_OPTIONS_DROPDOWN)) {
                    llFileds.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // Radio and dropdown options are shown as a single-choice list.
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    ArrayList<String> ids = new ArrayList<String>();
                    if (selectedIdsMap.containsKey(customOptionsDTO.option_id)) {
                        CustomOptionsDTO selectedDto = selectedIdsMap.get(customOptionsDTO.option_id);
                        // A stored pick is copied into the working map so it counts before any
                        // click.
                        tempSelectedIdsMap.put(customOptionsDTO.option_id, selectedDto);
                        for (CustomOptionsValueDTO valueDto : selectedDto.value)
                            ids.add(valueDto.value_id);
                    }

                    // Optional options get a "None" row with value_id "-1" appended to their value
                    // list; checking the last entry keeps a list that already ends in "-1" from
                    // getting a second one.
                    if (!isRequire && !customOptionsValueDTOs.get(customOptionsValueDTOs.size() - 1).value_id.trim().equals("-1")) {
                        CustomOptionsValueDTO valueDto = new CustomOptionsValueDTO();
                        valueDto.value_id = "-1";
                        valueDto.title = "None";
                        valueDto.price = "0.0";
                        valueDto.price_type = "1";
                        valueDto.sku = "";
                        valueDto.sort_order = "0";
                        valueDto.max_characters = "1";
                        valueDto.is_default = "0";
                        valueDto.textAreaValue = "";
                        customOptionsValueDTOs.add(valueDto);
                    }
                    // The stored ids are handed to the adapter for preselection; the radio
                    // drawable marks single choice.
                    BaseAdapter adapter = new CustomOptionsListAdapter(getActivity(), customOptionsValueDTOs, ids, R.drawable.radio_drawable);
                    llFileds.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    listView.setAdapter(adapter);

                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            ((DashboardActivity) getActivity()).setListViewHeight(listView);
                        }
                    });

                    // The row's CheckBox state decides the outcome: checked records the value, or
                    // removes the option for "None"; unchecked only resets the row's drawable.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            LinearLayout llChild = (LinearLayout) view;
                            CheckBox textView = (CheckBox) llChild.findViewById(R.id.checkBox);
                            final CustomOptionsValueDTO dto = (CustomOptionsValueDTO) listView.getItemAtPosition(position);
                            // Resets every other visible row's drawable so one row looks selected.
                            for (int i = 0; i < listView.getChildCount(); i++) {
                                if (i != position) {
                                    LinearLayout ll = (LinearLayout) listView.getChildAt(i);
                                    CheckBox tv = (CheckBox) ll.findViewById(R.id.checkBox);
                                    tv.setButtonDrawable(R.drawable.radio_unselect);
                                }
                            }
                            if (textView.isChecked()) {
                                textView.setButtonDrawable(R.drawable.radio_select);
                                if (dto.value_id.trim().equals("-1")) {
                                    if (tempSelectedIdsMap.containsKey(customOptionsDTO.option_id)) {
                                        tempSelectedIdsMap.remove(customOptionsDTO.option_id);
                                    }
                                } else {
                                    // A fresh single-value entry replaces any earlier pick for
                                    // this option.
                                    CustomOptionsDTO newDto = new CustomOptionsDTO();
                                    newDto.option_id = customOptionsDTO.option_id;
                                    newDto.title = customOptionsDTO.title;
                                    newDto.value = new ArrayList<CustomOptionsValueDTO>();
                                    newDto.value.add(dto);
                                    tempSelectedIdsMap.put(customOptionsDTO.option_id, newDto);
                                }
                            } else {
                                LinearLayout ll = (LinearLayout) listView.getChildAt(position);
                                CheckBox tv = (CheckBox) ll.findViewById(R.id.checkBox);
                                tv.setButtonDrawable(R.drawable.radio_unselect);

                            }
                            setTotalPrice();
                        }
                    });
                } else if (customOptionsDTO.type.trim().equals(Utils.C_OPTIONS_CHECKBOX) || customOptionsDTO.type.trim().equals(Utils.C_OPTIONS_MULTIPLE)) {
                    // Checkbox and multiple options are shown as a multi-choice list.
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    ArrayList<String> ids = new ArrayList<String>();
                    if (selectedIdsMap.containsKey(customOptionsDTO.option_id)) {
                        for (CustomOptionsValueDTO valueDto : selectedIdsMap.get(customOptionsDTO.option_id).value)
                            ids.add(valueDto.value_id);
                    }
                    BaseAdapter adapter = new CustomOptionsListAdapter(getActivity(), customOptionsValueDTOs, ids, R.drawable.checkbox_drawable);
                    llFileds.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(adapter);


                    listView.setTag(i);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            CheckBox textView = (CheckBox) ((LinearLayout) view).findViewById(R.id.checkBox);
                            final CustomOptionsValueDTO dto = (CustomOptionsValueDTO) listView.getItemAtPosition(position);
                            // A checked row appends its value to the option's existing working
                            // entry, or to a new entry when none exists.
                            if (textView.isChecked()) {
                                CustomOptionsDTO newDto = new CustomOptionsDTO();
                                newDto.value = new ArrayList<CustomOptionsValueDTO>();
                                if (tempSelectedIdsMap.containsKey(customOptionsDTO.option_id)) {
                                    newDto = tempSelectedIdsMap.get(customOptionsDTO.option_id);
                                } else {
                                    newDto.option_id = customOptionsDTO.option_id;
                                    newDto.title = customOptionsDTO.title;
                                }
                                newDto.value.add(dto);
                                tempSelectedIdsMap.put(customOptionsDTO.option_id, newDto);

                            } else {
                                // An unchecked row drops the whole entry when it held only this
                                // value, otherwise removes the first value with the same value_id.
                                if (tempSelectedIdsMap.containsKey(customOptionsDTO.option_id)) {
                                    ArrayList<CustomOptionsValueDTO> selectedValues = tempSelectedIdsMap.get(customOptionsDTO.option_id).value;
                                    if (selectedValues.size() == 1 && selectedValues.get(0).value_id.equals(dto.value_id))
                                        tempSelectedIdsMap.remove(customOptionsDTO.option_id);
                                    else {
                                        CustomOptionsValueDTO removedDto = null;
                                        for (CustomOptionsValueDTO valueDto : selectedValues) {
                                            if (valueDto.value_id.equals(dto.value_id)) {
                                                removedDto = valueDto;
                                                break;
                                            }
                                        }
                                        selectedValues.remove(removedDto);

                                    }
                                }
                            }
                            setTotalPrice();

                        }
                    });
                    // Measured once the listener is set: measuring binds each row first, which
                    // preselects the stored picks and defaults, and the listener puts them in the
                    // working map.
                    ((DashboardActivity) getActivity()).setListViewHeight(listView);


                }


                // Each custom option section is appended whether or not its type matched a branch
                // above; unmatched types show just the title.
                viewContainer.addView(mainView);
            }
        } catch (Exception e) {
            // An exception stops adding further sections; those already added remain.
            e.printStackTrace();
        }
    }


    /**
     * Computes the total as base price plus each selected custom option value price, each super
     * attribute value price, and each bundle value price times its quantity, then shows it. Blank
     * custom and super prices count as zero. Example: base 10, a custom value "2.5", a super value
     * "1", and a bundle value "4" with quantity box "3" give 10 + 2.5 + 1 + 12 = 25.5.
     */
    private void setTotalPrice() {
        // Iterates over a copy of the keys so the loop works on a fixed list.
        ArrayList<String> ids = new ArrayList<String>(tempSelectedIdsMap.keySet());
        double price = mBasePrice;
        for (String id : ids) {
            CustomOptionsDTO dto = tempSelectedIdsMap.get(id);
            for (CustomOptionsValueDTO valueDto : dto.value) {
                if (valueDto.price != null && !valueDto.price.trim().equals(""))
                    price = price + Double.parseDouble(valueDto.price);
            }

        }
        // set price from super attributes

        ids = new ArrayList<String>(tempSelectedSuperIdsMap.keySet());

        for (String id : ids) {
            SuperAttributesDTO dto = tempSelectedSuperIdsMap.get(id);
            for (SuperAttributesValuesDTO valueDto : dto.value) {
                if (valueDto.price != null && !valueDto.price.trim().equals(""))
                    price = price + Double.parseDouble(valueDto.price);
            }

        }

        // Bundle items come from mSelectedData, so only picked items count.
        ArrayList<String> keyTitles = new ArrayList<>(mSelectedData.keySet());
        for(String key:keyTitles){
            // Check box bundle items have no quantity box and count once; radio items use their
            // box, and a blank box also counts once.
            int qty = 1;

            if(mEditViews.containsKey(key)){
                String selectedQty = mEditViews.get(key).getText().toString();
                if(!selectedQty.trim().equals(""))
                    qty = Integer.parseInt(selectedQty);
            }
            BundleItemsDTO item = mSelectedData.get(key);
            // Bundle value prices are parsed without a blank check, and each is multiplied by the
            // item's quantity.
            for(BundleValuesDTO dto : item.value){
                if(price == 0.0)
                    price = Double.parseDouble(dto.price) * qty;
                else
                    price = price + Double.parseDouble(dto.price) * qty;
            }
        }
        // The total is formatted with two decimals after the configured currency symbol and shown
        // in bold red.
        mTextFinalPrice.setText(Html.fromHtml("Total : <b><font color=\"red\">" + MageApplication.CONFIG_DATA.currency_symbol + Utils.formatWith2Precision.format(price) + "</font></b>"));
    }

    /**
     * Inflates the screen, builds all sections and wires Cancel and Done. The order matters:
     * mTextFinalPrice, layoutInflater and face are set before setViews and setBundleOptions, since
     * building can already call setTotalPrice through restores.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
        layout_custom_option_view = inflater.inflate(R.layout.lay_product_custom_options, null);
        layoutInflater = inflater;
        viewContainer = (LinearLayout) layout_custom_option_view.findViewById(R.id.optionsContainer);
        btnCancel = (Button) layout_custom_option_view.findViewById(R.id.btnCancel);
        btnDone = (Button) layout_custom_option_view.findViewById(R.id.btnDone);
        mTextFinalPrice = (TextView) layout_custom_option_view.findViewById(R.id.txtPriceTotal);
        // The font comes from an asset path named by a string resource and is applied to titles,
        // text boxes and buttons.
        face = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font));
        // A zero base price leaves the total text as laid out until some pick calls setTotalPrice.
        if(mBasePrice != 0.0)
            mTextFinalPrice.setText(Html.fromHtml("Total : <b><font color=\"red\">" + MageApplication.CONFIG_DATA.currency_symbol + Utils.formatWith2Precision.format(mBasePrice) + "</font></b>"));
        // Super attributes and custom options are added before bundle items, which fixes their
        // order on screen.
        setViews();
        setBundleOptions();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the working super attribute picks into selectedSuperIdsMap, then leaves
                // without calling the target fragment.
                selectedSuperIdsMap.clear();
                selectedSuperIdsMap.putAll(tempSelectedSuperIdsMap);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                getFragmentManager().popBackStack();
            }
        });
        // Validates everything and either returns the picks to the target fragment or shows one
        // message listing what is missing.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-blank text fields are written into the working map here, so they count even
                // if GO was never pressed. A blank field is removed, as GO on it does.
                for (EditText text : mTextFields) {
                    CustomOptionsDTO tagDto = (CustomOptionsDTO) text.getTag();
                    if (text.getText().toString().trim().equals("")) {
                        tempSelectedIdsMap.remove(tagDto.option_id);
                    } else {
                        CustomOptionsDTO dto = new CustomOptionsDTO();
                        dto.option_id = tagDto.option_id;
                        dto.title = tagDto.title;
                        dto.value = new ArrayList<CustomOptionsValueDTO>();
                        CustomOptionsValueDTO valueDto = new CustomOptionsValueDTO();
                        valueDto.title = text.getText().toString();
                        valueDto.price = tagDto.value.get(0).price;
                        valueDto.value_id = text.getText().toString();
                        dto.value.add(valueDto);
                        tempSelectedIdsMap.put(tagDto.option_id, dto);
                    }
                }
                // Starts valid; each failed rule below clears the flag and adds a title to the
                // message.
                boolean isRequiredFieldSelected = true;
                String missingAttribute = "";
                // Required custom options are checked against the working map after the text
                // fields were recorded above.
                for (CustomOptionsDTO dto : customOptionsDTOList) {
                    if (dto.is_required != null && !dto.is_required.trim().equals("") && dto.is_required.trim().equals("1") && !tempSelectedIdsMap.containsKey(dto.option_id)) {
                        isRequiredFieldSelected = false;
                        if(missingAttribute.trim().equals(""))
                            missingAttribute = dto.title;
                        else
                            missingAttribute = missingAttribute + ", " + dto.title;
                    }
                }

                // Checks only that the number of attribute picks matches the number of attributes;
                // on a mismatch every attribute title is listed, not just the unpicked ones.
                if (tempSelectedSuperIdsMap.size() != superAttributesDTOList.size()) {
                    isRequiredFieldSelected = false;
                    for(SuperAttributesDTO dto : superAttributesDTOList){
                        if(missingAttribute.trim().equals(""))
                            missingAttribute = dto.title;
                        else
                            missingAttribute = missingAttribute + ", " + dto.title;
                    }
                }

                // Required bundle items must have an entry in mSelectedData; a "None" pick removes
                // it and so fails this rule.
                if(mBundleProductDto != null){
                    for(BundleItemsDTO  dto : mBundleProductDto.items){
                        if(dto.is_required != null && dto.is_required.trim().equals("1") && !mSelectedData.containsKey(dto.option_id)){
                            isRequiredFieldSelected = false;
                            if(missingAttribute.trim().equals(""))
                                missingAttribute = dto.title;
                            else
                                missingAttribute = missingAttribute + " , " + dto.title;
                        }
                    }
                }

                // Builds a quantity message from the registered boxes: blank gives "Select
                // Quantity for", while a quantity above stock or equal to zero gives "Select
                // available Quantity for", with later titles joined by " , ".
                String missingQuantity = "";
                ArrayList<String> keyTitles = new ArrayList<>(mEditViews.keySet());
                for(String key : keyTitles){
                    EditText edit = mEditViews.get(key);
                    BundleValuesDTO dto = (BundleValuesDTO) edit.getTag();
                    String selectedQty = edit.getText().toString();

                    if(selectedQty.trim().equals(""))
                        if(missingQuantity.trim().equals(""))
                            missingQuantity = "Select Quantity for " + dto.title;
                        else
                            missingQuantity = missingQuantity + " , " + dto.title;
                    else {
                        // Stock limits are compared as whole numbers, so a product_qty of "3.0"
                        // rejects 4 and accepts 3.
                        int qty = Integer.parseInt(selectedQty);
                        int maxQty = (int) Double.parseDouble(dto.product_qty);
                        if(qty > maxQty)
                            if(missingQuantity.trim().equals(""))
                                missingQuantity = "Select available Quantity for " + dto.title;
                            else
                                missingQuantity = missingQuantity + " , " + dto.title;
                        else if (qty == 0)
                            if(missingQuantity.trim().equals(""))
                                missingQuantity = "Select available Quantity for " + dto.title;
                            else
                                missingQuantity = missingQuantity + " , " + dto.title;
                    }
                }
                // When options are missing, quantity problems are appended to the same list so a
                // single message covers both.
                if(!missingAttribute.trim().equals(""))
                    missingAttribute = missingAttribute + ", " + missingQuantity;

                // Success needs every rule to pass; only then are the maps copied and sent.
                if (isRequiredFieldSelected && missingAttribute.trim().equals("") && missingQuantity.trim().equals("")) {
                    //passing data to previous fragments
                    selectedIdsMap = new LinkedHashMap<String, CustomOptionsDTO>();
                    selectedIdsMap.putAll(tempSelectedIdsMap);
                    selectedSuperIdsMap = new LinkedHashMap<String, SuperAttributesDTO>();
                    selectedSuperIdsMap.putAll(tempSelectedSuperIdsMap);

                    // Each radio item's entry is rewritten to hold just the tagged value, with the
                    // typed quantity saved in its default_qty so the caller receives the chosen
                    // quantity.
                    for(String key:keyTitles){
                        EditText edit = mEditViews.get(key);
                        BundleValuesDTO dto = (BundleValuesDTO) edit.getTag();
                        String selectedQty = edit.getText().toString();
                        dto.default_qty = selectedQty;
                        BundleItemsDTO item = mSelectedData.get(key);
                        item.value.clear();
                        ArrayList<BundleValuesDTO> valuesDto = new ArrayList<>();
                        valuesDto.add(dto);
                        item.value = valuesDto;
                    }

                    // The three maps travel as serializable extras under the keys this fragment
                    // also reads in onCreate.
                    Intent intent = new Intent();
                    intent.putExtra("selectedBundle", mSelectedData);
                    intent.putExtra("selectedIds", selectedIdsMap);
                    intent.putExtra("selectedSuperIds", selectedSuperIdsMap);
                    // Relies on the caller having set a target fragment and request code; the
                    // result is delivered directly, not through the activity.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    getFragmentManager().popBackStack();
                } else {
                    // Quantity problems alone are shown as they are; otherwise the missing list is
                    // placed into the alert_select_option string.
                    String message;
                    if(missingAttribute.trim().equals("") && !missingQuantity.trim().equals(""))
                        message = missingQuantity;
                    else
                        message = String.format(getActivity().getResources().getString(R.string.alert_select_option), missingAttribute);
                    ((DashboardActivity) getActivity()).showToast(message);
                }
                // Runs for both outcomes so the keyboard is closed after success or after the
                // message.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });

        // Drops the incoming super attribute selections 400 ms after the views are built, for a
        // fresh map: the caller's own map stays as it was. Code that reads selectedSuperIdsMap
        // later, such as the next-attribute lookup in the list click handler or the Cancel
        // button, sees an empty map unless it was refilled in between.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedSuperIdsMap = new LinkedHashMap<String, SuperAttributesDTO>();
            }
        },400);
        return layout_custom_option_view;
    }

    /**
     * Keeps the side menu disabled when returning to this screen, as onCreateView does.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
    }

    /**
     * Re-enables the side menu for the screens shown after this one and drops references to the
     * selection maps.
     */
    @Override
    public void onDestroy() {
        selectedIdsMap = null;
        tempSelectedIdsMap = null;
        ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(true, 1);
        super.onDestroy();
    }
}
