/*
 * Checks the startup path. The splash activity must stay up about two seconds and then hand over
 * to the home screen. On a first start the home screen opens the profile form; once customer data
 * is saved, it shows its main buttons instead. splashOpens polls the application's started
 * activities from the test thread, because the hand-over comes after a delay and not at once.
 */
package telnedex.videotones.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telnedex.videotones.android.R;
import telnedex.videotones.android.TestSupport;
import telnedex.videotones.android.config.ConfigParams;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	private Intent splashOpens() throws InterruptedException {
		// Taken before the splash is built so it can serve as the base for the two-second check.
		long start = System.currentTimeMillis();
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(splash.findViewById(android.R.id.content));
		Intent next = null;
		// Polls every 50 ms for at most 20 s; the check below allows 100 ms of slack, accepting
		// 1900 ms or more.
		while (next == null && System.currentTimeMillis() - start < 20000) {
			Thread.sleep(50);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertTrue("the splash shows for about two seconds", System.currentTimeMillis() - start >= 1900);
		assertTrue(splash.isFinishing());
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void firstStartOpensTheProfileFormThenLaterStartsShowTheHomeScreen() throws Exception {
		// The home screen is built from the intent the splash started, as it would be on the
		// phone.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, splashOpens()).setup().get();
		Intent form = shadowOf(home).getNextStartedActivity();
		assertEquals(CustomerDataActivity.class.getName(), form.getComponent().getClassName());

		// Saving customer data is what stops later starts from opening the profile form.
		ConfigParams.getInstance(home).saveCustomerData("5550100", "Ann Lee", "ann@example.org", "30", "Band", "Town");
		home = Robolectric.buildActivity(HomeActivity.class, splashOpens()).setup().get();
		assertNull(shadowOf(home).getNextStartedActivity());
		for (int id : new int[] {R.id.muz_home_enable, R.id.muz_home_social, R.id.muz_home_contacts, R.id.muz_home_videos, R.id.muz_video_more})
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
	}
}
