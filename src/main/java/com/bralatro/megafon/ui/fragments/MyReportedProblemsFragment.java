package com.bralatro.megafon.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.reportedproblems.ReportedProblem;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.UITools;

import java.util.ArrayList;

/**
 * Lists the user's reported problems newest first. Problems with unread messages get a bold
 * highlight and a count badge. The list refreshes on update broadcasts while the screen is
 * resumed.
 */
public class MyReportedProblemsFragment extends BoundFragment implements View.OnClickListener, View.OnLongClickListener {

	private ArrayList<GeneralListItem> mListItems;
	
	private ViewGroup mNoProblemsLayoutContainer;
	private ScrollView mScrollView;
	
	/**
	 * Runs on create view for this fragment
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup fragmentContainerLayout;
		
		// Inflate the layout
		fragmentContainerLayout = (ViewGroup) inflater.inflate(R.layout.fragment_general_list, container, false);
		UITools.applyTypeface(CommonResources.getNormalTypeface(), fragmentContainerLayout);
		
		mNoProblemsLayoutContainer = (ViewGroup) fragmentContainerLayout.findViewById(R.id.no_list_items_container);
		
		TextView noListItemsLabel = (TextView)fragmentContainerLayout.findViewById(R.id.no_list_items_label);
		noListItemsLabel.setText(getResources().getString(R.string.my_reported_problems_no_reported_problems));
		noListItemsLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_reported_problems_icon, 0, 0);
		noListItemsLabel.setTypeface(CommonResources.getNormalTypeface());
		
		mScrollView = (ScrollView)fragmentContainerLayout.findViewById(R.id.scroll_view);
		
		return fragmentContainerLayout;
	}
	
	public void onResume() {
		super.onResume();
		
		// These steps run in order inside one try, and a failure stops the ones after it,
		// including the list build.
		try {
			// Hide the navigation logo
			ImageView logoView = (ImageView)getActivity().findViewById(R.id.navigation_bar_logo);
			logoView.setVisibility(View.GONE);
			
			// Set the title
			TextView titleView = (TextView)getActivity().findViewById(R.id.navigation_bar_title);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.my_reported_problems_title);
			
			// Hide the settings button
			ImageButton settingsButton = (ImageButton)getActivity().findViewById(R.id.navigation_bar_settings_button);
			settingsButton.setVisibility(View.GONE);
			
			// Add the back button listener
			ImageButton backButton = (ImageButton)getActivity().findViewById(R.id.navigation_bar_back_button);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						goBack();
					}
				}
			);
			
			// Set up the broadcast listener to detect when the list needs updated
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
			
			// Generate the data for the list and add the list
			generateListData();
			generateList(null);
		} catch(Exception ex) {}
	}
	
	public void onPause() {
		super.onPause();
		
		try {
			// Stop listening for list updates
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		} catch(Exception ex) {}
	}
	
	public void goBack() {
		FragmentManager fm = getFragmentManager();
				
		if(fm != null) {
			fm.popBackStack();
		}
	}
	
	public void displayProblemDiscussion(GeneralListItem item) {
		FragmentManager fm = getFragmentManager();
		
		FragmentTransaction ft = fm.beginTransaction();
		
		// Animate the fragment change
    	ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);    			
		ft.addToBackStack("problem_discussion");
		
		// Pass the uid as an argument to the fragment
		Bundle args = new Bundle();
		// The item's tag holds the problem uid set in generateListData.
		args.putString("uid", item.getTag());
		
		ProblemDiscussionFragment fragment = new ProblemDiscussionFragment();
		fragment.setArguments(args);
		
		ft.replace(R.id.fragment_container, fragment, "problem_discussion").commit();
	}
	
	/**
	 * Generate the list data, which is whatever data is shown in the ListView
	 */
	public void generateListData() {
		ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
        
		mListItems = new ArrayList<GeneralListItem>();
		
        if(reportedProblems.size() > 0) {
        	// Get a list of the UIDs in order of timestamp - newest first
        	ArrayList<String> uids = reportedProblems.getSortedUids(true);
        	
        	Resources res = getActivity().getResources();
        	String[] problemTypes = res.getStringArray(R.array.problem_types);
        	TypedArray problemTypeIcons = res.obtainTypedArray(R.array.problem_types_icon_resource_ids);
        	TypedArray closedProblemTypeIcons = res.obtainTypedArray(R.array.problem_types_closed_icon_resource_ids);
        	
        	ReportedProblem reportedProblem;
        	GeneralListItem listItem;
        	int count = 0;
        	int iconIndex = 0;
        	int iconResourceId = 0;
        	String name = "";
        	
        	// Iterate through each item from newest first
        	for(String uid : uids) {
        		reportedProblem = reportedProblems.get(uid);  
        		
        		iconIndex = 0;
        		
        		// This maps a problem type to a shared index into problem_types and
        		// problem_types_icon_resource_ids. Both arrays must stay aligned and hold at least
        		// 9 entries, for indices 0 to 8. Types not listed share index 0 with type 1.
        		switch(reportedProblem.getProblemType()) {
        		case 1:
        			iconIndex = 0;
        			break;
        		case 2:
        			iconIndex = 3;
        			break;
        		case 3:
        			iconIndex = 2;
        			break;
        		case 5:
        			iconIndex = 5;
        			break;
        		case 6:
        			iconIndex = 4;
        			break;
        		case 7:
        			iconIndex = 8;
        			break;
        		case 14:
        			iconIndex = 7;
        			break;
        		case 15:
        			iconIndex = 6;
        			break;
        		case 19:
        			iconIndex = 1;
        			break;
        		default:
        			iconIndex = 0;
        			break;
        		}
        		
        		name = problemTypes[iconIndex];
        		// A missing icon gives 0, and generateList then hides the icon view.
        		iconResourceId = problemTypeIcons.getResourceId(iconIndex, 0);
        		
        		listItem = new GeneralListItem(count, iconResourceId, name, CommonResources.utcToWordyTimestamp(reportedProblem.getTimestamp()), reportedProblem.getUnreadMessages());
        		listItem.setTag(uid);
        		
        		if(reportedProblem.getUnreadMessages() > 0) {
        			mListItems.add(listItem);
        		}
        		else {
        			mListItems.add(listItem);
        		}
        		
        		count++;
        	}
        	
        	// The typed arrays are released after the loop and must not be read after this point.
        	problemTypeIcons.recycle();
        	closedProblemTypeIcons.recycle();
        }
	}
	
