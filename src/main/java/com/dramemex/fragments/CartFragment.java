/*
 * Shows the shopping cart screen. onCreate looks up a stored getCart reply in the local
 * request/response table so that onCreateView can draw the last known cart at once. onResume then
 * starts GetCartData, which fetches the cart and the cross-sell products in one request, writes
 * the reply back to that table and redraws the screen through setCartUI. setCartUI either builds
 * the CartAdapter and attaches the footer, whose totals rows initCartFooterView rebuilds, or
 * passes new items to the existing adapter. Coupon add and remove and clearing the cart run as
 * AsyncTasks against the same request URL, then refresh the footer, the badge and the coupon
 * state.
 */
package com.dramemex.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramemex.APICall;
import com.dramemex.APIRequests;
import com.dramemex.DashboardActivity;
import com.dramemex.MageApplication;
import com.dramemex.R;
import com.dramemex.Utils;
import com.dramemex.adapter.CartAdapter;
import com.dramemex.customviews.CustomProgressDialog;
import com.dramemex.dbhelper.DBConstants;
import com.dramemex.dtos.CartInfoDTO;
import com.dramemex.dtos.CartItemDTO;
import com.dramemex.dtos.ProductInfoDTO;
import com.dramemex.interfaces.OnCartListFooter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cart screen fragment that registers itself as MageApplication.onCartListFooter, so its
 * setCartListFooter can receive updated carts. Its Parcelable part has describeContents returning
 * 0 and writeToParcel writing nothing, so a parcel carries none of its state. Several views and
 * the scroll position are public static fields, reachable without an instance. Each onCreateView
 * overwrites them with the newest view.
 */
