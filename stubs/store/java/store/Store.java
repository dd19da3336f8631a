/*
 * Stands in for the online store's JSON API: the state of the store stand-in (the catalogue loaded
 * from its data file with the reviews written since, the sessions and their carts, the customers with
 * their wishlists, addresses and orders) and the methods it answers at /api/json/.
 * Every answer is computed from that state and the request (spec/store-api.md).
 */
package store;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class Store {

	/** One method key: gets the session and the value under its key (object, array or null) and returns the envelope. */
	private interface Method {
		Map<String, Object> call(Session session, JsonElement request);
	}

	/** A guest (or, later, customer) session and its quote. */
	static final class Session {
		final String id;
		final List<CartLine> cart = new ArrayList<>();
		/** The applied coupon code, or null. */
		String couponCode;
		/** The logged-in customer, or null for a guest. */
		Customer customer;
		/** The increment id of the last order placed from this session, or null. */
		String lastOrderId;

		Session(String id) {
			this.id = id;
		}
	}

	/**
	 * One cart line: the catalogue (parent) product, qty, unit price as added, and the selection
	 * maps (super_attribute_selected, custom_options_selected, ...) that the line echoes as sent.
	 */
	static final class CartLine {
		String itemId, productId;
		int qty;
		/** Unit price as added, before tier prices. */
		BigDecimal unitPrice;
		final Map<String, Object> selection = new LinkedHashMap<>();
		/** The chosen downloadable link ids. */
		final List<String> links = new ArrayList<>();
		/** Stock used by one unit of the line: product id (the simple, child or bundle selection) -> qty. */
		final Map<String, Integer> stock = new LinkedHashMap<>();
	}

	/** A customer account: its session (made at its first login), wishlist, addresses and orders. */
	static final class Customer {
		final String id;
		String email, password, firstname, lastname, mobile = "", googleId = "";
		Session session;
		final List<String> wishlist = new ArrayList<>();
		final List<Address> addresses = new ArrayList<>();
		final List<Order> orders = new ArrayList<>();

		Customer(String id) {
			this.id = id;
		}
	}

	static final class Address {
		String id, firstname, lastname, street, city, postcode, telephone, countryId, regionId, region;
		boolean defaultBilling, defaultShipping;

		/** Sets the fields every address has; this address. */
		Address set(String firstname, String lastname, String street, String city, String postcode, String telephone,
				String countryId, String regionId, String region) {
			this.firstname = firstname;
			this.lastname = lastname;
			this.street = street;
			this.city = city;
			this.postcode = postcode;
			this.telephone = telephone;
			this.countryId = countryId;
			this.regionId = regionId;
			this.region = region;
			return this;
		}
	}

	/**
	 * A placed order: the cart lines as they were, the amounts the cart's totals gave, the addresses
	 * (shipping null when nothing ships) and one download per downloadable link bought.
	 */
	static final class Order {
		String orderId, incrementId, createdAt, status, paymentMethod, couponCode;
		Address billing, shipping;
		final List<CartLine> lines = new ArrayList<>();
		BigDecimal subtotal, discount, shippingAmount, tax, grandTotal;
		final List<Download> downloads = new ArrayList<>();
	}

	/** A purchased link; downloads 0 means unlimited. */
	static final class Download {
		String token, title, productName;
		int downloads;
	}

	private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	/** Product lists: products per page, ids per send_ids_from batch (the app needs >= 16), sort keys and labels. */
	private static final int PAGE = 10, ID_BATCH = 20;
	/** Reviews per page of getReviewAndRating. */
	private static final int REVIEW_PAGE = 10;
	private static final Map<String, Object> SORTS = map("position", "Position", "name", "Name", "price", "Price");
	private static final Map<String, Object> PAYMENTS = map("checkmo", "Check / Money order", "cashondelivery", "Cash On Delivery");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final String LOGIN_FIRST = "Please log in first.";

	private final Catalogue cat;
	private final String base;
	private final Catalogue.Category defaultCategory;
	private final Map<String, Catalogue.Category> categories = new LinkedHashMap<>();
	private final Map<String, Catalogue.Product> products = new LinkedHashMap<>();
	private final Map<String, Integer> positions = new HashMap<>();
	private final Map<String, Catalogue.Brand> brands = new LinkedHashMap<>();
	private final Map<String, Catalogue.Attribute> attributes = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Customer> customers = new LinkedHashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private int addressCount, lastItemId;
	private final Map<String, Method> methods = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	/** base: the store's own address with a trailing slash, e.g. http://127.0.0.1:8089/ */
	Store(Catalogue cat, String base) {
		this.cat = cat;
		this.base = base;
		index(cat.category_tree, null, 0, 1);
		defaultCategory = cat.category_tree.children.get(0);
		for (Catalogue.Product p : cat.products) {
			products.put(p.product_id, p);
			positions.put(p.product_id, positions.size() + 1);
		}
		for (Catalogue.Brand b : cat.brands) {
			brands.put(b.brand_id, b);
		}
		for (Catalogue.Attribute a : cat.attributes) {
			attributes.put(a.attribute_id, a);
		}
		methods.put("getSessionId", this::getSessionId);
		methods.put("getConfigData", this::getConfigData);
		methods.put("getCountries", this::getCountries);
		methods.put("getFeaturedCategories", this::getFeaturedCategories);
		methods.put("getCategoryUsingFeatureType", this::getCategoryUsingFeatureType);
		methods.put("getBrands", this::getBrands);
		methods.put("getProducts", this::getProducts);
		methods.put("getCart", this::getCart);
		methods.put("getCategoryTree", this::getCategoryTree);
		methods.put("getBannersFromCategory", this::getBannersFromCategory);
		methods.put("getSimpleOffers", this::getSimpleOffers);
		methods.put("getProductsUsingFeatureType", this::getProductsUsingFeatureType);
		methods.put("getProductsByCategory", this::getProductsByCategory);
		methods.put("getProductFromOffer", this::getProductFromOffer);
		methods.put("getProductsBySearch", this::getProductsBySearch);
		methods.put("getProductsByBrand", this::getProductsByBrand);
		methods.put("searchSuggestions", this::searchSuggestions);
		methods.put("getBrandInfo", this::getBrandInfo);
		methods.put("login", this::login);
		methods.put("register", this::register);
		methods.put("forgotPassword", this::forgotPassword);
		methods.put("updateCustomer", this::updateCustomer);
		methods.put("getCustomerAddress", this::getCustomerAddress);
		methods.put("manageCustomerAddress", this::manageCustomerAddress);
		methods.put("getStateByCountrycode", this::getStateByCountrycode);
		methods.put("getCustomerOrders", this::getCustomerOrders);
		methods.put("getOrderInfo", this::getOrderInfo);
		methods.put("getDownloadableOrders", this::getDownloadableOrders);
		methods.put("getWishlist", this::getWishlist);
		methods.put("manageWishlist", this::manageWishlist);
		methods.put("getCmsPages", this::getCmsPages);
		methods.put("getRelatedProducts", this::getRelatedProducts);
		methods.put("getUpsellProducts", this::getUpsellProducts);
		methods.put("getReviewAndRating", this::getReviewAndRating);
		methods.put("getRatings", this::getRatings);
		methods.put("addReviewAndRating", this::addReviewAndRating);
		methods.put("addProductToCart", this::addProductToCart);
		methods.put("updateProductsFromCart", this::updateProductsFromCart);
		methods.put("removeProductsFromCart", this::removeProductsFromCart);
		methods.put("addCouponToCart", this::addCouponToCart);
		methods.put("removeCouponFromCart", this::removeCouponFromCart);
		methods.put("getCrosssellProducts", this::getCrosssellProducts);
		for (Catalogue.Customer c : cat.customers) {
			known(c);
		}
	}

	private void index(Catalogue.Category c, Catalogue.Category parent, int level, int position) {
		c.parent = parent;
		c.level = level;
		c.position = position;
		categories.put(c.category_id, c);
		for (int i = 0; i < c.children.size(); i++) {
			index(c.children.get(i), c, level + 1, i + 1);
		}
	}

	/** Answers every method key of the body (all but "common") under the same key, in body order. */
	synchronized Map<String, Object> answer(JsonObject body) {
		Session session = session(text(body.get("common"), "session_id"));
		Map<String, Object> reply = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> e : body.entrySet()) {
			if (e.getKey().equals("common")) {
				continue;
			}
			Method method = methods.get(e.getKey());
			reply.put(e.getKey(), method == null ? failure("Unknown method") : method.call(session, e.getValue()));
		}
		return reply;
	}

	/** The session of that id; an id the store has not seen (or "") gets an empty one. */
	private Session session(String id) {
		return sessions.computeIfAbsent(id, Session::new);
	}

	// ---- methods --------------------------------------------------------------------------

	private Map<String, Object> getSessionId(Session session, JsonElement request) {
		Session created = session(newSessionId());
		return success(map("session_id", created.id));
	}

	private String newSessionId() {
		String id;
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 26; i++) {
				sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
			}
			id = sb.toString();
		} while (sessions.containsKey(id));
		return id;
	}

	private Map<String, Object> getConfigData(Session session, JsonElement request) {
		Catalogue.Config c = cat.config;
		return success(map(
				"logo_url", url(c.logo),
				"phone_number", c.phone_number,
				"google_analytics_account", c.google_analytics_account,
				"currency_symbol", c.currency_symbol,
				"catgory_banner", webBanner(c.catgory_banner),
				"product_detail_banner", webBanner(c.product_detail_banner),
				"cart_banner", webBanner(c.cart_banner),
				"cart_footer_banner", webBanner(c.cart_footer_banner)));
	}

	private Map<String, Object> getCountries(Session session, JsonElement request) {
		List<Object> data = new ArrayList<>();
		for (Catalogue.Country c : cat.countries) {
			data.add(map("country_id", c.country_id, "name", c.name, "is_default", c.is_default));
		}
		return success(data);
	}

	/** The active top-level (level 2) categories, in tree order. */
	private Map<String, Object> getFeaturedCategories(Session session, JsonElement request) {
		List<Object> data = new ArrayList<>();
		for (Catalogue.Category c : activeChildren(defaultCategory)) {
			Map<String, Object> m = category(c);
			m.put("children_count", String.valueOf(activeChildren(c).size()));
			data.add(m);
		}
		return success(data);
	}

	/** The active top-level categories holding (in them or below) a listed product of that feature type. */
	private Map<String, Object> getCategoryUsingFeatureType(Session session, JsonElement request) {
		String featureType = text(request, "feature_type");
		List<Object> data = new ArrayList<>();
		for (Catalogue.Category c : activeChildren(defaultCategory)) {
			for (Catalogue.Product p : products.values()) {
				if (p.visible && p.features.contains(featureType) && inCategory(p, c)) {
					data.add(category(c));
					break;
				}
			}
		}
		return success(data);
	}

	/** A top-level category as the home screen lists it. */
	private Map<String, Object> category(Catalogue.Category c) {
		return map("category_id", c.category_id, "title", c.name, "thumbnail_url", url(c.image), "image_url", url(c.image));
	}

	/** brand_ids [] means all brands; is_featured true keeps the featured ones. Sorted by name. */
	private Map<String, Object> getBrands(Session session, JsonElement request) {
		List<String> ids = texts(request, "brand_ids");
		boolean featured = flag(request, "is_featured");
		List<Catalogue.Brand> list = new ArrayList<>();
		for (Catalogue.Brand b : brands.values()) {
			if ((ids.isEmpty() || ids.contains(b.brand_id)) && (!featured || b.is_featured)) {
				list.add(b);
			}
		}
		list.sort(Comparator.comparing((Catalogue.Brand b) -> b.name, String.CASE_INSENSITIVE_ORDER));
		List<Object> data = new ArrayList<>();
		for (Catalogue.Brand b : list) {
			data.add(brand(b));
		}
		return success(data);
	}

	private Map<String, Object> brand(Catalogue.Brand b) {
		return map("brand_id", b.brand_id, "name", b.name, "thumbnail_url", url(b.image), "description", b.description);
	}

	/** The products of the given ids, in that order (unknown ids left out); sort and paging ignored. */
	private Map<String, Object> getProducts(Session session, JsonElement request) {
		List<Object> list = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		for (String id : texts(request, "product_ids")) {
			Catalogue.Product p = products.get(id);
			if (p != null) {
				list.add(product(p));
				ids.add(id);
			}
		}
		return success(map("products", list, "product_ids", ids, "product_count", String.valueOf(ids.size())));
	}

	private Map<String, Object> getCart(Session session, JsonElement request) {
		return success(cart(session));
	}

	// ---- catalogue methods ----------------------------------------------------------------

	/** Root (level 0), default category (1), the level-2 tops and below, in display order. */
	private Map<String, Object> getCategoryTree(Session session, JsonElement request) {
		return success(categoryNode(cat.category_tree));
	}

	/** The banners shown on that category's page; without category_id the home banners. */
	private Map<String, Object> getBannersFromCategory(Session session, JsonElement request) {
		String categoryId = text(request, "category_id");
		List<Object> data = new ArrayList<>();
		for (Catalogue.Banner b : cat.banners) {
			if (b.shown_on.equals(categoryId)) {
				data.add(map("category_id", b.category_id, "banner_url", url(b.image), "title", b.title));
			}
		}
		return success(data);
	}

	/** The rules that apply to a listed product in that category (or below); without category_id, in the store. */
	private Map<String, Object> getSimpleOffers(Session session, JsonElement request) {
		String categoryId = text(request, "category_id");
		List<Object> data = new ArrayList<>();
		for (Catalogue.OfferRule r : cat.offer_rules) {
			if (!listed(p -> inScope(p, categoryId) && rules(p).contains(r)).isEmpty()) {
				data.add(map("rule_id", r.rule_id, "title", r.title));
			}
		}
		return success(data);
	}

	/** Listed products of that feature type, in that category (or below) when category_id is given; fixed order. */
	private Map<String, Object> getProductsUsingFeatureType(Session session, JsonElement request) {
		String featureType = text(request, "feature_type"), categoryId = text(request, "category_id");
		return productList(request, listed(p -> p.features.contains(featureType) && inScope(p, categoryId)), false);
	}

	private Map<String, Object> getProductsByCategory(Session session, JsonElement request) {
		Catalogue.Category c = categories.get(text(request, "category_id"));
		return productList(request, listed(p -> inCategory(p, c)), true);
	}

	/** rule_id "" means every offer rule; category_id (absent from the offer list) narrows to a category. */
	private Map<String, Object> getProductFromOffer(Session session, JsonElement request) {
		String ruleId = text(request, "rule_id"), categoryId = text(request, "category_id");
		return productList(request, listed(p -> inScope(p, categoryId) && hasRule(p, ruleId)), true);
	}

	private Map<String, Object> getProductsBySearch(Session session, JsonElement request) {
		return productList(request, searched(text(request, "keyword")), true);
	}

	private Map<String, Object> getProductsByBrand(Session session, JsonElement request) {
		String brandId = text(request, "brand_id");
		return productList(request, listed(p -> p.brand_id.equals(brandId)), true);
	}

	/**
	 * Terms containing the keyword (case-insensitive): names of listed products, brands and active
	 * categories (level 2 and below), A-Z; terms without search results are left out.
	 */
	private Map<String, Object> searchSuggestions(Session session, JsonElement request) {
		String keyword = text(request, "keyword");
		String k = keyword.trim().toLowerCase(Locale.ROOT);
		Set<String> terms = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (Catalogue.Product p : listed(p -> true)) {
			terms.add(p.name);
		}
		for (Catalogue.Brand b : brands.values()) {
			terms.add(b.name);
		}
		for (Catalogue.Category c : categories.values()) {
			if (c.level >= 2 && c.is_active) {
				terms.add(c.name);
			}
		}
		List<Object> list = new ArrayList<>();
		for (String term : terms) {
			int results = k.isEmpty() || !term.toLowerCase(Locale.ROOT).contains(k) ? 0 : searched(term).size();
			if (results > 0) {
				list.add(map("query_text", term));
			}
		}
		return success(map("keyword", keyword, "search_terms", list));
	}

	/** The brands of brand_ids, each with its listed products in catalogue order. */
	private Map<String, Object> getBrandInfo(Session session, JsonElement request) {
		List<Object> data = new ArrayList<>();
		for (String id : texts(request, "brand_ids")) {
			Catalogue.Brand b = brands.get(id);
			if (b != null) {
				List<Object> list = new ArrayList<>();
				for (Catalogue.Product p : listed(p -> p.brand_id.equals(b.brand_id))) {
					list.add(product(p));
				}
				Map<String, Object> m = brand(b);
				m.put("products", list);
				data.add(m);
			}
		}
		return data.isEmpty() ? failure("Brand not found") : success(data);
	}

	// ---- product page methods -------------------------------------------------------------

	/** The product's listed related products, in the order the product names them. */
	private Map<String, Object> getRelatedProducts(Session session, JsonElement request) {
		Catalogue.Product p = products.get(text(request, "product_id"));
		return p == null ? failure("Product not found") : success(map("products", linked(p.related)));
	}

	/** The product's listed up-sells, with the store's currency symbol. */
	private Map<String, Object> getUpsellProducts(Session session, JsonElement request) {
		Catalogue.Product p = products.get(text(request, "product_id"));
		return p == null ? failure("Product not found")
				: success(map("currency_symbol", cat.config.currency_symbol, "products", linked(p.upsells)));
	}

	private List<Object> linked(List<String> ids) {
		List<Object> list = new ArrayList<>();
		for (String id : ids) {
			Catalogue.Product p = products.get(id);
			if (p != null && p.visible) {
				list.add(product(p));
			}
		}
		return list;
	}

	/**
	 * The product's approved reviews, newest first, page request (REVIEW_PAGE a page), and its
	 * rating: the mean of all stars as a percentage, the approved review count and, per criterion
	 * that has votes, its mean as a percentage (avg_star, in criteria order).
	 */
	private Map<String, Object> getReviewAndRating(Session session, JsonElement request) {
		Catalogue.Product p = products.get(text(request, "product_id"));
		if (p == null) {
			return failure("Product not found");
		}
		List<Catalogue.Review> approved = new ArrayList<>();
		for (Catalogue.Review r : cat.reviews) {
			if (r.product_id.equals(p.product_id) && r.status.equals("approved")) {
				approved.add(r);
			}
		}
		approved.sort(Comparator.comparing((Catalogue.Review r) -> r.created_at).reversed());
		Map<String, Object> avgStar = new LinkedHashMap<>();
		for (Catalogue.RatingCriterion c : cat.rating_criteria) {
			int stars = 0, votes = 0;
			for (Catalogue.Review r : approved) {
				if (r.ratings.containsKey(c.rating_id)) {
					stars += r.ratings.get(c.rating_id);
					votes++;
				}
			}
			if (votes > 0) {
				avgStar.put(c.label, String.valueOf(Math.round(stars * 20f / votes)));
			}
		}
		int page = Math.max(1, number(text(request, "request"), 1));
		List<Object> reviews = new ArrayList<>();
		for (Catalogue.Review r : approved.subList(Math.min((page - 1) * REVIEW_PAGE, approved.size()),
				Math.min(page * REVIEW_PAGE, approved.size()))) {
			int stars = 0;
			for (int s : r.ratings.values()) {
				stars += s;
			}
			reviews.add(map(
					"review_id", r.review_id,
					"name", r.nickname,
					"title", r.title,
					"review", r.detail,
					"created_date", r.created_at,
					"summary_rating", String.valueOf(r.ratings.isEmpty() ? 0 : Math.round(stars * 20f / r.ratings.size()))));
		}
		int[] rating = rating(p);
		return success(map(
				"rating", map(
						"ratings", map("rating", String.valueOf(rating[0]), "review_count", String.valueOf(rating[1])),
						"avg_star", avgStar),
				"reviews", reviews));
	}

	/** The rating criteria, each with its option ids for 1 to 5 stars. */
	private Map<String, Object> getRatings(Session session, JsonElement request) {
		List<Object> data = new ArrayList<>();
		for (Catalogue.RatingCriterion c : cat.rating_criteria) {
			data.add(map("rating_id", c.rating_id, "label", c.label, "options", c.options));
		}
		return success(data);
	}

	/**
	 * Stores a pending review (shown once approved): nickname, title and detail must be given and
	 * every criterion rated with one of its options.
	 */
	private Map<String, Object> addReviewAndRating(Session session, JsonElement request) {
		Catalogue.Product p = products.get(text(request, "product_id"));
		if (p == null || !p.visible) {
			return failure("Product not found");
		}
		String nickname = text(request, "nickname").trim(), title = text(request, "title").trim(), detail = text(request, "detail").trim();
		if (nickname.isEmpty() || title.isEmpty() || detail.isEmpty()) {
			return failure("Please enter a nickname, a summary and a review.");
		}
		JsonElement given = request.getAsJsonObject().get("ratings");
		Catalogue.Review review = new Catalogue.Review();
		for (Catalogue.RatingCriterion c : cat.rating_criteria) {
			int stars = c.options.indexOf(text(given, c.rating_id)) + 1;
			if (stars == 0) {
				return failure("Please rate " + c.label + ".");
			}
			review.ratings.put(c.rating_id, stars);
		}
		review.review_id = String.valueOf(cat.reviews.size() + 1);
		review.product_id = p.product_id;
		review.status = "pending";
		review.nickname = nickname;
		review.title = title;
		review.detail = detail;
		review.created_at = now();
		cat.reviews.add(review);
		return success(map("review_id", review.review_id));
	}

	// ---- cart methods ---------------------------------------------------------------------

	/** Adds each of products[] (spec/store-api.md §4.2) in turn; the same product and selection adds to its line. */
	private Map<String, Object> addProductToCart(Session session, JsonElement request) {
		for (JsonElement e : array(request, "products")) {
			CartLine line = new CartLine();
			String error = selectLine(line, e);
			CartLine same = sameLine(session, line);
			if (error == null) {
				error = stockError(session, same == null ? line : same, line.qty + (same == null ? 0 : same.qty));
			}
			if (error != null) {
				return failure(error);
			}
			if (same == null) {
				line.itemId = String.valueOf(++lastItemId);
				session.cart.add(line);
			} else {
				same.qty += line.qty;
			}
		}
		return success(map("cart", cart(session)));
	}

	/** Sets the qty of each line (by item_serialized_string, else product_id); a qty above stock shows in the line's messages. */
	private Map<String, Object> updateProductsFromCart(Session session, JsonElement request) {
		Map<CartLine, Integer> changes = new LinkedHashMap<>();
		for (JsonElement e : array(request, "products")) {
			CartLine line = findLine(session, e);
			int qty = quantity(text(e, "qty"));
			if (line == null) {
				return failure("The cart item was not found.");
			}
			if (qty < 1) {
				return failure("Please specify the quantity of product(s).");
			}
			changes.put(line, qty);
		}
		for (Map.Entry<CartLine, Integer> c : changes.entrySet()) {
			c.getKey().qty = c.getValue();
		}
		return success(map("cart", cart(session)));
	}

	/** Removes each line (by item_serialized_string, else product_id); products [] empties the cart. */
	private Map<String, Object> removeProductsFromCart(Session session, JsonElement request) {
		List<JsonElement> list = array(request, "products");
		if (list.isEmpty()) {
			session.cart.clear();
		}
		for (JsonElement e : list) {
			CartLine line = findLine(session, e);
			if (line == null) {
				return failure("The cart item was not found.");
			}
			session.cart.remove(line);
		}
		return success(map("cart", cart(session)));
	}

	private Map<String, Object> addCouponToCart(Session session, JsonElement request) {
		String code = text(request, "coupon_code").trim();
		if (session.cart.isEmpty()) {
			return failure("You cannot apply a coupon to an empty cart.");
		}
		if (coupon(code) == null) {
			return failure("The coupon code \"" + code + "\" is not valid.");
		}
		session.couponCode = coupon(code).code;
		return success(map("cart", cart(session)));
	}

	private Map<String, Object> removeCouponFromCart(Session session, JsonElement request) {
		session.couponCode = null;
		return success(map("cart", cart(session)));
	}

	/** The in-stock, listed cross-sells of the cart's products that are not in the cart, each once. */
	private Map<String, Object> getCrosssellProducts(Session session, JsonElement request) {
		Set<String> inCart = new HashSet<>(), ids = new LinkedHashSet<>();
		for (CartLine line : session.cart) {
			inCart.add(line.productId);
		}
		for (CartLine line : session.cart) {
			for (String id : products.get(line.productId).crosssells) {
				Catalogue.Product p = products.get(id);
				if (!inCart.contains(id) && p != null && p.visible && inStock(p)) {
					ids.add(id);
				}
			}
		}
		List<Object> list = new ArrayList<>();
		for (String id : ids) {
			list.add(product(products.get(id)));
		}
		return success(map("products", list));
	}

	/**
	 * Fills a new line from one products[] element: product, qty, unit price, stock use and the
	 * selection maps the line echoes as sent (spec/store-api.md §4.3); the store's message when the
	 * choice cannot be added, else null. Option prices are added to the unit price; a chosen
	 * configurable child must be in stock.
	 */
	private String selectLine(CartLine line, JsonElement request) {
		final String required = "Please specify the product's required option(s).", invalid = "The selected options are not available.";
		Catalogue.Product p = products.get(text(request, "product_id"));
		if (p == null || !p.visible) {
			return "The product was not found.";
		}
		line.productId = p.product_id;
		line.qty = quantity(text(request, "qty"));
		if (line.qty < 1) {
			return "Please specify the quantity of product(s).";
		}
		if (!inStock(p)) {
			return "This product is out of stock.";
		}
		BigDecimal price = p.bundle != null && p.bundle.price_type.equals("dynamic") ? BigDecimal.ZERO : finalPrice(p);

		Map<String, List<String>> options = listMap(request, "options");
		List<Object> optionLabels = new ArrayList<>();
		int known = 0;
		for (Catalogue.CustomOption o : p.custom_options) {
			List<String> values = options.getOrDefault(o.option_id, Collections.emptyList());
			known += options.containsKey(o.option_id) ? 1 : 0;
			if (values.isEmpty() && o.is_required) {
				return required;
			}
			boolean text = o.type.equals("field") || o.type.equals("area");
			if (values.size() > 1 && (text || o.type.equals("radio") || o.type.equals("drop_down"))) {
				return invalid;
			}
			List<String> titles = new ArrayList<>();
			BigDecimal sum = BigDecimal.ZERO;
			for (String v : values) {
				Catalogue.CustomOptionValue chosen = text ? o.values.get(0) : null;
				for (Catalogue.CustomOptionValue cv : o.values) {
					chosen = !text && cv.value_id.equals(v) ? cv : chosen;
				}
				if (chosen == null || text && number(chosen.max_characters, 0) > 0 && v.length() > number(chosen.max_characters, 0)) {
					return invalid;
				}
				titles.add(text ? v : chosen.title);
				sum = sum.add(dec(chosen.price));
			}
			if (!values.isEmpty()) {
				price = price.add(sum);
				optionLabels.add(map("label", o.title, "value", String.join(", ", titles) + (sum.signum() > 0 ? "$" + money(sum) : "")));
			}
		}
		if (known < options.size()) {
			return invalid;
		}

		Map<String, String> supers = textMap(request, "super_attribute");
		List<Object> superLabels = new ArrayList<>();
		if (!p.super_attributes.isEmpty()) {
			Catalogue.Product child = null;
			for (String id : p.children) {
				boolean match = supers.size() == p.super_attributes.size();
				for (String a : p.super_attributes) {
					match &= String.valueOf(supers.get(a)).equals(products.get(id).attributes.get(a));
				}
				child = match ? products.get(id) : child;
			}
			if (child == null) {
				return required;
			}
			if (!inStock(child)) {
				return "This product is out of stock.";
			}
			for (Map.Entry<String, String> s : supers.entrySet()) {
				price = price.add(dec(p.super_prices.getOrDefault(s.getValue(), "0")));
				String label = "";
				for (Catalogue.AttributeOption o : attributes.get(s.getKey()).options) {
					label = o.value_id.equals(s.getValue()) ? o.label : label;
				}
				superLabels.add(map("label", attributes.get(s.getKey()).label, "value", label));
			}
			line.stock.put(child.product_id, 1);
		} else if (!supers.isEmpty()) {
			return invalid;
		}

		Map<String, List<String>> bundleOptions = listMap(request, "bundle_option");
		Map<String, String> sentQty = textMap(request, "bundle_option_qty"), bundleQty = new LinkedHashMap<>();
		List<Object> subItems = new ArrayList<>();
		known = 0;
		for (Catalogue.BundleItem item : p.bundle == null ? Collections.<Catalogue.BundleItem>emptyList() : p.bundle.items) {
			List<String> values = bundleOptions.getOrDefault(item.option_id, Collections.emptyList());
			known += bundleOptions.containsKey(item.option_id) ? 1 : 0;
			if (values.isEmpty() && item.is_required) {
				return required;
			}
			if (values.size() > 1 && singleChoice(item.type)) {
				return invalid;
			}
			List<Object> rows = new ArrayList<>();
			for (String v : values) {
				Catalogue.BundleSelection chosen = null;
				for (Catalogue.BundleSelection s : available(item)) {
					chosen = s.selection_id.equals(v) ? s : chosen;
				}
				if (chosen == null) {
					return invalid;
				}
				int qty = singleChoice(item.type) && chosen.can_change_qty && sentQty.containsKey(item.option_id)
						? quantity(sentQty.get(item.option_id)) : chosen.default_qty;
				if (qty < 1) {
					return "Please specify the quantity of product(s).";
				}
				price = price.add(selectionPrice(p, chosen).multiply(BigDecimal.valueOf(qty)));
				line.stock.merge(chosen.product_id, qty, Integer::sum);
				rows.add(map("title", products.get(chosen.product_id).name, "qty", String.valueOf(qty), "price", money(selectionPrice(p, chosen))));
				bundleQty.put(item.option_id, sentQty.getOrDefault(item.option_id, String.valueOf(qty)));
			}
			if (!rows.isEmpty()) {
				subItems.add(map("label", item.title, "value", rows));
			}
		}
		if (known < bundleOptions.size()) {
			return invalid;
		}

		if (p.links != null) {
			for (String id : texts(request, "links")) {
				Catalogue.Link chosen = null;
				for (Catalogue.Link l : p.links.links) {
					chosen = l.link_id.equals(id) ? l : chosen;
				}
				if (chosen == null) {
					return invalid;
				}
				price = price.add(p.links.purchased_separately ? dec(chosen.price) : BigDecimal.ZERO);
				line.links.add(id);
			}
			if (p.links.purchased_separately && line.links.isEmpty()) {
				return "Please specify product link(s).";
			}
		}
		if (line.stock.isEmpty()) {
			line.stock.put(p.product_id, 1);
		}
		line.unitPrice = price;
		line.selection.put("custom_options_selected", options);
		line.selection.put("label_options", optionLabels);
		line.selection.put("super_attribute_selected", supers);
		line.selection.put("super_attribute_label", superLabels);
		line.selection.put("bundle_attributes_selected", bundleOptions);
		line.selection.put("bundle_option_qty", bundleQty);
		line.selection.put("sub_items", subItems);
		return null;
	}

	/** The cart's line of the same product, selection and links, or null. */
	private static CartLine sameLine(Session s, CartLine line) {
		for (CartLine l : s.cart) {
			if (l.productId.equals(line.productId) && l.selection.equals(line.selection) && l.links.equals(line.links)) {
				return l;
			}
		}
		return null;
	}

	/** The line an update or removal names: by item_serialized_string, else the first line of product_id. */
	private static CartLine findLine(Session s, JsonElement request) {
		String itemId = text(request, "item_serialized_string"), productId = text(request, "product_id");
		for (CartLine l : s.cart) {
			if (itemId.isEmpty() ? l.productId.equals(productId) : l.itemId.equals(itemId)) {
				return l;
			}
		}
		return null;
	}

	/**
	 * The store's message when qty units of the line (in the cart or about to be added) together with
	 * the cart's other lines need more of a product than is in stock, else null.
	 */
	private String stockError(Session s, CartLine line, int qty) {
		for (Map.Entry<String, Integer> need : line.stock.entrySet()) {
			int use = need.getValue() * qty;
			for (CartLine other : s.cart) {
				use += other == line ? 0 : other.stock.getOrDefault(need.getKey(), 0) * other.qty;
			}
			if (use > products.get(need.getKey()).qty) {
				return "The requested quantity for \"" + products.get(line.productId).name + "\" is not available.";
			}
		}
		return null;
	}

	/** The line's unit price at its qty: a tier price for that qty replaces the final price when lower. */
	private BigDecimal unitPrice(CartLine line) {
		Catalogue.Product p = products.get(line.productId);
		BigDecimal base = finalPrice(p), tier = base;
		for (Catalogue.TierPrice t : p.tier_prices) {
			tier = line.qty >= t.qty ? tier.min(dec(t.price)) : tier;
		}
		return line.unitPrice.subtract(base.subtract(tier));
	}

	private Catalogue.Coupon coupon(String code) {
		for (Catalogue.Coupon c : cat.coupons) {
			if (c.code.equalsIgnoreCase(code)) {
				return c;
			}
		}
		return null;
	}

	// ---- product lists --------------------------------------------------------------------

	/**
	 * One reply of the product lists (spec/store-api.md §3.3). The result is the scope narrowed by
	 * filters (values of one attribute or-ed, attributes and-ed), sorted by sort_by (position, name or
	 * final price; anything else is position) and direction; a fixed list (feature type) keeps position.
	 * request 1 (or process_filters 1, which leaves products out; stale product_ids ignored): the
	 * first PAGE products, product_ids (batch send_ids_from of ID_BATCH when it is >= 1, else all),
	 * product_count, filters with counts, sort and default_sort (the sort used).
	 * request > 1: the products of the given product_ids in that order, plus id batch send_ids_from when >= 1.
	 */
	private Map<String, Object> productList(JsonElement request, List<Catalogue.Product> scope, boolean sortable) {
		Map<String, List<String>> filters = new LinkedHashMap<>();
		JsonElement f = request.getAsJsonObject().get("filters");
		if (f != null && f.isJsonObject()) {
			for (String attributeId : f.getAsJsonObject().keySet()) {
				if (!texts(f, attributeId).isEmpty()) {
					filters.put(attributeId, texts(f, attributeId));
				}
			}
		}
		List<Catalogue.Product> result = new ArrayList<>();
		for (Catalogue.Product p : scope) {
			if (passes(p, filters, null)) {
				result.add(p);
			}
		}
		String sortBy = sortable && SORTS.containsKey(text(request, "sort_by")) ? text(request, "sort_by") : "position";
		Comparator<Catalogue.Product> order = Comparator.comparing((Catalogue.Product p) -> positions.get(p.product_id));
		if (sortBy.equals("name")) {
			order = Comparator.comparing((Catalogue.Product p) -> p.name, String.CASE_INSENSITIVE_ORDER).thenComparing(order);
		} else if (sortBy.equals("price")) {
			order = Comparator.comparing(this::listPrice).thenComparing(order);
		}
		if (sortable && text(request, "direction").equals("desc")) {
			order = order.reversed();
		}
		result.sort(order);
		List<String> ids = new ArrayList<>();
		for (Catalogue.Product p : result) {
			ids.add(p.product_id);
		}
		int page = number(text(request, "request"), 1);
		int sendIdsFrom = number(text(request, "send_ids_from"), 0);
		boolean processFilters = number(text(request, "process_filters"), 0) == 1;
		List<String> batch = sendIdsFrom < 1 ? ids
				: ids.subList(Math.min((sendIdsFrom - 1) * ID_BATCH, ids.size()), Math.min(sendIdsFrom * ID_BATCH, ids.size()));
		Map<String, Object> data = new LinkedHashMap<>();
		List<Object> list = new ArrayList<>();
		if (page == 1 || processFilters) {
			if (!processFilters) {
				for (Catalogue.Product p : result.subList(0, Math.min(PAGE, result.size()))) {
					list.add(product(p));
				}
				data.put("products", list);
			}
			data.put("product_ids", batch);
			data.put("product_count", String.valueOf(ids.size()));
			data.put("filters", filterCounts(scope, filters));
			data.put("sort", sortable ? SORTS : map("position", SORTS.get("position")));
		} else {
			for (String id : texts(request, "product_ids")) {
				if (products.containsKey(id)) {
					list.add(product(products.get(id)));
				}
			}
			data.put("products", list);
			if (sendIdsFrom >= 1) {
				data.put("product_ids", batch);
			}
		}
		data.put("default_sort", sortBy);
		return success(data);
	}

	/**
	 * The filters of a list: per attribute (keys "0", "1", ...) the options some product of the
	 * scope has, each counting the scope's products with that value that pass the other attributes' filters.
	 */
	private Map<String, Object> filterCounts(List<Catalogue.Product> scope, Map<String, List<String>> filters) {
		Map<String, Object> result = new LinkedHashMap<>();
		for (Catalogue.Attribute a : cat.attributes) {
			List<Object> options = new ArrayList<>();
			for (Catalogue.AttributeOption o : a.options) {
				int having = 0, count = 0;
				for (Catalogue.Product p : scope) {
					if (attributeValues(p, a.attribute_id).contains(o.value_id)) {
						having++;
						count += passes(p, filters, a.attribute_id) ? 1 : 0;
					}
				}
				if (having > 0) {
					options.add(map("label", o.label, "value", o.value_id, "count", String.valueOf(count)));
				}
			}
			if (!options.isEmpty()) {
				result.put(String.valueOf(result.size()), map("label", a.label, "attribute_id", a.attribute_id, "options", options));
			}
		}
		return result;
	}

	/** Whether the product has one of the chosen values of every filtered attribute but the skipped one. */
	private boolean passes(Catalogue.Product p, Map<String, List<String>> filters, String skip) {
		for (Map.Entry<String, List<String>> e : filters.entrySet()) {
			if (!e.getKey().equals(skip) && Collections.disjoint(attributeValues(p, e.getKey()), e.getValue())) {
				return false;
			}
		}
		return true;
	}

	/** A product's values of an attribute: its own and those of its in-stock children. */
	private Set<String> attributeValues(Catalogue.Product p, String attributeId) {
		Set<String> values = new HashSet<>();
		if (p.attributes.containsKey(attributeId)) {
			values.add(p.attributes.get(attributeId));
		}
		for (String id : p.children) {
			Catalogue.Product child = products.get(id);
			if (inStock(child) && child.attributes.containsKey(attributeId)) {
				values.add(child.attributes.get(attributeId));
			}
		}
		return values;
	}

	/** The price a list shows and sorts by: the final price, or a bundle's "from". */
	private BigDecimal listPrice(Catalogue.Product p) {
		return p.bundle != null ? bundleRange(p)[0] : finalPrice(p);
	}

	/** The listed (visible) products that pass the test, in catalogue order. */
	private List<Catalogue.Product> listed(Predicate<Catalogue.Product> test) {
		List<Catalogue.Product> list = new ArrayList<>();
		for (Catalogue.Product p : products.values()) {
			if (p.visible && test.test(p)) {
				list.add(p);
			}
		}
		return list;
	}

	/** In that category or below; every product when categoryId is "". */
	private boolean inScope(Catalogue.Product p, String categoryId) {
		return categoryId.isEmpty() || inCategory(p, categories.get(categoryId));
	}

	/** Whether that rule ("" = any rule) applies to the product. */
	private boolean hasRule(Catalogue.Product p, String ruleId) {
		for (Catalogue.OfferRule r : rules(p)) {
			if (ruleId.isEmpty() || r.rule_id.equals(ruleId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Search: listed products whose name, SKU, brand and category names together contain every word of
	 * the keyword (case-insensitive); a blank keyword finds nothing.
	 */
	private List<Catalogue.Product> searched(String keyword) {
		List<String> words = new ArrayList<>();
		for (String w : keyword.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
			if (!w.isEmpty()) {
				words.add(w);
			}
		}
		return listed(p -> {
			StringBuilder sb = new StringBuilder(p.name).append(' ').append(p.sku).append(' ').append(brandName(p));
			for (String id : categoryIds(p)) {
				sb.append(' ').append(categories.get(id).name);
			}
			String text = sb.toString().toLowerCase(Locale.ROOT);
			for (String w : words) {
				if (!text.contains(w)) {
					return false;
				}
			}
			return !words.isEmpty();
		});
	}

	/** A category node of getCategoryTree; product_count: listed products in it or below. */
	private Map<String, Object> categoryNode(Catalogue.Category c) {
		List<Object> children = new ArrayList<>();
		for (Catalogue.Category child : c.children) {
			children.add(categoryNode(child));
		}
		return map(
				"category_id", c.category_id,
				"parent_id", c.parent == null ? "0" : c.parent.category_id,
				"name", c.name,
				"level", String.valueOf(c.level),
				"position", String.valueOf(c.position),
				"is_active", c.is_active ? "1" : "0",
				"icon_url", url(c.image),
				"product_count", String.valueOf(listed(p -> inCategory(p, c)).size()),
				"children", children);
	}

	private static int number(String s, int fallback) {
		return s.isEmpty() ? fallback : Integer.parseInt(s.trim());
	}

	// ---- products -------------------------------------------------------------------------

	/** The product record (ProductInfoDTO, spec/store-api.md §4.1). */
	private Map<String, Object> product(Catalogue.Product p) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("product_id", p.product_id);
		m.put("sku", p.sku);
		m.put("name", p.name);
		m.put("type", p.type);
		BigDecimal price, finalPrice;
		if (p.bundle != null) {
			// The product page adds the chosen selections to it: a fixed-price bundle's own price, 0 for a dynamic one.
			price = p.bundle.price_type.equals("fixed") ? dec(p.price) : BigDecimal.ZERO;
			finalPrice = price;
		} else {
			price = dec(p.price);
			finalPrice = finalPrice(p);
		}
		m.put("price", money(price));
		m.put("final_price", money(finalPrice));
		m.put("discount_price", money(finalPrice));
		m.put("currency_symbol", cat.config.currency_symbol);
		m.put("is_available", inStock(p) ? "1" : "0");
		List<String> images = images(p);
		m.put("image_url", images.get(0));
		m.put("main_image_url", images.get(0));
		m.put("media_gallery", images);
		List<String> offers = new ArrayList<>();
		for (Catalogue.OfferRule r : rules(p)) {
			offers.add(r.title);
		}
		m.put("offers", offers);
		m.put("offer_count", String.valueOf(offers.size()));
		int[] rating = rating(p);
		m.put("rating", String.valueOf(rating[0]));
		m.put("review_count", String.valueOf(rating[1]));
		m.put("short_description", p.short_description);
		m.put("specifications", specifications(p));
		m.put("summary", p.description);
		m.put("tier_price_text", tierPriceText(p, finalPrice));
		m.put("custom_options", customOptions(p));
		m.put("super_attribute", superAttributes(p));
		if (p.bundle != null) {
			m.put("bundle_products", bundle(p));
		}
		if (p.links != null) {
			m.put("links_info", links(p.links));
		}
		m.put("product_url", url("product/" + p.product_id));
		return m;
	}

	/** Catalogue price rules that apply to a product (bundles take their prices from their selections). */
	private List<Catalogue.OfferRule> rules(Catalogue.Product p) {
		List<Catalogue.OfferRule> list = new ArrayList<>();
		if (p.bundle != null) {
			return list;
		}
		for (Catalogue.OfferRule r : cat.offer_rules) {
			boolean applies = r.product_ids.contains(p.product_id);
			for (String id : r.category_ids) {
				applies |= inCategory(p, categories.get(id));
			}
			if (applies) {
				list.add(r);
			}
		}
		return list;
	}

	/** The lower of the special price and the price after every rule that applies. */
	private BigDecimal finalPrice(Catalogue.Product p) {
		BigDecimal price = dec(p.price);
		BigDecimal ruled = price;
		for (Catalogue.OfferRule r : rules(p)) {
			ruled = discounted(ruled, r.discount_type, dec(r.discount));
		}
		BigDecimal special = p.special_price == null ? price : price.min(dec(p.special_price));
		return special.min(ruled);
	}

	private static BigDecimal discounted(BigDecimal amount, String type, BigDecimal discount) {
		return amount.subtract(discountOf(amount, type, discount));
	}

	/** by_percent: that percent of the amount; by_fixed: the discount, at most the amount. */
	private static BigDecimal discountOf(BigDecimal amount, String type, BigDecimal discount) {
		if (type.equals("by_percent")) {
			return amount.multiply(discount).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
		}
		return discount.min(amount);
	}

	/**
	 * Simple, virtual and downloadable: qty > 0; configurable: any child in stock; bundle: every
	 * required item has a selection in stock.
	 */
	private boolean inStock(Catalogue.Product p) {
		if (!p.children.isEmpty()) {
			for (String id : p.children) {
				if (inStock(products.get(id))) {
					return true;
				}
			}
			return false;
		}
		if (p.bundle != null) {
			for (Catalogue.BundleItem item : p.bundle.items) {
				if (item.is_required && available(item).isEmpty()) {
					return false;
				}
			}
			return true;
		}
		return p.qty > 0;
	}

	/** [0]: the rating as a percentage (mean of all stars of approved reviews x 20), [1]: approved review count. */
	private int[] rating(Catalogue.Product p) {
		int stars = 0, votes = 0, reviews = 0;
		for (Catalogue.Review r : cat.reviews) {
			if (r.product_id.equals(p.product_id) && r.status.equals("approved")) {
				reviews++;
				for (int s : r.ratings.values()) {
					stars += s;
					votes++;
				}
			}
		}
		return new int[] {votes == 0 ? 0 : Math.round(stars * 20f / votes), reviews};
	}

	private List<String> images(Catalogue.Product p) {
		List<String> list = new ArrayList<>();
		for (String image : p.images) {
			list.add(url(image));
		}
		if (list.isEmpty()) {
			list.add(url("media/product/" + p.product_id + ".png"));
		}
		return list;
	}

	private String brandName(Catalogue.Product p) {
		Catalogue.Brand b = brands.get(p.brand_id);
		return b == null ? "" : b.name;
	}

	/** An HTML table: SKU, brand, then the product's specs. */
	private String specifications(Catalogue.Product p) {
		Map<String, String> rows = new LinkedHashMap<>();
		rows.put("SKU", p.sku);
		if (!brandName(p).isEmpty()) {
			rows.put("Brand", brandName(p));
		}
		rows.putAll(p.specs);
		StringBuilder sb = new StringBuilder("<table>");
		for (Map.Entry<String, String> e : rows.entrySet()) {
			sb.append("<tr><th>").append(html(e.getKey())).append("</th><td>").append(html(e.getValue())).append("</td></tr>");
		}
		return sb.append("</table>").toString();
	}

	private List<String> tierPriceText(Catalogue.Product p, BigDecimal finalPrice) {
		List<String> list = new ArrayList<>();
		for (Catalogue.TierPrice t : p.tier_prices) {
			BigDecimal each = dec(t.price);
			long save = Math.round(finalPrice.subtract(each).doubleValue() * 100 / finalPrice.doubleValue());
			list.add("Buy " + t.qty + " for " + cat.config.currency_symbol + money(each) + " each and save " + save + "%");
		}
		return list;
	}

	/** CustomOptionsDTO list; field and area options carry one value (price, max_characters). */
	private List<Object> customOptions(Catalogue.Product p) {
		List<Object> list = new ArrayList<>();
		for (Catalogue.CustomOption o : p.custom_options) {
			List<Object> values = new ArrayList<>();
			for (Catalogue.CustomOptionValue v : o.values) {
				values.add(map(
						"value_id", v.value_id,
						"title", v.title,
						"price", money(dec(v.price)),
						"is_default", v.is_default ? "1" : "0",
						"max_characters", v.max_characters));
			}
			list.add(map(
					"option_id", o.option_id,
					"title", o.title,
					"type", o.type,
					"is_required", o.is_required ? "1" : "0",
					"value", values));
		}
		return list;
	}

	/**
	 * SuperAttributesDTO list of a configurable: per attribute, the values that in-stock children
	 * have, each with its price delta and those children's ids.
	 */
	private List<Object> superAttributes(Catalogue.Product p) {
		List<Object> list = new ArrayList<>();
		for (String attributeId : p.super_attributes) {
			Catalogue.Attribute a = attributes.get(attributeId);
			List<Object> values = new ArrayList<>();
			for (Catalogue.AttributeOption o : a.options) {
				List<String> ids = new ArrayList<>();
				for (String id : p.children) {
					Catalogue.Product child = products.get(id);
					if (inStock(child) && o.value_id.equals(child.attributes.get(attributeId))) {
						ids.add(id);
					}
				}
				if (!ids.isEmpty()) {
					values.add(map(
							"value_id", o.value_id,
							"title", o.label,
							"price", money(dec(p.super_prices.getOrDefault(o.value_id, "0"))),
							"products", ids));
				}
			}
			list.add(map("option_id", a.attribute_id, "title", a.label, "value", values));
		}
		return list;
	}

	/** The selections of a bundle item whose product is in stock. */
	private List<Catalogue.BundleSelection> available(Catalogue.BundleItem item) {
		List<Catalogue.BundleSelection> list = new ArrayList<>();
		for (Catalogue.BundleSelection s : item.selections) {
			if (inStock(products.get(s.product_id))) {
				list.add(s);
			}
		}
		return list;
	}

	/** Unit price of a selection: its own price in a fixed-price bundle, else its product's final price. */
	private BigDecimal selectionPrice(Catalogue.Product bundle, Catalogue.BundleSelection s) {
		if (bundle.bundle.price_type.equals("fixed")) {
			return dec(s.price == null ? "0" : s.price);
		}
		return finalPrice(products.get(s.product_id));
	}

	private static boolean singleChoice(String bundleItemType) {
		return bundleItemType.equals("radio") || bundleItemType.equals("select") || bundleItemType.equals("drop_down");
	}

	/**
	 * [from, to] of a bundle at default quantities: from = the cheapest choice of each required
	 * item; to = the dearest choice of each single-choice item plus every choice of each
	 * multi-choice item; a fixed-price bundle adds its own price to both.
	 */
	private BigDecimal[] bundleRange(Catalogue.Product p) {
		BigDecimal own = p.bundle.price_type.equals("fixed") ? dec(p.price) : BigDecimal.ZERO;
		BigDecimal from = own, to = own;
		for (Catalogue.BundleItem item : p.bundle.items) {
			BigDecimal min = null, max = null, sum = BigDecimal.ZERO;
			for (Catalogue.BundleSelection s : available(item)) {
				BigDecimal line = selectionPrice(p, s).multiply(BigDecimal.valueOf(s.default_qty));
				min = min == null ? line : min.min(line);
				max = max == null ? line : max.max(line);
				sum = sum.add(line);
			}
			if (min == null) {
				continue;
			}
			if (item.is_required) {
				from = from.add(min);
			}
			to = to.add(singleChoice(item.type) ? max : sum);
		}
		return new BigDecimal[] {from, to};
	}

	/** BundleProductDTO: items with their in-stock selections (items with none left out). */
	private Map<String, Object> bundle(Catalogue.Product p) {
		BigDecimal[] range = bundleRange(p);
		List<Object> items = new ArrayList<>();
		for (Catalogue.BundleItem item : p.bundle.items) {
			List<Object> values = new ArrayList<>();
			List<Catalogue.BundleSelection> selections = available(item);
			for (int i = 0; i < selections.size(); i++) {
				Catalogue.BundleSelection s = selections.get(i);
				Catalogue.Product sp = products.get(s.product_id);
				values.add(map(
						"value_id", s.selection_id,
						"title", sp.name,
						"price", money(selectionPrice(p, s)),
						"is_default", s.is_default ? "1" : "0",
						"default_qty", String.valueOf(s.default_qty),
						"position", String.valueOf(i + 1),
						"user_define_qty", s.can_change_qty ? "1" : "0",
						"product_qty", String.valueOf(sp.qty),
						"thumbnail_url", images(sp).get(0)));
			}
			if (!values.isEmpty()) {
				items.add(map(
						"option_id", item.option_id,
						"title", item.title,
						"type", item.type,
						"is_required", item.is_required ? "1" : "0",
						"value", values));
			}
		}
		return map(
				"price_type", p.bundle.price_type.equals("fixed") ? "1" : "0",
				"price_view", p.bundle.price_view.equals("as_low_as") ? "1" : "0",
				"from", money(range[0]),
				"to", money(range[1]),
				"configurable_price", "0.00",
				"items", items);
	}

	/** LinksInfoDTO of a downloadable product. */
	private static Map<String, Object> links(Catalogue.Links links) {
		List<Object> list = new ArrayList<>();
		for (Catalogue.Link l : links.links) {
			list.add(map("link_id", l.link_id));
		}
		return map(
				"links_title", links.title,
				"links_purchased_separately", links.purchased_separately ? "1" : "0",
				"links", list);
	}

	// ---- categories -----------------------------------------------------------------------

	private static List<Catalogue.Category> activeChildren(Catalogue.Category c) {
		List<Catalogue.Category> list = new ArrayList<>();
		for (Catalogue.Category child : c.children) {
			if (child.is_active) {
				list.add(child);
			}
		}
		return list;
	}

	/** Whether one of the product's categories is that category or lies below it. */
	private boolean inCategory(Catalogue.Product p, Catalogue.Category category) {
		for (String id : p.category_ids) {
			for (Catalogue.Category c = categories.get(id); c != null; c = c.parent) {
				if (c == category) {
					return true;
				}
			}
		}
		return false;
	}

	/** The product's categories and their ancestors from level 2 down. */
	private List<String> categoryIds(Catalogue.Product p) {
		Set<String> ids = new LinkedHashSet<>();
		for (String id : p.category_ids) {
			List<String> path = new ArrayList<>();
			for (Catalogue.Category c = categories.get(id); c != null && c.level >= 2; c = c.parent) {
				path.add(0, c.category_id);
			}
			ids.addAll(path);
		}
		return new ArrayList<>(ids);
	}

	// ---- cart -----------------------------------------------------------------------------

	/** CartInfoDTO plus product_count (the sum of the line quantities). */
	private Map<String, Object> cart(Session s) {
		List<Object> items = new ArrayList<>();
		int count = 0;
		for (CartLine line : s.cart) {
			items.add(cartItem(s, line));
			count += line.qty;
		}
		return map(
				"items", items,
				"totals", totals(s),
				"currency_symbol", cat.config.currency_symbol,
				"product_count", String.valueOf(count));
	}

	private BigDecimal taxOf(BigDecimal amount) {
		return amount.multiply(dec(cat.checkout.tax_percent)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
	}

	private Map<String, Object> cartItem(Session s, CartLine line) {
		Catalogue.Product p = products.get(line.productId);
		BigDecimal unit = unitPrice(line), row = unit.multiply(BigDecimal.valueOf(line.qty));
		List<Object> messages = new ArrayList<>();
		if (!inStock(p)) {
			messages.add(map("text", "This product is out of stock."));
		} else if (stockError(s, line, line.qty) != null) {
			messages.add(map("text", stockError(s, line, line.qty)));
		}
		Map<String, Object> m = map(
				"product_id", p.product_id,
				"item_serialized_string", line.itemId,
				"name", p.name,
				"sku", p.sku,
				"type", p.type,
				"qty", String.valueOf(line.qty),
				"image_url", images(p).get(0),
				"product_price_tax_flag", "exclude",
				"exc_price", money(unit),
				"inc_price", money(unit.add(taxOf(unit))),
				"exc_subtotal_price", money(row),
				"inc_subtotal_price", money(row.add(taxOf(row))),
				"is_available", inStock(p) ? "1" : "0",
				"messages", messages);
		m.putAll(line.selection);
		return m;
	}

	/**
	 * CartTotalsDTO: subtotal, discount (only with a coupon), flat shipping per shipped item, tax on
	 * the discounted subtotal, grand total.
	 */
	private Map<String, Object> totals(Session s) {
		BigDecimal[] amounts = amounts(s);
		Catalogue.Coupon coupon = coupon(s.couponCode);
		Map<String, Object> totals = new LinkedHashMap<>();
		totals.put("subtotal", total("Subtotal", amounts[0]));
		if (coupon != null) {
			totals.put("discount", map("title", "Discount (" + coupon.code + ")", "amount", money(amounts[1].negate())));
		}
		totals.put("shipping", total(cat.checkout.shipping_title, amounts[2]));
		totals.put("tax", map(
				"regular", map("title", cat.checkout.tax_title, "amount", money(amounts[3])),
				"full_info", map("show", false, "rates", Arrays.asList(map("title", cat.checkout.tax_rate_title, "amount", money(amounts[3]))))));
		totals.put("grand_total", total("Grand Total", amounts[4]));
		totals.put("currency_symbol", cat.config.currency_symbol);
		return totals;
	}

	/** The cart's subtotal, discount (zero without a coupon), shipping, tax and grand total, as totals shows them. */
	private BigDecimal[] amounts(Session s) {
		BigDecimal subtotal = BigDecimal.ZERO;
		int shipped = 0;
		for (CartLine line : s.cart) {
			subtotal = subtotal.add(unitPrice(line).multiply(BigDecimal.valueOf(line.qty)));
			shipped += ships(line) ? line.qty : 0;
		}
		Catalogue.Coupon coupon = coupon(s.couponCode);
		BigDecimal discount = coupon == null ? BigDecimal.ZERO : discountOf(subtotal, coupon.discount_type, dec(coupon.discount));
		BigDecimal shipping = dec(cat.checkout.shipping_per_item).multiply(BigDecimal.valueOf(shipped));
		BigDecimal tax = taxOf(subtotal.subtract(discount));
		return new BigDecimal[] {subtotal, discount, shipping, tax, subtotal.subtract(discount).add(shipping).add(tax)};
	}

	/** Whether the line's product ships (it is not downloadable or virtual). */
	private boolean ships(CartLine line) {
		String type = products.get(line.productId).type;
		return !type.equals("downloadable") && !type.equals("virtual");
	}

	private static Map<String, Object> total(String title, BigDecimal amount) {
		return map("is_regular", true, "regular", map("title", title, "amount", money(amount)));
	}

	// ---- account --------------------------------------------------------------------------

	/**
	 * system: the customer of that e-mail and password (the names sent are not used); google: the
	 * customer of that Google id or e-mail, made on first use. Answers the customer's session (made
	 * at its first login), into which the guest cart of common.session_id moves.
	 */
	private Map<String, Object> login(Session session, JsonElement request) {
		Customer c = customer(text(request, "email"));
		if (text(request, "account_type").equals("google")) {
			String googleId = text(request, "account_id");
			for (Customer known : customers.values()) {
				if (!googleId.isEmpty() && known.googleId.equals(googleId)) {
					c = known;
				}
			}
			if (c == null) {
				c = newCustomer(text(request, "email"), "", text(request, "first_name"), text(request, "last_name"));
			}
			c.googleId = googleId;
		} else if (!password(c, text(request, "password"))) {
			return failure("Invalid login or password.");
		}
		logIn(c, session);
		return success(profile(c));
	}

	/**
	 * The customer's session (made at its first login), into which the cart and coupon of a guest
	 * session move; a line of the same choice as one there adds its qty to it.
	 */
	private Session logIn(Customer c, Session session) {
		if (c.session == null) {
			c.session = session(newSessionId());
			c.session.customer = c;
		}
		if (session.customer == null) {
			for (CartLine line : session.cart) {
				CartLine same = sameLine(c.session, line);
				if (same == null) {
					c.session.cart.add(line);
				} else {
					same.qty += line.qty;
				}
			}
			session.cart.clear();
			if (c.session.couponCode == null) {
				c.session.couponCode = session.couponCode;
			}
			session.couponCode = null;
		}
		return c.session;
	}

	/** Whether c is a customer with a password and that is it. */
	private static boolean password(Customer c, String password) {
		return c != null && !c.password.isEmpty() && c.password.equals(password);
	}

	/** A new customer (not logged in); address_detail is not kept, as it names no country. */
	private Map<String, Object> register(Session session, JsonElement request) {
		String email = text(request, "email").trim(), password = text(request, "password");
		if (!EMAIL.matcher(email).matches()) {
			return failure("Please enter a valid email address.");
		}
		if (password.length() < 6) {
			return failure("Please enter 6 or more characters for the password.");
		}
		if (customer(email) != null) {
			return failure("There is already an account with this email address.");
		}
		Customer c = newCustomer(email, password, text(request, "firstname"), text(request, "lastname"));
		return success(map("customer_id", c.id));
	}

	/** The stand-in sends no mail: it answers what the shopper is told. */
	private Map<String, Object> forgotPassword(Session session, JsonElement request) {
		String email = text(request, "email").trim();
		if (customer(email) == null) {
			return failure("There is no account with the email address " + email + ".");
		}
		Map<String, Object> reply = success(map());
		reply.put("message", "A link to reset your password has been sent to " + email + ".");
		return reply;
	}

	/** Sets the non-empty fields of the session's customer; answers its profile and session. */
	private Map<String, Object> updateCustomer(Session session, JsonElement request) {
		Customer c = session.customer;
		if (c == null) {
			return failure(LOGIN_FIRST);
		}
		c.firstname = text(request, "first_name").trim().isEmpty() ? c.firstname : text(request, "first_name").trim();
		c.lastname = text(request, "last_name").trim().isEmpty() ? c.lastname : text(request, "last_name").trim();
		c.mobile = text(request, "mobile_number").trim().isEmpty() ? c.mobile : text(request, "mobile_number").trim();
		return success(profile(c));
	}

	/** The customer's addresses of address_ids ([] = all). */
	private Map<String, Object> getCustomerAddress(Session session, JsonElement request) {
		Customer c = session.customer;
		if (c == null) {
			return failure(LOGIN_FIRST);
		}
		List<String> ids = texts(request, "address_ids");
		List<Object> data = new ArrayList<>();
		for (Address a : c.addresses) {
			if (ids.isEmpty() || ids.contains(a.id)) {
				data.add(map(
						"address_id", a.id,
						"firstname", a.firstname,
						"lastname", a.lastname,
						"street", a.street,
						"city", a.city,
						"postcode", a.postcode,
						"telephone", a.telephone,
						"country", a.countryId,
						"region", a.region,
						"region_id", a.regionId,
						"is_default_billing", a.defaultBilling ? "1" : "0",
						"is_default_shipping", a.defaultShipping ? "1" : "0"));
			}
		}
		return success(data);
	}

	/**
	 * add: a new address, or the customer's address of address_id updated. A country with regions
	 * needs the region_id of one of them; another country takes the region as typed. A default flag
	 * set here is taken from the customer's other addresses. remove: deletes those addresses.
	 */
	private Map<String, Object> manageCustomerAddress(Session session, JsonElement request) {
		Customer c = session.customer;
		if (c == null) {
			return failure(LOGIN_FIRST);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		JsonElement add = request.isJsonObject() ? request.getAsJsonObject().get("add") : null;
		if (add != null && add.isJsonObject()) {
			Address a = text(add, "address_id").isEmpty() ? new Address() : address(c, text(add, "address_id"));
			if (a == null) {
				return failure("This address does not exist.");
			}
			for (String key : new String[] {"firstname", "lastname", "street", "city", "postcode", "telephone"}) {
				if (text(add, key).trim().isEmpty()) {
					return failure("Please enter the " + key + ".");
				}
			}
			Catalogue.Country country = country(text(add, "country_id"));
			if (country == null) {
				return failure("Please select a country.");
			}
			String regionId = "", region = text(add, "region").trim();
			for (Catalogue.Region r : country.regions) {
				if (r.region_id.equals(text(add, "region_id"))) {
					regionId = r.region_id;
					region = r.name;
				}
			}
			if (country.regions.isEmpty() ? region.isEmpty() : regionId.isEmpty()) {
				return failure("Please select a state/province.");
			}
			a.set(text(add, "firstname").trim(), text(add, "lastname").trim(), text(add, "street").trim(), text(add, "city").trim(),
					text(add, "postcode").trim(), text(add, "telephone").trim(), country.country_id, regionId, region);
			a.defaultBilling = flag(add, "is_default_billing");
			a.defaultShipping = flag(add, "is_default_shipping");
			if (a.id == null) {
				a.id = String.valueOf(++addressCount);
				c.addresses.add(a);
			}
			for (Address other : c.addresses) {
				other.defaultBilling &= other == a || !a.defaultBilling;
				other.defaultShipping &= other == a || !a.defaultShipping;
			}
			data.put("address_id", a.id);
		}
		List<String> removed = new ArrayList<>();
		for (String id : texts(request, "remove")) {
			if (c.addresses.remove(address(c, id))) {
				removed.add(id);
			}
		}
		if (!texts(request, "remove").isEmpty()) {
			if (removed.isEmpty()) {
				return failure("This address does not exist.");
			}
			data.put("removed_ids", removed);
		}
		return success(data);
	}

	/** {region_id: name} of the country's regions; no data for a country without regions. */
	private Map<String, Object> getStateByCountrycode(Session session, JsonElement request) {
		Catalogue.Country country = country(text(request, "country_code"));
		if (country == null) {
			return failure("Unknown country.");
		}
		if (country.regions.isEmpty()) {
			return map("response_type", "success", "message", "");
		}
		Map<String, Object> data = new LinkedHashMap<>();
		for (Catalogue.Region r : country.regions) {
			data.put(r.region_id, r.name);
		}
		return success(data);
	}

	/** The customer's orders in the order they were placed. */
	private Map<String, Object> getCustomerOrders(Session session, JsonElement request) {
		Customer c = session.customer;
		if (c == null) {
			return failure(LOGIN_FIRST);
		}
		List<Object> data = new ArrayList<>();
		for (Order o : c.orders) {
			List<Object> items = new ArrayList<>();
			for (CartLine line : o.lines) {
				Catalogue.Product p = products.get(line.productId);
				items.add(map("name", p.name, "sku", p.sku, "qty_ordered", line.qty + ".0000"));
			}
			data.add(map(
					"order_id", o.orderId,
					"increment_id", o.incrementId,
					"firstname", o.billing.firstname,
					"lastname", o.billing.lastname,
					"grand_total", money(o.grandTotal),
					"created_at", o.createdAt,
					"status", o.status,
					"currency_symbol", cat.config.currency_symbol,
					"items", items));
		}
		return success(data);
	}

	/** One order of the customer, by increment_id, with its lines' options and amounts. */
	private Map<String, Object> getOrderInfo(Session session, JsonElement request) {
		Customer c = session.customer;
		if (c == null) {
			return failure(LOGIN_FIRST);
		}
		Order o = null;
		for (Order each : c.orders) {
			if (each.incrementId.equals(text(request, "increment_id"))) {
				o = each;
			}
		}
		if (o == null) {
			return failure("This order does not exist.");
		}
		List<Object> items = new ArrayList<>();
		for (CartLine line : o.lines) {
			Catalogue.Product p = products.get(line.productId);
			BigDecimal row = unitPrice(line).multiply(BigDecimal.valueOf(line.qty));
			List<Object> options = pairs(line.selection.get("label_options"));
			if (p.links != null) {
				List<String> titles = new ArrayList<>();
				for (Catalogue.Link l : boughtLinks(p, line)) {
					titles.add(l.title);
				}
				options.add(map(p.links.title, String.join(", ", titles)));
			}
			Map<String, Object> item = map(
					"product_id", p.product_id,
					"name", p.name,
					"sku", p.sku,
					"product_type", p.type,
					"price", money(unitPrice(line)),
					"qty_ordered", line.qty + ".0000",
					"row_total", money(row),
					"tax_amount", money(taxOf(row)),
					"custom_options", options,
					"attributes_info", pairs(line.selection.get("super_attribute_label")));
			if (line.selection.get("sub_items") instanceof List) {
				Map<String, Object> bundle = new LinkedHashMap<>();
				for (Object sub : (List<?>) line.selection.get("sub_items")) {
					List<Object> rows = new ArrayList<>();
					for (Object v : (List<?>) ((Map<?, ?>) sub).get("value")) {
						Map<?, ?> value = (Map<?, ?>) v;
						rows.add(Arrays.asList(value.get("qty") + " x " + value.get("title") + " " + value.get("price")));
					}
					bundle.put(String.valueOf(((Map<?, ?>) sub).get("label")), rows);
				}
				item.put("bundle_options", bundle);
			}
			items.add(item);
		}
		Map<String, Object> data = map(
				"order_id", o.orderId,
				"increment_id", o.incrementId,
				"status", o.status,
				"created_at", o.createdAt,
				"customer_id", c.id,
				"coupon_code", o.couponCode == null ? "" : o.couponCode,
				"shipping_method", o.shipping == null ? "" : cat.checkout.shipping_title,
				"payment", map("method", PAYMENTS.get(o.paymentMethod)),
				"subtotal", money(o.subtotal),
				"discount_amount", money(o.discount.negate()),
				"shipping_amount", money(o.shippingAmount),
				"tax_amount", money(o.tax),
				"grand_total", money(o.grandTotal),
				"currency_symbol", cat.config.currency_symbol,
				"billing_address", orderAddress(o.billing),
				"items", items);
		if (o.shipping != null) {
			data.put("shipping_address", orderAddress(o.shipping));
		}
		return success(data);
	}

	/** One row per link bought in the customer's orders: available once the order is complete. */
	private Map<String, Object> getDownloadableOrders(Session session, JsonElement request) {
		Customer c = session.customer;
		if (c == null) {
			return failure(LOGIN_FIRST);
		}
		List<Object> data = new ArrayList<>();
		for (Order o : c.orders) {
			for (Download d : o.downloads) {
				data.add(map(
						"order_id", o.incrementId,
						"created_at", o.createdAt,
						"status", o.status.equals("complete") ? "available" : "pending",
						"item_title", d.title,
						"product_name", d.productName,
						"item_url", url("downloadable/download/link/" + d.token),
						"remaining_downloads", d.downloads == 0 ? "Unlimited" : String.valueOf(d.downloads)));
			}
		}
		return success(data);
	}

	/**
	 * Page 1: a customer's own list (ids sent are ignored), a guest's the ids sent; later pages the
	 * ids sent. products: that page's slice when there are more than PAGE ids, else all of them;
	 * product_ids: the whole list, on page 1 only.
	 */
	private Map<String, Object> getWishlist(Session session, JsonElement request) {
		int page = number(text(request, "request"), 1);
		List<String> ids = page == 1 && session.customer != null ? session.customer.wishlist : texts(request, "product_ids");
		List<String> shown = ids.size() <= PAGE ? ids
				: ids.subList(Math.min((page - 1) * PAGE, ids.size()), Math.min(page * PAGE, ids.size()));
		List<Object> list = new ArrayList<>();
		for (String id : shown) {
			if (products.containsKey(id)) {
				list.add(product(products.get(id)));
			}
		}
		Map<String, Object> data = map("products", list, "currency_symbol", cat.config.currency_symbol);
		if (page == 1) {
			data.put("product_ids", new ArrayList<>(ids));
		}
		return success(data);
	}

	/** Adds and removes ids in the customer's list; answers added_ids / removed_ids for each list sent non-empty. */
	private Map<String, Object> manageWishlist(Session session, JsonElement request) {
		Customer c = session.customer;
		if (c == null) {
			return failure(LOGIN_FIRST);
		}
		JsonElement lists = request.isJsonObject() ? request.getAsJsonObject().get("products") : null;
		List<String> add = texts(lists, "add"), remove = texts(lists, "remove");
		for (String id : add) {
			if (products.containsKey(id) && !c.wishlist.contains(id)) {
				c.wishlist.add(id);
			}
		}
		c.wishlist.removeAll(remove);
		Map<String, Object> data = new LinkedHashMap<>();
		if (!add.isEmpty()) {
			data.put("added_ids", add);
		}
		if (!remove.isEmpty()) {
			data.put("removed_ids", remove);
		}
		return success(data);
	}

	/** The pages of the url keys sent ([] = all), keyed by url key, each with its title and address. */
	private Map<String, Object> getCmsPages(Session session, JsonElement request) {
		List<String> keys = new ArrayList<>();
		if (request != null && request.isJsonArray()) {
			for (JsonElement key : request.getAsJsonArray()) {
				keys.add(key.getAsString());
			}
		}
		Map<String, Object> data = new LinkedHashMap<>();
		for (Catalogue.CmsPage page : cat.cms_pages) {
			if (keys.isEmpty() || keys.contains(page.url_key)) {
				data.put(page.url_key, map("title", page.title, "url", url("cms/" + page.url_key)));
			}
		}
		return success(data);
	}

	/** The HTML page of a CMS url key (served at cms/<url_key>), or null. */
	synchronized String cmsPage(String urlKey) {
		for (Catalogue.CmsPage page : cat.cms_pages) {
			if (page.url_key.equals(urlKey)) {
				return page(page.title, null).append(page.content).append("</body></html>\n").toString();
			}
		}
		return null;
	}

	/**
	 * Places the order of the session's cart (the web checkout's last step; also the data file's past
	 * orders): the lines as they are, the amounts of the cart's totals, the addresses as they are
	 * now, a download per downloadable link bought; then empties the cart. created_at: GMT.
	 */
	Order placeOrder(Session s, String paymentMethod, Address billing, Address shipping, String createdAt, String status) {
		Order o = new Order();
		o.orderId = String.valueOf(orders.size() + 1);
		o.incrementId = String.valueOf(100000000 + orders.size() + 1);
		o.createdAt = createdAt;
		o.status = status;
		o.paymentMethod = paymentMethod;
		o.billing = copy(billing);
		o.lines.addAll(s.cart);
		boolean shipped = false;
		for (CartLine line : s.cart) {
			Catalogue.Product p = products.get(line.productId);
			shipped |= ships(line);
			if (p.links != null) {
				for (Catalogue.Link l : boughtLinks(p, line)) {
					Download d = new Download();
					d.token = o.incrementId + "-" + (o.downloads.size() + 1);
					d.title = l.title;
					d.productName = p.name;
					d.downloads = l.number_of_downloads * line.qty;
					o.downloads.add(d);
				}
			}
		}
		BigDecimal[] amounts = amounts(s);
		o.couponCode = coupon(s.couponCode) == null ? null : coupon(s.couponCode).code;
		o.subtotal = amounts[0];
		o.discount = amounts[1];
		o.shippingAmount = amounts[2];
		o.tax = amounts[3];
		o.grandTotal = amounts[4];
		o.shipping = shipped ? copy(shipping) : null;
		orders.add(o);
		if (s.customer != null) {
			s.customer.orders.add(o);
		}
		s.cart.clear();
		s.couponCode = null;
		return o;
	}

	/** A known customer of the data file: its saved cart, and its past orders placed from their lines. */
	private void known(Catalogue.Customer k) {
		Customer c = newCustomer(k.email, k.password, k.firstname, k.lastname);
		c.mobile = k.mobile_number;
		c.wishlist.addAll(k.wishlist);
		for (Catalogue.Address ka : k.addresses) {
			Address a = new Address().set(ka.firstname, ka.lastname, ka.street, ka.city, ka.postcode, ka.telephone,
					ka.country_id, ka.region_id, ka.region);
			a.id = String.valueOf(++addressCount);
			a.defaultBilling = ka.is_default_billing;
			a.defaultShipping = ka.is_default_shipping;
			c.addresses.add(a);
		}
		for (Catalogue.PastOrder past : k.orders) {
			Session s = new Session("");
			s.customer = c;
			s.couponCode = past.coupon_code;
			for (Catalogue.OrderLine line : past.items) {
				s.cart.add(cartLine(line));
			}
			placeOrder(s, past.payment_method, c.addresses.get(0), c.addresses.get(0), past.created_at, past.status);
		}
		if (!k.cart.isEmpty()) {
			c.session = session(newSessionId());
			c.session.customer = c;
			for (Catalogue.OrderLine line : k.cart) {
				c.session.cart.add(cartLine(line));
			}
		}
	}

	/** A cart line of the data file's product_id, qty, options and links, made as addProductToCart makes one. */
	private CartLine cartLine(Catalogue.OrderLine l) {
		CartLine line = new CartLine();
		selectLine(line, new Gson().toJsonTree(l));
		line.itemId = String.valueOf(++lastItemId);
		return line;
	}

	/** The links a line bought: those chosen when sold separately, else all. */
	private static List<Catalogue.Link> boughtLinks(Catalogue.Product p, CartLine line) {
		List<Catalogue.Link> list = new ArrayList<>();
		for (Catalogue.Link l : p.links.links) {
			if (!p.links.purchased_separately || line.links.contains(l.link_id)) {
				list.add(l);
			}
		}
		return list;
	}

	private Customer newCustomer(String email, String password, String firstname, String lastname) {
		Customer c = new Customer(String.valueOf(customers.size() + 1));
		c.email = email.trim();
		c.password = password;
		c.firstname = firstname;
		c.lastname = lastname;
		customers.put(c.id, c);
		return c;
	}

	/** The customer of that e-mail (case-insensitive), or null. */
	private Customer customer(String email) {
		for (Customer c : customers.values()) {
			if (c.email.equalsIgnoreCase(email.trim())) {
				return c;
			}
		}
		return null;
	}

	private static Map<String, Object> profile(Customer c) {
		return map(
				"session_id", c.session.id,
				"customer_id", c.id,
				"first_name", c.firstname,
				"last_name", c.lastname,
				"email", c.email,
				"mobile_number", c.mobile);
	}

	private static Address address(Customer c, String id) {
		for (Address a : c.addresses) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	private Catalogue.Country country(String countryId) {
		for (Catalogue.Country c : cat.countries) {
			if (c.country_id.equals(countryId)) {
				return c;
			}
		}
		return null;
	}

	private static Address copy(Address a) {
		Address b = new Address().set(a.firstname, a.lastname, a.street, a.city, a.postcode, a.telephone, a.countryId, a.regionId, a.region);
		b.id = a.id;
		return b;
	}

	private static Map<String, Object> orderAddress(Address a) {
		return map(
				"address_id", a.id,
				"firstname", a.firstname,
				"lastname", a.lastname,
				"street", a.street,
				"city", a.city,
				"region", a.region,
				"region_id", a.regionId,
				"postcode", a.postcode,
				"country_id", a.countryId,
				"telephone", a.telephone);
	}

	/**
	 * [{label: value}] from a list of {"label", "value"} maps (a cart line's label_options and the
	 * like), each value without the price the cart adds after "$".
	 */
	private static List<Object> pairs(Object labelValues) {
		List<Object> list = new ArrayList<>();
		if (labelValues instanceof List) {
			for (Object o : (List<?>) labelValues) {
				Map<?, ?> m = (Map<?, ?>) o;
				list.add(map(String.valueOf(m.get("label")), String.valueOf(m.get("value")).split("\\$")[0]));
			}
		}
		return list;
	}

	// ---- web checkout ---------------------------------------------------------------------

	/**
	 * The checkout page of a session (CHECKOUT_URL + session id): the hidden customer_session input
	 * (the session id when a customer is logged in on it, else ""), for guests a login form and the
	 * forgot-password link, the cart with its totals, the address form that places the order, and
	 * the way back to the cart page. message: shown on top when not "".
	 */
	synchronized String checkoutPage(String sid, String message) {
		Session s = session(sid);
		StringBuilder sb = page("Checkout", s).append("<h1>Checkout</h1>");
		if (!message.isEmpty()) {
			sb.append("<p class=\"error\">").append(html(message)).append("</p>");
		}
		if (s.customer == null) {
			sb.append("<form id=\"login-form\" method=\"post\" action=\"").append(url("checkout/onepage/login/?SID=" + s.id)).append("\">")
					.append("<h2>Returning customers</h2><input name=\"email\" type=\"email\"> <input name=\"password\" type=\"password\"> ")
					.append("<button type=\"submit\">Login</button> <a href=\"").append(url("customer/account/forgotpassword/"))
					.append("\">Forgot your password?</a></form>");
		} else {
			sb.append("<p>Logged in as ").append(html(s.customer.firstname + " " + s.customer.lastname)).append("</p>");
		}
		if (s.cart.isEmpty()) {
			sb.append("<p>You have no items in your shopping cart.</p>");
		} else {
			cartTable(sb, s);
			sb.append("<form id=\"order-form\" method=\"post\" action=\"").append(url("checkout/onepage/saveOrder/?SID=" + s.id)).append("\"><h2>Shipping address</h2>");
			for (String field : new String[] {"email", "firstname", "lastname", "street", "city", "postcode", "telephone"}) {
				if (!field.equals("email") || s.customer == null) {
					sb.append("<label>").append(field).append(" <input name=\"").append(field).append("\"></label><br>");
				}
			}
			sb.append("<label>country_id <select name=\"country_id\">");
			for (Catalogue.Country c : cat.countries) {
				sb.append("<option value=\"").append(c.country_id).append(c.is_default ? "\" selected>" : "\">").append(html(c.name)).append("</option>");
			}
			sb.append("</select></label><p>").append(html(cat.checkout.shipping_title)).append(". Payment: Check / Money order.</p>")
					.append("<button type=\"submit\">Place Order</button></form>");
		}
		return sb.append("<p><a href=\"").append(url("checkout/cart/")).append("\">Back to cart</a></p></body></html>\n").toString();
	}

	/** The checkout's login form: the right e-mail and password log the customer in as login does; its session id, else null. */
	synchronized String webLogin(String sid, Map<String, String> form) {
		Customer c = customer(form.getOrDefault("email", ""));
		return password(c, form.get("password")) ? logIn(c, session(sid)).id : null;
	}

	/**
	 * The checkout's place-order form: places the order of the session's cart (placeOrder above) with
	 * the address of the form as billing and shipping address (a guest also gives an e-mail), and
	 * takes the stock. The store's message when it cannot, else null.
	 */
	synchronized String saveOrder(String sid, Map<String, String> form) {
		Session s = session(sid);
		if (s.cart.isEmpty()) {
			return "You have no items in your shopping cart.";
		}
		for (CartLine line : s.cart) {
			if (!inStock(products.get(line.productId)) || stockError(s, line, line.qty) != null) {
				return "Some of the products cannot be ordered in the requested quantity.";
			}
		}
		for (String field : new String[] {"email", "firstname", "lastname", "street", "city", "postcode", "country_id", "telephone"}) {
			if (form.getOrDefault(field, "").trim().isEmpty() && (!field.equals("email") || s.customer == null)) {
				return "Please fill in all required fields.";
			}
		}
		Address a = new Address().set(form.get("firstname").trim(), form.get("lastname").trim(), form.get("street").trim(),
				form.get("city").trim(), form.get("postcode").trim(), form.get("telephone").trim(), form.get("country_id").trim(), "", "");
		a.id = "";
		for (CartLine line : s.cart) {
			for (Map.Entry<String, Integer> use : line.stock.entrySet()) {
				products.get(use.getKey()).qty -= use.getValue() * line.qty;
			}
		}
		s.lastOrderId = placeOrder(s, "checkmo", a, a, now(), "pending").incrementId;
		return null;
	}

	/** The page placing an order answers: it goes on to the success URL, as the store's checkout script does. */
	String orderPlacedPage() {
		String success = url("checkout/onepage/success/");
		return page("Placing order", null).append("<script>window.location.href = \"").append(success).append("\";</script>")
				.append("<p><a href=\"").append(success).append("\">Continue</a></p></body></html>\n").toString();
	}

	/** The order success page (Utils.CHECKOUT_SUCCESS) of the session's last order; it leads to the store root. */
	synchronized String successPage(String sid) {
		Session s = session(sid);
		StringBuilder sb = page("Order received", s).append("<h1>Thank you for your purchase!</h1>");
		if (s.lastOrderId != null) {
			sb.append("<p>Your order # is: ").append(s.lastOrderId).append(".</p>");
		}
		return sb.append("<p><a href=\"").append(base).append("\">Continue Shopping</a></p></body></html>\n").toString();
	}

	/** The store's cart page (BASE_URL + "checkout/cart/"): the checkout leaves at its start, so it only loads. */
	synchronized String cartPage(String sid) {
		return page("Shopping Cart", session(sid)).append("<h1>Shopping Cart</h1></body></html>\n").toString();
	}

	/** The forgot-password page (Utils.FORGOT_PASS_URL): the checkout leaves at its start, so it only loads. */
	String forgotPasswordPage() {
		return page("Forgot Your Password?", null).append("<h1>Forgot Your Password?</h1></body></html>\n").toString();
	}

	/** The head of a web page and the hidden customer_session input of the session (empty without a session or its customer). */
	static StringBuilder page(String title, Session s) {
		return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(html(title))
				.append("</title></head><body><input type=\"hidden\" id=\"customer_session\" value=\"")
				.append(s == null || s.customer == null ? "" : s.id).append("\">");
	}

	/** The cart's lines (name, qty, row total) and totals as an HTML table. */
	private void cartTable(StringBuilder sb, Session s) {
		String symbol = cat.config.currency_symbol;
		sb.append("<table>");
		for (CartLine line : s.cart) {
			sb.append("<tr><td>").append(html(products.get(line.productId).name)).append("</td><td>").append(line.qty).append("</td><td>")
					.append(symbol).append(money(unitPrice(line).multiply(BigDecimal.valueOf(line.qty)))).append("</td></tr>");
		}
		Map<String, Object> totals = totals(s);
		for (String key : new String[] {"subtotal", "discount", "shipping", "tax", "grand_total"}) {
			@SuppressWarnings("unchecked")
			Map<String, Object> total = (Map<String, Object>) totals.get(key);
			@SuppressWarnings("unchecked")
			Map<String, Object> row = total == null ? null : (Map<String, Object>) total.getOrDefault("regular", total);
			if (row != null) {
				sb.append("<tr><th colspan=\"2\">").append(html((String) row.get("title"))).append("</th><td>")
						.append(symbol).append(row.get("amount")).append("</td></tr>");
			}
		}
		sb.append("</table>");
	}

	// ---- helpers --------------------------------------------------------------------------

	/** The time now in GMT, yyyy-MM-dd HH:mm:ss, as the store dates reviews and orders. */
	private static String now() {
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return gmt.format(new Date());
	}

	private Map<String, Object> webBanner(Catalogue.WebBanner b) {
		return map("banner", url(b.image), "redirection_url", url(b.redirection_url));
	}

	/** An absolute URL on the store for a path relative to its address ("" stays ""). */
	String url(String path) {
		if (path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		return base + path;
	}

	static Map<String, Object> success(Object data) {
		return map("response_type", "success", "message", "", "data", data);
	}

	static Map<String, Object> failure(String message) {
		return map("response_type", "failure", "message", message);
	}

	/** An ordered map from alternating keys and values. */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	static BigDecimal dec(String s) {
		return new BigDecimal(s.trim());
	}

	/** A plain decimal with two places, e.g. "80.00". */
	static String money(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A scalar member of a request object as a string; "" when absent, null or not a scalar. */
	static String text(JsonElement request, String key) {
		if (request == null || !request.isJsonObject()) {
			return "";
		}
		JsonElement e = request.getAsJsonObject().get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
	}

	/** The scalars of an array member of a request object; empty when absent or not an array. */
	static List<String> texts(JsonElement request, String key) {
		List<String> list = new ArrayList<>();
		if (request != null && request.isJsonObject()) {
			JsonElement e = request.getAsJsonObject().get(key);
			if (e != null && e.isJsonArray()) {
				for (JsonElement item : e.getAsJsonArray()) {
					if (item.isJsonPrimitive()) {
						list.add(item.getAsString());
					}
				}
			}
		}
		return list;
	}

	/** The elements of an array member of a request object; empty when absent or not an array. */
	static List<JsonElement> array(JsonElement request, String key) {
		List<JsonElement> list = new ArrayList<>();
		if (request != null && request.isJsonObject() && request.getAsJsonObject().has(key) && request.getAsJsonObject().get(key).isJsonArray()) {
			request.getAsJsonObject().get(key).getAsJsonArray().forEach(list::add);
		}
		return list;
	}

	/** An object member of string arrays, e.g. options {"1": ["2"]}, in sent order; empty when absent. */
	static Map<String, List<String>> listMap(JsonElement request, String key) {
		Map<String, List<String>> m = new LinkedHashMap<>();
		JsonElement o = request != null && request.isJsonObject() ? request.getAsJsonObject().get(key) : null;
		if (o != null && o.isJsonObject()) {
			for (String k : o.getAsJsonObject().keySet()) {
				m.put(k, texts(o, k));
			}
		}
		return m;
	}

	/** An object member of scalars, e.g. super_attribute {"92": "10"}, in sent order; empty when absent. */
	static Map<String, String> textMap(JsonElement request, String key) {
		Map<String, String> m = new LinkedHashMap<>();
		JsonElement o = request != null && request.isJsonObject() ? request.getAsJsonObject().get(key) : null;
		if (o != null && o.isJsonObject()) {
			for (String k : o.getAsJsonObject().keySet()) {
				m.put(k, text(o, k));
			}
		}
		return m;
	}

	/** A whole number such as "2"; -1 for text that is not one. */
	static int quantity(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** A boolean member: JSON true, or the strings "true"/"1". */
	static boolean flag(JsonElement request, String key) {
		String v = text(request, key);
		return v.equalsIgnoreCase("true") || v.equals("1");
	}
}
