/*
 * Shows a title-less window filled by a WebView with JavaScript enabled, loading the URL passed in
 * the launching Intent's string extra under WEB_KEY.
 */
package com.norrivel.zalvalix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class WebPageActivity extends Activity{
	public static final String WEB_KEY = "webSiteAddress";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView wv = new WebView(this); 
		wv.getSettings().setJavaScriptEnabled(true);
		String url = getIntent().getStringExtra(WEB_KEY);
		wv.loadUrl(url); 
		setContentView(wv); 
	}
}
