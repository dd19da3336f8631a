/*
 * Shows one product's detail screen, where the user picks options, toggles the wishlist, adds the
 * product to the cart or goes straight to checkout. onCreate rebuilds three selection maps (custom
 * options, super attributes, bundle items), either from the cart line being edited or from the
 * product's defaults, and starts a background fetch of related and upsell products that are shown
 * as child fragments. onCreateView binds the views, fills price, offer and stock through
 * setProductInfo, and wires click handlers that open other screens through DashboardActivity. The
 * selection maps are shared state: setProductOptions renders them and recomputes the shown price,
 * setCartStatus compares them with Utils.cartData to decide whether this exact choice is already
 * in the cart, and AddProductToCart turns them into the request. When a cart line is edited, the
 * old line is removed first and the new selection is added only after that remove succeeds.
 */
package com.dramemex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.BundleItemsDTO;
import com.dramemex.dtos.BundleProductDTO;
import com.dramemex.dtos.BundleValuesDTO;
import com.dramemex.dtos.CartInfoDTO;
import com.dramemex.dtos.CartItemDTO;
import com.dramemex.dtos.CustomOptionsDTO;
import com.dramemex.dtos.CustomOptionsValueDTO;
import com.dramemex.dtos.LinksDTO;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.dtos.SuperAttributesDTO;
import com.dramemex.dtos.SuperAttributesValuesDTO;
import com.dramemex.interfaces.APPConstants;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the two constant interfaces so their constants can be used without qualification. It
 * is the target fragment of the option picker and receives the chosen selections back through
 * onActivityResult.
 */
public class ProductInfoFragment extends Fragment implements APPConstants,DBConstants, Parcelable {
    /**
     * Handle to the support Fragment's private mChildFragmentManager field, looked up once when
     * the class loads. It is null when the field cannot be found, and onDetach then skips the
     * reset.
     */
    private static final Field sChildFragmentManagerField;
    private View productInfoView;
    private TextView txtProductName, txtProductOfferPercentage, txtFromTo;
    private TextView txtSelectOption, txtProductPrice, txtSelectedOption, txtProductSpecification,txtTierPrice;
    private TextView  txtProductStock, txtProductOfferPrice, txtProductSummary, txtAddRemoveWishList;
    private TextView txtCart,txtProductreviews;
    private ImageView imgProductImage, wishImage, zoomImage;
    /**
     * Product passed in the "infoDTO" argument and read by nearly every handler. onCreate changes
     * some of its nested option objects in place: it writes the entered text into text options and
     * sets default_qty on bundle values. Those objects are therefore shared with the selection
     * maps, not copied.
     */
    private ProductInfoDTO productInfoDTO;
    private LinearLayout layoutSelectedOption, layoutSelectOption, lylProductReviews, lylWriteReviews, lylOfferPercentage, offerList, innerOfferListLayout;
    private RatingBar productRatings;
    private WebView webshortDesc;
    private UserReviewFragment userReviewFragment;
    private WriteReviewsFragment writeReviewFragment;
    private FullImageViewFragment fullImageViewFragment;
    private RelatedProductFragment relatedProductFragment;
    private ProductCustomOptionFragment productCustomOptionFragment;
    private LinearLayout layout_add_to_cart, layout_buy_now, layout_share;
    private RelativeLayout rlWishList;
    private GetRelatedProduct getRelatedProduct;
    private SpecificationFragment specificationFragment;
    private LinearLayout mLLOffer;
    private RecentViewedFragment recentViewedFragment;
    /**
     * Upsell products from the last successful upsell response, handed to the RecentViewedFragment
     * child.
     */
    private ArrayList<ProductInfoDTO> upSellProductListData;
    /**
     * True when the current selection matches a cart line for this product. It starts true when
     * the screen is opened from the cart, is recomputed by setCartStatus, and is forced true after
     * a successful add. It decides both the footer label and what the Add to Cart button does.
     */
    private boolean isProductAddedToCart = false;
    /**
     * Taken from the "fromCart" argument. When true, the screen edits the existing cart line in
     * mCartItemDto, skips the related-products fetch, and keeps the left menu from sliding.
     */
    private boolean isFromCart = false;
    /**
     * GO_TO_CART and GO_TO_CHECK_OUT are the two values of buyNowValue. They tell
     * AddProductToCart's success path which screen to open when Buy Now first had to add the
     * product.
     */
    private static int GO_TO_CART = 1;
    private static int GO_TO_CHECK_OUT = 2;
    /**
     * Set by Buy Now only in the branches that must add the product first. It is cleared when that
     * add succeeds, so only a Buy Now-driven add navigates away.
     */
    private boolean isBuyNowClicked = false;
    private int buyNowValue = 0;
    private LinearLayout mLLCall;
    private TextView mTextPhoneNo;
    /**
     * Cart line being edited, from the "CartItemDto" argument. It supplies the bundle selections,
     * the quantity that is resent, and the line that the remove request deletes.
     */
    private CartItemDTO mCartItemDto;
    /**
     * Chosen custom options keyed by option id, in insertion order. Each entry's value list holds
     * only the chosen values. It stays null when the product has no custom options and the screen
     * was not opened from the cart.
     */
    private LinkedHashMap<String, CustomOptionsDTO> mSelectedIdsMap;
    /**
     * Chosen super attributes keyed by option id. Only the cart path or a picker result fills it,
     * so for a freshly opened product it is null until the user picks.
     */
    private LinkedHashMap<String, SuperAttributesDTO> mSelectedSuperIdsMap;
    /**
     * Chosen bundle items keyed by option id. Each chosen value carries its quantity as a string
     * in default_qty, which the summary, the price and the cart comparison all read.
     */
    private LinkedHashMap<String, BundleItemsDTO> mSelectedBundleData;

    static {
        // The field is private, so it is found by name and made accessible here. If it is absent,
        // f stays null and the final static field is still assigned exactly once below.
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        sChildFragmentManagerField = f;

    }

