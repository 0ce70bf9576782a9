/*
 * Fetches a set of media ids, a handle string and a merchant address from the server with a
 * request that carries no data, then exposes them through getters. The ids read 0 and the strings
 * null until extractDataFromResponse has filled them from a reply. The getters do no work beyond
 * returning those stored values.
 */
package com.syrafen.language_room.rest;

import com.syrafen.language_room.misc.Base64Coder;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileAssetsMessage extends Message
{
    // Private constants used in REST API calls
    private static final String HEADSHOT_KEY            = "headshot";
    private static final String ABOUT_PORTRAIT_KEY      = "about_portrait";
    private static final String ABOUT_LANDSCAPE_KEY     = "about_landscape";
    private static final String SPLASH_PORTRAIT_KEY      = "splash_portrait";
    private static final String SPLASH_LANDSCAPE_KEY     = "splash_landscape";
    private static final String TWITTER_HANDLE_KEY      = "twitter_handle";
    private static final String MERCHANT_URL_KEY        = "merchant_site_address";

    protected int headshotMediaId = 0;
    protected int aboutPortraitMediaId = 0;
    protected int aboutLandscapeMediaId = 0;
    protected int splashPortraitMediaId = 0;
    protected int splashLandscapeMediaId = 0;
    protected String twitterHandle;
    protected String merchantURL;

    public MobileAssetsMessage(String targetURL)
    {
        super(targetURL);
    }

    public int headshotId()
    {
        return headshotMediaId;
    }

    /**
     * Returns the portrait id when the flag is true and the landscape id otherwise; either is 0 if
     * the reply lacked that key.
     */
    public int aboutMediaId(boolean portrait)
    {
        return portrait ? aboutPortraitMediaId : aboutLandscapeMediaId;
    }

    public int splashMediaId(boolean portrait)
    {
        return portrait ? splashPortraitMediaId : splashLandscapeMediaId;
    }

    public String getTwitterHandle()
    {
        return twitterHandle;
    }

    public String getMerchantURL()
    {
        return merchantURL;
    }

    @Override
    protected void encodeDataToRequest(JSONObject json) throws JSONException
    {
        // Nothing to encode, this is a bare request to the server
    }

    @Override
    protected void extractDataFromResponse(JSONObject response)
            throws JSONException
    {
        // optInt yields 0 for a missing or non-numeric key, so an absent asset reads as id 0
        // instead of throwing.
        headshotMediaId = response.optInt(HEADSHOT_KEY);
        aboutPortraitMediaId = response.optInt(ABOUT_PORTRAIT_KEY);
        aboutLandscapeMediaId = response.optInt(ABOUT_LANDSCAPE_KEY);
        splashPortraitMediaId = response.optInt(SPLASH_PORTRAIT_KEY);
        splashLandscapeMediaId = response.optInt(SPLASH_LANDSCAPE_KEY);
        // optString returns an empty string instead of throwing when the key is absent, so this
        // field is non-null after extraction.
        twitterHandle = response.optString(TWITTER_HANDLE_KEY);
        // The address arrives Base64-encoded; the decoded bytes become a String using the platform
        // default charset.
        merchantURL = new String(Base64Coder.decodeLines(response.optString(MERCHANT_URL_KEY)).array());
    }
}
