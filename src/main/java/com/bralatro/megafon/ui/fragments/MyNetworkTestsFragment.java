package com.bralatro.megafon.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.mcc.api.networktestresults.NetworkTestResult;
import com.bralatro.mcc.api.networktestresults.NetworkTestResults;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.UITools;

import java.util.ArrayList;

/**
 * Shows stored network test results newest first. A left swipe on a row reveals its delete button
 * and a right swipe hides it.
 */
public class MyNetworkTestsFragment extends BoundFragment implements View.OnClickListener, View.OnLongClickListener, GestureDetector.OnGestureListener {

	private ArrayList<GeneralListItem> mListItems;
	
	private ViewGroup mNoRoutesLayoutContainer;
	private ScrollView mScrollView;
	
	// Used to detect fling gestures
	private GestureDetectorCompat mGestureDetector;
	/**
	 * The row that last received a touch, and the one onFling acts on. hideDeleteButton sets it
	 * back to null once an expanded row collapses.
	 */
	private View mFlingedView;
	
	/**
	 * Runs on create view for this fragment
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup fragmentContainerLayout;
		
		// Inflate the layout
		fragmentContainerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_general_list, container, false);
		UITools.applyTypeface(CommonResources.getNormalTypeface(), fragmentContainerLayout);
		
		mNoRoutesLayoutContainer = (ViewGroup) fragmentContainerLayout.findViewById(R.id.no_list_items_container);
		
		TextView noListItemsLabel = (TextView)fragmentContainerLayout.findViewById(R.id.no_list_items_label);
		noListItemsLabel.setText(getResources().getString(R.string.network_quality_checks_no_checks));
		noListItemsLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_reported_problems_icon, 0, 0);
		noListItemsLabel.setTypeface(CommonResources.getNormalTypeface());
		
		mScrollView = (ScrollView)fragmentContainerLayout.findViewById(R.id.scroll_view);
		
		return fragmentContainerLayout;
	}
	
	/**
	 * The gesture detector is created before the rows are built, because every row's touch
	 * listener feeds events to it.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Detect fling gestures
		mGestureDetector = new GestureDetectorCompat(getActivity(), this);
		
		generateListData();
		generateList(getView());
	}
	
	public void onResume() {
		super.onResume();
		
		try {
			// Hide the navigation logo
			ImageView logoView = (ImageView)getActivity().findViewById(R.id.navigation_bar_logo);
			logoView.setVisibility(View.GONE);
			
			// Set the title
			TextView titleView = (TextView)getActivity().findViewById(R.id.navigation_bar_title);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.network_quality_checks_title);
			
			// Add the back button listener
			ImageButton backButton = (ImageButton)getActivity().findViewById(R.id.navigation_bar_back_button);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						goBack();
					}
				}
			);
		} catch(Exception ex) {}
	}
	
	public void onPause() {
		super.onPause();
	}
	
	public void goBack() {
		FragmentManager fm = getFragmentManager();
				
		if(fm != null) {
			fm.popBackStack();
		}
	}
	
	/**
	 * Generate the list data, which is whatever data is shown in the ListView
	 */
	public void generateListData() {
		// The format receives the row number as a string, so it needs exactly one string
		// placeholder.
		String listFormat = getResources().getString(R.string.network_quality_checks_item);
		NetworkTestResults nse = NetworkTestResults.getInstance(getActivity());
        
		mListItems = new ArrayList<GeneralListItem>();
		
        if(nse.size() > 0) {
        	// Get a list of the UIDs in order of timestamp with newest first
        	ArrayList<String> results = nse.getSortedKeys(true);
        	
        	NetworkTestResult networkTestResult;
        	GeneralListItem listItem;
        	int count = 0;
        	
        	// Iterate through each item from newest first
        	for(String key : results) {
        		networkTestResult = nse.getNetworkTestResult(key);

        		// Rows count down from the total, so the oldest result is always number 1. With
        		// three results, newest first, the labels get 3, 2 and 1. Deleting a result
        		// renumbers the rest.
        		String name = String.format(listFormat, (results.size() - count) + "");
        		
        		listItem = new GeneralListItem(count, 0, name, CommonResources.utcToWordyTimestamp(networkTestResult.getTimestamp()), 0);
        		// The result key kept here is what onClick and the delete button read back to find
        		// the result.
        		listItem.setTag(key);
        		mListItems.add(listItem);
        		
        		count++;
        	}
        }
	}
	