    /**
     * After the normal detach, the child manager reference is set to null, so this instance keeps
     * no child manager from the host it just left. Any error from the reflective write is printed
     * and ignored.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (sChildFragmentManagerField != null) {
            try {
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works out the starting selections before any view exists, because setProductInfo and
     * setProductOptions in onCreateView read the maps this method fills.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One try covers the whole setup, so a failure such as a missing argument or a short label
        // list stops the remaining steps silently. Screen tracking and receiver registration after
        // the catch still run.
        try {
            isFromCart = false;
            // The "infoDTO" argument is required. Every later step dereferences productInfoDTO,
            // and a missing one lands in the catch below.
            productInfoDTO = getArguments().getParcelable("infoDTO");
            if (getArguments().containsKey("fromCart")) {
                isFromCart = getArguments().getBoolean("fromCart");
                mCartItemDto = getArguments().getParcelable("CartItemDto");
                // A screen opened from the cart starts as "in cart", so the footer reads Go to
                // cart until setCartStatus recomputes it from the real cart contents.
                isProductAddedToCart = true;

                ArrayList<String> headersArray = new ArrayList<>(productInfoDTO.custom_options_selected.keySet());
                // custom_options_selected maps option id to the chosen value ids. Each id is
                // turned back into an option object that holds just the chosen values, so the
                // picker and the summary can use the same shape as a fresh selection.
                mSelectedIdsMap = new LinkedHashMap<>();
                if (productInfoDTO.custom_options != null && productInfoDTO.custom_options.size() > 0) {
                    CustomOptionsDTO optionsDto;
                    for (CustomOptionsDTO customOptionsDTO : productInfoDTO.custom_options) {
                        if (productInfoDTO.custom_options_selected.containsKey(customOptionsDTO.option_id)) {
                            ArrayList<String> values = productInfoDTO.custom_options_selected.get(customOptionsDTO.option_id);
                            for (String valueId : values) {
                                // Area and field options hold typed text, not a value id. The text
                                // is written into the option's first value as both id and title,
                                // so the summary shows it and AddProductToCart resends it. The
                                // whole product option object is stored, and each further value
                                // overwrites the same slot.
                                if (customOptionsDTO.type.trim().equals(Utils.C_OPTIONS_AREA) || customOptionsDTO.type.trim().equals(Utils.C_OPTIONS_FIELD)) {
                                    customOptionsDTO.value.get(0).value_id = valueId;
                                    customOptionsDTO.value.get(0).title = valueId;
                                    mSelectedIdsMap.put(customOptionsDTO.option_id, customOptionsDTO);
                                } else {
                                    // For choice types, each cart value id is matched against the
                                    // option's values, and matches build up in one copy per option
                                    // id. For example, a checkbox option whose cart ids are "11"
                                    // and "14" ends up with a two-value list.
                                    for (CustomOptionsValueDTO valueDto : customOptionsDTO.value) {
                                        if (valueId.trim().equals(valueDto.value_id)) {
                                            if (mSelectedIdsMap.containsKey(customOptionsDTO.option_id)) {
                                                optionsDto = mSelectedIdsMap.get(customOptionsDTO.option_id);
                                            } else {
                                                optionsDto = new CustomOptionsDTO();
                                                optionsDto.value = new ArrayList<>();
                                            }
                                            optionsDto.is_required = customOptionsDTO.is_required;
                                            optionsDto.option_id = customOptionsDTO.option_id;
                                            optionsDto.title = customOptionsDTO.title;
                                            optionsDto.type = customOptionsDTO.type;
                                            optionsDto.value.add(valueDto);
                                            mSelectedIdsMap.put(customOptionsDTO.option_id, optionsDto);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Super attribute keys are paired with super_attribute_label entries by position,
                // so the i-th selected key takes the i-th label. The two must list the attributes
                // in the same order, and the label list must be at least as long as the key set.
                headersArray = new ArrayList<>(productInfoDTO.super_attribute_selected.keySet());
                mSelectedSuperIdsMap = new LinkedHashMap<String, SuperAttributesDTO>();
                for (int i = 0; i < headersArray.size(); i++) {
                    String key = headersArray.get(i);
                    HashMap<String, String> label = productInfoDTO.super_attribute_label.get(i);

                    // Value ids and their labels are comma-joined strings that are split and
                    // paired by index: ids "12,15" with labels "Red,Blue" give 12→Red and 15→Blue.
                    // If there are fewer labels than ids, this throws into the outer catch.
                    String[] valuesId = productInfoDTO.super_attribute_selected.get(key).split(",");
                    String[] titles = label.get("value").split(",");

                    SuperAttributesDTO newDto = new SuperAttributesDTO();
                    newDto.option_id = key;
                    newDto.title = label.get("label");
                    newDto.value = new ArrayList<>();
                    for (int j = 0; j < valuesId.length; j++) {
                        SuperAttributesValuesDTO valueDto = new SuperAttributesValuesDTO();
                        valueDto.value_id = valuesId[j];
                        valueDto.title = titles[j];
                        newDto.value.add(valueDto);
                    }
                    mSelectedSuperIdsMap.put(key, newDto);
                }

                // The bundle selection is rebuilt only when the cart line carries both chosen ids
                // and quantities and the product has bundle data. Otherwise mSelectedBundleData
                // stays null on this path.
                if (mCartItemDto.bundle_attributes_selected != null &&
                        mCartItemDto.bundle_attributes_selected.size() > 0 &&
                        mCartItemDto.bundle_option_qty != null &&
                        mCartItemDto.bundle_option_qty.size() > 0 &&
                        productInfoDTO.bundle_products!= null) {
                    mSelectedBundleData = new LinkedHashMap<>();
                    BundleItemsDTO newItemDto;
                    ArrayList<BundleValuesDTO> newValueDto;

                    for (BundleItemsDTO itemDto : productInfoDTO.bundle_products.items) {
                        if (mCartItemDto.bundle_attributes_selected.containsKey(itemDto.option_id)) {
                            ArrayList<String> selectedValueIds = mCartItemDto.bundle_attributes_selected.get(itemDto.option_id);

                            for (BundleValuesDTO valueDto : itemDto.value) {
                                if (selectedValueIds.contains(valueDto.value_id.trim())) {
                                    // The option's cart quantity is written onto the product's own
                                    // value object. Every value chosen under one option therefore
                                    // gets the same quantity: a quantity of "2" for option 7 marks
                                    // each chosen value of option 7 with "2".
                                    valueDto.default_qty = mCartItemDto.bundle_option_qty.get(itemDto.option_id);
                                    if (mSelectedBundleData.containsKey(itemDto.option_id)) {
                                        newItemDto = mSelectedBundleData.get(itemDto.option_id);
                                        newValueDto = newItemDto.value;
                                    } else {
                                        newItemDto = new BundleItemsDTO();
                                        newValueDto = new ArrayList<>();
                                    }
                                    newValueDto.add(valueDto);
                                    newItemDto.value = newValueDto;
                                    newItemDto.title = itemDto.title;
                                    newItemDto.type = itemDto.type;
                                    mSelectedBundleData.put(itemDto.option_id, newItemDto);
                                }
                            }
                        }
                    }
                }
            } else {
                /*
                Applying default values for bundle products
                * */
                if (productInfoDTO.bundle_products != null) {
                    mSelectedBundleData = new LinkedHashMap<>();

                    BundleProductDTO bundleDto = productInfoDTO.bundle_products;

                    BundleItemsDTO newItemDto;
                    ArrayList<BundleValuesDTO> newValueDto;
                    for (BundleItemsDTO itemDto : bundleDto.items) {
                        String optionId = itemDto.option_id;

                        // A required item with exactly one value is preselected at quantity 1
                        // whatever its is_default flag says. Otherwise each value flagged as
                        // default is preselected at quantity 1.
                        if (itemDto.is_required.trim().equals("1") && itemDto.value.size() == 1) {
                            BundleValuesDTO valueDto = itemDto.value.get(0);
                            newItemDto = new BundleItemsDTO();
                            newValueDto = new ArrayList<>();
                            valueDto.default_qty = "1";
                            newValueDto.add(valueDto);
                            newItemDto.value = newValueDto;
                            newItemDto.title = itemDto.title;
                            newItemDto.type = itemDto.type;
                            mSelectedBundleData.put(optionId, newItemDto);
                        } else {
                            // Each default value builds a fresh item and puts it under the same
                            // option id. When two values are flagged, the later one is what
                            // remains in the map.
                            for (BundleValuesDTO valueDto : itemDto.value) {
                                if (valueDto.is_default != null && valueDto.is_default.trim().equals("1")) {
                                    newItemDto = new BundleItemsDTO();
                                    newValueDto = new ArrayList<>();
                                    valueDto.default_qty = "1";
                                    newValueDto.add(valueDto);
                                    newItemDto.value = newValueDto;
                                    newItemDto.title = itemDto.title;
                                    newItemDto.type = itemDto.type;
                                    mSelectedBundleData.put(optionId, newItemDto);
                                }
                            }
                        }
                    }
                }
                // Every value flagged as default is collected per option id. Unlike the bundle
                // loop, the new option object reuses the value list already stored under that id,
                // so several defaults on one option build up together.
                if (productInfoDTO.custom_options != null) {
                    ArrayList<CustomOptionsDTO> customOptions = productInfoDTO.custom_options;
                    mSelectedIdsMap = new LinkedHashMap<>();
                    CustomOptionsDTO optionsDto;
                    for (CustomOptionsDTO customOptionsDTO : customOptions) {
                        String optionId = customOptionsDTO.option_id;
                        for (CustomOptionsValueDTO valueDto : customOptionsDTO.value) {
                            if (valueDto.is_default != null && valueDto.is_default.trim().equals("1")) {
                                optionsDto = new CustomOptionsDTO();
                                optionsDto.option_id = optionId;
                                optionsDto.title = customOptionsDTO.title;
                                // The stored option object is replaced by a new one that carries
                                // only id, title and values. The type and required flag are not
                                // copied into the selection.
                                if (mSelectedIdsMap.containsKey(optionId)) {
                                    optionsDto.value = mSelectedIdsMap.get(optionId).value;
                                } else {
                                    optionsDto.value = new ArrayList<>();
                                }
                                optionsDto.value.add(valueDto);

                                mSelectedIdsMap.put(optionId, optionsDto);
                            }
                        }
                    }
                }
            }
            // The related and upsell fetch runs only for a product opened while browsing. From the
            // cart no task is created, so getRelatedProduct stays null and onDestroy falls through
            // to its catch, which still unregisters the receiver.
            if (!isFromCart) {
                /*
                 * Execute Get related Products List
                 * */
                getRelatedProduct = new GetRelatedProduct();
                getRelatedProduct.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Track screen view
        ((MageApplication) getActivity().getApplication()).trackScreen(ProductInfoFragment.class.getName());
        // Registered on the activity here and unregistered in onDestroy, so every instance that
        // gets this far must reach onDestroy to release it.
        getActivity().registerReceiver(receiver, new IntentFilter("xyz"));

    }


    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


        }
    };

    /**
     * The layout is inflated without a parent. viewInIt must run before setProductInfo because the
     * latter writes into the views it binds. The listeners are attached after both have run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        productInfoView = inflater.inflate(R.layout.lay_product_info, null);
        // Binds every view field. If it fails part way, the later fields stay null and the steps
        // that use them end in their own catch blocks.
        viewInIt();
        setProductInfo();

        // The price passed on is whatever the header shows. When the offer text equals the
        // price-range label, the from–to range text is sent instead, for example "$10.00-$25.00"
        // rather than the label itself.
        txtProductSpecification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                specificationFragment = new SpecificationFragment();
                String price;
                if(txtProductOfferPrice.getText().toString().equalsIgnoreCase(getResources().getString(R.string.lbl_price_range))){
                    price = txtFromTo.getText().toString();
                }else{
                    price = txtProductOfferPrice.getText().toString();
                }
                Bundle bundle = new Bundle();
                bundle.putString("htmlString", productInfoDTO.specifications);
                bundle.putString("name", productInfoDTO.name);
                bundle.putString("price", price);
                bundle.putString("title", getActivity().getResources().getString(R.string.lbl_specification));
                specificationFragment.setArguments(bundle);
                ((DashboardActivity) getActivity()).replaceFragment(specificationFragment, null);
            }

        });
        // Same as the specification handler, but it passes the summary HTML and the summary title.
        txtProductSummary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                specificationFragment = new SpecificationFragment();
                String price;
                if(txtProductOfferPrice.getText().toString().equalsIgnoreCase(getResources().getString(R.string.lbl_price_range))){
                    price = txtFromTo.getText().toString();
                }else{
                    price = txtProductOfferPrice.getText().toString();
                }
                Bundle bundle = new Bundle();
                bundle.putString("htmlString", productInfoDTO.summary);
                bundle.putString("name", productInfoDTO.name);
                bundle.putString("price", price);
                bundle.putString("title", getActivity().getResources().getString(R.string.lbl_summary));
                specificationFragment.setArguments(bundle);
                ((DashboardActivity) getActivity()).replaceFragment(specificationFragment,null);
            }

        });

        // Opens the review list for this product id. The price text is picked with the same
        // price-range rule as the specification handler.
        lylProductReviews.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userReviewFragment = new UserReviewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("product_id", productInfoDTO.product_id);
                bundle.putString("product_name", productInfoDTO.name);
                String price;
                if(txtProductOfferPrice.getText().toString().equalsIgnoreCase(getResources().getString(R.string.lbl_price_range))){
                    price = txtFromTo.getText().toString();
                }else{
                    price = txtProductOfferPrice.getText().toString();
                }
                bundle.putString("price", price);
                userReviewFragment.setArguments(bundle);
                ((DashboardActivity) getActivity()).replaceFragment(userReviewFragment, null);
            }
        });

        // Opens the review form. Product id, name and the shown price are passed in the same
        // argument keys that the review list uses.
        lylWriteReviews.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                writeReviewFragment = new WriteReviewsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("product_id", productInfoDTO.product_id);
                bundle.putString("product_name", productInfoDTO.name);
                String price;
                if (txtProductOfferPrice.getText().toString().equalsIgnoreCase(getResources().getString(R.string.lbl_price_range))) {
                    price = txtFromTo.getText().toString();
                } else {
                    price = txtProductOfferPrice.getText().toString();
                }
                bundle.putString("price", price);
                writeReviewFragment.setArguments(bundle);
                ((DashboardActivity) getActivity()).replaceFragment(writeReviewFragment, null);

            }
        });

        // The local wishlist table decides whether this tap adds or removes. Logged-in users send
        // the change to the server through Utils.ManageWishList. Logged-out users change only the
        // local Wishlist_Product_Ids table. Both paths also keep WishlistFragment's static
        // dataList in step.
        rlWishList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String productId = productInfoDTO.product_id;
                if (MageApplication.appPreferences.getIsLogin(getActivity())) {
                    // Only one of the two arrays gets the product id. The other is sent empty, so
                    // a removal sends add [] and remove [id].
                    JSONArray addProductsIds = new JSONArray();
                    JSONArray removeProductsIds = new JSONArray();

                    txtAddRemoveWishList.setVisibility(View.VISIBLE);

                    if (MageApplication.mDBQuery.isProductExistinWhichlist(productId)) {
                        // The shared list is changed before the request finishes, so the wishlist
                        // screen reflects the tap at once. The null check guards a list that has
                        // not been created yet.
                        if (WishlistFragment.dataList!=null && WishlistFragment.dataList.size() > 0 && WishlistFragment.dataList.contains(productInfoDTO)) {
                            WishlistFragment.dataList.remove(productInfoDTO);
                        }
                        // Shows the temporary "Removing..." or "Adding..." label. This label and
                        // the icon are handed to ManageWishList together with the map.
                        txtAddRemoveWishList.setText("Removing...");
                        removeProductsIds.put(productId);
                    } else {
                        if(WishlistFragment.dataList!=null && !WishlistFragment.dataList.contains(productInfoDTO))
                        {
                            WishlistFragment.dataList.add(productInfoDTO);
                        }
                        txtAddRemoveWishList.setText("Adding...");
                        addProductsIds.put(productId);
                    }

                    HashMap<String, JSONArray> map = new HashMap<String, JSONArray>();
                    map.put("add", addProductsIds);
                    map.put("remove", removeProductsIds);

                    Utils.ManageWishList manageWishList = new Utils.ManageWishList(getActivity(), wishImage, txtAddRemoveWishList);
                    manageWishList.execute(map);
                } else {

                    // Logged-out path: the icon changes only when the delete or insert returns
                    // something other than -1, so a failed write leaves the icon as it was.
                    if (MageApplication.mDBQuery.isProductExistinWhichlist(productId)) {

                        if (WishlistFragment.dataList!=null && WishlistFragment.dataList.size() > 0 && WishlistFragment.dataList.contains(productInfoDTO)) {
                            WishlistFragment.dataList.remove(productInfoDTO);
                        }

                        String query = "Product_Id = " + productId;
                        int result = MageApplication.dbAdapter.deleteData("Wishlist_Product_Ids", query);

                        if (result != -1) {
                            wishImage.setImageResource(R.drawable.wishlist_m);
                        }

                    } else {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("Product_Id", productInfoDTO.product_id);
                        int result = MageApplication.dbAdapter.insertData("Wishlist_Product_Ids", contentValues);
                        if (WishlistFragment.dataList != null && !WishlistFragment.dataList.contains(productInfoDTO)) {
                            WishlistFragment.dataList.add(productInfoDTO);
                        }

                        if (result != -1) {
                            wishImage.setImageResource(R.drawable.wishlist_m_selected);
                        }
                    }
                }
            }
        });

        // Tapping the collapsed offer row expands the offer list, and tapping the list collapses
        // it again. onPause uses the second handler to fold an open list.
        mLLOffer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mLLOffer.setVisibility(View.GONE);
                offerList.setVisibility(View.VISIBLE);
            }
        });

        offerList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mLLOffer.setVisibility(View.VISIBLE);
                offerList.setVisibility(View.GONE);
            }
        });

        // Hides DashboardActivity's currentView before opening the full-screen gallery. onResume
        // makes it visible again when this screen comes back.
        zoomImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fullImageViewFragment = new FullImageViewFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("urlList", productInfoDTO.media_gallery);
                fullImageViewFragment.setArguments(bundle);
                ((DashboardActivity) getActivity()).currentView.setVisibility(View.GONE);
                ((DashboardActivity) getActivity()).replaceFullscreenFragment(fullImageViewFragment, null);
            }
        });

        // Passes the current selections so the picker starts from them. Note that the bundle
        // selection goes out under "SelectedOptions" but comes back under "selectedBundle" in
        // onActivityResult.
        layoutSelectOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("SelectedOptions", mSelectedBundleData);
                bundle.putString("price", productInfoDTO.final_price);
                bundle.putSerializable("selectedIds", mSelectedIdsMap);
                bundle.putSerializable("selectedSuperIds", mSelectedSuperIdsMap);
                boolean isOptionAvaileble = false;
                if (productInfoDTO.custom_options != null && productInfoDTO.custom_options.size() > 0) {
                    bundle.putSerializable("customOptionsDTO", productInfoDTO.custom_options);
                    isOptionAvaileble = true;
                }
                if (productInfoDTO.super_attribute != null && productInfoDTO.super_attribute.size() > 0) {
                    bundle.putSerializable("superAttributesOptionsDTO", productInfoDTO.super_attribute);
                    isOptionAvaileble = true;
                }
                if (productInfoDTO.bundle_products != null){
                    bundle.putSerializable("BundleProducts", productInfoDTO.bundle_products);
                    isOptionAvaileble = true;
                }
                // The picker opens only when at least one option kind exists. For a plain product
                // the tap does nothing.
                if (isOptionAvaileble) {
                    productCustomOptionFragment = new ProductCustomOptionFragment();
                    // Request code 101 routes the picker's result back to this fragment's
                    // onActivityResult.
                    productCustomOptionFragment.setTargetFragment(ProductInfoFragment.this, 101);
                    productCustomOptionFragment.setArguments(bundle);
                    ((DashboardActivity) getActivity()).replaceFullscreenFragment(productCustomOptionFragment, null);
                }

            }
        });

        // If the product is already in the cart, the button is Go to cart: from the cart it pops
        // back, otherwise it presses the activity's cart button. If it is not in the cart, the
        // selections are checked and an add, or a remove followed by an add, starts.
        layout_add_to_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFromCart && isProductAddedToCart) {
                    ((DashboardActivity) getActivity()).getSupportFragmentManager().popBackStack();
                } else if (isProductAddedToCart) {
                    ((DashboardActivity) getActivity()).btnCart.performClick();
                } else {
                    // Only products with at least one option kind go through the selection checks.
                    // A plain product falls to the direct add at the bottom.
                    if ((productInfoDTO.super_attribute != null && productInfoDTO.super_attribute.size() > 0)
                            || (productInfoDTO.custom_options != null && productInfoDTO.custom_options.size() > 0)
                            || productInfoDTO.bundle_products != null) {
                        // A single non-empty selection map is enough to send the request. Whether
                        // every required option has a value is not checked here.
                        if ((mSelectedIdsMap != null && mSelectedIdsMap.size() > 0)
                                || (mSelectedSuperIdsMap != null && mSelectedSuperIdsMap.size() > 0)
                                || (mSelectedBundleData != null && mSelectedBundleData.size() > 0)) {
                            // Editing a cart line whose selection no longer matches it: the old
                            // line is removed first, and RemoveProductFromCart starts the add
                            // after a successful remove. Otherwise the selection is added as a new
                            // line.
                            if (isFromCart && !isProductAddedToCart) {
                                new RemoveProductFromCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new AddProductToCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            // With no selection at all, super attributes or bundle items always
                            // block the add. Custom options block it only when one is flagged as
                            // required. For example, a product whose only options are optional
                            // custom options is added with an empty options object.
                            boolean isRequired = false;
                            if (productInfoDTO.super_attribute != null &&
                                    productInfoDTO.super_attribute.size() > 0 &&
                                    productInfoDTO.custom_options != null &&
                                    productInfoDTO.custom_options.size() > 0) {
                                isRequired = true;
                            } else if (productInfoDTO.super_attribute != null &&
                                    productInfoDTO.super_attribute.size() > 0) {
                                isRequired = true;
                            } else if (productInfoDTO.custom_options != null &&
                                    productInfoDTO.custom_options.size() > 0) {
                                for (CustomOptionsDTO customDto : productInfoDTO.custom_options) {
                                    if (customDto.is_required != null && customDto.is_required.trim().equals("1")) {
                                        isRequired = true;
                                        break;
                                    }
                                }
                            } else if (productInfoDTO.bundle_products != null) {
                                isRequired = true;
                            }
                            if (!isRequired) {
                                if (isFromCart && !isProductAddedToCart) {
                                    new RemoveProductFromCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new AddProductToCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                ((DashboardActivity) getActivity()).showToast(getActivity().getResources().getString(R.string.alert_select_option_first));
                            }
                        }
                    } else {
                        // A plain product is added directly, with quantity 1 or the edited line's
                        // quantity.
                        new AddProductToCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        // Utils.cartData holds the cart lines grouped by product id, so size() counts distinct
        // products. If this product is in the cart, a cart with more than one product opens the
        // cart and a cart with exactly one opens checkout. If it is not, it is added first and the
        // same choice is made afterwards. A null cartData does nothing.
        layout_buy_now.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cleared on every tap. Only the two not-in-cart branches set it again before
                // delegating to the Add to Cart handler.
                isBuyNowClicked = false;
                if (isProductAddedToCart
                        && Utils.cartData != null
                        && Utils.cartData.size() > 1) {
                    CartFragment fragment = new CartFragment();
                    ((DashboardActivity) getActivity()).getSupportFragmentManager().popBackStack();
                    ((DashboardActivity) getActivity()).replaceFragment(fragment, null);
                } else if (isProductAddedToCart
                        && Utils.cartData != null
                        && Utils.cartData.size() == 1) {
                    PlaceOrderFragment fragment = new PlaceOrderFragment();
                    ((DashboardActivity) getActivity()).getSupportFragmentManager().popBackStack();
                    ((DashboardActivity) getActivity()).replaceFragment(fragment, null);
                } else if (!isProductAddedToCart
                        && Utils.cartData != null
                        && Utils.cartData.size() > 0) {
                    isBuyNowClicked = true;
                    buyNowValue = GO_TO_CART;
                    // Delegates to the Add to Cart handler so the same option checks apply. The
                    // navigation itself happens in AddProductToCart's success path, using
                    // buyNowValue.
                    layout_add_to_cart.performClick();
                } else if (!isProductAddedToCart
                        && Utils.cartData != null
                        && Utils.cartData.size() == 0) {
                    isBuyNowClicked = true;
                    buyNowValue = GO_TO_CHECK_OUT;
                    layout_add_to_cart.performClick();
                }
            }
        });

        layout_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((DashboardActivity) getActivity()).shareProduct(productInfoDTO);
            }
        });
        // The wishlist icon reflects the local wishlist table when the view is created. Later taps
        // update it directly.
        if (MageApplication.mDBQuery.isProductExistinWhichlist(productInfoDTO.product_id)) {
            wishImage.setImageResource(R.drawable.wishlist_m_selected);
        } else {
            wishImage.setImageResource(R.drawable.wishlist_m);
        }
        return productInfoView;
    }

    /**
     * All lookups sit in one try, so an exception stops the remaining lookups and leaves those
     * fields null.
     */
    private void viewInIt() {
        try {
            mTextPhoneNo = (TextView) productInfoView.findViewById(R.id.text_phn_no);
            mLLCall = (LinearLayout) productInfoView.findViewById(R.id.ll_call);
            mLLOffer = (LinearLayout) productInfoView.findViewById(R.id.ll_offer);
            webshortDesc = (WebView) productInfoView.findViewById(R.id.webShortDesc);
            txtTierPrice = (TextView) productInfoView.findViewById(R.id.txt_tier_price);
            txtAddRemoveWishList = (TextView) productInfoView.findViewById(R.id.wishlist_add_remove);
            txtProductName = (TextView) productInfoView.findViewById(R.id.txt_product_title);
            txtFromTo = (TextView) productInfoView.findViewById(R.id.txt_from_to);
            txtProductOfferPrice = (TextView) productInfoView.findViewById(R.id.txt_offer_price);
            txtProductPrice = (TextView) productInfoView.findViewById(R.id.txt_original_price);
            txtProductOfferPercentage = (TextView) productInfoView.findViewById(R.id.txt_off_percentage);
            txtProductStock = (TextView) productInfoView.findViewById(R.id.txt_in_stock);
            txtProductreviews = (TextView) productInfoView.findViewById(R.id.txt_reviews);
            txtProductSpecification = (TextView) productInfoView.findViewById(R.id.txtSpecification);
            txtProductSummary = (TextView) productInfoView.findViewById(R.id.txtSummary);
            txtSelectedOption = (TextView) productInfoView.findViewById(R.id.txtSelectedOptions);
            txtSelectOption = (TextView) productInfoView.findViewById(R.id.txtSelectOption);
            txtCart = (TextView) productInfoView.findViewById(R.id.txtCart);
            lylProductReviews = (LinearLayout) productInfoView.findViewById(R.id.users_reviews);
            lylWriteReviews = (LinearLayout) productInfoView.findViewById(R.id.write_reviews);
            lylOfferPercentage = (LinearLayout) productInfoView.findViewById(R.id.layout_offer_percentage);
            offerList = (LinearLayout) productInfoView.findViewById(R.id.offer_list_layout);
            innerOfferListLayout = (LinearLayout) productInfoView.findViewById(R.id.inner_offer_list_layout);
            layoutSelectOption = (LinearLayout) productInfoView.findViewById(R.id.lay_select_option);
            layoutSelectedOption = (LinearLayout) productInfoView.findViewById(R.id.lay_selected_option);
            layout_add_to_cart = (LinearLayout) productInfoView.findViewById(R.id.layout_add_to_cart);
            layout_buy_now = (LinearLayout) productInfoView.findViewById(R.id.layout_buy_now);
            layout_share = (LinearLayout) productInfoView.findViewById(R.id.layout_share);
            imgProductImage = (ImageView) productInfoView.findViewById(R.id.product_image);
            wishImage = (ImageView) productInfoView.findViewById(R.id.wish_product);
            rlWishList = (RelativeLayout) productInfoView.findViewById(R.id.rl_wishlist);
            zoomImage = (ImageView) productInfoView.findViewById(R.id.zoom_product);
            productRatings = (RatingBar) productInfoView.findViewById(R.id.product_ratings);
            final ImageView imgBanner = (ImageView) productInfoView.findViewById(R.id.imgBanner);


            // Posted so that it runs after layout, when the banner's width and height are known.
            // They are passed to the image loader as the size limits.
            imgBanner.post(new Runnable() {
                @Override
                public void run() {
                    // The banner loads only when the config has a non-blank banner URL. Otherwise
                    // the image view keeps whatever the layout gives it.
                    if (MageApplication.CONFIG_DATA.product_detail_banner.banner != null
                            && !MageApplication.CONFIG_DATA.product_detail_banner.banner.trim().equals("")) {
                        MageApplication.imageLoader
                                .get(MageApplication.CONFIG_DATA.product_detail_banner.banner,
                                        ImageLoader.getImageListener(imgBanner,
                                                R.drawable.placeholder_web_banner,
                                                R.drawable.placeholder_web_banner), imgBanner.getWidth(), imgBanner.getHeight());
                    }

                }
            });
            // Tapping opens the configured redirection URL under the tag "Banner", whether or not
            // a banner image was loaded.
            imgBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("URL", MageApplication.CONFIG_DATA.product_detail_banner.redirection_url);

                    BannerRedirectionFragment fragment = new BannerRedirectionFragment();
                    fragment.setArguments(bundle);
                    ((DashboardActivity) getActivity()).replaceFragment(fragment, "Banner");
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills name, prices, offers, stock, ratings, description, images and the call row, then sets
     * the cart status and the option summary. Any exception skips the rest of the method,
     * including those last two steps.
     */
    public void setProductInfo() {

        try {

            txtProductName.setText(productInfoDTO.name);
            // All three prices are parsed before anything else. A blank or non-numeric value
            // throws, and the method stops after only the name is set.
            float finalPrice = Float.parseFloat(productInfoDTO.final_price);
            float origPrice = Float.parseFloat(productInfoDTO.price);
            float disPrice = Float.parseFloat(productInfoDTO.discount_price);
            // The original price is struck through. It is hidden further down when the computed
            // discount is not above zero.
            txtProductPrice.setText(MageApplication.CONFIG_DATA.currency_symbol
                    + Utils.formatProductPrice(productInfoDTO.price));

            txtProductPrice.setPaintFlags(txtProductPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // For a bundle, a configurable price of 0 shows the price-range label plus a from–to
            // text. A non-zero value shows that price, and a blank one leaves the offer text
            // untouched. Every other product shows final_price.
            if (productInfoDTO.bundle_products != null) {
                if (productInfoDTO.bundle_products.configurable_price != null &&
                        !productInfoDTO.bundle_products.configurable_price.trim().equals("")) {
                    if (Double.parseDouble(productInfoDTO.bundle_products.configurable_price) == 0) {
                        txtProductOfferPrice.setText(getResources().getString(R.string.lbl_price_range));
                        txtFromTo.setVisibility(View.VISIBLE);
                        txtFromTo.setText(MageApplication.CONFIG_DATA.currency_symbol
                                + Utils.formatProductPrice(productInfoDTO.bundle_products.from)
                                + "-"
                                + MageApplication.CONFIG_DATA.currency_symbol
                                + Utils.formatProductPrice(productInfoDTO.bundle_products.to));
                    } else {
                        txtFromTo.setVisibility(View.GONE);
                        txtProductOfferPrice.setText(MageApplication.CONFIG_DATA.currency_symbol +
                                Utils.formatProductPrice(productInfoDTO.bundle_products.configurable_price));
                    }
                }

            } else {
                txtFromTo.setVisibility(View.GONE);
                txtProductOfferPrice.setText(MageApplication.CONFIG_DATA.currency_symbol
                        + Utils.formatProductPrice(productInfoDTO.final_price));
            }

            // To show or hide offer details
            if (finalPrice == origPrice) {
                // The percentage block is visible only when the final price differs from the
                // original one.
                lylOfferPercentage.setVisibility(View.GONE);
            } else {
                lylOfferPercentage.setVisibility(View.VISIBLE);
            }
            String per;
            // The discount is taken from discount_price when the final price equals it, and from
            // final_price otherwise. The number before the first "%" decides visibility: price 200
            // and final 150 give 25, so the struck price, the percentage and the offer row are
            // shown.
            if (finalPrice == disPrice) {
                per = calculateOffPercentaqge(productInfoDTO.price, productInfoDTO.discount_price);
                txtProductOfferPercentage.setText(per);

                if (Float.parseFloat(per.split("%")[0]) > 0) {
                    txtProductPrice.setVisibility(View.VISIBLE);
                    txtProductOfferPercentage.setVisibility(View.VISIBLE);
                    mLLOffer.setVisibility(View.VISIBLE);
                    mLLOffer.setClickable(true);
                } else {
                    txtProductPrice.setVisibility(View.GONE);
                    txtProductOfferPercentage.setVisibility(View.GONE);
                    mLLOffer.setClickable(false);
                    mLLOffer.setVisibility(View.GONE);
                }
            } else {
                per = calculateOffPercentaqge(productInfoDTO.price, productInfoDTO.final_price);
                txtProductOfferPercentage.setText(per);

                if (Float.parseFloat(per.split("%")[0]) > 0) {
                    txtProductPrice.setVisibility(View.VISIBLE);
                    txtProductOfferPercentage.setVisibility(View.VISIBLE);
                    mLLOffer.setVisibility(View.VISIBLE);
                    mLLOffer.setClickable(true);
                } else {
                    txtProductPrice.setVisibility(View.GONE);
                    txtProductOfferPercentage.setVisibility(View.GONE);
                    mLLOffer.setClickable(false);
                    mLLOffer.setVisibility(View.GONE);
                }
            }

            // Tier price lines are joined with newlines. The first line is set and each later line
            // is appended, so five entries show as five lines.
            if (productInfoDTO.tier_price_text != null &&
                    productInfoDTO.tier_price_text.size()>0) {
                txtTierPrice.setVisibility(View.VISIBLE);
                for (String price : productInfoDTO.tier_price_text) {
                    if (txtTierPrice.getText().toString().equals("")) {
                        txtTierPrice.setText(price);
                    } else {
                        txtTierPrice.append("\n" + price);
                    }
                }
            } else {
                txtTierPrice.setVisibility(View.GONE);
            }

            // Out of stock disables both footer buttons. setCartStatus, called later, enables them
            // again only when the product is found in the cart.
            if (productInfoDTO.is_available.equals("1")) {
                txtProductStock.setVisibility(View.VISIBLE);
                txtProductStock.setText(getActivity().getString(R.string.lbl_in_stock));
                txtProductStock.setTextColor(getActivity().getResources().getColor(R.color.green_text_color));
            } else {
                txtProductStock.setVisibility(View.VISIBLE);
                txtProductStock.setText(getActivity().getString(R.string.lbl_out_of_stock));
                txtProductStock.setTextColor(getActivity().getResources().getColor(R.color.red_text_color));
                layout_buy_now.setEnabled(false);
                layout_buy_now.setClickable(false);
                layout_add_to_cart.setEnabled(false);
                layout_add_to_cart.setClickable(false);
            }

            // The review count is shown with the localised "reviews" label. A null or blank count
            // hides it.
            if (productInfoDTO.review_count != null && !productInfoDTO.review_count.equals("")) {
                txtProductreviews.setText(productInfoDTO.review_count + " " + getActivity().getResources().getString(R.string.lbl_reviews));
            } else {
                txtProductreviews.setVisibility(View.GONE);
            }
            // ratings
            productRatings.setStepSize((float) 0.01);
            // The step size of 0.01 lets fractional ratings show. The rating string is passed
            // through Utils.getProductRatings before being parsed for the bar. A blank rating
            // shows 0.
            if (productInfoDTO.rating != null && !productInfoDTO.rating.equals("")) {
                productRatings.setRating(Float.parseFloat(Utils.getProductRatings(Float.parseFloat(productInfoDTO.rating))));
            } else {
                productRatings.setRating(0);
            }


            // The reviews link appears only when both the count and the rating are non-zero.
            // Otherwise the write-review link is shown: count "3" with rating "0" gives write
            // review.
            if (productInfoDTO.review_count != null && !productInfoDTO.review_count.equals("") && Float.parseFloat(productInfoDTO.review_count) != 0
                    && productInfoDTO.rating != null && !productInfoDTO.rating.equals("") && Float.parseFloat(productInfoDTO.rating) != 0) {
                lylProductReviews.setVisibility(View.VISIBLE);
                lylWriteReviews.setVisibility(View.GONE);
            } else {
                lylProductReviews.setVisibility(View.GONE);
                lylWriteReviews.setVisibility(View.VISIBLE);
            }

            // The short description is rendered as HTML with an empty base URL and history URL. A
            // null or blank description hides the web view.
            if (productInfoDTO.short_description != null && !productInfoDTO.short_description.equals("")) {
                WebSettings settings = webshortDesc.getSettings();
                // JavaScript is switched on for the short description's HTML.
                settings.setJavaScriptEnabled(true);
                webshortDesc.loadDataWithBaseURL("", productInfoDTO.short_description, "text/html",
                        "UTF-8", "");
                webshortDesc.setVisibility(View.VISIBLE);
            } else {
                webshortDesc.setVisibility(View.GONE);
            }

            if (productInfoDTO.specifications != null && !productInfoDTO.specifications.equals(""))
                txtProductSpecification.setVisibility(View.VISIBLE);
            else
                txtProductSpecification.setVisibility(View.GONE);

            if (productInfoDTO.summary != null && !productInfoDTO.summary.equals(""))
                txtProductSummary.setVisibility(View.VISIBLE);
            else
                txtProductSummary.setVisibility(View.GONE);

            // The main image is preferred, with image_url as the fallback. If both are blank,
            // nothing is requested and the layout's image stays.
            if (productInfoDTO.main_image_url != null && !productInfoDTO.main_image_url.equals("")) {
                MageApplication.imageLoader.get(productInfoDTO.main_image_url, ImageLoader.getImageListener(imgProductImage, R.drawable.default_img, R.drawable.default_img));
            } else if (productInfoDTO.image_url != null && !productInfoDTO.image_url.equals("")) {
                MageApplication.imageLoader.get(productInfoDTO.image_url, ImageLoader.getImageListener(imgProductImage, R.drawable.default_img, R.drawable.default_img));
            }

            // media_gallery must be non-null here. An empty gallery hides the zoom icon, which is
            // the only way into the full-screen viewer.
            if (productInfoDTO.media_gallery.size() == 0) {
                zoomImage.setVisibility(View.GONE);
            } else {
                zoomImage.setVisibility(View.VISIBLE);
            }

            // Each server offer adds one inflated row to the inner list. Without server offers, a
            // single row is made from the computed percentage, for example "Special price Offer
            // 25%", and the collapsed offer row is hidden.
            if (productInfoDTO.offers.size() > 0) {
                mLLOffer.setVisibility(View.VISIBLE);
                mLLOffer.setClickable(true);
                for (int i = 0; i < productInfoDTO.offers.size(); i++) {
                    View offerView = LayoutInflater.from(getActivity()).inflate(R.layout.product_info_offer_list_item, null);
                    TextView textOffer = (TextView) offerView.findViewById(R.id.txt_offer);
                    textOffer.setText(productInfoDTO.offers.get(i));
                    innerOfferListLayout.addView(offerView);
                }
            } else {
                // per is the rounded percentage followed by the localised suffix, so this compares
                // the whole text, not just the number.
                if (!per.trim().equals("0")) {
                    mLLOffer.setVisibility(View.GONE);
                    mLLOffer.setClickable(false);

                    View offerView = LayoutInflater.from(getActivity()).inflate(R.layout.product_info_offer_list_item, null);
                    TextView textOffer = (TextView) offerView.findViewById(R.id.txt_offer);
                    textOffer.setText("Special price Offer " + per.split("%")[0] + "%");
                    innerOfferListLayout.addView(offerView);
                }
            }

            // The Select option row is shown when any of the three option kinds exists, which
            // matches the check in the picker handler.
            if ((productInfoDTO.super_attribute != null && productInfoDTO.super_attribute.size() > 0)
                    || (productInfoDTO.custom_options != null && productInfoDTO.custom_options.size() > 0)
                    || productInfoDTO.bundle_products != null) {
                layoutSelectOption.setVisibility(View.VISIBLE);
            } else {
                layoutSelectOption.setVisibility(View.GONE);
            }
            // setCartStatus runs here and again at the end of setProductOptions. setProductOptions
            // may also replace the offer price text set above.
            setCartStatus();
            setProductOptions();

            // The call row needs a device with a phone radio and a SIM, plus a non-blank
            // configured number. The listener is attached only when the row is shown.
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE || tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                mLLCall.setVisibility(View.GONE);
            } else {
                // The configured number is shown as is. The dialog strips it to digits only when
                // placing the call.
                if (MageApplication.CONFIG_DATA.phone_number != null &&
                        !MageApplication.CONFIG_DATA.phone_number.trim().equals("")) {
                    mTextPhoneNo.setText(MageApplication.CONFIG_DATA.phone_number);
                    mLLCall.setVisibility(View.VISIBLE);
                    mLLCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCallConfirmation();
                        } }); } else { mLLCall.setVisibility(View.GONE); }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A no-title dialog with a transparent background that asks before dialling. Touching outside
     * does not close it; only Yes or No do.
     */
    private void showCallConfirmation() {
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.custom_alert_dialog);
        alertDialog.setCanceledOnTouchOutside(false);
        Button btn_ok = (Button) alertDialog.findViewById(R.id.btn_ok_alert_dialog);
        Button btn_cancel = (Button) alertDialog.findViewById(R.id.btn_cancel_alert_dialog);
        TextView textMessage = (TextView) alertDialog.findViewById(R.id.text_message_alert_dialog);
        textMessage.setText("Call : " + MageApplication.CONFIG_DATA.phone_number + " ?");
        btn_cancel.setText(getResources().getString(R.string.lbl_no));
        btn_ok.setText(getResources().getString(R.string.lbl_yes));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern "[\D+]" matches any non-digit, so spaces, brackets, dashes and a
                // leading plus are all removed: "(12) 345-67" becomes "1234567". ACTION_CALL dials
                // directly and needs the CALL_PHONE permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + MageApplication.CONFIG_DATA.phone_number.replaceAll("[\\D+]","")));
                startActivity(callIntent);
                alertDialog.dismiss();
            }
        }); btn_cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { alertDialog.dismiss(); } });
        alertDialog.show(); }

    /**
     * Builds the HTML summary of the chosen options in the order super attributes, custom options,
     * then bundle items, and adds their prices onto final_price. Because the price starts at
     * final_price, any non-zero final price rewrites the offer text, even when nothing is
     * selected.
     */
    private void setProductOptions() {
        try {
            String data = "";
            double price = 0.0f;
            if (productInfoDTO.final_price != null && !productInfoDTO.final_price.trim().equals("")) {
                price = Double.parseDouble(productInfoDTO.final_price);
            }

            // Any non-empty super attribute map hides the "select option" prompt and shows the
            // summary block. The custom option and bundle maps below do the same.
            if (mSelectedSuperIdsMap != null && mSelectedSuperIdsMap.size() > 0) {
                txtSelectOption.setVisibility(View.GONE);
                layoutSelectedOption.setVisibility(View.VISIBLE);

                ArrayList<String> optionIds = new ArrayList<>(mSelectedSuperIdsMap.keySet());
                for (int i = 0; i < optionIds.size(); i++) {
                    String key = optionIds.get(i);
                    SuperAttributesDTO superDto = mSelectedSuperIdsMap.get(key);

                    String title = superDto.title;
                    ArrayList<SuperAttributesValuesDTO> values = superDto.value;
                    String value = "";
                    for (SuperAttributesValuesDTO valueDto : values) {
                        if (valueDto.price != null && !valueDto.price.trim().equals("")) {
                            price += Double.parseDouble(valueDto.price);
                        }
                        String valueTitle = valueDto.title;
                        if (value.trim().equals("")) {
                            // Values are joined with ", " behind a "»" marker, and the option
                            // title follows in brackets. For example, Red and Blue under Color
                            // read "» Red, Blue (Color)".
                            value = "<font color=\"#323232\">&#187; " + valueTitle + "</font>";
                        } else {
                            value += ", <font color=\"#323232\">" + valueTitle + "</font>";
                        }

                    }
                    // Each option gives one line, and options are separated by "<br/>". A value
                    // with a non-blank price adds it once, with no quantity.
                    title = value + " (" + title + ")";
                    if (data.trim().equals("")) {
                        data = title;
                    } else {
                        data = data + "<br/>" + title;
                    }
                }
            }
            // Custom options are rendered exactly like super attributes. Text options show the
            // entered text as their value title.
            if (mSelectedIdsMap != null && mSelectedIdsMap.size() > 0) {
                txtSelectOption.setVisibility(View.GONE);
                layoutSelectedOption.setVisibility(View.VISIBLE);
                ArrayList<String> ids = new ArrayList<>(mSelectedIdsMap.keySet());
                for (String id : ids) {
                    CustomOptionsDTO dto = mSelectedIdsMap.get(id);
                    String title = dto.title;
                    ArrayList<CustomOptionsValueDTO> values = dto.value;
                    String value = "";
                    for (CustomOptionsValueDTO valueDto : values) {
                        if (valueDto.price != null && !valueDto.price.trim().equals("")) {
                            price += Double.parseDouble(valueDto.price);
                        }
                        String valueTitle = valueDto.title;
                        if (value.trim().equals("")) {
                            value = "<font color=\"#323232\">&#187; " + valueTitle + "</font>";
                        } else {
                            value += ", <font color=\"#323232\">" + valueTitle + "</font>";
                        }
                    }
                    title = value + " (" + title + ")";
                    if (data.trim().equals("")) {
                        data = title;
                    } else {
                        data = data + "<br/>" + title;
                    }
                }
            }

            // Bundle items list each value on its own line, with a quantity prefix when the
            // quantity is not zero.
            if(mSelectedBundleData!= null && mSelectedBundleData.size()>0){
                txtSelectOption.setVisibility(View.GONE);
                layoutSelectedOption.setVisibility(View.VISIBLE);
                ArrayList<String> keyTitles = new ArrayList<>(mSelectedBundleData.keySet());
                // Holds the previous item's title, so consecutive items with the same title share
                // one heading.
                String prevTitle = "";
                for (int i = 0; i < keyTitles.size(); i++) {
                    String title = keyTitles.get(i);
                    BundleItemsDTO item = mSelectedBundleData.get(title);

                    title = item.title;
                    String value = "";
                    ArrayList<BundleValuesDTO> values = item.value;
                    for(BundleValuesDTO valueDto : values){
                        int quantity = 0;
                        String qty = valueDto.default_qty;
                        if(qty!=null && !qty.trim().equals("")) {
                            // The quantity is parsed as a double and truncated, so "2.0" gives 2
                            // and "1.5" gives 1.
                            quantity = (int) Double.parseDouble(qty);
                        }
                        if(value.trim().equals("")){
                            if(quantity!=0){
                                value = "<font color=\"#323232\">&#187; "+quantity+" x "+valueDto.title+"</font>";
                            }else {
                                value = "<font color=\"#323232\">&#187; "+valueDto.title+"</font>";
                            }
                        }else{
                            if(quantity!=0) {
                                value+="<br><font color=\"#323232\">&#187; "+quantity+" x "+valueDto.title+"</font>";
                            }else{
                                value+="<br><font color=\"#323232\">&#187; "+valueDto.title+"</font>";
                            }
                        }
                        // A quantity of 0 is priced as 1, but the text omits the "N x" prefix. A
                        // value priced "10" with quantity "3" adds 30 and reads "» 3 x Title".
                        if(quantity==0){
                            quantity = 1;
                        }
                        if(price == 0){
                            // valueDto.price must hold a number. An empty string throws here, and the
                            // catch skips the rest, including the text update.
                            price = (Double.parseDouble(valueDto.price))*quantity;
                        }
                        else{
                            // Each value adds price × quantity to the running total. Unlike the
                            // other two kinds, a bundle value's price is required here.
                            price += (Double.parseDouble(valueDto.price))*quantity;
                        }
                    }
                    // A new title starts a block with the title above its values, and blocks are
                    // separated by a blank line. A repeated title appends only the values under
                    // the previous heading.
                    if(prevTitle.trim().equals("") || !prevTitle.trim().equals(title)){
                        if(data.trim().equals("")){
                            data = ""+title+"<br/>"+value;
                        }else{
                            data = data+"<br/><br/>"+title+"<br/>"+value;
                        }
                    }
                    else{
                        if(data.trim().equals("")){
                            data = ""+value;
                        }else{
                            data = data+"<br/>"+value;
                        }
                    }
                    prevTitle = item.title;
                }
            }
            // A total of 0 leaves the offer text as setProductInfo set it. Any other total
            // replaces it with the formatted sum.
            if(price!=0.0) {
                txtProductOfferPrice.setText(MageApplication.CONFIG_DATA.currency_symbol +
                        Utils.formatProductPrice(price + ""));
            }

            // Html.fromHtml renders the font tags and line breaks. With no selections, data is
            // empty and the summary is cleared.
            txtSelectedOption.setText(Html.fromHtml(data));
            // Re-checks the cart because the selection may now match, or no longer match, a cart
            // line.
            setCartStatus();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares each selection kind against every cart line of this product and records a match
     * flag per kind. A rule based on which kinds the product has then decides whether all needed
     * flags are true. The result updates the footer label and the buttons.
     */
    private void setCartStatus() {
        // Reset before the try, so an exception below leaves the product counted as not in the
        // cart and the footer unchanged.
        isProductAddedToCart = false;
        try {
            boolean isCustomOptionAddedToCart = false;
            boolean isSuperAttrAddedToCart = false;
            boolean isBundleAddedToCart = false;

            // Everything below runs only when cartData has lines for this product id. Otherwise
            // the flag stays false and the footer shows Add to cart, or Cart when the screen is
            // editing a cart line.
            if (Utils.cartData != null &&
                    Utils.cartData.size() > 0 &&
                    Utils.cartData.containsKey(productInfoDTO.product_id)) {
                // This relies on onCreate having built mSelectedIdsMap whenever custom options
                // exist.
                if (productInfoDTO.custom_options != null && productInfoDTO.custom_options.size() > 0) {

                    // An empty selection can never match a line, so the flag stays false.
                    if (mSelectedIdsMap.size() > 0) {
                        ArrayList<CartItemDTO> cartItemDTOs = Utils.cartData.get(productInfoDTO.product_id);

                        for (int i = 0; i < cartItemDTOs.size(); i++) {
                            CartItemDTO dto = cartItemDTOs.get(i);
                            if (dto.product_id.trim().equalsIgnoreCase(productInfoDTO.product_id)) {
                                LinkedHashMap<String, ArrayList<String>> customOptionsObject = dto.custom_options_selected;

                                // The option counts must be equal first. Selection {5:[11]}
                                // against cart {5:[11], 6:[20]} fails here, even though option 5
                                // agrees.
                                if (mSelectedIdsMap.size() == customOptionsObject.size()) {
                                    for (String strKey : customOptionsObject.keySet()) {
                                        if (mSelectedIdsMap.containsKey(strKey)) {

                                            ArrayList<String> cartValueIds = customOptionsObject.get(strKey);
                                            // The inner loop looks for each cart value id among the
                                            // selected values, in any order. A cart value that no
                                            // selected value has ends the comparison.
                                            if (cartValueIds.size() == mSelectedIdsMap.get(strKey).value.size()) {
                                                for (String cartValueId : cartValueIds) {
                                                    for(CustomOptionsValueDTO valueDto : mSelectedIdsMap.get(strKey).value)
                                                    {
                                                        String valuedID = valueDto.value_id;
                                                        if(valuedID.trim().equals(cartValueId)){
                                                            isCustomOptionAddedToCart = true;
                                                            break;
                                                        }
                                                        else{
                                                            isCustomOptionAddedToCart = false;
                                                            continue;
                                                        }
                                                    }
                                                    if (!isCustomOptionAddedToCart)
                                                        break;
                                                }
                                            } else {
                                                isCustomOptionAddedToCart = false;
                                            }
                                        } else {
                                            isCustomOptionAddedToCart = false;
                                        }
                                        // A mismatch on any option means the choice is not this line's.
                                        if (!isCustomOptionAddedToCart) {
                                            break;
                                        }
                                    }
                                } else {
                                    isCustomOptionAddedToCart = false;
                                }
                            }
                            // The first cart line that matches stops the scan. Later lines for the
                            // same product are not checked.
                            if (isCustomOptionAddedToCart) {
                                break;
                            }
                        }
                    } else {
                        isCustomOptionAddedToCart = false;
                    }
                }

                // Super attributes are compared per cart line in the same way, using comma-joined
                // value id strings.
                if (productInfoDTO.super_attribute != null && productInfoDTO.super_attribute.size() > 0) {
                    if (mSelectedSuperIdsMap.size() > 0) {
                        ArrayList<CartItemDTO> cartItemDTOs = Utils.cartData.get(productInfoDTO.product_id);

                        for (int i = 0; i < cartItemDTOs.size(); i++) {
                            CartItemDTO cartDto = cartItemDTOs.get(i);
                            if (cartDto.product_id.trim().equalsIgnoreCase(productInfoDTO.product_id)) {
                                LinkedHashMap<String, String> superAttributeObject = cartDto.super_attribute_selected;
                                // Cart lines without super attribute data, or with a different
                                // number of attributes, fail the match.
                                if(superAttributeObject!=null && superAttributeObject.size() == mSelectedSuperIdsMap.size()) {
                                    for (String strKey : superAttributeObject.keySet()) {
                                        if (mSelectedSuperIdsMap.containsKey(strKey)) {
                                            String cartValueIds = superAttributeObject.get(strKey);
                                            // The selected ids are joined in list order, so the
                                            // comparison is order-sensitive: cart "12,15" does not
                                            // match a selection listed as 15 then 12.
                                            String selectedValueIds = "";
                                            for(SuperAttributesValuesDTO valueDto : mSelectedSuperIdsMap.get(strKey).value){
                                                if(selectedValueIds.trim().equals("")){
                                                    selectedValueIds = valueDto.value_id;
                                                }else{
                                                    selectedValueIds = selectedValueIds+","+valueDto.value_id;
                                                }
                                            }
                                            if(cartValueIds.equals(selectedValueIds)){
                                                isSuperAttrAddedToCart = true;
                                            }else{
                                                isSuperAttrAddedToCart = false;
                                                break;
                                            }

                                        } else {
                                            isSuperAttrAddedToCart = false;
                                            break;
                                        }
                                    }

                                } else {
                                    isSuperAttrAddedToCart = false;
                                }
                            }
                            if (isSuperAttrAddedToCart) {
                                break;
                            }
                        }
                    } else {
                        isSuperAttrAddedToCart = false;
                    }
                }

                // Bundle data is compared by option id, value ids and quantity. A line without
                // bundle data leaves the flag as it was for that line.
                if(productInfoDTO.bundle_products!=null) {
                    if (mSelectedBundleData.size() > 0) {
                        ArrayList<CartItemDTO> cartItemDTOs = Utils.cartData.get(productInfoDTO.product_id);
                        for (int i = 0; i < cartItemDTOs.size(); i++) {
                            CartItemDTO cartDto = cartItemDTOs.get(i);
                            if (cartDto.product_id.trim().equalsIgnoreCase(productInfoDTO.product_id)) {
                                LinkedHashMap<String, ArrayList<String>> bundleAttributeObject = cartDto.bundle_attributes_selected;
                                if (bundleAttributeObject!=null) {
                                    // The cart line and the selection must have the same number of
                                    // bundle options before any ids are compared.
                                    if (bundleAttributeObject.size() == mSelectedBundleData.size()) {
                                        for (String strKey : bundleAttributeObject.keySet()) {
                                            if (mSelectedBundleData.containsKey(strKey)) {
                                                ArrayList<String> cartValueIds = bundleAttributeObject.get(strKey);
                                                // Each cart value id is looked for among as many
                                                // selected values, in any order.
                                                isBundleAddedToCart = cartValueIds.size() == mSelectedBundleData.get(strKey).value.size();
                                                for(String valuedId : cartValueIds){
                                                    if (!isBundleAddedToCart)
                                                        break;
                                                    // The cart quantity is read per option. The two
                                                    // sides are compared as numbers below, so "2" equals
                                                    // "2.0".
                                                    String qty = cartDto.bundle_option_qty.get(strKey);
                                                    for(BundleValuesDTO valuesDto : mSelectedBundleData.get(strKey).value) {
                                                        String newValueId = valuesDto.value_id;
                                                        if(valuedId.trim().equals(newValueId)) {
                                                            // An empty quantity on either side skips the
                                                            // quantity comparison, so the id alone matches.
                                                            isBundleAddedToCart = true;
                                                            if(!valuesDto.default_qty.trim().equals("") && !qty.trim().equals("")) {
                                                                double defQty = Double.parseDouble(valuesDto.default_qty.trim());
                                                                double mainQty = Double.parseDouble(qty.trim());
                                                                if(defQty == mainQty){
                                                                    isBundleAddedToCart = true;
                                                                }else{
                                                                    isBundleAddedToCart = false;
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        } else {
                                                            isBundleAddedToCart = false;
                                                        }
                                                    }
                                                }
                                                // A mismatch on any option means the choice is not this line's.
                                                if (!isBundleAddedToCart)
                                                    break;
                                            } else {
                                                isBundleAddedToCart = false;
                                                break;
                                            }
                                        }

                                    } else {
                                        isBundleAddedToCart = false;
                                    }
                                }
                            }
                            // The first cart line whose bundle data matches completely ends the
                            // scan.
                            if (isBundleAddedToCart) {
                                break;
                            }
                        }
                    } else {
                        isBundleAddedToCart = false;
                    }
                }


                // The branches are tried in order, with the most option kinds first. Each branch
                // needs the flag of every kind the product has. For example, a product with super
                // attributes and custom options but no bundle is in the cart only when both of
                // those flags are true.
                if (productInfoDTO.super_attribute != null &&
                        productInfoDTO.super_attribute.size() > 0 &&
                        productInfoDTO.custom_options != null &&
                        productInfoDTO.custom_options.size() > 0 &&
                        productInfoDTO.bundle_products != null) {
                    if (isCustomOptionAddedToCart && isSuperAttrAddedToCart && isBundleAddedToCart) {
                        isProductAddedToCart = true;
                    }
                } 
                else if (productInfoDTO.super_attribute != null &&
                        productInfoDTO.super_attribute.size() > 0 &&
                        productInfoDTO.custom_options != null &&
                        productInfoDTO.custom_options.size() > 0) {
                    if (isCustomOptionAddedToCart && isSuperAttrAddedToCart) {
                        isProductAddedToCart = true;
                    }
                }
                else if (productInfoDTO.bundle_products != null && productInfoDTO.custom_options != null && productInfoDTO.custom_options.size() > 0) {
                    if (isCustomOptionAddedToCart && isBundleAddedToCart) {
                        isProductAddedToCart = true;
                    }
                }
                else if (productInfoDTO.bundle_products != null && productInfoDTO.super_attribute != null && productInfoDTO.super_attribute.size() > 0) {
                    if (isSuperAttrAddedToCart && isBundleAddedToCart) {
                        isProductAddedToCart = true;
                    }
                }
                else if (productInfoDTO.super_attribute != null && productInfoDTO.super_attribute.size() > 0 && isSuperAttrAddedToCart) {
                    isProductAddedToCart = true;
                }
                else if (productInfoDTO.custom_options != null && productInfoDTO.custom_options.size() > 0 && isCustomOptionAddedToCart) {
                    isProductAddedToCart = true;
                }
                else if (productInfoDTO.bundle_products != null && isBundleAddedToCart) {
                    isProductAddedToCart = true;
                }
                else if(productInfoDTO.bundle_products ==null && (productInfoDTO.super_attribute==null ||
                        productInfoDTO.super_attribute.size()==0) && (productInfoDTO.custom_options==null ||
                        productInfoDTO.custom_options.size()==0) && (isFromCart || Utils.cartData.containsKey(productInfoDTO.product_id))){
                    // A plain product counts as in the cart as soon as cartData has its id,
                    // because the enclosing check already requires that.
                    isProductAddedToCart = true;
                }
                else {
                    isProductAddedToCart = false;
                }
            }
            // In the cart: the footer shows Go to cart with no icon, and both buttons are enabled
            // again, undoing the out-of-stock disable.
            if (isProductAddedToCart) {
                txtCart.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                txtCart.setText(getActivity().getString(R.string.lbl_go_to_cart));
                layout_buy_now.setEnabled(true);
                layout_buy_now.setClickable(true);
                layout_add_to_cart.setEnabled(true);
                layout_add_to_cart.setClickable(true);
            } else if (isFromCart) {
                // Editing a cart line whose selection differs from it: the footer shows an edit
                // icon with 3dp padding and the cart label. The next tap removes the line and adds
                // the new selection.
                txtCart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit, 0, 0, 0);
                txtCart.setCompoundDrawablePadding(Utils.convertDpToPixel(3, getActivity()));
                txtCart.setText(getActivity().getString(R.string.lbl_cart));
            } else {
                txtCart.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                txtCart.setText(getActivity().getString(R.string.lbl_add_to_cart));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the rounded discount followed by the localised suffix: price "200" and final "150"
     * give 50×100/200 = 25, so "25" plus the suffix. A final price above the original gives a
     * negative number, which callers hide. A parse failure returns the empty string.
     */
    private String calculateOffPercentaqge(String price, String finalPrice) {
        String offer_percentage = "";

        try {
            float finPrice = Float.parseFloat(finalPrice);
            float orgPrice = Float.parseFloat(price);

            float diff = orgPrice - finPrice;

            // Float division: an original price of 0 yields NaN or infinity rather than an
            // exception. Math.round turns NaN into 0.
            float percentage = (100 * diff) / orgPrice;
            offer_percentage = String.valueOf(Math.round(percentage)) + getActivity().getResources().getString(R.string.lbl_off_percentage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return offer_percentage;
    }

    /**
     * Sends one request that asks for both related and upsell products. It stores the request and
     * response in the Method_Request_Response table, one row per method name. The result is handed
     * to parseRelatedProductResponse on the UI thread.
     */
    public class GetRelatedProduct extends AsyncTask<String, Void, JSONObject> implements Serializable {
        JSONObject response;
        String methodName = "getRelatedProducts";

        @Override
        protected JSONObject doInBackground(String... params) {

            try {
                JSONObject getRelatedProductRequestObject = getRelatedProductRequest();
                // A failed call leaves response null. response.toString() then throws into the
                // catch, the cache is not written, and null is returned.
                response = APICall.getResponse(getRelatedProductRequestObject, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext),getActivity());
                ContentValues contentValues = new ContentValues();
                contentValues.put("Method_Name", methodName);
                contentValues.put("Request", getRelatedProductRequestObject.toString());
                contentValues.put("Response", response.toString());
                // The existing row for this method name is updated, otherwise a new row is
                // inserted, so the table keeps only the latest exchange.
                if (MageApplication.mDBQuery.isMethodExist(methodName)) {
                    String whereClause = "Method_Name = '" + methodName + "'";
                    MageApplication.dbAdapter.updateData("Method_Request_Response", contentValues, whereClause);
                } else {
                    MageApplication.dbAdapter.insertData("Method_Request_Response", contentValues);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // parseRelatedProductResponse ignores a null result, so a failed fetch adds no child
            // fragments.
            parseRelatedProductResponse(result);
        }
    }

    /**
     * Builds the request under the keys "common", "getRelatedProducts" and "getUpsellProducts".
     * The parser reads the response under the same two product keys. A failure part way returns
     * the object with the keys added so far.
     */
    public JSONObject getRelatedProductRequest() {
        JSONObject getRelatedProductRequestObject = new JSONObject();

        try {
            getRelatedProductRequestObject.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
            getRelatedProductRequestObject.put("getRelatedProducts", APIRequests.makeGetRelatedProductsRequest(productInfoDTO.product_id));
            getRelatedProductRequestObject.put("getUpsellProducts", APIRequests.makeGetUpsellProductsRequest(productInfoDTO.product_id));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getRelatedProductRequestObject;
    }

    /**
     * Related products go into listContainer only on success with a non-empty list. Upsells are
     * parsed afterwards, even when the related call failed. A response without the
     * "getRelatedProducts" key throws and skips the upsells as well.
     */
    private void parseRelatedProductResponse(JSONObject response) {
        if (response != null) {
            try {
                ArrayList<ProductInfoDTO> productInfo = new ArrayList<>();
                JSONObject relatedProductsObject = response.getJSONObject("getRelatedProducts");
                if (relatedProductsObject.getString("response_type").equals("success")) {
                    JSONArray productArray = relatedProductsObject.getJSONObject("data").getJSONArray("products");
                    Gson gson = new Gson();
                    productInfo = gson.fromJson(productArray.toString(), new TypeToken<ArrayList<ProductInfoDTO>>() {
                    }.getType());
                    if (productArray.length() > 0) {
                        relatedProductFragment = new RelatedProductFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("relatedProductList", productInfo);
                        bundle.putString("title", getActivity().getResources().getString(R.string.lbl_related_products));
                        relatedProductFragment.setArguments(bundle);
                        // commitAllowingStateLoss keeps a result that arrives after the activity
                        // saved its state from throwing.
                        getChildFragmentManager().beginTransaction().replace(R.id.listContainer, relatedProductFragment).commitAllowingStateLoss();
                    }
                }
                // The upsell part is read from the same response, so both lists come from one
                // network call.
                JSONObject upSellsProductsObject = response.getJSONObject("getUpsellProducts");
                parseUpSellProductResponse(upSellsProductsObject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cancels the fetch with interruption and releases the receiver. When there is no task, the
     * null cancel throws and the catch still unregisters the receiver.
     */
    @Override
    public void onDestroy() {
        try {
            getRelatedProduct.cancel(true);
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            getActivity().unregisterReceiver(receiver);
        }

        super.onDestroy();

    }
    /**
     * Adds one product line and shows a non-cancellable progress dialog while the call runs. The
     * request carries product id, quantity, download links, custom options, super attributes,
     * bundle options and bundle quantities. Empty objects are sent for kinds the product lacks.
     */
    private class AddProductToCart extends AsyncTask<Void, Void, JSONObject> implements Serializable{
        CustomProgressDialog pd;
        JSONObject response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.show();
        }


        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                JSONObject request = new JSONObject();
                request.put("common",APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()),""));
                JSONArray products = new JSONArray();
                JSONObject productObject = new JSONObject();
                productObject.put("product_id", productInfoDTO.product_id);
                // When editing from the cart, the old line's quantity is kept. A new add always
                // sends quantity "1".
                if (mCartItemDto != null && isFromCart) {
                    productObject.put("qty", mCartItemDto.qty);
                } else {
                    productObject.put("qty","1");
                }
                // A downloadable product sends every link id it lists.
                if (productInfoDTO.type.trim().equalsIgnoreCase("downloadable")) {
                    JSONArray links = new JSONArray();
                    for (LinksDTO linkDto : productInfoDTO.links_info.links) {
                        links.put(linkDto.link_id);
                    }
                    productObject.put("links", links);
                }
                JSONObject optionsObject = new JSONObject();
                // options maps each option id to an array of value ids. For text options rebuilt
                // in onCreate, that id is the entered text.
                if (productInfoDTO.custom_options != null && productInfoDTO.custom_options.size() > 0) {
                    ArrayList<String> ids = new ArrayList<>(mSelectedIdsMap.keySet());
                    for(String id : ids){
                        JSONArray newArray = new JSONArray();
                        for(CustomOptionsValueDTO valueDto : mSelectedIdsMap.get(id).value)
                        {
                            newArray.put(valueDto.value_id);
                        }
                        optionsObject.put(id, newArray);
                    }
                }
                productObject.put("options", optionsObject);

                // super_attribute maps each option id to its comma-joined value ids, for example
                // "12,15", which is the same form setCartStatus compares against.
                JSONObject super_option = new JSONObject();

                if(productInfoDTO.super_attribute!= null && productInfoDTO.super_attribute.size()>0){
                    ArrayList<String> ids = new ArrayList<>(mSelectedSuperIdsMap.keySet());
                    for(String id : ids){
                        String valuesId = "";
                        for(SuperAttributesValuesDTO valueDto : mSelectedSuperIdsMap.get(id).value){
                            if(valuesId.trim().equals("")){
                                valuesId = valueDto.value_id;
                            }
                            else{
                                valuesId = valuesId + ","+valueDto.value_id;
                            }
                        }
                        super_option.put(id, valuesId);
                    }
                }
                productObject.put("super_attribute", super_option);

                JSONObject bundleOption = new JSONObject();
                JSONObject bundleOptionQty = new JSONObject();
                // Bundle data is sent only when a selection exists. A bundle product with no
                // selection sends empty bundle objects.
                if(productInfoDTO.bundle_products!=null && mSelectedBundleData!=null && mSelectedBundleData.size()>0){
                    ArrayList<String> keyTitles = new ArrayList<>(mSelectedBundleData.keySet());
                    for(String key : keyTitles){
                        BundleItemsDTO item = mSelectedBundleData.get(key);

                        ArrayList<BundleValuesDTO> values =item.value;
                        // Single-choice types send their ids plus one quantity, taken from the
                        // first chosen value.
                        if(item.type.equalsIgnoreCase(Utils.C_OPTIONS_RADIO)
                                || item.type.equalsIgnoreCase(Utils.C_OPTIONS_SELECT)
                                || item.type.equalsIgnoreCase(Utils.C_OPTIONS_DROPDOWN)){
                            JSONArray array = new JSONArray();
                            for(BundleValuesDTO value : values){
                                array.put(value.value_id);
                            }
                            bundleOption.put(key, array);
                            bundleOptionQty.put(key,values.get(0).default_qty);
                        }
                        else if(item.type.equalsIgnoreCase(Utils.C_OPTIONS_CHECKBOX)
                                || Utils.C_OPTIONS_MULTIPLE.startsWith(item.type)){
                            // Checkbox and multi-select items, where the type is a prefix of
                            // C_OPTIONS_MULTIPLE, send only their ids. No quantity entry is
                            // written for them.
                            JSONArray array = new JSONArray();
                            for(BundleValuesDTO value : values){
                                array.put(value.value_id);
                            }
                            bundleOption.put(key, array);
                        }
                    }
                }
                productObject.put("bundle_option", bundleOption);
                productObject.put("bundle_option_qty", bundleOptionQty);
                products.put(productObject);
                request.put("addProductToCart", APIRequests.makeAddProductToCartRequest(products));
                // A failed call leaves response null, and onPostExecute then only closes the
                // dialog.
                response = APICall.getResponse(request, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext),getActivity());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;

        }

        /**
         * Closes the dialog first. On success it shows a toast, updates the cart badge from
         * product_count, refreshes Utils.cartData from the returned items and then updates the
         * footer or navigates. On failure it shows a non-empty server message in a dialog.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            pd.dismiss();
            try {
                // Reads the field rather than the result parameter. Both hold the same object,
                // which is then replaced by its "addProductToCart" part.
                if (response != null) {
                    response = response.getJSONObject("addProductToCart");
                    if (response.getString("response_type").equals("success")) {
                        ((DashboardActivity) getActivity()).showToast(getActivity().getResources().getString(R.string.msg_added_to_cart));
                        if (response.has("data")) {
                            JSONObject dataObject = response.getJSONObject("data");
                            if (dataObject.has("cart")) {
                                JSONObject cartObject = dataObject.getJSONObject("cart");
                                if (cartObject.has("product_count")) {
                                    ((DashboardActivity) getActivity()).txtCartCount.setText(cartObject.getString("product_count"));
                                    ((DashboardActivity) getActivity()).txtCartCount.setVisibility(View.VISIBLE);
                                } else {
                                    ((DashboardActivity) getActivity()).txtCartCount.setText("0");
                                    ((DashboardActivity) getActivity()).txtCartCount.setVisibility(View.GONE);
                                }
                                if (cartObject.has("items")) {
                                    JSONArray itemsArray = cartObject.getJSONArray("items");
                                    Utils.parseGetCartResponse(getActivity(), itemsArray);
                                }
                                // The cart status is recomputed against the refreshed cart, and
                                // then isProductAddedToCart is forced true below whether or not
                                // the selections matched.
                                setCartStatus();
                                // After a Buy Now add, the top back-stack entry is popped and the
                                // cart or checkout screen chosen by buyNowValue is opened.
                                if (isBuyNowClicked) {
                                    isProductAddedToCart = true;
                                    isBuyNowClicked = false;
                                    if (buyNowValue == GO_TO_CART) {
                                        CartFragment fragment = new CartFragment();
                                        ((DashboardActivity) getActivity()).getSupportFragmentManager().popBackStack();
                                        ((DashboardActivity) getActivity()).replaceFragment(fragment, "");

                                    } else if (buyNowValue == GO_TO_CHECK_OUT) {
                                        PlaceOrderFragment fragment = new PlaceOrderFragment();
                                        ((DashboardActivity) getActivity()).getSupportFragmentManager().popBackStack();
                                        ((DashboardActivity) getActivity()).replaceFragment(fragment, "");
                                    }

                                } else {
                                    // After a plain add, the footer switches to Go to cart and
                                    // both buttons are enabled, the same state setCartStatus gives
                                    // a product that is in the cart.
                                    isProductAddedToCart = true;
                                    txtCart.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    txtCart.setText(getActivity().getString(R.string.lbl_go_to_cart));
                                    layout_buy_now.setEnabled(true);
                                    layout_buy_now.setClickable(true);
                                    layout_add_to_cart.setEnabled(true);
                                    layout_add_to_cart.setClickable(true);
                                }
                            }
                        }
                    } else if (response.getString("response_type").equals("failure")) {
                        // The message dialog appears only when the server sent a non-empty
                        // message. A failure with an empty message shows nothing.
                        if (!response.getString("message").equals("")) {
                            ((DashboardActivity) getActivity()).showMesasgeDialog(response.getString("message"));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Removes the cart line being edited. When the remove succeeded and the product still does not
     * match the cart, it starts the add for the new selection. It also updates the cart footer and the
     * badge count; a count of "0" hides the badge.
     */
    public class RemoveProductFromCart extends AsyncTask<Void,Void,Void>{
        CustomProgressDialog pd;
        private JSONObject response;
        private CartInfoDTO updatedCartInfoDTO;
        private String methodName = "removeProductsFromCart";
        private String cartCount = "0";
        /**
         * Set only when the server reports success. onPostExecute starts the add for the new
         * selection only after that.
         */
        private boolean isRemoved = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject request = new JSONObject();
                request.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
                request.put(methodName, APIRequests.makeRemoveProductsFromCartRequest(mCartItemDto));
                response = APICall.getResponse(request, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext),getActivity());
                if (response != null) {
                    // The cart summary is parsed from the whole response before it is unwrapped.
                    // On anything but success this gives an empty CartInfoDTO.
                    updatedCartInfoDTO = parseCartData(response, methodName);
                    if (response.has("removeProductsFromCart")) {
                        response = response.getJSONObject("removeProductsFromCart");
                        if (response.getString("response_type").equals("success")) {
                            isRemoved = true;
                            if (response.has("data")) {
                                JSONObject dataObject = response.getJSONObject("data");
                                if (dataObject.has("cart")) {
                                    JSONObject cartObject = dataObject.getJSONObject("cart");
                                    if (cartObject.has("product_count")) {
                                        cartCount = cartObject.getString("product_count");
                                    }
                                    if (cartObject.has("items")) {
                                        JSONArray itemsArray = cartObject.getJSONArray("items");
                                        Utils.parseGetCartResponse(getActivity(), itemsArray);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                pd.dismiss();
                // isProductAddedToCart is checked again here. It is still false after a successful
                // remove, so the add goes ahead.
                if (isRemoved && isFromCart && !isProductAddedToCart) {
                    new AddProductToCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // The cart footer listener gets the parsed cart, or an empty one when parsing
                // failed.
                MageApplication.onCartListFooter.setCartListFooter(updatedCartInfoDTO);
                ((DashboardActivity) getActivity()).txtCartCount.setText(cartCount);
                if (cartCount.trim().equals("0")) {
                    ((DashboardActivity) getActivity()).txtCartCount.setVisibility(View.GONE);
                } else {
                    ((DashboardActivity) getActivity()).txtCartCount.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the cart under the given method key and maps it with Gson. It returns a new empty
     * CartInfoDTO on failure or a non-success response, never null.
     */
    public CartInfoDTO parseCartData(JSONObject response, String methodName) {
        CartInfoDTO cartInfoDTO = new CartInfoDTO();
        try {
            JSONObject jsonObject = response.getJSONObject(methodName);
            if (jsonObject.getString("response_type").trim().equalsIgnoreCase("success") && jsonObject.has("data")) {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                if (dataObject.has("cart")) {
                    JSONObject cartObject = dataObject.getJSONObject("cart");
                    Gson gson = new Gson();
                    cartInfoDTO = gson.fromJson(cartObject.toString(), new TypeToken<CartInfoDTO>() {
                    }.getType());
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return cartInfoDTO;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 101 matches the one set on the option picker. The summary and price are
        // redone also when every choice was taken back.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Each returned map replaces the current one outright. A missing extra gives null,
                // which the size checks in setProductOptions treat as no selection of that kind.
                mSelectedIdsMap = (LinkedHashMap<String, CustomOptionsDTO>) data.getSerializableExtra("selectedIds");
                mSelectedSuperIdsMap = (LinkedHashMap<String, SuperAttributesDTO>) data.getSerializableExtra("selectedSuperIds");
                // The bundle selection comes back under "selectedBundle", not under
                // "SelectedOptions", the key used when the picker was opened.
                mSelectedBundleData = (LinkedHashMap<String, BundleItemsDTO>) data.getSerializableExtra("selectedBundle");
                setProductOptions();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows DashboardActivity's currentView again, since the gallery hides it before opening.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((DashboardActivity) getActivity()).currentView.setVisibility(View.VISIBLE);
        // The left menu may slide only while browsing. It is locked while a cart line is being
        // edited.
        if (!isFromCart) {
            ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(true, 1);
        } else {
            ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A page the pager drops off screen leaves the panel to the page shown.
        if (getUserVisibleHint())
            ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
        // An expanded offer list is folded through its own click handler, so the page reopens with
        // the list collapsed.
        if (offerList != null && offerList.getVisibility() == View.VISIBLE) {
            offerList.performClick();
        }
    }

    /**
     * Flips a view about its horizontal axis over 500 ms with acceleration and deceleration. The
     * first half turns the face away, and the second half brings it back from the other side. The
     * view is made visible at the midpoint.
     */
    public class FlipAnimation extends Animation {
        private Camera camera;

        private View view;

        private float centerX;
        private float centerY;

        private boolean forward = true;

        /**
         * The given view is the one made visible at the halfway point. Fill-after is off, so the
         * transform is not kept once the animation ends.
         */
        public FlipAnimation(View toView) {
            view = toView;

            setDuration(500);
            setFillAfter(false);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        /**
         * Changes which view is revealed at the midpoint, for reuse on a different target.
         */
        public void setView(View view) {
            this.view = view;
        }

        @Override
        public void setAnimationListener(AnimationListener listener) {
            super.setAnimationListener(listener);
        }

        /**
         * The pivot is taken from the view size with integer division, so a width of 101 gives a
         * centre of 50. The Camera is created here, so initialize must run before
         * applyTransformation, as the animation framework does.
         */
        @Override
        public void initialize(int width, int height, int parentWidth,
                               int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

            centerX = width / 2;
            centerY = height / 2;

            camera = new Camera();
        }

        /**
         * degrees grows from 0 to 180 as interpolatedTime goes from 0 to 1.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            final double radians = Math.PI * interpolatedTime;
            float degrees = (float) (180.0 * radians / Math.PI);

            // From the midpoint on, 180 is subtracted so the angle runs -90 to 0. For example, t =
            // 0.75 gives 135 - 180 = -45.
            if (interpolatedTime >= 0.5f) {
                degrees -= 180.f;

                view.setVisibility(View.VISIBLE);
            }

            // A forward flip negates the angle: t = 0.25 gives -45 and t = 0.75 gives 45, so the
            // view turns away and then comes back facing the other way.
            if (forward) {
                degrees = -degrees;
            }

            final Matrix matrix = t.getMatrix();

            camera.save();
            camera.rotateX(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            // Moving the pivot to the origin before the rotation and back after it makes the view
            // turn about its own centre, not its top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }

    /**
     * On success, the upsell products are shown in upSellItemContainer through
     * RecentViewedFragment, using the "up_sells" source marker. Any failure is printed and nothing
     * is shown.
     */
    private void parseUpSellProductResponse(JSONObject response) {
        try {
            if (response.getString("response_type").equals("success")) {

                JSONObject jsonObject = response.getJSONObject("data");
                // Overwrites the app-wide currency symbol with the one in this response, so price
                // texts built afterwards anywhere use it.
                MageApplication.CONFIG_DATA.currency_symbol = jsonObject.getString("currency_symbol");

                JSONArray productJsonArray = jsonObject.getJSONArray("products");
                upSellProductListData = new ArrayList<ProductInfoDTO>();

                Gson gson = new Gson();
                upSellProductListData = gson.fromJson(productJsonArray.toString(), new TypeToken<ArrayList<ProductInfoDTO>>() {
                }.getType());

                if(upSellProductListData.size()>0){
                    try{
                        recentViewedFragment = new RecentViewedFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("recently_viewed", upSellProductListData);
                        bundle.putSerializable("from", "up_sells");
                        recentViewedFragment.setArguments(bundle);
                        // Allows state loss for the same reason as the related-products commit,
                        // since this also runs when the background fetch completes.
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.upSellItemContainer, recentViewedFragment).commitAllowingStateLoss();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
