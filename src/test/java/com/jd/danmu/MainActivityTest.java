package com.jd.danmu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;

import com.jd.video.sdk.danmu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launcherStartsMainActivityWithItsElevenButtons() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		int[] ids = {R.id.Auth, R.id.createroom, R.id.pauseLive, R.id.resumeLive, R.id.stopLive, R.id.joinLive,
				R.id.leaveLive, R.id.sendMsg, R.id.thumbup, R.id.favorite, R.id.ownersend};
		for (int id : ids) {
			Button button = (Button) activity.findViewById(id);
			assertEquals(activity.getResources().getResourceEntryName(id), button.getText().toString());
		}
	}
}
