/*
 * Robolectric tests for the dashboard activities and their helpers. Each dashboard test builds a
 * real activity with setup(), which takes it through create, start and resume, then checks its
 * layout manager, content ad, activity index and options menu. Other tests attach RecyclerViews to
 * a plain Activity to check how ColumnGridLayoutManager sets its span count from the width. The
 * rest run AnimationStarter and the two interstitial helpers directly, and no test shares state
 * with another.
 */
package com.minonix.gunringtoneapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * Dashboard variant that turns the action bar off and drops the content ad, so the index check
	 * runs without those features.
	 */
	public static class BarlessDashboard extends DashboardActivity {
		@Override
		protected boolean hidesActionBar() { return(true); }
		@Override
		protected boolean hasContentAd() { return(false); }
		// Listed, so only the hidden action bar keeps the index at -1.
		@Override
		protected String[] getActivityClassNames() { return(new String[] {"DashboardTest$BarlessDashboard"}); }
	}

	@Test
	public void startsApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
		assertTrue(recyclerView.getLayoutManager() instanceof ColumnGridLayoutManager);
		assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
		// indexOf gives -1 when the name is not in the array resource, so this also passes when
		// MainActivity is unlisted and its index is -1.
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.activity_class_names)).indexOf("MainActivity"), activity.activityIndex);
	}

	@Test
	public void optionsMenuSharesGoesUpAndDeclinesOthers() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = shadowOf(activity).getOptionsMenu();
		MenuItem share = menu.findItem(R.id.share);
		assertEquals(activity.getString(R.string.options_menu_share), share.getTitle().toString());
		assertNotNull(share.getIcon());

		// Selecting share must report the event as handled and start an ACTION_SEND intent;
		// getNextStartedActivity returns the intent the activity recorded as started.
		assertTrue(activity.onOptionsItemSelected(share));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.share_text), sent.getStringExtra(Intent.EXTRA_TEXT));

		// An item id the activity does not handle must return false and leave the activity open;
		// only android.R.id.home finishes it.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.recyclerView)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dashboardHidingActionBarHasNoIndex() {
		BarlessDashboard activity = Robolectric.buildActivity(BarlessDashboard.class).setup().get();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(-1, activity.activityIndex);
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void columnGridFitsColumnsToWidth() {
		// A plain Activity is enough as host, since the test only needs a window to attach the
		// views to.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Laid out before it is attached: 1080 px reference, 1600 px wide, default 2 -> 3.
		RecyclerView laidOut = newRecyclerView(activity);
		laidOut.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		laidOut.layout(0, 0, 1600, 800);
		activity.setContentView(laidOut);
		assertEquals(3, ((ColumnGridLayoutManager) laidOut.getLayoutManager()).getSpanCount());

		// Still 0 wide when attached: keeps the default until its first layout.
		RecyclerView unlaid = newRecyclerView(activity);
		// The LayoutParams fix the width at 1600 px, but no layout pass has run yet, so getWidth()
		// is still 0 here.
		activity.setContentView(unlaid, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
		ColumnGridLayoutManager manager = (ColumnGridLayoutManager) unlaid.getLayoutManager();
		assertEquals(2, manager.getSpanCount());
		// Idling the main looper runs the pending layout pass; only after it does the width reach
		// 1600 and the span count move from 2 to 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1600, unlaid.getWidth());
		assertEquals(3, manager.getSpanCount());

		// Re-attached at the same width: the count stays.
		activity.setContentView(laidOut);
		assertEquals(3, ((ColumnGridLayoutManager) laidOut.getLayoutManager()).getSpanCount());
	}

	private static RecyclerView newRecyclerView(Activity activity) {
		RecyclerView recyclerView = new RecyclerView(activity);
		// Every view starts with a default of 2 columns, the value the test expects before any
		// width is known.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
		return(recyclerView);
	}

	@Test
	public void animationStarterSkipsOnlyGoneViews() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// INVISIBLE still gets the animation and only GONE is skipped; assertSame checks for the
		// very Animation object, or for null when nothing was set.
		for(int visibility : new int[] {View.VISIBLE, View.INVISIBLE, View.GONE}) {
			View view = new View(activity);
			view.setVisibility(visibility);
			Animation animation = new AlphaAnimation(0, 1);
			new AnimationStarter(view, animation).run();
			assertSame(visibility == View.GONE ? null : animation, view.getAnimation());
		}
	}

	@Test
	public void interstitialHelpersNeverLoadOrShow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// helpers and names are parallel arrays, so names[i] is the expected getName() of
		// helpers[i].
		InterstitialHelperBase[] helpers = {new NullInterstitialHelper(), new AppBrainInterstitialHelper()};
		String[] names = {"null", "appbrain"};
		for(int i = 0; i < helpers.length; i++) {
			assertFalse(helpers[i].loadInterstitial(activity));
			assertFalse(helpers[i].showInterstitial(activity));
			assertEquals(names[i], helpers[i].getName());
			assertEquals(AdTypes.NONE, helpers[i].getAdType());
		}
	}
}