public class CartFragment extends Fragment implements OnCartListFooter, Parcelable, DBConstants {
    private View cartView;
    /**
     * Reassigned on every onCreateView, so it always points at the list of the most recently
     * created cart view.
     */
    public static ListView listView;
    /**
     * noProductLay is the empty-cart layout shown in place of the list, and mLLCall is the footer
     * row that offers a phone call.
     */
    public static LinearLayout noProductLay, mLLCall;
    /**
     * Shows the header text "Cart (n)", where n is the item count of the cart drawn when the
     * adapter is first built, or 0 when the cart is empty.
     */
    public static TextView cartlistCount;
    private LinearLayout cartInfoLay;
    private RelativeLayout mRlAddCoupon;
    private TextView mTextPhoneNo, mTextAddCoupon, mTextClearAll;
    /**
     * Inflated fresh in each onCreateView. It is added to the list only once, in the branch of
     * setCartUI that first builds the adapter.
     */
    public static View footerView;
    public static Button placeOrder;
    /**
     * Together with yOffset, this is the scroll position handed to setSelectionFromTop. Inside
     * this class the two are only written when onCreate resets them to 0.
     */
    public static int currentPosition = 0;
    public static int yOffset = 0;
    private ImageView mImgCouponAdded;
    private CartAdapter adapter;
    private LayoutInflater mInflater;
    private Button btnContinueShopping;
    /**
     * Formats totals with at least one integer digit and exactly two decimals. For example, 12.5
     * becomes "12.50" and 0.5 becomes "0.50".
     */
    public DecimalFormat format = new DecimalFormat("#0.00");
    /**
     * Holds the last parsed cart. It is filled from the stored reply in onCreate and replaced by
     * each GetCartData refresh. RemoveAllProductFromCart reads its items to decide the request
     * body.
     */
    private CartInfoDTO cartInfoDTO = null;
    private TextView placeOrderDivider;
    private FrameLayout crossSellItemContainer;
    /**
     * Set to true in onCreate when a stored reply for the current cart request was found.
     */
    boolean isResponseExist = false;
    /**
     * Decides whether the coupon dialog offers to add or to remove a coupon, and which label and
     * icon the footer shows. initCartFooterView sets it to true when the totals carry a discount.
     * The coupon tasks set it from their results.
     */
    private boolean isCouponAdded = false;
    private RecentViewedFragment recentViewedFragment;
    private ArrayList<ProductInfoDTO> crossSellProductListData;
    /**
     * Kept so that onDestroy can cancel a refresh that is still in flight.
     */
    private GetCartData getCartData;
    /**
     * Product copies of the cart items, handed to CartAdapter next to the cart items. A reply
     * without an "items" key leaves the previous list in place.
     */
    private ArrayList<ProductInfoDTO> mCartData;
    /**
     * The getCrosssellProducts part of the last cart reply. A rebuilt view does not redraw it at
     * once, since its container sits in the list footer, which is not laid out yet (and the cart
     * may be replaced again in the same pass, as PlaceOrderFragment does on its way to login); the
     * strip comes back with the refresh that onResume starts.
     */
    private JSONObject crossSellProductsDataObject;
    /**
     * True from GetCartData.onPreExecute until the end of its onPostExecute. onResume starts no
     * second refresh while it is set.
     */
    private boolean isTaskRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so a cart found here is drawn as soon as the view exists,
        // before the network refresh comes back.
        super.onCreate(savedInstanceState);
        // Resets the shared scroll position, so a new cart screen opens at the top of the list.
        currentPosition = 0;
        yOffset = 0;
        try {
            // This builds the same request that GetCartData sends and stores. Its string form is
            // the lookup key, so the stored reply is only found when both strings match exactly,
            // including the session id inside "common".
            JSONObject request = getCartJsonRequest();
            if (MageApplication.mDBQuery.isRequestExist(request.toString())) {
                isResponseExist = true;
                JSONObject response = new JSONObject(MageApplication.mDBQuery.getMethodResponseByRequest(request.toString()));
                // The one-argument parseCartData reads getCart.data straight into the DTO and also
                // fills mCartData as a side effect.
                cartInfoDTO = parseCartData(response);
            }
        } catch (Exception e) {
            // When the lookup or the parse fails, cartInfoDTO stays null, and onCreateView draws
            // no cart until the refresh from onResume comes back.
            e.printStackTrace();
        }
        ((MageApplication) getActivity().getApplication()).trackScreen(CartFragment.class.getName());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DashboardActivity) getActivity()).setLeftMenuSlidingEnabled(false, View.GONE);
        // The layout is inflated with no parent, so the fragment manager attaches the returned
        // view itself.
        cartView = inflater.inflate(R.layout.cart, null);
        listView = (ListView) cartView.findViewById(R.id.cart_list);
        mInflater = inflater;
        final ImageView imgStaticBanner = (ImageView) cartView.findViewById(R.id.imgBanner);
        mTextClearAll = (TextView) cartView.findViewById(R.id.textClearAll);
        noProductLay = (LinearLayout) cartView.findViewById(R.id.no_result_lay);
        cartlistCount = (TextView) cartView.findViewById(R.id.cartlist_count);

        // Footer views are looked up in footerView, not in cartView, because the footer only joins
        // the layout later, when setCartUI adds it to the list.
        footerView = inflater.inflate(R.layout.cart_footer, null);
        mLLCall = (LinearLayout) footerView.findViewById(R.id.ll_call_info);
        mTextPhoneNo = (TextView) footerView.findViewById(R.id.text_phn_no);
        mTextAddCoupon = (TextView) footerView.findViewById(R.id.txtAddCoupon);
        placeOrder = (Button) footerView.findViewById(R.id.place_order);
        final ImageView imgBanner = (ImageView) footerView.findViewById(R.id.imgBannerCartFooter);
        btnContinueShopping = (Button) cartView.findViewById(R.id.btn_continue_shopping);

        mImgCouponAdded = (ImageView) footerView.findViewById(R.id.imgCouponAdded);
        mRlAddCoupon = (RelativeLayout) footerView.findViewById(R.id.rl_coupon);
        cartInfoLay = (LinearLayout) footerView.findViewById(R.id.cart_info_lay);
        crossSellItemContainer = (FrameLayout) footerView.findViewById(R.id.crossSellItemContainer);
        placeOrderDivider = (TextView) footerView.findViewById(R.id.place_order_divider);

        // This is posted so it runs after layout, once the ImageView has a measured size. Its
        // width and height are passed to Volley's ImageLoader as the largest size to decode. The
        // placeholder drawable is shown both while loading and on error.
        imgStaticBanner.post(new Runnable() {
            public void run() {
                MageApplication.imageLoader.get(MageApplication.CONFIG_DATA.cart_footer_banner.banner,
                        ImageLoader.getImageListener(imgStaticBanner,
                                R.drawable.placeholder_web_banner, R.drawable.placeholder_web_banner),
                        imgStaticBanner.getWidth(), imgStaticBanner.getHeight());
            }
        });

        // Opens the configured redirection URL of the cart footer banner in a
        // BannerRedirectionFragment, passed under the argument key "URL".
        imgStaticBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("URL", MageApplication.CONFIG_DATA.cart_footer_banner.redirection_url);
                BannerRedirectionFragment fragment = new BannerRedirectionFragment();
                fragment.setArguments(bundle);
                ((DashboardActivity) getActivity()).replaceFragment(fragment, "Banner");
            }
        });

        // Same deferred load as the static banner, but for the banner inside the list footer,
        // using CONFIG_DATA.cart_banner.
        imgBanner.post(new Runnable() {
            public void run() {
                MageApplication.imageLoader.get(MageApplication.CONFIG_DATA.cart_banner.banner,
                        ImageLoader.getImageListener(imgBanner,
                                R.drawable.placeholder_web_banner, R.drawable.placeholder_web_banner),
                        imgBanner.getWidth(), imgBanner.getHeight());
            }
        });

        imgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("URL", MageApplication.CONFIG_DATA.cart_banner.redirection_url);
                BannerRedirectionFragment fragment = new BannerRedirectionFragment();
                fragment.setArguments(bundle);
                ((DashboardActivity) getActivity()).replaceFragment(fragment, "Banner");
            }
        });

        // Moves to PlaceOrderFragment through the activity's replaceFragment, with no tag.
        placeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaceOrderFragment fragment = new PlaceOrderFragment();
                ((DashboardActivity) getActivity()).replaceFragment(fragment, null);
            }
        });

        // Goes back by popping the activity's back stack, so it returns to whatever screen opened
        // the cart.
        btnContinueShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DashboardActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        // Registered before any cart is drawn. AddCouponToCart delivers its updated cart through
        // this reference.
        MageApplication.onCartListFooter = this;
        if (cartInfoDTO != null) {
            // A new view needs a new adapter. Clearing the old one sends setCartUI into the branch
            // that attaches footerView and builds a CartAdapter on the new ListView, instead of
            // updating an adapter bound to the previous list.
            adapter = null;
            setCartUI(cartInfoDTO);
        }

        // An empty listener still makes the view clickable, so taps on the empty-cart layout are
        // taken by it and do not reach the views behind it.
        noProductLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        mRlAddCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens while Utils.cartData is empty.
                if (Utils.cartData.size() > 0)
                    showDialog(getActivity());
            }
        });
        mTextClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertClearAllDialog();
            }
        });
        // Applies the stored scroll position, which is 0 after onCreate unless something else has
        // written the static fields since.
        listView.setSelectionFromTop(currentPosition, yOffset);

        return cartView;
    }

    /**
     * One dialog serves both coupon actions. isCouponAdded chooses which of its two layouts is
     * visible and what the OK button does. Tapping outside does not close it, so only OK or Cancel
     * ends it.
     */
    public void showDialog(final Context context) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the dialog layout supply its own shape and colour.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.cart_alert_dialog);
        alertDialog.setCanceledOnTouchOutside(false);

        final EditText edt_coupon_code = (EditText) alertDialog.findViewById(R.id.enter_coupon_code);
        Button btn_ok = (Button) alertDialog.findViewById(R.id.btn_ok_alert_dialog);
        Button btn_cancel = (Button) alertDialog.findViewById(R.id.btn_cancel_alert_dialog);
        LinearLayout layAddCoupon = (LinearLayout) alertDialog.findViewById(R.id.layoutAddCoupon);
        LinearLayout layRemoveCoupon = (LinearLayout) alertDialog.findViewById(R.id.layoutRemoveCoupon);

        if (isCouponAdded) {
            layAddCoupon.setVisibility(View.GONE);
            layRemoveCoupon.setVisibility(View.VISIBLE);
        } else {
            layAddCoupon.setVisibility(View.VISIBLE);
            layRemoveCoupon.setVisibility(View.GONE);
        }

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing needs no input, so the dialog closes at once and RemoveCouponFromCart
                // runs on the thread pool.
                if (isCouponAdded) {
                    alertDialog.dismiss();
                    new RemoveCouponFromCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    String couponCode = edt_coupon_code.getText().toString().trim();
                    // The code is trimmed first, so input made only of spaces counts as empty. It
                    // shows an alert and leaves the dialog open for another try.
                    if (couponCode.equalsIgnoreCase("")) {
                        ((DashboardActivity) getActivity()).simpleAlertDialog(context, getResources().getString(R.string.lbl_enter_coupon_code));
                    } else {
                        alertDialog.dismiss();
                        // The code reaches AddCouponToCart as params[0] of doInBackground.
                        new AddCouponToCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, couponCode);
                    }
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Parses the cart contained in the response of the given API method.
     *
     * @param response   full API response
     * @param methodName key of the method result inside the response
     * @return the parsed cart, or an empty one if parsing fails
     */
    public CartInfoDTO parseCartData(JSONObject response, String methodName) {
        // A fresh empty DTO is the result whenever the reply is not a success, has no "data" or no
        // "data.cart", or the parse fails before the Gson step.
        CartInfoDTO cartInfoDTO = new CartInfoDTO();
        Gson gson = new Gson();
        try {
            JSONObject jsonObject = response.getJSONObject(methodName);
            // Unlike the one-argument overload, this one expects the cart nested under data.cart,
            // which is where the coupon replies put it.
            if (jsonObject.getString("response_type").trim().equalsIgnoreCase("success")
                    && jsonObject.has("data")) {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                if (dataObject.has("cart")) {
                    JSONObject cartObject = dataObject.getJSONObject("cart");
                    cartInfoDTO = gson.fromJson(cartObject.toString(), new TypeToken<CartInfoDTO>() {
                    }.getType());
                    // Updates the dashboard's cart badge as a side effect; called from
                    // doInBackground, so the badge is set on the UI thread.
                    if (cartObject.has("product_count")) {
                        final TextView txtCartCount = ((DashboardActivity) getActivity()).txtCartCount;
                        final String productCount = cartObject.getString("product_count");
                        txtCartCount.post(new Runnable() {
                            @Override
                            public void run() {
                                txtCartCount.setVisibility(View.VISIBLE);
                                txtCartCount.setText(productCount);
                            }
                        });
                    }
                    if (cartObject.has("items")) {
                        // The raw items array goes to Utils.parseGetCartResponse, which is the
                        // same call GetCartData.onPostExecute makes with its own reply.
                        Utils.parseGetCartResponse(getActivity(), cartObject.getJSONArray("items"));
                    }
                }
            }
        } catch (Exception e) {
            // An exception raised after the Gson step still returns the cart parsed so far. An
            // exception raised before it returns the empty DTO.
            e.printStackTrace();
        }
        return cartInfoDTO;
    }

    /**
     * Asks for confirmation before emptying the cart. Yes starts RemoveAllProductFromCart and then
     * closes the dialog. No only closes it.
     */
    public void alertClearAllDialog() {
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.alert_dialog);
        alertDialog.setCanceledOnTouchOutside(false);
        TextView alert_title = (TextView) alertDialog.findViewById(R.id.text_title_alert_dialog);
        TextView alert_message = (TextView) alertDialog.findViewById(R.id.text_message_alert_dialog);
        Button btn_yes = (Button) alertDialog.findViewById(R.id.btn_yes_alert_dialog);
        Button btn_no = (Button) alertDialog.findViewById(R.id.btn_no_alert_dialog);
        alert_title.setText(getActivity().getString(R.string.lbl_alert));
        alert_message.setText(getActivity().getString(R.string.alert_clear_cart));
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RemoveAllProductFromCart().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                alertDialog.dismiss();
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onResume() {
        // Runs on the first show and on every return to this screen, so the cart is fetched again
        // each time the user comes back to it.
        super.onResume();
        try {
            // Skips the start while a refresh is already running, for example when the screen is
            // paused and resumed before the reply arrives.
            if (!isTaskRunning) {
                getCartData = new GetCartData();
                getCartData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            ((DashboardActivity) getActivity()).setCouponViewState(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds one combined call with three keys: "common" carrying the session id, "getCart" and
     * "getCrosssellProducts". Its string form is also the key of the stored reply, so onCreate and
     * GetCartData both build it here to keep the strings the same.
     */
    private JSONObject getCartJsonRequest() {
        JSONObject getCartObject = new JSONObject();
        try {
            getCartObject.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
            getCartObject.put("getCart", APIRequests.makeGetCartRequest());
            getCartObject.put("getCrosssellProducts", APIRequests.makeGetCrosssellProductsRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCartObject;
    }

    /**
     * Parses the reply of the combined call. The DTO comes straight from getCart.data, and the
     * same items array is parsed a second time into ProductInfoDTO copies for mCartData. A reply
     * that is not a success returns an empty DTO and leaves mCartData unchanged.
     */
    public CartInfoDTO parseCartData(JSONObject response) {
        CartInfoDTO cartInfoDTO = new CartInfoDTO();
        try {
            JSONObject jsonObject = response.getJSONObject("getCart");
            if (jsonObject.getString("response_type").trim().equalsIgnoreCase("success")) {
                Gson gson = new Gson();
                if (jsonObject.has("data")) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    cartInfoDTO = gson.fromJson(dataObject.toString(), new TypeToken<CartInfoDTO>() {
                    }.getType());
                    if (dataObject.has("items")) {
                        JSONArray itemsArray = dataObject.getJSONArray("items");
                        // mCartData is written as a side effect, which is why the caller must run
                        // this before setCartUI hands mCartData to the adapter.
                        mCartData = gson.fromJson(itemsArray.toString(), new TypeToken<ArrayList<ProductInfoDTO>>() {
                        }.getType());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cartInfoDTO;
    }

    /**
     * Confirms before dialing the configured store number. The message shows the number as
     * configured, and Yes starts an ACTION_CALL intent.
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
                // The regex class matches every non-digit, '+' included, so only digits reach the
                // tel: URI. For example, "(012) 345-678" becomes tel:012345678.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + MageApplication.CONFIG_DATA.phone_number.replaceAll("[\\D+]", "")));
                startActivity(callIntent);
                alertDialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Redraws the whole cart state from one DTO: the call row, the list or the empty layout, the
     * footer totals and the coupon indicator. Any exception, including a null DTO, is caught at
     * the end, so drawing stops at the failing step without surfacing an error.
     */
    private void setCartUI(CartInfoDTO cartInfoDTO) {
        try {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // The call row is hidden on devices with no phone radio or with no SIM inserted, since
            // ACTION_CALL could not be used there.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE || tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                mLLCall.setVisibility(View.GONE);
            } else {
                // The row is also hidden when the configured number is null or blank.
                if (MageApplication.CONFIG_DATA.phone_number != null && !MageApplication.CONFIG_DATA.phone_number.trim().equals("")) {
                    mTextPhoneNo.setText(MageApplication.CONFIG_DATA.phone_number);
                    mLLCall.setVisibility(View.VISIBLE);
                    mLLCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCallConfirmation();
                        }
                    });
                } else {
                    mLLCall.setVisibility(View.GONE);
                }
            }

            // An adapter that already exists is bound to this list with the footer attached, so
            // only its data and the totals rows are refreshed here.
            if (adapter != null) {
                if (cartInfoDTO.items != null && cartInfoDTO.items.size() > 0) {
                    adapter.updateCartData(cartInfoDTO.items, mCartData);
                    initCartFooterView(cartInfoDTO);
                } else {
                    mTextClearAll.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    noProductLay.setVisibility(View.VISIBLE);
                    cartlistCount.setText("Cart (" + "0" + ")");
                }
            } else {
                // First build for this view. initCartFooterView fills the totals before the footer
                // is added, and the footer is added before setAdapter, which is the order ListView
                // requires on older platform versions.
                if (cartInfoDTO.items != null && cartInfoDTO.items.size() > 0) {
                    noProductLay.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    cartlistCount.setText("Cart (" + String.valueOf(cartInfoDTO.items.size()) + ")");
                    initCartFooterView(cartInfoDTO);
                    listView.addFooterView(footerView);
                    adapter = new CartAdapter(getActivity(), cartInfoDTO, mCartData);
                    listView.setAdapter(adapter);
                    // Re-applies the scroll position now that the list has rows it can scroll to.
                    listView.setSelectionFromTop(CartFragment.currentPosition, CartFragment.yOffset);
                } else {
                    cartlistCount.setText("Cart (" + "0" + ")");
                    listView.setVisibility(View.GONE);
                    mTextClearAll.setVisibility(View.GONE);
                    noProductLay.setVisibility(View.VISIBLE);
                }
            }
            // This is checked after initCartFooterView, which can have just set isCouponAdded to
            // true from a discount in the totals.
            if (isCouponAdded) {
                mImgCouponAdded.setImageResource(R.drawable.right_circle);
                mTextAddCoupon.setText(getActivity().getString(R.string.lbl_remove));
            } else {
                // Resource id 0 clears the image, so no coupon mark is shown.
                mImgCouponAdded.setImageResource(0);
                mTextAddCoupon.setText(getActivity().getString(R.string.lbl_apply));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the totals rows under the list in a fixed order: subtotal, discount, shipping, tax
     * with its optional rate rows, then grand total. Where is_regular is set, one "regular" row is
     * shown. Otherwise two rows are shown, one excluding and one including tax. Each row is a
     * freshly inflated item layout with a title and a price.
     */
    public void initCartFooterView(CartInfoDTO cartInfoDTO) {
        // Clearing first lets this be called on every refresh without rows piling up.
        cartInfoLay.removeAllViews();
        View footerViewItem;
        TextView title, amount;
        if (cartInfoDTO.totals != null) {
            if (cartInfoDTO.totals.subtotal != null) {
                if (cartInfoDTO.totals.subtotal.is_regular) {
                    HashMap<String, String> regularTotal = cartInfoDTO.totals.subtotal.regular;
                    footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                    title = (TextView) footerViewItem.findViewById(R.id.item);
                    amount = (TextView) footerViewItem.findViewById(R.id.price);
                    title.setText(regularTotal.get("title"));
                    // The amount is the cart's currency symbol plus the formatted number. For
                    // example, "$" and "12.5" give "$12.50". A missing or non-numeric amount
                    // throws out of this method, leaving only the rows added before it.
                    amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(regularTotal.get("amount"))));
                    cartInfoLay.addView(footerViewItem);
                } else {
                    HashMap<String, String> exclTaxTotal = cartInfoDTO.totals.subtotal.excl_tax;
                    footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                    title = (TextView) footerViewItem.findViewById(R.id.item);
                    amount = (TextView) footerViewItem.findViewById(R.id.price);
                    title.setText(exclTaxTotal.get("title"));
                    amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(exclTaxTotal.get("amount"))));
                    cartInfoLay.addView(footerViewItem);

                    HashMap<String, String> inclTaxTotal = cartInfoDTO.totals.subtotal.incl_tax;
                    footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                    title = (TextView) footerViewItem.findViewById(R.id.item);
                    amount = (TextView) footerViewItem.findViewById(R.id.price);
                    title.setText(inclTaxTotal.get("title"));
                    amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(inclTaxTotal.get("amount"))));
                    cartInfoLay.addView(footerViewItem);
                }
            }

            // Any non-empty discount map marks a coupon as applied. This method never sets the
            // flag back to false.
            if (cartInfoDTO.totals.discount != null && cartInfoDTO.totals.discount.size() > 0) {
                isCouponAdded = true;
                footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                title = (TextView) footerViewItem.findViewById(R.id.item);
                amount = (TextView) footerViewItem.findViewById(R.id.price);
                title.setText(cartInfoDTO.totals.discount.get("title"));
                String disAmount = cartInfoDTO.totals.discount.get("amount");
                // A blank amount or one that parses to zero, such as "0.00", shows no row,
                // although the flag above is still set.
                if (disAmount != null && !disAmount.trim().equals("") && Double.parseDouble(disAmount) != 0) {
                    // The sign is moved in front of the currency symbol. For example, "-5.5"
                    // splits into "" and "5.5", so the row reads "-" + symbol + "5.50". These rows
                    // use the configured currency symbol and Utils.formatWith2Precision, not the
                    // cart's symbol and this fragment's format.
                    if (disAmount.startsWith("-")) {
                        double discount = Double.parseDouble(disAmount.split("-")[1]);
                        amount.setText("-" + MageApplication.CONFIG_DATA.currency_symbol + Utils.formatWith2Precision.format(discount));
                    } else {
                        double discount = Double.parseDouble(disAmount);
                        amount.setText(MageApplication.CONFIG_DATA.currency_symbol + Utils.formatWith2Precision.format(discount));
                    }
                    cartInfoLay.addView(footerViewItem);
                }
            }

            // Shipping follows the same single-row or excluding/including-tax pattern as the
            // subtotal.
            if (cartInfoDTO.totals.shipping != null) {
                if (cartInfoDTO.totals.shipping.is_regular) {
                    HashMap<String, String> regularTotal = cartInfoDTO.totals.shipping.regular;
                    footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                    title = (TextView) footerViewItem.findViewById(R.id.item);
                    amount = (TextView) footerViewItem.findViewById(R.id.price);
                    title.setText(regularTotal.get("title"));
                    amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(regularTotal.get("amount"))));
                    cartInfoLay.addView(footerViewItem);
                } else {
                    HashMap<String, String> exclTaxTotal = cartInfoDTO.totals.shipping.excl_tax;
                    footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                    title = (TextView) footerViewItem.findViewById(R.id.item);
                    amount = (TextView) footerViewItem.findViewById(R.id.price);
                    title.setText(exclTaxTotal.get("title"));
                    amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(exclTaxTotal.get("amount"))));
                    cartInfoLay.addView(footerViewItem);

                    HashMap<String, String> inclTaxTotal = cartInfoDTO.totals.shipping.incl_tax;
                    footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                    title = (TextView) footerViewItem.findViewById(R.id.item);
                    amount = (TextView) footerViewItem.findViewById(R.id.price);
                    title.setText(inclTaxTotal.get("title"));
                    amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(inclTaxTotal.get("amount"))));
                    cartInfoLay.addView(footerViewItem);
                }
            }
            // With a regular grand total, the tax row and rate rows come first, then one bold red
            // total row. Otherwise, the total excluding tax comes first, then tax and rates, then
            // the total including tax. Both totals are made bold and red in code.
            if (cartInfoDTO.totals.grand_total != null) {
                if (cartInfoDTO.totals.grand_total.is_regular) {
                    // In both branches, the tax row reads tax.regular.
                    if (cartInfoDTO.totals.tax != null) {
                        HashMap<String, String> inclTaxTotal = cartInfoDTO.totals.tax.regular;
                        footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                        title = (TextView) footerViewItem.findViewById(R.id.item);
                        amount = (TextView) footerViewItem.findViewById(R.id.price);
                        title.setText(inclTaxTotal.get("title"));
                        amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(inclTaxTotal.get("amount"))));
                        cartInfoLay.addView(footerViewItem);

                        // Per-rate rows are added only when full_info is present and its show flag
                        // is set, one row for each entry in rates.
                        if (cartInfoDTO.totals.tax.full_info != null && cartInfoDTO.totals.tax.full_info.show) {
                            for (int i = 0; i < cartInfoDTO.totals.tax.full_info.rates.size(); i++) {
                                HashMap<String, String> ratesMap = cartInfoDTO.totals.tax.full_info.rates.get(i);
                                footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                                title = (TextView) footerViewItem.findViewById(R.id.item);
                                amount = (TextView) footerViewItem.findViewById(R.id.price);
                                title.setText(ratesMap.get("title"));
                                amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(ratesMap.get("amount"))));
                                cartInfoLay.addView(footerViewItem);
                            }
                        }
                    }
                    HashMap<String, String> regularTotal = cartInfoDTO.totals.grand_total.regular;
                    // The bold item layout marks the final total. Only its colour is set in code.
                    footerViewItem = mInflater.inflate(R.layout.cart_footer_item_bold, null);
                    title = (TextView) footerViewItem.findViewById(R.id.item);
                    amount = (TextView) footerViewItem.findViewById(R.id.price);
                    amount.setTextColor(getActivity().getResources().getColor(R.color.red_text_color));
                    title.setText(regularTotal.get("title"));
                    amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(regularTotal.get("amount"))));
                    cartInfoLay.addView(footerViewItem);
                } else {
                    HashMap<String, String> exclTaxTotal = cartInfoDTO.totals.grand_total.excl_tax;
                    footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                    title = (TextView) footerViewItem.findViewById(R.id.item);
                    amount = (TextView) footerViewItem.findViewById(R.id.price);
                    amount.setTypeface(Typeface.DEFAULT_BOLD);
                    amount.setTextColor(getActivity().getResources().getColor(R.color.red_text_color));
                    title.setText(exclTaxTotal.get("title"));
                    amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(exclTaxTotal.get("amount"))));
                    cartInfoLay.addView(footerViewItem);

                    if (cartInfoDTO.totals.tax != null) {
                        HashMap<String, String> inclTaxTotal = cartInfoDTO.totals.tax.regular;
                        footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                        title = (TextView) footerViewItem.findViewById(R.id.item);
                        amount = (TextView) footerViewItem.findViewById(R.id.price);
                        title.setText(inclTaxTotal.get("title"));
                        amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(inclTaxTotal.get("amount"))));
                        cartInfoLay.addView(footerViewItem);
                        if (cartInfoDTO.totals.tax.full_info != null && cartInfoDTO.totals.tax.full_info.show) {
                            for (int i = 0; i < cartInfoDTO.totals.tax.full_info.rates.size(); i++) {
                                HashMap<String, String> ratesMap = cartInfoDTO.totals.tax.full_info.rates.get(i);
                                footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                                title = (TextView) footerViewItem.findViewById(R.id.item);
                                amount = (TextView) footerViewItem.findViewById(R.id.price);
                                title.setText(ratesMap.get("title"));
                                amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(ratesMap.get("amount"))));
                                cartInfoLay.addView(footerViewItem);
                            }
                        }
                    }
                    HashMap<String, String> inclTaxTotal = cartInfoDTO.totals.grand_total.incl_tax;
                    footerViewItem = mInflater.inflate(R.layout.cart_footer_item, null);
                    title = (TextView) footerViewItem.findViewById(R.id.item);
                    amount = (TextView) footerViewItem.findViewById(R.id.price);
                    amount.setTypeface(Typeface.DEFAULT_BOLD);
                    amount.setTextColor(getActivity().getResources().getColor(R.color.red_text_color));
                    title.setText(inclTaxTotal.get("title"));
                    amount.setText(cartInfoDTO.currency_symbol + format.format(Double.parseDouble(inclTaxTotal.get("amount"))));
                    cartInfoLay.addView(footerViewItem);
                }
            }
        }
    }

    @Override
    public void setCartListFooter(CartInfoDTO cartInfoDTO) {
        // Does nothing before the adapter exists or when the cart is null, so an update that
        // arrives before the first draw is dropped.
        if (adapter != null && cartInfoDTO != null) {
            if (cartInfoDTO.items != null && cartInfoDTO.items.size() > 0) {
                // The rows' product copies follow the new items, which a removal has shifted.
                mCartData = new Gson().fromJson(new Gson().toJson(cartInfoDTO.items), new TypeToken<ArrayList<ProductInfoDTO>>() {
                }.getType());
                // The adapter gets both the new items and the freshly converted copies, then the
                // totals are rebuilt from the same cart.
                adapter.updateCartData(cartInfoDTO.items, mCartData);
                initCartFooterView(cartInfoDTO);
            } else {
                // An empty cart switches to the empty layout. Unlike RemoveAllProductFromCart,
                // this does not touch the dashboard badge.
                listView.setVisibility(View.GONE);
                mTextClearAll.setVisibility(View.GONE);
                noProductLay.setVisibility(View.VISIBLE);
                cartlistCount.setText("Cart (" + "0" + ")");
            }
        }
    }

    @Override
    public void setCrossSellsProducts(ArrayList<ProductInfoDTO> productList, RecentViewedFragment fragment) {
        try {
            // Shows the given products in a new RecentViewedFragment inside the footer container.
            // The arguments "recently_viewed" and "from" = "cross_sells" use the same keys as
            // parseCrossSellProductResponse. An empty or null list shows the place-order divider
            // instead.
            if (productList != null && productList.size() > 0) {
                RecentViewedFragment crossSellsFragment = new RecentViewedFragment();
                placeOrderDivider.setVisibility(View.GONE);
                crossSellItemContainer.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putSerializable("recently_viewed", productList);
                bundle.putSerializable("from", "cross_sells");
                crossSellsFragment.setArguments(bundle);
                // commitAllowingStateLoss lets the replace go through even after the activity has
                // saved its state, at the cost of the change being lost if that state is later
                // restored.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.crossSellItemContainer, crossSellsFragment).commitAllowingStateLoss();
            } else {
                placeOrderDivider.setVisibility(View.VISIBLE);
                crossSellItemContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Reverses the coupon view state set in onResume.
        super.onDestroy();
        ((DashboardActivity) getActivity()).setCouponViewState(false);
        // cancel(true) interrupts doInBackground and stops onPostExecute from running, so a reply
        // arriving after this point does not touch this fragment's views.
        if (getCartData != null)
            getCartData.cancel(true);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Expects the getCrosssellProducts part of the combined reply. On success it shows the
     * products in a RecentViewedFragment inside the footer container, or shows the divider when
     * there are none or there is no "data". A reply that is not a success leaves both views as
     * they were.
     */
    private void parseCrossSellProductResponse(JSONObject response) {
        try {
            if (response.getString("response_type").equals("success")) {
                if (response.has("data")) {
                    JSONArray productJsonArray = response.getJSONObject("data").getJSONArray("products");
                    // The empty list is replaced at once by the Gson result. If "products" is
                    // missing, getJSONArray throws first and the previous list is kept.
                    crossSellProductListData = new ArrayList<>();
                    Gson gson = new Gson();
                    crossSellProductListData = gson.fromJson(productJsonArray.toString(), new TypeToken<ArrayList<ProductInfoDTO>>() {
                    }.getType());
                    if (crossSellProductListData.size() > 0) {
                        recentViewedFragment = new RecentViewedFragment();
                        placeOrderDivider.setVisibility(View.GONE);
                        crossSellItemContainer.setVisibility(View.VISIBLE);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("recently_viewed", crossSellProductListData);
                        bundle.putSerializable("from", "cross_sells");
                        recentViewedFragment.setArguments(bundle);
                        // This is the same fragment replacement as in setCrossSellsProducts, using
                        // the activity's fragment manager and a container that lives in this
                        // fragment's footer.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.crossSellItemContainer, recentViewedFragment).commitAllowingStateLoss();
                    } else {
                        placeOrderDivider.setVisibility(View.VISIBLE);
                        crossSellItemContainer.setVisibility(View.GONE);
                    }
                } else {
                    placeOrderDivider.setVisibility(View.VISIBLE);
                    crossSellItemContainer.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the applied coupon on the server while a modal progress dialog blocks input. The
     * reply is parsed on the worker thread with the two-argument parseCartData, and on success the
     * UI thread applies that cart through setCartListFooter.
     */
    public class RemoveCouponFromCart extends AsyncTask<Void, Void, JSONObject> {
        CustomProgressDialog pd;
        JSONObject response;
        CartInfoDTO updatedCartInfoDTO;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject removeCouponFromCartObj = new JSONObject();
            try {
                removeCouponFromCartObj.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
                removeCouponFromCartObj.put("removeCouponFromCart", APIRequests.makeRemoveCouponFromCartRequest());
                response = APICall.getResponse(removeCouponFromCartObj, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
                // The two-argument parse reads removeCouponFromCart.data.cart, and it also updates
                // the badge and Utils cart state when the reply has them.
                updatedCartInfoDTO = parseCartData(response, "removeCouponFromCart");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the reply is read, so a null result, which throws on
            // the next line, still leaves the screen usable.
            pd.dismiss();
            try {
                JSONObject jsonObject = result.getJSONObject("removeCouponFromCart");
                // The flag and footer labels are reset only after the server confirms the removal.
                if (jsonObject.getString("response_type").equalsIgnoreCase("success")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_coupon_removed), Toast.LENGTH_SHORT).show();
                    isCouponAdded = false;
                    mTextAddCoupon.setText(getActivity().getString(R.string.lbl_apply));
                    mImgCouponAdded.setImageResource(0);
                    setCartListFooter(updatedCartInfoDTO);
                } else {
                    // The server's own message is shown on failure, and the coupon state is left
                    // as it was.
                    String failureMessage = jsonObject.getString("message");
                    ((DashboardActivity) getActivity()).simpleAlertDialog(getActivity(), failureMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the coupon code given as params[0], mirroring RemoveCouponFromCart. The difference
     * is that the updated cart goes through the registered MageApplication.onCartListFooter, which
     * is this fragment while no later cart view has replaced it.
     */
    public class AddCouponToCart extends AsyncTask<String, Void, JSONObject> {
        CustomProgressDialog pd;
        JSONObject response;
        CartInfoDTO updatedCartInfoDTO;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                JSONObject addCouponToCartObj = new JSONObject();
                addCouponToCartObj.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
                addCouponToCartObj.put("addCouponToCart", APIRequests.makeAddCouponToCartRequest(params[0]));
                response = APICall.getResponse(addCouponToCartObj, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
                updatedCartInfoDTO = parseCartData(response, "addCouponToCart");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            pd.dismiss();
            try {
                JSONObject jsonObject = result.getJSONObject("addCouponToCart");
                if (jsonObject.getString("response_type").equalsIgnoreCase("success")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_coupon_added), Toast.LENGTH_SHORT).show();
                    isCouponAdded = true;
                    mTextAddCoupon.setText(getActivity().getString(R.string.lbl_remove));
                    mImgCouponAdded.setImageResource(R.drawable.right_circle);
                    // setCartListFooter rebuilds the totals, and initCartFooterView re-marks the
                    // coupon from the discount it finds there.
                    MageApplication.onCartListFooter.setCartListFooter(updatedCartInfoDTO);
                } else {
                    // A rejected code resets the state to "not applied", even if a coupon had been
                    // applied before.
                    isCouponAdded = false;
                    mTextAddCoupon.setText(getActivity().getString(R.string.lbl_apply));
                    mImgCouponAdded.setImageResource(0);
                    String failureMessage = jsonObject.getString("message");
                    ((DashboardActivity) getActivity()).simpleAlertDialog(getActivity(), failureMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the cart on the server. The progress dialog here is left cancelable. After the
     * request, response holds the inner removeProductsFromCart object when it reports success, and
     * onPostExecute decides from that whether to show the empty state.
     */
    public class RemoveAllProductFromCart extends AsyncTask<CartItemDTO, Void, Void> {
        private CustomProgressDialog pd;
        private JSONObject response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(getActivity());
            pd.show();
        }

        @Override
        protected Void doInBackground(CartItemDTO... params) {
            try {
                JSONObject removeAllProductsObject = new JSONObject();
                removeAllProductsObject.put("common", APIRequests.makeCommonRequest(MageApplication.appPreferences.getSessionId(getActivity()), ""));
                // The removeProductsFromCart part is only sent when the current cart has items. It
                // carries an empty "products" array.
                if (cartInfoDTO.items != null && cartInfoDTO.items.size() > 0) {
                    JSONObject removeProductsFromCartJsonObj = new JSONObject();
                    removeProductsFromCartJsonObj.put("products", new JSONArray());
                    removeAllProductsObject.put("removeProductsFromCart", removeProductsFromCartJsonObj);
                }
                response = APICall.getResponse(removeAllProductsObject, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
                // A reply without a removeProductsFromCart object throws here, the throw is
                // caught, and response keeps the outer reply.
                if (response != null && response.getJSONObject("removeProductsFromCart").getString("response_type").trim().equals("success")) {
                    if (response.has("removeProductsFromCart")) {
                        response = response.getJSONObject("removeProductsFromCart");
                        if (response.getString("response_type").equals("success")) {
                            // The shared cart list is cleared only after the server reports
                            // success.
                            Utils.cartData.clear();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                // The UI is switched to the empty state only when the store emptied the cart.
                if (response == null || !response.optString("response_type").equals("success"))
                    return;
                // Switches to the empty-cart state and zeroes and hides the dashboard badge,
                // because the store has confirmed there are no items left.
                mTextClearAll.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                noProductLay.setVisibility(View.VISIBLE);
                cartlistCount.setText("Cart (" + "0" + ")");
                ((DashboardActivity) getActivity()).txtCartCount.setText("0");
                ((DashboardActivity) getActivity()).txtCartCount.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the cart and cross-sells, stores the reply for the next onCreate, then redraws the
     * cart, updates the badge and shows the cross-sell strip. isTaskRunning spans from
     * onPreExecute to the end of onPostExecute.
     */
    public class GetCartData extends AsyncTask<Void, Void, Void> {
        CustomProgressDialog pd;
        String methodName = "getCart";
        JSONObject response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isTaskRunning = true;
            // The badge count sets a provisional state before the reply arrives. For example, "3"
            // hides the empty layout and shows Clear all, while "0" or a blank text hides Clear
            // all.
            String count = ((DashboardActivity) getActivity()).txtCartCount.getText().toString();
            if (count != null && !count.trim().equals("") && Integer.parseInt(count) > 0) {
                noProductLay.setVisibility(View.GONE);
                mTextClearAll.setVisibility(View.VISIBLE);
            } else {
                mTextClearAll.setVisibility(View.GONE);
            }
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            pd = new CustomProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject getCartObject = getCartJsonRequest();
                // Sends the same request object whose string form becomes the stored key below.
                response = APICall.getResponse(getCartObject, Utils.REQUEST_URL, MageApplication.appPreferences.getSessionId(MageApplication.appContext), getActivity());
                ContentValues contentValues = new ContentValues();
                contentValues.put("Method_Name", methodName);
                contentValues.put("Request", getCartObject.toString());
                // A null reply throws here. That skips both the store and the parse, so
                // cartInfoDTO keeps its earlier value, such as the cached cart from onCreate.
                contentValues.put("Response", response.toString());
                // Updates the existing row when one exists, so each request string has at most one
                // stored reply.
                if (MageApplication.mDBQuery.isRequestExist(getCartObject.toString())) {
                    // sqlEscapeString wraps the JSON in single quotes and doubles any quote inside
                    // it, so the JSON can sit in the where clause as a string literal.
                    String whereClause = "Request = "
                            + DatabaseUtils.sqlEscapeString(getCartObject.toString());
                    MageApplication.dbAdapter.updateData("Method_Request_Response", contentValues, whereClause);
                } else {
                    MageApplication.dbAdapter.insertData("Method_Request_Response", contentValues);
                }
                // This runs on the worker thread and also refreshes mCartData, which setCartUI
                // then passes on to the adapter.
                cartInfoDTO = parseCartData(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Drawn before the badge and cross-sell steps, so a failure in those steps still
            // leaves the cart itself updated.
            setCartUI(cartInfoDTO);
            try {
                if (response != null) {
                    JSONObject cartDataObject = response.getJSONObject("getCart");
                    if (cartDataObject.getString("response_type").equals("success")) {
                        if (cartDataObject.has("data")) {
                            JSONObject dataObject = cartDataObject.getJSONObject("data");
                            // The badge shows the server's product_count when the reply has one. A
                            // successful reply without "data" hides the badge and sets it to 0.
                            if (dataObject.has("product_count")) {
                                ((DashboardActivity) getActivity()).txtCartCount.setVisibility(View.VISIBLE);
                                ((DashboardActivity) getActivity()).txtCartCount.setText(dataObject.getString("product_count"));
                            }
                            if (dataObject.has("items")) {
                                JSONArray itemsArray = dataObject.getJSONArray("items");
                                // Passes the refreshed items to the shared Utils cart state, which
                                // the coupon dialog checks before opening.
                                Utils.parseGetCartResponse(getActivity(), itemsArray);
                            }
                        } else {
                            ((DashboardActivity) getActivity()).txtCartCount.setVisibility(View.GONE);
                            ((DashboardActivity) getActivity()).txtCartCount.setText("0");
                        }
                    }

                    crossSellProductsDataObject = response.getJSONObject("getCrosssellProducts");
                    // A cart replaced before its refresh came back has no footer to draw the
                    // cross-sells into.
                    if (isAdded())
                        parseCrossSellProductResponse(crossSellProductsDataObject);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both lines run after the catch, so even a malformed reply clears the running flag
            // and closes the progress dialog.
            isTaskRunning = false;
            pd.dismiss();
        }
    }
}
