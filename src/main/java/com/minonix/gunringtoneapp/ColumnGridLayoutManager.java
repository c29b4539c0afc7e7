/*
 * Changes a grid's column count so that each column's width comes close to a reference width from
 * ScreenUtils divided by the starting count. The count is computed when the manager is attached to
 * a RecyclerView. If that view has not been laid out yet (width 0), a one-time layout listener
 * redoes the calculation after the first layout. The view is held weakly and cleared on detach.
 */
package com.minonix.gunringtoneapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
		
	/**
	 * Held weakly so the manager does not keep the view alive. While it is empty, computeSpanCount
	 * just returns the starting count.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;
	/**
	 * The starting point of every search, and also the divisor for the target column width.
	 */
	protected final int defaultSpanCount;
	
	/**
	 * Removes itself before doing anything else, so it runs only once. The remove method depends
	 * on the API level because the newer name does not exist before Jelly Bean.
	 */
	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public GlobalLayoutListener(final RecyclerView recyclerView) {
			
			super();
			
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
			
			RecyclerView recyclerView = this.recyclerView;
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			
			else
				
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			
			((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
		}
	}
	
	// Picks the column count whose width comes closest to the reference column width,
	// trying up to 9 counts starting at the given one.
	protected final int computeSpanCount(final int defaultSpanCount) {	
 
		int spanCount = defaultSpanCount;
		int bestDiff = Integer.MAX_VALUE;
		int lastCheckedDiff = Integer.MAX_VALUE;
		int diff = Integer.MAX_VALUE;
		RecyclerView recyclerView = this.recyclerViewRef.get();
		
		if(recyclerView == null)

			return(spanCount);
				
		// Width 0 means there has been no layout yet. The starting count is used for now, and the
		// listener corrects it later.
		if(recyclerView.getWidth() == 0) {
			
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
			
			return(spanCount);
		}
		
		Context context = recyclerView.getContext();
		
		if(!ScreenUtils.isColumnAdjustmentEnabled(context)) {

			return(spanCount);
		}
				
		final int totalSpace = recyclerView.getWidth();
		// Example: with a reference width of 1080 and a starting count of 2, the target is 540.
		// For a width of 1600, 2 columns give a difference of 260 and 3 give 7. At 4 columns the
		// difference is 140, which is larger than the last, so the loop stops and 3 is chosen.
		final int desiredColumnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
		
		// Never tries fewer columns than the starting count, and ends as soon as the difference
		// grows compared with the count before.
		for(int tempSpanCount = defaultSpanCount; tempSpanCount < defaultSpanCount + 9; tempSpanCount++, lastCheckedDiff = diff) {
			 
			diff = Math.abs((totalSpace / tempSpanCount) - desiredColumnWidth);
		 
			if(diff < bestDiff) {
		 
				bestDiff = diff;
				spanCount = tempSpanCount;
			}
			
			if(diff > lastCheckedDiff)
				
				break;
		}
		
		return(spanCount);
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
	    
		super.onAttachedToWindow(recyclerView);
	
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		
		// The search starts from the count given at construction, so repeated attaches at the same
		// width keep the same count.
		this.setSpanCount(computeSpanCount(this.defaultSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		
		super.onDetachedFromWindow(recyclerView, recycler);
		
		// Cleared so that the detached view is not kept, and later calculations fall back to the
		// starting count.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		
	    super(context, spanCount);
				
	    this.defaultSpanCount = spanCount;
	}
	
	/**
	 * Keeps the field in step with the grid, including when the layout listener sets the count
	 * through the RecyclerView's layout manager.
	 */
	@Override 
	public void setSpanCount(final int spanCount) {
		
		super.setSpanCount(spanCount);
		
		this.spanCount = spanCount;
	}
}
