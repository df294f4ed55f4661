/*
 * Builds its list in code from the section titles array and opens the class at the same index of
 * the classes array. An interstitial is loaded when the screen is created, offered after each
 * section is started, and told when the screen is destroyed.
 */
package com.mivorio.dev19570.app221280;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the app's sections by title and opens the tapped one.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private FacebookInterstitialHelper interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
		interstitial = new FacebookInterstitialHelper(getString(R.string.ad_placement_interstitial));
		interstitial.load(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on activity_000_classes and activity_000_titles having the same order and length.
		String className = getResources().getStringArray(R.array.activity_000_classes)[position];
		startActivity(new Intent().setClassName(this, className));
		interstitial.showIfReady(this);
	}

	@Override
	protected void onDestroy() {
		interstitial.onActivityDestroyed(this);
		super.onDestroy();
	}
}
