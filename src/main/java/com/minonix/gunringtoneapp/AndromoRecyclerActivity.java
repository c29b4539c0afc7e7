package com.minonix.gunringtoneapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the app's screens: sets the layout, whose RecyclerView is laid out by
 * ColumnGridLayoutManager, before subclasses look up its views.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_dashboard);
		
		RecyclerView recyclerView = this.findViewById(R.id.recyclerView);
		
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
	}
	
	/**
	 * The app's activity class names, relative to the app package.
	 */
	protected String[] getActivityClassNames() {
		
		return(this.getResources().getStringArray(R.array.activity_class_names));
	}
}
