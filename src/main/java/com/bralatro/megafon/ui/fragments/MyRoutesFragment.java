/*
 * Shows the recorded routes held by RecordedRoutes as rows in a scroll view, or an empty-state
 * label when there are none. generateListData turns the stored routes into GeneralListItem entries
 * whose tag is the route uid, and generateList inflates those entries into grouped rows. Tapping a
 * row opens RecordedRouteMapFragment for that uid. A left fling on a row slides its text aside to
 * reveal a delete button, which asks for confirmation, deletes and saves the route, then rebuilds
 * both the data and the rows. mFlingedView is the state the touch listener, fling handler and
 * delete prompt share to know which row is acting.
 */
package com.bralatro.megafon.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

import com.bralatro.mcc.api.routetracker.RecordedRoute;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.UITools;

import java.util.ArrayList;

public class MyRoutesFragment extends BoundFragment implements View.OnClickListener, View.OnLongClickListener, GestureDetector.OnGestureListener {

	/**
	 * Rebuilt from scratch by generateListData and read by generateList, so the data must be
	 * generated before the rows are drawn.
	 */
	private ArrayList<GeneralListItem> mListItems;
	private ViewGroup mNoRoutesLayoutContainer;
	private ScrollView mScrollView;
	/**
	 * Created in onActivityCreated before generateList runs, because every row's touch listener
	 * forwards events to it.
	 */
	private GestureDetectorCompat mGestureDetector;
	/**
	 * Row that last received a touch; onFling shows or hides the delete button on it, and
	 * hideDeleteButton clears it only when that row was actually slid open.
	 */
	private View mFlingedView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		// Inflated with attachToRoot false, since the fragment manager adds the returned view to
		// the container itself.
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_general_list, container, false);
		UITools.applyTypeface(CommonResources.getNormalTypeface(), view);
		
		mNoRoutesLayoutContainer = (ViewGroup)view.findViewById(R.id.no_list_items_container);
		
		// The shared list layout's empty-state label is given route-specific text and an icon
		// above it.
		TextView noListItemsTextView = (TextView)view.findViewById(R.id.no_list_items_label);
		noListItemsTextView.setText(getResources().getString(R.string.network_quality_recordings_no_recordings));
		noListItemsTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_reported_problems_icon, 0, 0);
		noListItemsTextView.setTypeface(CommonResources.getNormalTypeface());
		
		mScrollView = (ScrollView)view.findViewById(R.id.scroll_view);
		
		return view;
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Passing this as the listener routes fling callbacks back to onFling in this fragment.
		mGestureDetector = new GestureDetectorCompat(getActivity(),this);
		
		generateListData();
		// Rows are built right after the data so they reflect the current contents of
		// RecordedRoutes.
		generateList(getView());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The navigation bar views belong to the host activity; if any lookup or cast fails, the
		// rest of the bar setup is skipped silently.
		try {
			ImageView logo = (ImageView) getActivity().findViewById(R.id.navigation_bar_logo);
			logo.setVisibility(View.GONE);
			
			TextView title = (TextView) getActivity().findViewById(R.id.navigation_bar_title);
			title.setVisibility(View.VISIBLE);
			title.setText(R.string.network_quality_recordings_title);
			
			ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.navigation_bar_back_button);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goBack();
				}
				
			});
			
		} catch (Exception e) {}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	public void goBack() {
		// getFragmentManager can be null once the fragment is detached, in which case going back
		// does nothing.
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
	}
	
	public void displaySurveySummary(GeneralListItem item) {
		
		try {
			// The item's tag is the route uid. A failure here is swallowed, and the tap does
			// nothing.
			String routeUid = item.getTag();
	
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
			// Adding to the back stack lets the back button, or goBack on the map fragment's host,
			// return to this list.
			ft.addToBackStack("route_summary");
			
			Bundle args = new Bundle();
			args.putString("uid", routeUid);
			
			RecordedRouteMapFragment frag = new RecordedRouteMapFragment();
			frag.setArguments(args);
			
			// Replacing the activity's global container swaps this list out for the map of the
			// chosen route.
			ft.replace(R.id.global_fragment_container, frag, "route_summary").commit();
		} catch (Exception e) {}
		
	}
	
	public void generateListData() {
		
		String recordingTitle = getResources().getString(R.string.network_quality_recordings_item);
		
		// The shared RecordedRoutes store is read here and written back in deleteRoute.
		RecordedRoutes recordedRoutes = RecordedRoutes.getInstance(getActivity());
		
		mListItems = new ArrayList<>();
		
		// With no routes the item list stays empty, which makes generateList show the empty-state
		// label.
		if (recordedRoutes.size() > 0) {
			ArrayList<String> sortedUids = recordedRoutes.getSortedUids(true);
			
			int counter = 0;
			
			for (String uid : sortedUids) {
				RecordedRoute recordedRoute = recordedRoutes.getRecordedRoute(uid);
				// Types 1, 2 and 4 get a numbered title; every other type is labelled "Building
				// Survey".
				if (recordedRoute.getType() == 2 || recordedRoute.getType() == 1 || recordedRoute.getType() == 4) {
					// The number counts down from the total, and counter also advances for
					// Building Survey rows, so numbers can skip: with three uids where the second
					// is another type, the titles are "3", "Building Survey", "1".
					String routeTitle = String.format(recordingTitle, sortedUids.size() - counter + "");
					GeneralListItem item = new GeneralListItem(counter++,0,routeTitle,CommonResources.utcToWordyTimestamp(recordedRoute.getStartTime()),0);
					item.setTag(uid);
					mListItems.add(item);
				} else {
					GeneralListItem item = new GeneralListItem(counter++,0,"Building Survey",CommonResources.utcToWordyTimestamp(recordedRoute.getStartTime()),0);
					item.setTag(uid);
					mListItems.add(item);
				}
			}
			
		}
		
	}
	
	public void generateList(View view) {
		
		// A null view falls back to the fragment's own root view, so callers can pass null.
		if (view == null) {
			view = getView();
		}
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout listContainer = (LinearLayout) view.findViewById(R.id.list_container);
		// Clearing first keeps repeated rebuilds, such as after a delete, from duplicating rows.
		listContainer.removeAllViews();
		
		if (mListItems == null || mListItems.size() == 0) {
			
			mScrollView.setVisibility(View.GONE);
			mNoRoutesLayoutContainer.setVisibility(View.VISIBLE);
			
		} else {
		
			mScrollView.setVisibility(View.VISIBLE);
			mNoRoutesLayoutContainer.setVisibility(View.GONE);
			
			// Consecutive rows share one group layout; a separator item closes the current group
			// so the next row starts a new one.
			boolean currentGroupOpen = false;
			LinearLayout currentListGroup = null;
			
			for (GeneralListItem item : mListItems) {
				
				if (item instanceof GeneralListItemSeparator) {
					View separator = inflater.inflate(R.layout.general_list_separator, null);
					TextView separatorText = (TextView) separator.findViewById(android.R.id.text1);
					separatorText.setText(item.label);
					listContainer.addView(separator);
					
					currentGroupOpen = false;
					currentListGroup = null;
					
				} else {
				
					// General list item
					View listItem = inflater.inflate(R.layout.route_list_item, null);
					// The item is kept on the row view so onClick and showDeleteButton can recover
					// it and its route uid.
					listItem.setTag(item);
					listItem.setClickable(true);
					listItem.setOnClickListener(this);
					
					// Any touch first closes the previously flinged row, even when it is this same
					// row, then marks this row as the fling target. Returning the detector's
					// result leaves events it does not consume to the row's own click handling.
					listItem.setOnTouchListener(new View.OnTouchListener() {
					    public boolean onTouch(View v, MotionEvent event) {
					    	if (mFlingedView != null) {
					    		hideDeleteButton(mFlingedView);
					    	}
					    	mFlingedView = v;
					        return mGestureDetector.onTouchEvent(event); 
					    }
					});
					
					TextView line1 = (TextView) listItem.findViewById(android.R.id.text1);
					line1.setText(item.label);
					line1.setTypeface(CommonResources.getNormalTypeface());
					
					TextView line2 = (TextView) listItem.findViewById(android.R.id.text2);
					line2.setTypeface(CommonResources.getNormalTypeface());
					
					// The second line is hidden when the sublabel is null or empty, so the row
					// shrinks to one line.
					if (item.sublabel != null && item.sublabel.length() > 0) {
						line2.setText(item.sublabel);
						line2.setVisibility(View.VISIBLE);
					} else {
						line2.setVisibility(View.GONE);
					}
					
					// The first row of a group has no divider; each later row in the same group
					// shows its separator line above it.
					if (!currentGroupOpen) { 
						currentListGroup = (LinearLayout) inflater.inflate(R.layout.general_list_layout,null);
						listContainer.addView(currentListGroup);
						currentListGroup.addView(listItem);
						currentGroupOpen = true;
					} else {
						listItem.findViewById(R.id.separator).setVisibility(View.VISIBLE);
						currentListGroup.addView(listItem);
					}
					
				}
				
			}
			
		}
		
	}
	
	@Override
	public void onClick(View v) {
		
		try {
			
			// A view without a GeneralListItem tag makes the cast fail, and the tap is ignored.
			GeneralListItem item = (GeneralListItem)v.getTag();
			displaySurveySummary(item);
		} catch (Exception e) {}

	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		try {
			// velocityX is in pixels per second and negative means leftward: -800 reveals the
			// delete button, 800 hides it, and 300 does neither and returns false.
			if (velocityX < -500) {
				showDeleteButton(mFlingedView);
				return true;
			} else if (velocityX > 500) {
				hideDeleteButton(mFlingedView);
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


	/**
	 * Makes the row white and removes the container's click listener so the open row no longer
	 * reacts to taps on it. Animation runs only while the text sits at translationX 0, so repeated
	 * left flings do not push it further.
	 */
	public void showDeleteButton(View view) { 
		
		try {
			View listItemContainer = view.findViewById(R.id.list_item_container); 
			listItemContainer.setBackgroundColor(Color.WHITE);
			listItemContainer.setOnClickListener(null);
			
			GeneralListItem listItem = (GeneralListItem) view.getTag();
			// The uid is captured for the delete button's handler, which passes it to the
			// confirmation prompt.
			final String routeUid = listItem.tag;
			
			final View textContainer = view.findViewById(R.id.text_container);
			final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.list_item_delete_button);
			
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					displayDeleteRoutePrompt(routeUid);
				}
				
			});
			
			if (textContainer.getTranslationX() == 0) {
				// Newer platforms slide the text 40dp left while fading the button in over 200 ms;
				// older ones use the nineoldandroids animator and show the button at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					
					deleteButton.setAlpha(0f);
					deleteButton.setVisibility(View.VISIBLE);
					ObjectAnimator animatorLeftMove = ObjectAnimator.ofFloat(textContainer, "translationX", UITools.dp2px(getResources(), -40));
					animatorLeftMove.setDuration(200);
					animatorLeftMove.start();
					
					ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(deleteButton, "alpha", 1f);
					animatorAlpha.setDuration(200);
					animatorAlpha.start();
					
				} else {
					com.nineoldandroids.animation.ObjectAnimator animatorLeftMove = com.nineoldandroids.animation.ObjectAnimator.ofFloat(textContainer, "translationX", UITools.dp2px(getResources(), -40));
					animatorLeftMove.setDuration(200);
					animatorLeftMove.start();
					
					deleteButton.setVisibility(View.VISIBLE);
				}			
			}
		} catch (Exception e) {}
		
	}
	
	/**
	 * Restores this fragment as the container's click listener and resets the background, then
	 * slides the row closed only if its text was moved left.
	 */
	public void hideDeleteButton(View view) { 
		
		try {
				
			View listItemContainer = view.findViewById(R.id.list_item_container);
			listItemContainer.setOnClickListener(this);
			listItemContainer.setBackgroundResource(R.drawable.list_item_bg);
			// Resetting the drawable state and selection clears any pressed look left from the
			// touch that opened the row.
			listItemContainer.getBackground().setState(new int[] {android.R.attr.state_empty});
			listItemContainer.setSelected(false);
			
			final View textContainer = view.findViewById(R.id.text_container);
			final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.list_item_delete_button);
			
			deleteButton.setOnClickListener(null);
			
			if (textContainer.getTranslationX() < 0) {
				
				// Cleared only here, so a row that was touched but never slid open stays as
				// mFlingedView.
				mFlingedView = null;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ObjectAnimator animatorLeftMove = ObjectAnimator.ofFloat(textContainer, "translationX", 0f);
					animatorLeftMove.setDuration(200);
					animatorLeftMove.start();
					
					ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(deleteButton, "alpha", 0f);
					animatorAlpha.setDuration(200);
					// The button becomes INVISIBLE only after the fade ends, so it stays laid out
					// during the animation.
					animatorAlpha.addListener(new Animator.AnimatorListener() {
	
						@Override
						public void onAnimationCancel(Animator animation) {}
	
						@Override
						public void onAnimationEnd(Animator animation) {
							deleteButton.setVisibility(View.INVISIBLE);
						}
	
						@Override
						public void onAnimationRepeat(Animator animation) {}
	
						@Override
						public void onAnimationStart(Animator animation) {}
					});
					animatorAlpha.start();			
				} else {
					com.nineoldandroids.animation.ObjectAnimator animatorLeftMove = com.nineoldandroids.animation.ObjectAnimator.ofFloat(textContainer, "translationX", 0f);
					animatorLeftMove.setDuration(200);
					animatorLeftMove.start();
					
					com.nineoldandroids.animation.ObjectAnimator animatorAlpha = com.nineoldandroids.animation.ObjectAnimator.ofFloat(deleteButton, "alpha", 0f);
					animatorAlpha.setDuration(200);
					animatorAlpha.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
	
						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {}
	
						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
							deleteButton.setVisibility(View.INVISIBLE);
						}
	
						@Override
						public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {}
	
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {}
					});
					animatorAlpha.start();		
	
				}
				
			}
		} catch (Exception e) {}
		
	}
	
	public void displayDeleteRoutePrompt(final String routeUid) {
		
		AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.route_survey_delete_survey_title, R.string.route_survey_delete_survey_text);
		// Not cancelable, so the dialog closes only through Yes, which deletes, or Cancel, which
		// slides the row closed.
		builder.setCancelable(false);
		
		builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteRoute(routeUid);
			}
		});

		builder.setNegativeButton(R.string.command_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				hideDeleteButton(mFlingedView);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Deletes the route, saves the store, then rebuilds the data and rows so the removed row
	 * disappears and the empty state appears after the last one. Any failure along the way is
	 * swallowed and the list stays as it was.
	 */
	public void deleteRoute(String routeUid) {
		
		try {
			RecordedRoutes recordedRoutes = RecordedRoutes.getInstance(getActivity());
			
			recordedRoutes.deleteRecordedRoute(routeUid);
							
			recordedRoutes.save(getActivity());
			
			generateListData();
			generateList(getView());
		
		}  catch (Exception e) {}
		
	}
	
}
