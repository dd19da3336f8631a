/*
 * Holds configuration values: the logo URL, phone number, analytics account and currency symbol,
 * plus four banners as ConfigBannerDTO.
 */
package com.dramemex.dtos;

public class ConfigDataDTO {
    public String logo_url = "", phone_number = "",
            google_analytics_account="", currency_symbol = "";

    public ConfigBannerDTO catgory_banner, product_detail_banner,
            cart_banner, cart_footer_banner;
}
