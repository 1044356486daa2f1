/*
 * Shows the about screen: a custom action bar title, the app version from the build constants,
 * HTML-formatted info and support text, and buttons that open a rating flow, two social profile
 * pages and a developer page in the browser. Tapping the support text composes a suggestion email.
 * onCreate sets the layout and action bar and then calls init, which looks up the views and
 * attaches the listener fields, so those fields must be set before init runs. Slidr lets the
 * screen be dismissed with a swipe.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fenvidex.phone2crm.BuildConfig;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;
import com.r0adkll.slidr.Slidr;

public class AboutActivity extends BaseActivity {
	private static final String TAG = "AboutActivity";

	/**
	 * Passes the contact address, subject and body from string resources to the shared email
	 * helper. It is attached to the support text view, not to a button.
	 */
	View.OnClickListener onSendEmailClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.sendSuggestionsByEmail(AboutActivity.this, getString(R.string.about_contact_email)
					, getString(R.string.about_suggestion_email_subj)
					, getString(R.string.about_suggestion_email_body));
		}
	};

	/**
	 * One listener serves both social buttons and picks the page by the clicked view's id. A view
	 * with any other id does nothing.
	 */
	View.OnClickListener onOurSocialClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.fb_btn:
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampledeveloper/")));
					break;
				case R.id.tw_btn:
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleWorks/")));
					break;
			}
		}
	};

	View.OnClickListener onGetMoreClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://developer.example/")));
	}
	};

	View.OnClickListener onRateUsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	       	// Hands the rating flow to Utils with this activity as context, an empty second
	       	// argument, and a resource string as the last argument.
	       	Utils.rateApp(AboutActivity.this, "", getString(R.string.unable_to_find_market_app));
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorExpGroup));
		LayoutInflater inflater = (LayoutInflater)
				getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflates the shared tool_layout with no parent and installs it as the action bar's
		// custom view, so the title is shown through that view.
		View v = inflater.inflate(R.layout.tool_layout, null);
		TextView titleTV = v.findViewById(R.id.tvTitleTest);
		titleTV.setText(getResources().getString(R.string.action_about));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(v);

		Slidr.attach(this);

		init();
	}

	private void init() {
		// Loads the icon font from assets on each init. The stars text is drawn in this font, so
		// its characters render as that font's glyphs.
		Typeface fontAwesome = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
		Button reviewBtn = findViewById(R.id.rateButton);
		reviewBtn.setOnClickListener(onRateUsClick);
		Button fbButton = findViewById(R.id.fb_btn);
		fbButton.setOnClickListener(onOurSocialClick);
		Button twButton = findViewById(R.id.tw_btn);
		twButton.setOnClickListener(onOurSocialClick);
		Button moreButton = findViewById(R.id.get_more_btn);
		moreButton.setOnClickListener(onGetMoreClick);
		TextView starsText = findViewById(R.id.starsText);
		starsText.setTypeface(fontAwesome);
		// The version is the build's constant, not read from the installed package.
		String versionLabelStr = getResources().getString(R.string.about_version) + " " + BuildConfig.VERSION_NAME;
		TextView versionLabel = findViewById(R.id.versionLabel);
		versionLabel.setText(versionLabelStr);

		TextView infoText = findViewById(R.id.info_text);
		TextView supportText = findViewById(R.id.support_text);
		supportText.setOnClickListener(onSendEmailClick);

		// The Html.fromHtml overload with a mode flag exists from API 24 (N), and older devices
		// use the one-argument form. Both branches build the support line as the 'we are here'
		// text, a space, then the contact address.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			infoText.setText(Html.fromHtml(getResources().getString(R.string.about_text_application)
					, Html.FROM_HTML_MODE_LEGACY));
			supportText.setText(Html.fromHtml(getResources().getString(R.string.we_are_here) + " "
					+ getResources().getString(R.string.about_contact_email)
					 , Html.FROM_HTML_MODE_LEGACY));
		} else {
			// noinspection deprecation
			infoText.setText(Html.fromHtml(getResources().getString(R.string.about_text_application)));
			// noinspection deprecation
			supportText.setText(Html.fromHtml(getResources().getString(R.string.we_are_here) + " "
					+ getResources().getString(R.string.about_contact_email) ));
		}
	}

	/**
	 * Click handler for going back. finish follows onBackPressed, and any exception from either
	 * call is logged instead of thrown.
	 */
	public void onBackClick(View view) {
		try {
			onBackPressed();
			finish();
		} catch (Exception e) {
			Log.e(TAG, "onBackClick: " + e.getMessage());
		}

	}
}
