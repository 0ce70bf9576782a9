package com.syrafen.language_room.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrafen.language_room.R;
import com.syrafen.language_room.data.Datastore;

/**
 * Shows the stored merchant URL in an embedded WebView.
 */
public class MerchandiseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Inflate our UI from its XML layout description.
        setContentView(R.layout.webactivitylayout);
        WebView wv = (WebView)findViewById(R.id.webkitview);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setLoadsImagesAutomatically(true);
        wv.getSettings().setJavaScriptEnabled(true);
        // Keep links inside the embedded web view rather than opening an external browser
        wv.setWebViewClient(new MerchandiseWebViewClient());
        // FAR zoom density starts pages zoomed out.
        wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        
        
        // Load the stored merchant URL
        setURL( Datastore.sharedInstance().getValueForKey("merchant_url", ""));
        
        
	}
	
	/**
	 * Sets whether the attached webview shows zoom controls
	 * @param yesno  if yes, then the webview will show built in zooming options.  if no it will not
	 */
	public void setAllowZoom(boolean yesno) {
		WebView wv = (WebView)findViewById(R.id.webkitview);
		wv.getSettings().setBuiltInZoomControls(yesno);		
	}
	
	/**
	 * Allos the location of the attached webview to be set
	 * @param loadUrl  the string containhing the URL address tot he content we wish to load
	 */
	public void setURL(String loadUrl) {
		WebView wv = (WebView)findViewById(R.id.webkitview);
		wv.loadUrl(loadUrl);
		
	}
	
	/**
	 * Load a browser with a string of HTML text
	 * @param html		Html content to be loaded
	 * @param baseURL	base URL used to generate relative links in the supplied html to URLs
	 * 
	 */
	public void loadFromString(String html, String baseURL) {
		WebView wv = (WebView)findViewById(R.id.webkitview);
		// A null history URL is passed, so no history entry URL is supplied for this content.
		wv.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
		
	}
	
	/**
	 * Back first steps through the WebView's own history, and leaves the activity only when none
	 * is left.
	 */
	public void onBackPressed() {
		WebView wv = (WebView)findViewById(R.id.webkitview);
		if (wv.canGoBack()) {
			wv.goBack();
		} else {
			super.onBackPressed();
		}
		
	}
	
	private class MerchandiseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Capture all URLs and load them into the webview instead of asking for an external browser
            view.loadUrl(url);
            // Returning true means the WebView does not handle the URL itself after the loadUrl
            // call above.
            return true;
        }
    }
}
