/*
 * Stands in for the online store behind the app's JSON API: the catalogue model of the store
 * stand-in, read with Gson from stubs/store/data/catalogue.json (field names as in that file).
 * Image fields hold paths relative to the store's address (media/<kind>/<name>.png).
 */
package store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalogue {
	Config config = new Config();
	Checkout checkout = new Checkout();
	List<Attribute> attributes = new ArrayList<>();
	Category category_tree;
	List<Brand> brands = new ArrayList<>();
	List<Product> products = new ArrayList<>();
	List<Banner> banners = new ArrayList<>();
	List<OfferRule> offer_rules = new ArrayList<>();
	List<Coupon> coupons = new ArrayList<>();
	List<CmsPage> cms_pages = new ArrayList<>();
	List<Country> countries = new ArrayList<>();
	List<RatingCriterion> rating_criteria = new ArrayList<>();
	List<Review> reviews = new ArrayList<>();
	List<Customer> customers = new ArrayList<>();

	/** What the app gets as ConfigDataDTO (getConfigData). */
	static final class Config {
		String logo = "", phone_number = "", google_analytics_account = "", currency_symbol = "$";
		WebBanner catgory_banner, product_detail_banner, cart_banner, cart_footer_banner;
	}

	static final class WebBanner {
		String image = "", redirection_url = "";
	}

	/** Cart totals settings: a flat shipping rate per shipped item and one tax rate. */
	static final class Checkout {
		String shipping_title = "Shipping", shipping_per_item = "0.00";
		String tax_title = "Tax", tax_rate_title = "Tax", tax_percent = "0";
	}

	/** A selectable attribute: super attribute of configurables and a filter of the product lists. */
	static final class Attribute {
		String attribute_id, label;
		List<AttributeOption> options = new ArrayList<>();
	}

	static final class AttributeOption {
		String value_id, label;
	}

	static final class Category {
		String category_id, name, image = "";
		boolean is_active = true;
		List<Category> children = new ArrayList<>();
		/** Derived at load: parent (null for the root), depth (root 0) and 1-based place among siblings. */
		transient Category parent;
		transient int level, position;
	}

	static final class Brand {
		String brand_id, name, description = "", image = "";
		boolean is_featured;
	}

	static final class Product {
		String product_id, sku, name, type = "simple", brand_id = "";
		String price = "0.00", special_price;
		int qty;
		/** false for the simple children of configurables: not listed on their own. */
		boolean visible = true;
		List<String> category_ids = new ArrayList<>();
		/** Feature types, e.g. hot_product, dont_miss. */
		List<String> features = new ArrayList<>();
		List<String> images = new ArrayList<>();
		String short_description = "", description = "";
		Map<String, String> specs = new LinkedHashMap<>();
		/** attribute_id -> value_id. */
		Map<String, String> attributes = new LinkedHashMap<>();
		List<TierPrice> tier_prices = new ArrayList<>();
		List<CustomOption> custom_options = new ArrayList<>();
		/** Configurable: attribute ids, child product ids, price delta per value_id. */
		List<String> super_attributes = new ArrayList<>();
		List<String> children = new ArrayList<>();
		Map<String, String> super_prices = new LinkedHashMap<>();
		Bundle bundle;
		Links links;
		List<String> related = new ArrayList<>(), upsells = new ArrayList<>(), crosssells = new ArrayList<>();
	}

	static final class TierPrice {
		int qty;
		String price;
	}

	/** type: field, area, radio, drop_down, checkbox, multiple. */
	static final class CustomOption {
		String option_id, title = "", type;
		boolean is_required;
		List<CustomOptionValue> values = new ArrayList<>();
	}

	static final class CustomOptionValue {
		String value_id, title = "", price = "0.00", max_characters = "0";
		boolean is_default;
	}

	/** price_type dynamic (sum of the selections) or fixed (price + selection prices); price_view range or as_low_as. */
	static final class Bundle {
		String price_type = "dynamic", price_view = "range";
		List<BundleItem> items = new ArrayList<>();
	}

	/** type: radio, select, drop_down (single, with qty) or checkbox, multi (several). */
	static final class BundleItem {
		String option_id, title = "", type;
		boolean is_required;
		List<BundleSelection> selections = new ArrayList<>();
	}

	static final class BundleSelection {
		String selection_id, product_id, price;
		int default_qty = 1;
		boolean can_change_qty, is_default;
	}

	static final class Links {
		String title = "Links";
		boolean purchased_separately;
		List<Link> links = new ArrayList<>();
	}

	/** number_of_downloads 0 means unlimited. */
	static final class Link {
		String link_id, title, price = "0.00";
		int number_of_downloads;
	}

	/** shown_on: the category whose page shows the banner ("" = home); category_id: where a tap leads. */
	static final class Banner {
		String banner_id, shown_on = "", category_id, title, image;
	}

	/** A catalogue price rule: applies to the listed products and to products in the listed categories (or below). */
	static final class OfferRule {
		String rule_id, title, discount_type, discount;
		List<String> category_ids = new ArrayList<>(), product_ids = new ArrayList<>();
	}

	static final class Coupon {
		String code, title, discount_type, discount;
	}

	static final class CmsPage {
		String url_key, title, content;
	}

	static final class Country {
		String country_id, name;
		boolean is_default;
		List<Region> regions = new ArrayList<>();
	}

	static final class Region {
		String region_id, code, name;
	}

	/** options: the option ids for 1..5 stars. */
	static final class RatingCriterion {
		String rating_id, label;
		List<String> options = new ArrayList<>();
	}

	/** status approved or pending; ratings: rating_id -> stars 1..5. */
	static final class Review {
		String review_id, product_id, status, nickname, title, detail, created_at;
		Map<String, Integer> ratings = new LinkedHashMap<>();
	}

	/** A known customer with a saved cart, wishlist, addresses and orders placed earlier. */
	static final class Customer {
		String customer_id, email, password, firstname, lastname, mobile_number = "";
		List<String> wishlist = new ArrayList<>();
		List<OrderLine> cart = new ArrayList<>();
		List<Address> addresses = new ArrayList<>();
		List<PastOrder> orders = new ArrayList<>();
	}

	static final class Address {
		String firstname, lastname, street, city, postcode, telephone, country_id, region_id = "", region = "";
		boolean is_default_billing, is_default_shipping;
	}

	/** options: option_id -> value ids (or the typed text of field and area options); links: link ids. */
	static final class OrderLine {
		String product_id;
		int qty = 1;
		Map<String, List<String>> options = new LinkedHashMap<>();
		List<String> links = new ArrayList<>();
	}

	/** Placed from these lines with the customer's first address; created_at in GMT, yyyy-MM-dd HH:mm:ss. */
	static final class PastOrder {
		String created_at, status = "pending", payment_method = "checkmo", coupon_code;
		List<OrderLine> items = new ArrayList<>();
	}
}
