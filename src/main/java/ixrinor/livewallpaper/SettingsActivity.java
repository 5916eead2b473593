/*
 * Shows the preference screen and saves its choices to the named preferences file, which has to be
 * set before the preferences load.
 */
package ixrinor.livewallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** 背景モードの設定画面 (KingfisherEngineが読む設定ファイルに保存) */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("ixrinor.livewallpaper");
		addPreferencesFromResource(R.xml.preferences);
	}
}
