/*
 * Shows a banner ad on the ad_mob layout with two buttons: skip finishes this activity, returning
 * to the screen that started it, and buy opens the game's own store listing.
 */
package com.norrivel.zalvalix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * The ad screen shown after a race: a banner, a button to skip it and one to buy the game.
 */
public class AdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; requesting one after the
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ad_mob);

		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.admobLinearLayout);
		layout.addView(adView);
		// The banner is put into admobLinearLayout before loadAd, so the loaded ad already has a
		// place in the layout.
		adView.loadAd(new AdRequest());

		Button skipBtn = (Button) findViewById(R.id.buttonSkipAd);
		skipBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button buyBtn = (Button) findViewById(R.id.buttonBuy);
		buyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listing address ends with getPackageName(), so it follows the package the
				// app is installed under rather than a fixed id.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://market.android.com/details?id=" + getPackageName()));
				startActivity(marketIntent);
			}
		});
	}
}
