/*
 * Stands in for the online store's JSON API: the state of the store stand-in (the catalogue loaded
 * from its data file, the sessions and their carts) and the methods it answers at /api/json/.
 * Every answer is computed from that state and the request (spec/store-api.md).
 */
package store;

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
		/** The customer logged in on this session (on the web checkout), or null for a guest. */
		Catalogue.Customer customer;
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

	/** An order placed on the web checkout: the cart lines and totals as they were, and the address. */
	static final class Order {
		String increment_id, created_at, status = "pending", email;
		Catalogue.Customer customer;
		Map<String, String> address = new LinkedHashMap<>();
		List<Object> items = new ArrayList<>();
		Map<String, Object> totals;
		/** Purchased downloadable links: product_id, link_id, title, number_of_downloads. */
		List<Map<String, Object>> links = new ArrayList<>();
	}

	private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	/** Product lists: products per page, ids per send_ids_from batch (the app needs >= 16), sort keys and labels. */
	private static final int PAGE = 10, ID_BATCH = 20;
	private static final Map<String, Object> SORTS = map("position", "Position", "name", "Name", "price", "Price");

	private final Catalogue cat;
	private final String base;
	private final Catalogue.Category defaultCategory;
	private final Map<String, Catalogue.Category> categories = new LinkedHashMap<>();
	private final Map<String, Catalogue.Product> products = new LinkedHashMap<>();
	private final Map<String, Integer> positions = new HashMap<>();
	private final Map<String, Catalogue.Brand> brands = new LinkedHashMap<>();
	private final Map<String, Catalogue.Attribute> attributes = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private int lastItemId, lastOrderNumber = 100000000;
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
		methods.put("addProductToCart", this::addProductToCart);
		methods.put("updateProductsFromCart", this::updateProductsFromCart);
		methods.put("removeProductsFromCart", this::removeProductsFromCart);
		methods.put("addCouponToCart", this::addCouponToCart);
		methods.put("removeCouponFromCart", this::removeCouponFromCart);
		methods.put("getCrosssellProducts", this::getCrosssellProducts);
		methods.put("updateCustomer", this::updateCustomer);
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
		String id;
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 26; i++) {
				sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
			}
			id = sb.toString();
		} while (sessions.containsKey(id));
		Session created = session(id);
		return success(map("session_id", created.id));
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
			data.add(map(
					"category_id", c.category_id,
					"title", c.name,
					"thumbnail_url", url(c.image),
					"image_url", url(c.image),
					"children_count", String.valueOf(activeChildren(c).size())));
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
					data.add(map(
							"category_id", c.category_id,
							"title", c.name,
							"thumbnail_url", url(c.image),
							"image_url", url(c.image)));
					break;
				}
			}
		}
		return success(data);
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
			data.add(map(
					"brand_id", b.brand_id,
					"name", b.name,
					"thumbnail_url", url(b.image),
					"description", b.description));
		}
		return success(data);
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
	 * categories (level 2 and below), A-Z, each with its search result count; terms without results are left out.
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
				list.add(map("query_text", term, "num_results", String.valueOf(results)));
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
				data.add(map(
						"brand_id", b.brand_id,
						"name", b.name,
						"thumbnail_url", url(b.image),
						"description", b.description,
						"products", list));
			}
		}
		return data.isEmpty() ? failure("Brand not found") : success(data);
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

	/** Sets the non-blank fields of the session's customer; always answers the profile and session. */
	private Map<String, Object> updateCustomer(Session session, JsonElement request) {
		Catalogue.Customer c = session.customer;
		if (c == null) {
			return failure("Please log in first.");
		}
		if (!text(request, "first_name").trim().isEmpty()) {
			c.first_name = text(request, "first_name").trim();
		}
		if (!text(request, "last_name").trim().isEmpty()) {
			c.last_name = text(request, "last_name").trim();
		}
		if (!text(request, "mobile_number").trim().isEmpty()) {
			c.mobile_number = text(request, "mobile_number").trim();
		}
		return success(map(
				"session_id", session.id,
				"first_name", c.first_name,
				"last_name", c.last_name,
				"email", c.email,
				"mobile_number", c.mobile_number));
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
		m.put("set", "4");
		m.put("sub_title", brandName(p));
		m.put("position", String.valueOf(positions.get(p.product_id)));
		BigDecimal price, finalPrice;
		if (p.bundle != null) {
			price = bundleRange(p)[0];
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
		m.put("category_ids", categoryIds(p));
		m.put("website_ids", Arrays.asList("1"));
		m.put("related_products_count", String.valueOf(p.related.size()));
		m.put("ships_within", p.ships_within);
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
		for (int i = 0; i < p.custom_options.size(); i++) {
			Catalogue.CustomOption o = p.custom_options.get(i);
			List<Object> values = new ArrayList<>();
			for (int j = 0; j < o.values.size(); j++) {
				Catalogue.CustomOptionValue v = o.values.get(j);
				values.add(map(
						"value_id", v.value_id,
						"title", v.title,
						"price", money(dec(v.price)),
						"price_type", "fixed",
						"sku", v.sku,
						"sort_order", String.valueOf(j + 1),
						"is_default", v.is_default ? "1" : "0",
						"max_characters", v.max_characters));
			}
			list.add(map(
					"option_id", o.option_id,
					"title", o.title,
					"type", o.type,
					"is_required", o.is_required ? "1" : "0",
					"sort_order", String.valueOf(i + 1),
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
		for (int i = 0; i < links.links.size(); i++) {
			Catalogue.Link l = links.links.get(i);
			list.add(map(
					"title", l.title,
					"is_shareable", l.is_shareable ? "1" : "0",
					"price", money(dec(l.price)),
					"is_unlimited", l.number_of_downloads == 0 ? "1" : "0",
					"link_id", l.link_id,
					"content_type", l.content_type,
					"number_of_downloads", String.valueOf(l.number_of_downloads),
					"sort_order", String.valueOf(i + 1),
					"href", ""));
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
		BigDecimal subtotal = BigDecimal.ZERO;
		int shipped = 0;
		for (CartLine line : s.cart) {
			subtotal = subtotal.add(unitPrice(line).multiply(BigDecimal.valueOf(line.qty)));
			String type = products.get(line.productId).type;
			if (!type.equals("downloadable") && !type.equals("virtual")) {
				shipped += line.qty;
			}
		}
		Catalogue.Coupon coupon = s.couponCode == null ? null : coupon(s.couponCode);
		BigDecimal discount = coupon == null ? BigDecimal.ZERO : discountOf(subtotal, coupon.discount_type, dec(coupon.discount));
		BigDecimal shipping = dec(cat.checkout.shipping_per_item).multiply(BigDecimal.valueOf(shipped));
		BigDecimal tax = taxOf(subtotal.subtract(discount));
		BigDecimal grand = subtotal.subtract(discount).add(shipping).add(tax);

		Map<String, Object> totals = new LinkedHashMap<>();
		totals.put("subtotal", total("Subtotal", subtotal));
		if (coupon != null) {
			totals.put("discount", map("title", "Discount (" + coupon.code + ")", "amount", money(discount.negate())));
		}
		totals.put("shipping", total(cat.checkout.shipping_title, shipping));
		totals.put("tax", map(
				"regular", map("title", cat.checkout.tax_title, "amount", money(tax)),
				"full_info", map("show", false, "rates", Arrays.asList(map("title", cat.checkout.tax_rate_title, "amount", money(tax))))));
		totals.put("grand_total", total("Grand Total", grand));
		totals.put("currency_symbol", cat.config.currency_symbol);
		return totals;
	}

	private static Map<String, Object> total(String title, BigDecimal amount) {
		return map("is_regular", true, "regular", map("title", title, "amount", money(amount)));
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
			sb.append("<p>Logged in as ").append(html(s.customer.first_name + " " + s.customer.last_name)).append("</p>");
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

	/** The checkout's login form: the right e-mail and password log the customer in on the session; else the store's message. */
	synchronized String webLogin(String sid, Map<String, String> form) {
		for (Catalogue.Customer c : cat.customers) {
			if (c.email.equalsIgnoreCase(form.getOrDefault("email", "").trim()) && c.password.equals(form.get("password"))) {
				session(sid).customer = c;
				return null;
			}
		}
		return "Invalid login or password.";
	}

	/**
	 * Places the order from the session's cart with the address of the form (and, for a guest, its
	 * e-mail): records the lines, totals and purchased downloadable links, takes the stock, empties the
	 * cart and drops the coupon. The store's message when it cannot, else null.
	 */
	synchronized String placeOrder(String sid, Map<String, String> form) {
		Session s = session(sid);
		if (s.cart.isEmpty()) {
			return "You have no items in your shopping cart.";
		}
		for (CartLine line : s.cart) {
			if (!inStock(products.get(line.productId)) || stockError(s, line, line.qty) != null) {
				return "Some of the products cannot be ordered in the requested quantity.";
			}
		}
		Order order = new Order();
		for (String field : new String[] {"email", "firstname", "lastname", "street", "city", "postcode", "country_id", "telephone"}) {
			String value = form.getOrDefault(field, "").trim();
			if (value.isEmpty() && (!field.equals("email") || s.customer == null)) {
				return "Please fill in all required fields.";
			}
			order.address.put(field, value);
		}
		order.address.remove("email");
		order.customer = s.customer;
		order.email = s.customer == null ? form.get("email").trim() : s.customer.email;
		order.increment_id = String.valueOf(++lastOrderNumber);
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		order.created_at = gmt.format(new Date());
		order.totals = totals(s);
		for (CartLine line : s.cart) {
			order.items.add(cartItem(s, line));
			Catalogue.Product p = products.get(line.productId);
			for (Catalogue.Link l : p.links == null ? Collections.<Catalogue.Link>emptyList() : p.links.links) {
				if (!p.links.purchased_separately || line.links.contains(l.link_id)) {
					order.links.add(map("product_id", p.product_id, "link_id", l.link_id, "title", l.title, "number_of_downloads", l.number_of_downloads));
				}
			}
		}
		for (CartLine line : s.cart) {
			for (Map.Entry<String, Integer> use : line.stock.entrySet()) {
				products.get(use.getKey()).qty -= use.getValue() * line.qty;
			}
		}
		orders.add(order);
		s.lastOrderId = order.increment_id;
		s.cart.clear();
		s.couponCode = null;
		return null;
	}

	/** The page placing an order answers: it goes on to the success URL, as the store's checkout script does. */
	String orderPlacedPage() {
		String success = url("checkout/onepage/success/");
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Placing order</title>"
				+ "<script>window.location.href = \"" + success + "\";</script></head><body>"
				+ "<input type=\"hidden\" id=\"customer_session\" value=\"\">"
				+ "<p><a href=\"" + success + "\">Continue</a></p></body></html>\n";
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

	/** The store's cart page (BASE_URL + "checkout/cart/") of the session: its lines and totals, and the way to the checkout. */
	synchronized String cartPage(String sid) {
		Session s = session(sid);
		StringBuilder sb = page("Shopping Cart", s).append("<h1>Shopping Cart</h1>");
		if (s.cart.isEmpty()) {
			sb.append("<p>You have no items in your shopping cart.</p>");
		} else {
			cartTable(sb, s);
			sb.append("<p><a href=\"").append(url("checkout/onepage/?SID=" + s.id)).append("\">Proceed to Checkout</a></p>");
		}
		return sb.append("<p><a href=\"").append(base).append("\">Continue Shopping</a></p></body></html>\n").toString();
	}

	/** The forgot-password page (Utils.FORGOT_PASS_URL): an e-mail form; message: shown after it is sent, when not "". */
	String forgotPasswordPage(String message) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Forgot Your Password?</title></head><body>"
				+ "<h1>Forgot Your Password?</h1>" + (message.isEmpty() ? "" : "<p>" + html(message) + "</p>")
				+ "<form method=\"post\" action=\"" + url("customer/account/forgotpassword/") + "\">"
				+ "<input name=\"email\" type=\"email\"> <button type=\"submit\">Submit</button></form></body></html>\n";
	}

	/** The head of a web page and the hidden customer_session input of the session. */
	private static StringBuilder page(String title, Session s) {
		return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(title)
				.append("</title></head><body><input type=\"hidden\" id=\"customer_session\" value=\"")
				.append(s.customer == null ? "" : s.id).append("\">");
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
