/*
 * Shows a Twitter search widget in a WebView for tweets to or from the handle stored in the
 * Datastore under twitter_handle, which defaults to empty. The page HTML is built in code, with
 * the handle escaped by jsStringContent and the widget height taken from the display height.
 */
package com.syrafen.language_room.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syrafen.language_room.R;
import com.syrafen.language_room.data.Datastore;

public class TwitterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webactivitylayout);

		WebView wv = (WebView)findViewById(R.id.webkitview);
		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		wv.getSettings().setLoadsImagesAutomatically(true);
		// JavaScript must be on because the widget is built by a script in the page.
		wv.getSettings().setJavaScriptEnabled(true);

		String twitterHandle = Datastore.sharedInstance().getValueForKey("twitter_handle", "");

		// 250 pixels are held back from the display height, so an 800-pixel display gives a
		// 550-pixel widget.
		int widgetHeight = getWindowManager().getDefaultDisplay().getHeight() - 250;

		// The stored handle is placed inside a single-quoted JavaScript string, so it goes through
		// jsStringContent first.
		String html = "<body bgColor=\"#668894\"><script src=\"http://widgets.twimg.com/j/2/widget.js\"></script>" +
		"\t<center><script> new TWTR.Widget({ version: 2, type: 'search', search: 'to:"+jsStringContent(twitterHandle)+" OR from:"+jsStringContent(twitterHandle)+"', " +
		"interval: 6000, title: 'Me On Twitter', " +
		"subject: '', width: 'auto', height: '"+ widgetHeight +"', theme: " +
		"{ shell: { background: '#668894', color: '#eef2ed' }, tweets: { " +
		" background: '0', color: '0', links: '0' } }, features: { scrollbar: true, " +
		"loop: true, live: true, hashtags: true, timestamp: true, avatars: true, " +
		"toptweets: true, behavior: 'default' } }).render().start(); </script></center></body>";

		wv.loadDataWithBaseURL("http://www.app-maker.example",html,"text/html","utf-8",null);
	}

	/**
	 * Keeps ASCII letters, digits, underscore and space, and writes every other char as a
	 * backslash-u escape of four hex digits, so a quote can't close the string. For example, a'b
	 * becomes a, backslash-u0027, b.
	 */
	private static String jsStringContent(String value) {
		// String.valueOf turns a null handle into the text null instead of failing.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The check c < 128 is needed because isLetterOrDigit also accepts non-ASCII letters,
			// which are escaped instead.
			if (c < 128 && (Character.isLetterOrDigit(c) || c == '_' || c == ' ')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
