package com.dramemex.fragments;

/**
 * Opens the page a banner points to (the "URL" argument) the way ContactUsFragment opens a CMS
 * page; with no URL it shows an alert and then leaves.
 */
public class BannerRedirectionFragment extends ContactUsFragment
{
}