	public void generateList(View containerView) {
		
		if(containerView == null) {
			containerView = getView();
		}
		
		// Create the layout inflater. We need this so we can inflate new list items in separate blocks if there is more than one separator.
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout listContainer = (LinearLayout)containerView.findViewById(R.id.list_container);
		
		// Clear any list items that already exist
		listContainer.removeAllViews();
		
		if(mListItems == null || mListItems.size() == 0) {
			mScrollView.setVisibility(View.GONE);
			mNoProblemsLayoutContainer.setVisibility(View.VISIBLE);
			return;
		}
		else {
			mScrollView.setVisibility(View.VISIBLE);
			mNoProblemsLayoutContainer.setVisibility(View.GONE);
		}
		
		LinearLayout layout = null;
		int inListItemCount = 0;
		
		for(GeneralListItem item : mListItems) {
			
			if(item instanceof GeneralListItemSeparator) {
				// Separator
				
				// Create the list separator
				View separatorView = inflater.inflate(R.layout.general_list_separator, null);
				
				TextView labelView = (TextView)separatorView.findViewById(android.R.id.text1);
				labelView.setTypeface(CommonResources.getNormalTypeface());
				labelView.setText(item.label);
				
				// Add the separator to the list
				listContainer.addView(separatorView);
				
				layout = null;
				inListItemCount = 0;
				continue;
			}
			
			// Labels go straight into the list container and, like separators, close the current
			// block of rows.
			if(item instanceof GeneralListLabel) {
				// No linear layout necessary, so simply add the view to the list container
				
				// Create the list label
				View labelView = inflater.inflate(R.layout.general_list_label, null);
				
				TextView labelTextView = (TextView)labelView.findViewById(android.R.id.text1);
				labelTextView.setTypeface(CommonResources.getNormalTypeface());
				labelTextView.setText(item.label);
				
				// Add the label to the list
				listContainer.addView(labelView);
				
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
			View listItemView = inflater.inflate(R.layout.general_list_item2, null);
			listItemView.setTag(item);
			listItemView.setOnClickListener(this);
			listItemView.setOnLongClickListener(this);		
			
			// Set the label
			TextView labelView = (TextView)listItemView.findViewById(android.R.id.text1);
			labelView.setText(item.label);
			
			// If the item is highlighted then we change the state to reflect this
			if(item.indicatorValue > 0) {
				labelView.setTextColor(getResources().getColor(R.color.highlightText));
				labelView.setTypeface(CommonResources.getBoldTypeface());
			}
			else {
				labelView.setTypeface(CommonResources.getNormalTypeface());
			}
			
			// Set the sublabel (if necessary)
            TextView sublabelView = (TextView)listItemView.findViewById(android.R.id.text2);
            sublabelView.setTypeface(CommonResources.getNormalTypeface());
			if(item.sublabel != null && item.sublabel.length() > 0) {
				sublabelView.setText(item.sublabel);
				sublabelView.setVisibility(View.VISIBLE);
				
				// Highlight the sublabel
				if(item.indicatorValue > 0) {
					sublabelView.setTextColor(getResources().getColor(R.color.highlightText));
				}
			}
			else {
				sublabelView.setVisibility(View.GONE);
			}
			
			// Set the icon (if necessary)
			ImageView iconView = (ImageView)listItemView.findViewById(android.R.id.icon);
			if(item.iconResourceId > 0) {
				iconView.setImageResource(item.iconResourceId);
				iconView.setVisibility(View.VISIBLE);
			}
			else {
				iconView.setVisibility(View.GONE);
			}
			
			ViewGroup indicatorContainer = (ViewGroup)listItemView.findViewById(R.id.indicator_container);
			// A positive indicatorValue shows the badge with the number as text, so 3 becomes "3".
			// Zero or less hides it.
			if(item.indicatorValue > 0) {
				indicatorContainer.setVisibility(View.VISIBLE);
				
				TextView indicatorText = (TextView)listItemView.findViewById(R.id.indicator_text);
				indicatorText.setText(item.indicatorValue + "");	
				
				indicatorText.setTypeface(CommonResources.getBoldTypeface());
			}
			else {
				indicatorContainer.setVisibility(View.GONE);
			}
		
			// Only rows after the first in a block make their separator line visible.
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
		try {
			displayProblemDiscussion((GeneralListItem)v.getTag());
		} catch(Exception ex) {}
	}
	
	public boolean onLongClick(View v) {
		// We don't do anything with this
		return false;
	}
	
	/**
	 * Called when a broadcast is received; in this case it is received to indicate that the reported problems have been updated; we just need to refresh the list if this is received
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Reported problems have been updated; refresh the list
			if(intent.getAction().equals("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION")) {
				generateListData();
				generateList(null);
			}
		}
	};
}
