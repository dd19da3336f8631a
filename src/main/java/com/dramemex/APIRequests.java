/*
 * Builds the JSON request bodies for the app's server calls, with one static method per call. Each
 * method takes plain strings, ints, maps, lists or DTOs and returns a fresh org.json JSONObject or
 * JSONArray. The methods share no state and can be called in any order. makeCommonRequest builds
 * the separate session_id and version object. Nearly every builder wraps its work in a catch that
 * prints the stack trace and returns whatever it had built so far, which is null if the failure
 * came before the result was created. Most builders that take no parameters just return an empty
 * JSONArray.
 */
package com.dramemex;

import com.dramemex.dtos.CMSDTO;
import com.dramemex.dtos.CartItemDTO;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static factory methods and keeps no fields, so every call builds and returns a
 * brand-new JSON value.
 */
public class APIRequests {
    /**
     * Both values are put as given. With org.json, putting a null value removes the key, so a null
     * sessionId gives an object without session_id rather than a field holding null.
     */
    public static JSONObject makeCommonRequest(String sessionId, String version) {
        JSONObject commonJsonObj = null;
        try {
            // The object exists before any put, so a failure in either put still returns a
            // non-null, possibly partial object.
            commonJsonObj = new JSONObject();
            commonJsonObj.put("session_id", sessionId);
            commonJsonObj.put("version", version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return commonJsonObj;
    }

    /**
     * Copies six fields from loginData under the same key names. A key missing from the map yields
     * null, which put drops, so a map holding only email and password produces a two-field body.
     */
    public static JSONObject makeLoginRequest(HashMap<String, String> loginData) {
        JSONObject loginDataJsonObj = null;
        try {
            // Created before the map is read, so a null loginData throws at the first get and the
            // method returns this empty object instead of null.
            loginDataJsonObj = new JSONObject();
            loginDataJsonObj.put("email", loginData.get("email"));
            loginDataJsonObj.put("password", loginData.get("password"));
            loginDataJsonObj.put("account_type", loginData.get("account_type"));
            loginDataJsonObj.put("account_id", loginData.get("account_id"));
            loginDataJsonObj.put("first_name", loginData.get("first_name"));
            loginDataJsonObj.put("last_name", loginData.get("last_name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginDataJsonObj;
    }

    /**
     * Nests the three street lines as an array inside address_detail, next to area and zipcode.
     * The input keys first_name and last_name are sent as firstname and lastname, without the
     * underscore.
     */
    public static JSONObject makeRegistratonRequest(HashMap<String, String> registrationData) {
        JSONObject registerDataJsonObj = null;
        try {
            // The address parts are built before the outer object exists. A failure here, such as
            // a null map, therefore makes the method return null rather than an empty object.
            JSONArray addressJsonArray = new JSONArray();
            addressJsonArray.put(registrationData.get("street1"));
            addressJsonArray.put(registrationData.get("street2"));
            addressJsonArray.put(registrationData.get("street3"));

            JSONObject addressDetail = new JSONObject();
            addressDetail.put("address", addressJsonArray);
            addressDetail.put("area", registrationData.get("area"));
            addressDetail.put("zipcode", registrationData.get("zipcode"));

            // Built only after addressDetail succeeds, so any returned object always carries the
            // nested address_detail.
            registerDataJsonObj = new JSONObject();
            registerDataJsonObj.put("firstname", registrationData.get("first_name"));
            registerDataJsonObj.put("lastname", registrationData.get("last_name"));
            registerDataJsonObj.put("email", registrationData.get("email"));
            registerDataJsonObj.put("password", registrationData.get("password"));
            registerDataJsonObj.put("address_detail", addressDetail);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return registerDataJsonObj;
    }


    /**
     * The body is the empty object {} unless a usable parentId is given, in which case it is
     * {parent_id: parentId}.
     */
    public static JSONObject makeGetCategoryTreeRequest(String parentId) {
        JSONObject getCategoryTreeJsonObj = null;
        try {
            getCategoryTreeJsonObj = new JSONObject();
            // Null and "" are treated alike, so both send {} with no parent_id key.
            if (parentId != null && !parentId.equals("")) {
                getCategoryTreeJsonObj.put("parent_id", parentId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCategoryTreeJsonObj;
    }

    /**
     * Same pattern as the category-tree builder, keyed by category_id. A null or empty categoryId
     * sends {}.
     */
    public static JSONObject makeGetBannersFromCategoryRequest(String categoryId) {
        JSONObject getBannersFromCategoryJsonObj = null;
        try {
            getBannersFromCategoryJsonObj = new JSONObject();
            if (categoryId != null && !categoryId.equals("")) {
                getBannersFromCategoryJsonObj.put("category_id", categoryId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getBannersFromCategoryJsonObj;
    }

    /**
     * Same optional category_id rule as the banner builder: only a non-null, non-empty id is sent.
     */
    public static JSONObject makeGetSimpleOffersRequest(String categoryId) {
        JSONObject getSimpleOffersJsonObj = null;
        try {
            getSimpleOffersJsonObj = new JSONObject();
            if (categoryId != null && !categoryId.equals("")) {
                getSimpleOffersJsonObj.put("category_id", categoryId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getSimpleOffersJsonObj;
    }

    /**
     * The call takes no parameters, so the body is an empty JSONArray.
     */
    public static JSONArray makeGetFeaturedCategoriesRequest() {
        JSONArray getFeaturedCategoriesJsonObj = null;
        try {
            getFeaturedCategoriesJsonObj = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getFeaturedCategoriesJsonObj;
    }

    /**
     * featureType is put without the null/empty check used by the category builders. A null drops
     * the key, but "" is sent as an empty string.
     */
    public static JSONObject makeGetCategoryUsingFeatureTypeRequest(String featureType) {
        JSONObject getCategoryUsingFeatureTypeJsonObj = null;
        try {
            getCategoryUsingFeatureTypeJsonObj = new JSONObject();
            getCategoryUsingFeatureTypeJsonObj.put("feature_type", featureType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCategoryUsingFeatureTypeJsonObj;
    }

    /**
     * Sends product_id alone. A null productId leaves {} because put drops null values.
     */
    public static JSONObject makeGetRelatedProductsRequest(String productId) {
        JSONObject getRelatedProductsJsonObj = null;
        try {
            getRelatedProductsJsonObj = new JSONObject();
            getRelatedProductsJsonObj.put("product_id", productId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getRelatedProductsJsonObj;
    }

    /**
     * The keyword is sent exactly as given, with no trimming or length check.
     */
    public static JSONObject makeSearchSuggestionsRequest(String keyword) {
        JSONObject searchSuggestionsJsonObj = null;
        try {
            searchSuggestionsJsonObj = new JSONObject();
            searchSuggestionsJsonObj.put("keyword", keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchSuggestionsJsonObj;
    }

    /**
     * Combines the product id, the request value and the reviewIds array into one object. Any null
     * argument makes its key disappear.
     */
    public static JSONObject makeGetReviewAndRatingRequest(String productId, String request, JSONArray reviewIds) {
        JSONObject getReviewAndRatingJsonObj = null;
        try {
            getReviewAndRatingJsonObj = new JSONObject();
            getReviewAndRatingJsonObj.put("product_id", productId);
            getReviewAndRatingJsonObj.put("request", request);
            getReviewAndRatingJsonObj.put("review_ids", reviewIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getReviewAndRatingJsonObj;
    }

    /**
     * The two arguments go out under request and product_ids. A null productIds array leaves
     * product_ids out.
     */
    public static JSONObject makeGetWishlistRequest(String request, JSONArray productIds) {
        JSONObject getWishlistJsonObj = null;
        try {
            getWishlistJsonObj = new JSONObject();
            getWishlistJsonObj.put("request", request);
            getWishlistJsonObj.put("product_ids", productIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getWishlistJsonObj;
    }

    /**
     * putOpt adds a key only when the value is non-null, so a null list sends only the other one.
     * For example, add=["12"] with remove=null gives {products:{add:["12"]}}, and both null give
     * {products:{}}.
     */
    public static JSONObject makeManageWishlistRequest(JSONArray addProductsIds, JSONArray removeProductsIds) {
        JSONObject manageWishlistJsonObj = null;
        try {
            JSONObject productsJsonObj = new JSONObject();
            productsJsonObj.putOpt("add", addProductsIds);
            productsJsonObj.putOpt("remove", removeProductsIds);

            // The outer object is created after the inner one, so it always wraps the add/remove
            // object under products.
            manageWishlistJsonObj = new JSONObject();
            manageWishlistJsonObj.put("products", productsJsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manageWishlistJsonObj;
    }

    //No attribute parameters uptil now
    public static JSONArray makeSetCustomerToCartRequest() {
        JSONArray setCustomerToCartJsonObj = null;
        try {
            setCustomerToCartJsonObj = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return setCustomerToCartJsonObj;
    }

    /**
     * Sends only coupon_code. A null code yields {}.
     */
    public static JSONObject makeAddCouponToCartRequest(String couponCode) {
        JSONObject addCouponToCartJsonObj = null;
        try {
            addCouponToCartJsonObj = new JSONObject();
            addCouponToCartJsonObj.put("coupon_code", couponCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addCouponToCartJsonObj;
    }


    //No attribute parameters uptil now
    public static JSONArray makeRemoveCouponFromCartRequest() {
        JSONArray removeCouponFromCartJsonObj = null;
        try {
            removeCouponFromCartJsonObj = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return removeCouponFromCartJsonObj;
    }

    //No attribute parameters uptil now
    public static JSONArray makeGetCartRequest() {

        return new JSONArray();
    }


    /**
     * Reads customer and device fields from a map called loginData. Keys absent from the map are
     * left out of the body.
     */
    public static JSONObject makeSaveDeviceRequest(HashMap<String, String> loginData) {
        JSONObject saveDeviceJsonObj = null;
        try {
            // A null map fails at the first get, after this object exists, so an empty object is
            // returned.
            saveDeviceJsonObj = new JSONObject();
            saveDeviceJsonObj.put("customer_id", loginData.get("customer_id"));
            saveDeviceJsonObj.put("device_type", loginData.get("device_type"));
            saveDeviceJsonObj.put("device_id", loginData.get("device_id"));
            saveDeviceJsonObj.put("token", loginData.get("token"));
            saveDeviceJsonObj.put("message_center", loginData.get("message_center"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saveDeviceJsonObj;
    }

    /**
     * Copies customer_device_id and notification from the map. Both values stay strings, because
     * the map is String to String.
     */
    public static JSONObject makeSetNotificationRequest(HashMap<String, String> data) {
        JSONObject setNotificationJsonObj = null;
        try {
            setNotificationJsonObj = new JSONObject();
            setNotificationJsonObj.put("customer_device_id", data.get("customer_device_id"));
            setNotificationJsonObj.put("notification", data.get("notification"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return setNotificationJsonObj;
    }

    /**
     * newPassword is sent under the key password, alongside current_password.
     */
    public static JSONObject makeChangePasswordRequest(String currentPassword, String newPassword) {
        JSONObject changePasswordJsonObj = null;
        try {
            changePasswordJsonObj = new JSONObject();
            changePasswordJsonObj.put("current_password", currentPassword);
            changePasswordJsonObj.put("password", newPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return changePasswordJsonObj;
    }

    /**
     * Sends just the email. A null email produces {}.
     */
    public static JSONObject makeForgotPasswordRequest(String email) {
        JSONObject forgotPasswordJsonObj = null;
        try {
            forgotPasswordJsonObj = new JSONObject();
            forgotPasswordJsonObj.put("email", email);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return forgotPasswordJsonObj;
    }

    /**
     * The call takes no parameters, so the body is an empty array.
     */
    public static JSONArray makeGetCustomerOrdersRequest() {
        JSONArray getCustomerOrdersJsonObj = null;
        try {
            getCustomerOrdersJsonObj = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCustomerOrdersJsonObj;
    }

    /**
     * Sends the order's increment_id as the given string.
     */
    public static JSONObject makeGetOrderInfoRequest(String incrementId) {
        JSONObject getOrderInfoJsonObj = null;
        try {
            getOrderInfoJsonObj = new JSONObject();
            getOrderInfoJsonObj.put("increment_id", incrementId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getOrderInfoJsonObj;
    }

    //No attribute parameters uptil now
    public static JSONArray makeGetSessionIdRequest() {
        JSONArray getSessionIdJsonObj = null;
        try {
            getSessionIdJsonObj = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getSessionIdJsonObj;
    }

    /**
     * Turns each CMSDTO into a {block_id, store_id} object, in list order. For example, two DTOs
     * give a two-element array of such objects.
     */
    public static JSONArray makeGetCmsBlockRequest(ArrayList<CMSDTO> CMSBlockList) {
        JSONArray getCmsBlockJsonObj = null;
        try {
            // Created before the loop, so a null list fails on size() and this empty array is
            // returned. A null element fails mid-loop, and only the earlier entries are kept.
            getCmsBlockJsonObj = new JSONArray();
            for (int i = 0; i < CMSBlockList.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("block_id", CMSBlockList.get(i).block_id);
                jsonObject.put("store_id", CMSBlockList.get(i).store_id);
                getCmsBlockJsonObj.put(jsonObject);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCmsBlockJsonObj;
    }

    /**
     * Copies the url keys into the array as plain strings, keeping their order and any duplicates.
     * An empty list sends [].
     */
    public static JSONArray makeGetCmsPagesRequest(ArrayList<String> urlKeys) {
        JSONArray getCmsPagesArray = null;
        try {
            getCmsPagesArray = new JSONArray();
            for (int i = 0; i < urlKeys.size(); i++) {
                getCmsPagesArray.put(urlKeys.get(i));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCmsPagesArray;
    }

    /**
     * Sends category and feature type along with paging and filter values. request goes out as a
     * string, while process_filters and send_ids_from are sent as numbers.
     */
    public static JSONObject makeGetProductsUsingFeatureTypeRequest(JSONObject filter,
                                                                    JSONArray productIds, String offer,
                                                                    String categoryId, String featureType,
                                                                    int request, int processFilter,
                                                                    int sendIdFrom) {
        // When processFilter is 1, request is replaced by 1 whatever was passed. For example,
        // request=4 with processFilter=1 goes out as "1". Any other processFilter value keeps
        // request unchanged.
        if (processFilter == 1)
            request = 1;
        JSONObject getProductsUsingFeatureTypeJsonObj = null;
        try {

            getProductsUsingFeatureTypeJsonObj = new JSONObject();
            getProductsUsingFeatureTypeJsonObj.put("category_id", categoryId);
            getProductsUsingFeatureTypeJsonObj.put("feature_type", featureType);
            // Concatenating with "" turns the int into text, so 2 is sent as "2", not 2.
            getProductsUsingFeatureTypeJsonObj.put("request", "" + request);
            getProductsUsingFeatureTypeJsonObj.put("product_ids", productIds);
            getProductsUsingFeatureTypeJsonObj.put("filters", filter);
            getProductsUsingFeatureTypeJsonObj.put("product_ids", productIds);
            getProductsUsingFeatureTypeJsonObj.put("filters", filter);
            getProductsUsingFeatureTypeJsonObj.put("process_filters", processFilter);
            getProductsUsingFeatureTypeJsonObj.put("send_ids_from", sendIdFrom);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return getProductsUsingFeatureTypeJsonObj;
    }

    /**
     * request, sortBy and direction already arrive as strings and are sent as they are. The
     * product ids come as an ArrayList and are copied into a new JSONArray.
     */
    public static JSONObject makeGetProductsRequest(JSONObject filterJsonObject,
                                                    ArrayList<String> productIds,
                                                    String sortBy, String request, String direction) {
        JSONObject getProductsJsonObj = null;
        try {

            // Created before the loop. A null productIds list fails on size() and the method
            // returns this object still empty, because the puts come after the loop.
            getProductsJsonObj = new JSONObject();
            JSONArray productIdsArray = new JSONArray();
            // Copies each id in order, so an empty list sends product_ids: [].
            for (int i = 0; i < productIds.size(); i++) {
                productIdsArray.put(productIds.get(i));
            }
            getProductsJsonObj.put("request", request);
            getProductsJsonObj.put("sort_by", sortBy);
            getProductsJsonObj.put("direction", direction);
            getProductsJsonObj.put("product_ids", productIdsArray);
            getProductsJsonObj.put("filters", filterJsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return getProductsJsonObj;
    }

    /**
     * Asks about a single product by wrapping productId in a one-element product_ids array.
     */
    public static JSONObject makeProductInfoRequest(JSONObject filter, String productId) {
        JSONObject productInfoJsonObj = null;
        try {
            productInfoJsonObj = new JSONObject();
            JSONArray product_ids = new JSONArray();
            product_ids.put(productId);
            productInfoJsonObj.put("product_ids", product_ids);
            // filters is always the empty string here, not a JSON object.
            productInfoJsonObj.put("filters", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productInfoJsonObj;
    }

    /**
     * The brandId argument is sent under brand_id, and request goes out as a string.
     */
    public static JSONObject makeGetProductsByBrandRequest(JSONObject filter,
                                                           JSONArray productIds,
                                                           String brandId, String sortBy,
                                                           int request, String direction) {
        JSONObject getProductsByBrandJsonObj = null;
        try {
            // No process-filters flag exists here, so request is never overridden, unlike the
            // category, search and offer builders.
            getProductsByBrandJsonObj = new JSONObject();
            getProductsByBrandJsonObj.put("brand_id", brandId);
            getProductsByBrandJsonObj.put("request", "" + request);
            getProductsByBrandJsonObj.put("sort_by", sortBy);
            getProductsByBrandJsonObj.put("direction", direction);
            // productIds and filter are nested as given. A null value for either drops its key.
            getProductsByBrandJsonObj.put("product_ids", productIds);
            getProductsByBrandJsonObj.put("filters", filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getProductsByBrandJsonObj;
    }

    /**
     * Has the same shape as the feature-type builder, but is keyed by category_id and also carries
     * sort_by and direction.
     */
    public static JSONObject makeGetProductsByCategoryRequest(JSONObject filter,
                                                              JSONArray productIds,
                                                              String categoryId, String sortBy, int request, String direction, int processFilters
            , int sendIdFrom) {
        // processFilters equal to 1 forces request to 1. For example, request=3 with
        // processFilters=1 is sent as "1", and with processFilters=0 it is sent as "3".
        if (processFilters == 1)
            request = 1;
        JSONObject getProductsByCategoryJsonObj = null;
        try {
            getProductsByCategoryJsonObj = new JSONObject();
            getProductsByCategoryJsonObj.put("category_id", categoryId);
            // Stringified the same way as in the brand builder, so 5 goes out as "5".
            getProductsByCategoryJsonObj.put("request", "" + request);
            getProductsByCategoryJsonObj.put("sort_by", sortBy);
            getProductsByCategoryJsonObj.put("process_filters", processFilters);
            getProductsByCategoryJsonObj.put("direction", direction);
            getProductsByCategoryJsonObj.put("product_ids", productIds);
            getProductsByCategoryJsonObj.put("filters", filter);
            getProductsByCategoryJsonObj.put("send_ids_from", sendIdFrom);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getProductsByCategoryJsonObj;
    }

    /**
     * Searches by keyword and applies the same processFilters override, so processFilters=1 always
     * sends request 1.
     */
    public static JSONObject makeGetProductsBySearchRequest(JSONObject filter,
                                                            JSONArray productIds,
                                                            String sortBy, int request, String direction, String keyword, int processFilters,
                                                            int sendIdFrom) {
        if (processFilters == 1)
            request = 1;
        JSONObject getProductsBySearchJsonObj = null;
        try {

            getProductsBySearchJsonObj = new JSONObject();
            getProductsBySearchJsonObj.put("keyword", keyword);
            // Here request is put as a JSON number, not a string as in the category and brand
            // builders. For example, 2 is sent as 2.
            getProductsBySearchJsonObj.put("request", request);
            getProductsBySearchJsonObj.put("sort_by", sortBy);
            getProductsBySearchJsonObj.put("direction", direction);
            getProductsBySearchJsonObj.put("product_ids", productIds);
            getProductsBySearchJsonObj.put("filters", filter);
            getProductsBySearchJsonObj.put("process_filters", processFilters);
            getProductsBySearchJsonObj.put("send_ids_from", sendIdFrom);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return getProductsBySearchJsonObj;
    }

    /**
     * Carries both rule_id and category_id, so an offer's products can also be narrowed to a
     * category. Either id is dropped if it is null.
     */
    public static JSONObject makeGetProductFromOfferRequest(JSONObject filter, JSONArray productIds,
                                                            String ruleId, String sortBy,
                                                            int request, String direction,
                                                            String categoryId, int processFilter,
                                                            int sendIdFrom) {

        // The same override as the other listing builders: processFilter=1 sends request 1
        // whatever value was passed.
        if (processFilter == 1)
            request = 1;
        JSONObject getProductFromOfferJsonObj = null;
        try {
            getProductFromOfferJsonObj = new JSONObject();
            getProductFromOfferJsonObj.put("rule_id", ruleId);
            getProductFromOfferJsonObj.put("category_id", categoryId);
            // Sent as a JSON number, like the search builder.
            getProductFromOfferJsonObj.put("request", request);
            getProductFromOfferJsonObj.put("sort_by", sortBy);
            getProductFromOfferJsonObj.put("direction", direction);
            getProductFromOfferJsonObj.put("product_ids", productIds);
            getProductFromOfferJsonObj.put("filters", filter);
            getProductFromOfferJsonObj.put("process_filters", processFilter);
            getProductFromOfferJsonObj.put("send_ids_from", sendIdFrom);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getProductFromOfferJsonObj;
    }

    /**
     * The products array is embedded as given, under products. A null array yields {}.
     */
    public static JSONObject makeAddProductToCartRequest(JSONArray products) {
        JSONObject addProductToCartJsonObj = null;
        try {
            addProductToCartJsonObj = new JSONObject();
            addProductToCartJsonObj.put("products", products);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addProductToCartJsonObj;
    }

    /**
     * Wraps one cart item as a one-element products array holding product_id, qty and
     * item_serialized_string.
     */
    public static JSONObject makeUpdateProductsFromCartRequest(CartItemDTO cartItemDTO) {
        JSONObject updateProductsFromCartJsonObj = null;
        try {
            // Exists before the DTO is read. A null cartItemDTO fails at the first field access
            // and returns {} without a products key.
            updateProductsFromCartJsonObj = new JSONObject();
            JSONArray productsArray = new JSONArray();
            JSONObject productDataJsonObject = new JSONObject();
            productDataJsonObject.put("product_id", cartItemDTO.product_id);
            productDataJsonObject.put("qty", cartItemDTO.qty);
            productDataJsonObject.put("item_serialized_string", cartItemDTO.item_serialized_string);
            productsArray.put(productDataJsonObject);
            updateProductsFromCartJsonObj.put("products", productsArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateProductsFromCartJsonObj;
    }


    /**
     * Builds a body with exactly the same shape and fields as the update builder for the same
     * item, including qty.
     */
    public static JSONObject makeRemoveProductsFromCartRequest(CartItemDTO cartItemDTO) {
        JSONObject removeProductsFromCartJsonObj = null;
        try {
            // A null cartItemDTO returns this object empty, as in the update builder, because
            // products is put only after the item object is filled.
            removeProductsFromCartJsonObj = new JSONObject();
            JSONArray productsArray = new JSONArray();
            JSONObject productDataJsonObject = new JSONObject();
            productDataJsonObject.put("product_id", cartItemDTO.product_id);
            productDataJsonObject.put("qty", cartItemDTO.qty);
            productDataJsonObject.put("item_serialized_string", cartItemDTO.item_serialized_string);
            productsArray.put(productDataJsonObject);
            removeProductsFromCartJsonObj.put("products", productsArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return removeProductsFromCartJsonObj;
    }

    /**
     * The call takes no parameters, so the body is an empty array.
     */
    public static JSONArray makeResetCartRequest() {
        JSONArray resetCartJsonObj = null;
        try {
            resetCartJsonObj = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resetCartJsonObj;
    }

    /**
     * Sends only first_name, last_name and mobile_number from the map. Any other keys in dataMap
     * are ignored, and missing ones are dropped.
     */
    public static JSONObject makeUpdateCustomerRequest(HashMap<String, String> dataMap) {
        JSONObject updateCustomerObj = null;
        try {
            updateCustomerObj = new JSONObject();
            updateCustomerObj.put("first_name", dataMap.get("first_name"));
            updateCustomerObj.put("last_name", dataMap.get("last_name"));
            updateCustomerObj.put("mobile_number", dataMap.get("mobile_number"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateCustomerObj;
    }

    /**
     * Sends product_id alone, in the same form as the related-products builder.
     */
    public static JSONObject makeGetUpsellProductsRequest(String productId) {
        JSONObject getUpSellProductsObj = null;

        try {
            getUpSellProductsObj = new JSONObject();
            getUpSellProductsObj.put("product_id", productId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getUpSellProductsObj;
    }

    /**
     * The call takes no parameters, so the body is an empty array.
     */
    public static JSONArray makeGetCrosssellProductsRequest() {
        JSONArray getCrossSellProductsArray = null;

        try {
            getCrossSellProductsArray = new JSONArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCrossSellProductsArray;
    }

    /**
     * The call takes no parameters, so the body is an empty array.
     */
    public static JSONArray makeGetDownloadableOrdersRequest() {
        JSONArray getDownloadableOrdersArray = null;
        try {
            getDownloadableOrdersArray = new JSONArray();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return getDownloadableOrdersArray;
    }

    /**
     * Takes no parameters but, unlike the empty-array builders, sends an object whose address_ids
     * holds an empty array.
     */
    public static JSONObject makeGetCustomerAddressRequest() {
        JSONObject getCustomerAddressObject = null;
        try {
            getCustomerAddressObject = new JSONObject();
            getCustomerAddressObject.put("address_ids", new JSONArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCustomerAddressObject;

    }

    /**
     * The call takes no parameters, so the body is an empty array.
     */
    public static JSONArray makeGetRatingsRequest() {
        JSONArray getRatingsArray = null;
        try {
            getRatingsArray = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getRatingsArray;
    }

    /**
     * The rating object is sent under ratings and description under detail. The other arguments
     * keep their own names as keys.
     */
    public static JSONObject makeAddReviewAndRatingRequest(String productId, JSONObject rating, String nickname,
                                                           String title, String description) {
        JSONObject addReviewAndRatingObject = null;
        try {
            addReviewAndRatingObject = new JSONObject();
            addReviewAndRatingObject.put("product_id", productId);
            addReviewAndRatingObject.put("ratings", rating);
            addReviewAndRatingObject.put("nickname", nickname);
            addReviewAndRatingObject.put("title", title);
            addReviewAndRatingObject.put("detail", description);

        } catch (Exception e) {
            e.printStackTrace();
        }


        return addReviewAndRatingObject;
    }


    /**
     * The call takes no parameters, so the body is an empty array.
     */
    public static JSONArray makeGetCountriesRequest() {
        JSONArray getCountriesArray = null;
        try {
            getCountriesArray = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getCountriesArray;
    }


    /**
     * Created outside the try, so this builder never returns null. Null add or remove arguments
     * are skipped explicitly: (null, ["5"]) gives {remove:["5"]}, and (null, null) gives {}.
     */
    public static JSONObject makeManageCustomerAddress(JSONObject addObject, JSONArray removeObject) {
        JSONObject manageCustomerAddressObject = new JSONObject();

        try {
            if (addObject != null) {
                manageCustomerAddressObject.put("add", addObject);
            }
            if (removeObject != null) {
                manageCustomerAddressObject.put("remove", removeObject);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return manageCustomerAddressObject;
    }

}
