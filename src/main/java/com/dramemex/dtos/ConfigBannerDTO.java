/*
 * Pairs a banner image with its redirection URL; both are "" by default.
 */
package com.dramemex.dtos;

public class ConfigBannerDTO {
    public String banner = "", redirection_url = "";
}
