package com.mivorio.dev19570.app221280;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: theme, content view, toolbar with its title and Up button, and the screen
 * view reported to SimpleTracker.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity is one of its parent's sections, so that Up can return to it.
	 */
	public static class ParentChecker {
		public boolean isReachable(MivorioActivity activity, String style) {
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
		if (themeResId != 0) {
			setTheme(themeResId);
		}
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		SimpleTracker.trackEvent(getActivityTypeForAnalytics(), "Screen View", getActivityTitleForAnalytics());
	}

	/** Sends the events tracked so far. */
	@Override
	protected void onPause() {
		super.onPause();
		SimpleTracker.dispatch();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int resId) {
		setToolbarTitle(getString(resId));
	}

	protected void setToolbarTitle(String title) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}
	}

	/** Loads the screen's banner again. */
	public void onDelayedAdLoad() {
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
