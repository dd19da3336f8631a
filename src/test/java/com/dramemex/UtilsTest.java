/*
 * Checks Utils: price formatting, rating percent to stars, GMT review dates to local time, key
 * order of filter maps, and parsing a cart reply into the static cartData map.
 */
package com.dramemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.dramemex.dtos.ProductFilterDTO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void pricesShowTwoDecimalsAndLeaveNonNumbersAlone() {
		// Four decimals are cut to two and one decimal is padded to two. The empty string comes
		// back unchanged.
		assertEquals("150.00", Utils.formatProductPrice("150.0000"));
		assertEquals("20.50", Utils.formatProductPrice("20.5"));
		assertEquals("", Utils.formatProductPrice(""));
	}

	@Test
	public void ratingPercentBecomesStars() {
		// The asserted values match the percent divided by 20 at one decimal: 90 gives 4.5, 75
		// gives 3.75 shown as 3.8, and 0 gives 0.
		assertEquals(4.5f, Float.parseFloat(Utils.getProductRatings(90)), 0);
		assertEquals(3.8f, Float.parseFloat(Utils.getProductRatings(75)), 0);
		assertEquals(0f, Float.parseFloat(Utils.getProductRatings(0)), 0);
	}

	@Test
	public void reviewDatesAreLocalAndParseWithTheReviewPattern() throws Exception {
		// setDefault changes the zone for the whole JVM, so the old zone is restored in finally
		// for later tests.
		TimeZone saved = TimeZone.getDefault();
		try {
			// A zone 5:30 ahead makes the shift visible: 14:30:15 GMT reads 20:00:15 local, which
			// is the 08:00 of the 12-hour clock checked below.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
			String local = Utils.convertGMTDateToLocalReview("2015-03-07 14:30:15");
			SimpleDateFormat reviewFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.getDefault());
			SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Parsing the local text with the review pattern in the default zone must give back
			// the same instant as the GMT input.
			assertEquals(gmt.parse("2015-03-07 14:30:15"), reviewFormat.parse(local));
			assertTrue(Utils.convertGMTDateToLocal("2015-03-07 14:30:15").contains("08:00"));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void sortByKeysIteratesInAscendingOrder() {
		// A HashMap promises no key order, so only sortByKeys can make the keys iterate 0, 3, 7,
		// 12.
		Map<Integer, ProductFilterDTO> filters = new HashMap<>();
		for (int key : new int[] { 12, 3, 7, 0 })
			filters.put(key, new ProductFilterDTO());
		assertEquals("[0, 3, 7, 12]", Utils.sortByKeys(filters).keySet().toString());
	}

	@Test
	public void cartItemsAreGroupedByProductAndReplaceTheOldCart() throws Exception {
		// Two lines share product 101, so they land under one key with two entries, and 201 goes
		// under another key.
		Utils.parseGetCartResponse(null, new JSONArray("[{\"product_id\":\"101\",\"qty\":\"1\"},"
				+ "{\"product_id\":\"201\",\"qty\":\"2\"},{\"product_id\":\"101\",\"qty\":\"3\"}]"));
		assertEquals(2, Utils.cartData.size());
		ArrayList<?> lines = Utils.cartData.get("101");
		assertEquals(2, lines.size());
		// An empty reply clears the map, so nothing of the earlier cart survives.
		Utils.parseGetCartResponse(null, new JSONArray());
		assertTrue(Utils.cartData.isEmpty());
	}
}
