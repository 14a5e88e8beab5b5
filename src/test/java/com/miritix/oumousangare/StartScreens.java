/*
 * Starts every launcher activity of the package under Robolectric, waits for its track list to
 * fill, and prints each screen's title and tracks.
 */
package com.miritix.oumousangare;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts each launcher screen of the app under Robolectric, as the system would, and prints the
 * tracks it lists. Run it with: mvn test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

	@Test
	public void startEachLauncherScreen() throws Exception {
		Host host = new Host();
		// Limiting the launcher query to the app's package keeps other launcher activities out.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// Every launcher activity must extend Audio538358, since asSubclass throws for one
			// that does not.
			Audio538358 screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Audio538358.class), launcher).setup().get();
			ListView list = screen.findViewById(R.id.track_list);
			host.await(() -> list.getCount() > 0);
			System.out.println(screen.getTitle() + ":");
			for (int i = 0; i < list.getCount(); i++) {
				AudioItem track = (AudioItem) list.getItemAtPosition(i);
				System.out.println("  " + track.title + ": " + track.description + " (" + track.file + ")");
			}
		}
	}

}
