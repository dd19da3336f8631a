package com.dramemex.fragments;

/**
 * Banner image and the address opened when it is tapped; both default to empty rather than null.
 */
public class  ConfigBannerDTO 
{
	public String banner = "";
	public String redirection_url = "";
}