	/**
	 * A null container falls back to getView(). Each call rebuilds every row from mListItems.
	 */
	public void generateList(View containerView) {
		
		if(containerView == null) {
			containerView = getView();
		}
		
		// Create the layout inflater. We need this so we can inflate new list items in separate blocks if there is more than one separator.
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout listContainer = (LinearLayout)containerView.findViewById(R.id.list_container);
		
		// Clear any list items that already exist
		listContainer.removeAllViews();
		
		// With no items, the empty-state panel replaces the scroll view and no rows are built.
		if(mListItems == null || mListItems.size() == 0) {
			mScrollView.setVisibility(View.GONE);
			mNoRoutesLayoutContainer.setVisibility(View.VISIBLE);
			return;
		}
		else {
			mScrollView.setVisibility(View.VISIBLE);
			mNoRoutesLayoutContainer.setVisibility(View.GONE);
		}
		
		LinearLayout layout = null;
		int inListItemCount = 0;
		
		for(GeneralListItem item : mListItems) {
			
			if(item instanceof GeneralListItemSeparator) {
				// Separator
				
				// Create the list separator
				View separatorView = inflater.inflate(R.layout.general_list_separator, null);
				
				TextView labelView = (TextView)separatorView.findViewById(android.R.id.text1);
				labelView.setText(item.label);
				
				// Add the separator to the list
				listContainer.addView(separatorView);
				
				// A separator closes the current block, so the next item starts a fresh
				// general_list_layout.
				layout = null;
				inListItemCount = 0;
				continue;
			}
			
			// Create the layout to contain the list items if first or if separator
			if(inListItemCount == 0) {
				layout = (LinearLayout)inflater.inflate(R.layout.general_list_layout, null);
				listContainer.addView(layout);
			}
			
			// Create the list item and set basic properties
			View listItemView = inflater.inflate(R.layout.route_list_item, null);
			listItemView.setTag(item);
			// Being clickable makes the row keep receiving the move and up events after a down,
			// and the detector needs those to recognise a fling.
			listItemView.setClickable(true);
			listItemView.setOnClickListener(this);
			listItemView.setOnTouchListener(new View.OnTouchListener() {
				// Any touch on a row first collapses the previously swiped row, then makes this
				// row the fling target.
				public boolean onTouch(View v, MotionEvent event) {	
					// Reset the selection of the currently selected item
					if(mFlingedView != null) {
						hideDeleteButton(mFlingedView);
					}
					
					// Set the flinged view to the current one
					mFlingedView = v;
					
					// onDown returns false, so a plain tap still reaches the row's click handling.
					// A fling returns true, which consumes the up event, so a swipe does not also
					// open the result.
					return mGestureDetector.onTouchEvent(event);
				}
			});
			
			// Set the label
			TextView labelView = (TextView)listItemView.findViewById(android.R.id.text1);
			labelView.setText(item.label);
			labelView.setTypeface(CommonResources.getNormalTypeface());
			
			// Set the sublabel (if necessary)
            TextView sublabelView = (TextView)listItemView.findViewById(android.R.id.text2);
            sublabelView.setTypeface(CommonResources.getNormalTypeface());
			if(item.sublabel != null && item.sublabel.length() > 0) {
				sublabelView.setText(item.sublabel);
				sublabelView.setVisibility(View.VISIBLE);
			}
			else {
				sublabelView.setVisibility(View.GONE);
			}
			
			// Only rows after the first in a block make their separator line visible, so no line
			// sits above a block's first row.
			if(inListItemCount == 0) {
				layout.addView(listItemView);
				inListItemCount++;
				continue;
			}
			else {
				View thisLayout = listItemView.findViewById(R.id.separator);
				thisLayout.setVisibility(View.VISIBLE);
				
				layout.addView(listItemView);
				inListItemCount++;
			}
		}
	}
	
