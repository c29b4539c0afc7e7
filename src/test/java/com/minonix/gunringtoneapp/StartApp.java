/*
 * Resolves the package's launcher intent and builds the named activity with that intent. It then
 * prints the activity's title and class, the view tree under android.R.id.content and each options
 * menu title to standard output, and asserts nothing.
 */
package com.minonix.gunringtoneapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The app's start: opens the manifest's launcher activity under Robolectric and prints what its
 * screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The component holds the fully qualified class name that Class.forName needs; asSubclass
		// fails with ClassCastException if that class is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Screen: " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
		print(activity.findViewById(android.R.id.content), "  ");
		Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
		for(int i = 0; i < menu.size(); i++)
			System.out.println("Menu: " + menu.getItem(i).getTitle());
	}

	private static void print(View view, String indent) {
		// Entry names are looked up only for views with an id, since View.NO_ID has no resource
		// entry.
		String id = view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible"));
		// Recurses depth first, adding two spaces of indent per level.
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
