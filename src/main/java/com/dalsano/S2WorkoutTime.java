/*
 * Edits warm-up and cool-down lengths with two MinuteSetter views. Values are loaded from the
 * shared "BOOM" preferences on resume and saved there on pause, so they persist whenever the
 * screen leaves.
 */
package com.dalsano;

import android.content.SharedPreferences;
import android.os.Bundle;

public class S2WorkoutTime extends NBActivity implements H {
	MinuteSetter minutewarmup, minutecooldown;
	int warmupminutes;
	int cooldownminutes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s2workouttime_layout);
        getActivityHelper().setupActionBar("BOOM", 0);
        minutewarmup = (MinuteSetter) findViewById(R.id.warmup);
        minutecooldown = (MinuteSetter) findViewById(R.id.cooldown);
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Each value is saved under two keys, the interval-prefixed one and the plain one, but
		// onResume reads back only the interval-prefixed keys.
		warmupminutes = minutewarmup.getCurrent();
		editor.putInt("intervalwarmupminutes", warmupminutes);
		editor.putInt("warmupminutes", warmupminutes);
		cooldownminutes = minutecooldown.getCurrent();
		editor.putInt("intervalcooldownminutes", cooldownminutes);
		editor.putInt("cooldownminutes", cooldownminutes);
		editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
        SharedPreferences settings = getSharedPreferences("BOOM", MODE_PRIVATE);
        // The INTERVAL defaults apply when a key is absent, and each setter is bounded from 0 up
        // to its INTERVAL maximum.
        warmupminutes = settings.getInt("intervalwarmupminutes", INTERVAL_DEFWARMUP);
        cooldownminutes = settings.getInt("intervalcooldownminutes", INTERVAL_DEFCOOLDOWN);
        minutewarmup.init("WARMUP", 0, warmupminutes, INTERVAL_MAXWARMUP, R.drawable.warmup_icons_warmup);
        minutecooldown.init("COOLDOWN", 0, cooldownminutes, INTERVAL_MAXCOOLDOWN, R.drawable.cooldown_icon_cool);
	}

}