	/**
	 * Runs when a list item is clicked
	 */
	public void onClick(View v) {
		// The row view's tag is the list item, and the item's tag is the result key.
		GeneralListItem item = (GeneralListItem)v.getTag();
		
		// Get the selected network test result
		NetworkTestResult result = NetworkTestResults.getInstance(getActivity()).getNetworkTestResult(item.getTag());
		
		FragmentManager fm = getFragmentManager();
		
		FragmentTransaction ft = fm.beginTransaction();
		
		// Animate the fragment change
    	ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);    			
		// Because of the back stack entry, goBack() in the results screen returns to this list.
		ft.addToBackStack("speedtest_results");
		
		// Pass the result as JSON to the fragment
		Bundle args = new Bundle();
		args.putString("results", result.toJsonString());
		// The results screen gets the whole result as JSON, not a key.
		args.putBoolean("hide_report", true);
		
		SpeedTestResultsFragment fragment = new SpeedTestResultsFragment();
		fragment.setArguments(args);
		ft.remove(this);
		ft.replace(R.id.fragment_container, fragment, "speedtest_results").commit();
	}
	
	public boolean onLongClick(View v) {
		// We don't do anything with this
		// Logic is handled in the onFling method
		return false;
	}
	
	/**
	 * Accessed by the delete button if tapped
	 * @param uid the result unique identifier
	 */
	public void displayDeleteResultPrompt(final String uid) {
    	// Confirm before deleting
        AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.speedtest_results_delete_result_title, R.string.speedtest_results_delete_result_text);
        // Not cancelable, so the dialog only closes through Yes or Cancel. Cancel collapses the
        // swiped row.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		// Delete the result
        		deleteResult(uid);
        	}
        });
        builder.setNegativeButton(R.string.command_cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		hideDeleteButton(mFlingedView);
        	}
        });
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}
	
	/**
	 * Runs if deleting a result is confirmed
	 * @param uid the result unique identifier
	 */
	public void deleteResult(String uid) {
		try {
			NetworkTestResults nse = NetworkTestResults.getInstance(getActivity());
			
			// Delete the result and save
			nse.deleteNetworkTestResult(uid);
			// Saving right after the delete keeps the stored results in step with the rebuilt
			// list.
			nse.save(getActivity());
			
			// The data and the views are both regenerated, so the deleted row disappears and the
			// numbering is redone. If the delete or the save throws, the list is left unchanged.
			generateListData();
			generateList(getView());
		} catch(Exception ex) {}
	}
	
	public void onLongPress(MotionEvent motionEvent) {}
	
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}
	
	public void onShowPress(MotionEvent motionEvent) {}
	
	public boolean onDown(MotionEvent motionEvent) {
		return false;
	}
	
	/**
	 * v is the horizontal velocity in pixels per second, and a negative value means leftward. A
	 * speed between -500 and 500 is neither case and returns false.
	 */
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		// See if velocity is indicative of a flick or a tap
		try {
			// Show the delete button if fling to left, dismiss it if fling to right
			if(v < -500) {
				showDeleteButton(mFlingedView);
				return true;
			}
			else if(v > 500) {
				hideDeleteButton(mFlingedView);
				return true;
			}
		} catch(Exception ex) {}
		
		return false;
	}
	
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		return false;
	}
	
	public void showDeleteButton(View listItemView) {
		try {
			// Set contents of selected item
			View container = listItemView.findViewById(R.id.list_item_container);
			// The container's click listener is removed while the button shows. hideDeleteButton
			// puts it back.
			container.setBackgroundColor(0xffffffff);
			
			container.setOnClickListener(null);
			
			GeneralListItem item = (GeneralListItem)listItemView.getTag();
			
			// Create the widgets
			View textContainer = listItemView.findViewById(R.id.text_container);
						
			// The uid is captured as final so the button's listener deletes the result of this
			// row.
			final String uid = item.tag;
			
			ImageButton deleteButton = (ImageButton)listItemView.findViewById(R.id.list_item_delete_button);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					displayDeleteResultPrompt(uid);
				}
			});
			
			// Animate the item if the translation is zero (i.e. not already expanded)
			if(textContainer.getTranslationX() == 0f) {
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					deleteButton.setAlpha(0f);
					deleteButton.setVisibility(View.VISIBLE);
					
					// The text slides 40dp left over 200ms while the button fades from 0 to 1.
					ObjectAnimator textAnimator = ObjectAnimator.ofFloat(textContainer, "translationX", UITools.dp2px(getResources(), -40));
					textAnimator.setDuration(200);
					textAnimator.start();
				    
				    ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(deleteButton, "alpha", 1f);
				    buttonAnimator.setDuration(200);
				    buttonAnimator.start();
				}
				else {
					// Below Honeycomb only the text slides, and the button appears without a fade.
					com.nineoldandroids.animation.ObjectAnimator textAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(textContainer, "translationX", UITools.dp2px(getResources(), -40));
					textAnimator.setDuration(200);
					textAnimator.start();
					
					deleteButton.setVisibility(View.VISIBLE);
				}
			}
		} catch(Exception ex) {}
	}
	
	public void hideDeleteButton(View listItemView) {
		try {
			// Set contents of selected item
			View container = listItemView.findViewById(R.id.list_item_container);
			
			container.setOnClickListener(this);
			container.setBackgroundResource(R.drawable.list_item_bg);
			
			// Reset to default state
			int[] state = new int[] {android.R.attr.state_empty}; 
			container.getBackground().setState(state);
			container.setSelected(false);
			
			// Create the widgets
			View textContainer = listItemView.findViewById(R.id.text_container);
			final ImageButton deleteButton = (ImageButton)listItemView.findViewById(R.id.list_item_delete_button);
			deleteButton.setOnClickListener(null);
			
			// Animate the item if the translation is less than zero (i.e. it is expanded)
			if(textContainer.getTranslationX() < 0) {
				// Set the selected view back to null
				mFlingedView = null;
				
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					ObjectAnimator textAnimator = ObjectAnimator.ofFloat(textContainer, "translationX", 0);
					textAnimator.setDuration(200);
					textAnimator.start();
					
				    ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(deleteButton, "alpha", 0f);
				    buttonAnimator.setDuration(200);
				    buttonAnimator.addListener(new Animator.AnimatorListener() {
				    	public void onAnimationStart(Animator animation) {}
				        public void onAnimationRepeat(Animator animation) {}
				        public void onAnimationCancel(Animator animation) {}
				        public void onAnimationEnd(Animator animation) {
				        	// The button becomes INVISIBLE once the fade ends, so it stops taking
				        	// taps. Its listener was already cleared above.
				        	deleteButton.setVisibility(View.INVISIBLE);
				        }
				    });
					buttonAnimator.start();
				}
				else {
					com.nineoldandroids.animation.ObjectAnimator textAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(textContainer, "translationX", 0);
					textAnimator.setDuration(200);
					textAnimator.start();
					
				    com.nineoldandroids.animation.ObjectAnimator buttonAnimator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(deleteButton, "alpha", 0f);
				    buttonAnimator.setDuration(200);
				    buttonAnimator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
				        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {}
				        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {}
				        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {}
				        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
				        	deleteButton.setVisibility(View.INVISIBLE);
				        }
				    });
					buttonAnimator.start();
				}
			}
		} catch(Exception ex) {}
	}
}
