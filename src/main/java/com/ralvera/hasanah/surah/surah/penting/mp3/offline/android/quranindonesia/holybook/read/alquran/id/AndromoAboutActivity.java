package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
  protected Toolbar toolbar;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_layout);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      // The layout's toolbar becomes the action bar only when the layout has one; if no action bar
      // ends up present, the setup below is skipped.
      setSupportActionBar(toolbar);
    }
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
    }
    final TextView versionView = (TextView) findViewById(R.id.app_version);
    if (versionView != null) {
      versionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
    }
    final TextView developerView = (TextView) findViewById(R.id.app_developer);
    if (developerView != null) {
      // The developer name is wrapped in bold tags, which Html.fromHtml renders as bold text
      // rather than as literal markup.
      developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "Example Studio" + "</b>")));
      developerView.setVisibility(View.VISIBLE);
    }
    final TextView buildView = (TextView) findViewById(R.id.build_version);
    if (buildView != null) {
      // The build text joins a fixed version and build number with a slash; unlike the version
      // name above, it is not read through AppInfo.
      buildView.setText(getString(R.string.about_dialog_build_version, "5.0.8" + "/" + "428"));
    }
    final TextView copyrightView = (TextView) findViewById(R.id.copyright);
    if (copyrightView != null) {
      copyrightView.setText(getString(R.string.about_dialog_copyright, "2017"));
    }
    if (findViewById(R.id.analytics_notice) != null) {
      findViewById(R.id.analytics_notice).setVisibility(View.GONE);
    }
    if (findViewById(R.id.about_separator) != null) {
      findViewById(R.id.about_separator).setVisibility(View.VISIBLE);
    }
    final View learnMoreView = findViewById(R.id.about_andromo);
    if (learnMoreView != null) {
      learnMoreView.setVisibility(View.GONE);
    }
    final View logoView = findViewById(R.id.andromo_logo);
    if (logoView != null) {
      logoView.setVisibility(View.GONE);
    }
    final View bannerView = findViewById(R.id.andromo_banner);
    if (bannerView != null) {
      bannerView.setVisibility(View.GONE);
    }
    final TextView customTextView = (TextView) findViewById(R.id.custom_text);
    if (customTextView != null) {
      customTextView.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up closes this screen, but the call still falls through to super, so the return value is
      // whatever super reports rather than true.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
