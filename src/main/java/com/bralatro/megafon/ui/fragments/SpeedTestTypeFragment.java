/*
 * Shows a choice of three speed-test kinds (outdoors, indoors and metro) and swaps in the next
 * screen for the one tapped. Indoors opens a floor selector first, while the other two go straight
 * to SpeedTestFragment with the kind in its arguments. On resume it takes over the host activity's
 * navigation bar: it hides the logo, shows the title, and makes the back button pop the back
 * stack.
 */
package com.bralatro.megafon.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.UITools;

public class SpeedTestTypeFragment  extends BoundFragment {

    /**
     * These values travel as the "test_type" argument; indoors never does here, since it is routed
     * to the floor selector instead.
     */
    public static final int TEST_TYPE_OUTDOORS = 0;
    public static final int TEST_TYPE_INDOORS  = 1;
    public static final int TEST_TYPE_METRO    = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_speedtest_type, container, false);
        UITools.applyTypeface(CommonResources.getNormalTypeface(), rootView);

        rootView.findViewById(R.id.speedtest_indoors_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpeedtest(TEST_TYPE_INDOORS);
            }
        });

        rootView.findViewById(R.id.speedtest_outdoors_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpeedtest(TEST_TYPE_OUTDOORS);
            }
        });

        rootView.findViewById(R.id.speedtest_metro_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSpeedtest(TEST_TYPE_METRO);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The bar views belong to the activity's layout, not this fragment's; a missing view
            // or a null activity throws, and the empty catch lets resume carry on with the bar
            // partly set.
            ImageView logoImageView = (ImageView)getActivity().findViewById(R.id.navigation_bar_logo);
            logoImageView.setVisibility(View.GONE);

            TextView pageTitleTextView = (TextView)getActivity().findViewById(R.id.navigation_bar_title);
            pageTitleTextView.setVisibility(View.VISIBLE);
            pageTitleTextView.setText(R.string.speedtest_title);

            ImageButton backButton = (ImageButton)getActivity().findViewById(R.id.navigation_bar_back_button);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        } catch (Exception e) {}
    }

    public void goBack() {
        // The manager is null once the fragment is detached, so a late back tap does nothing.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    public void startSpeedtest( int testType ) {
        // Only indoors gets the floor step; every other value, even an unknown one, goes straight
        // to the test screen.
        if (testType == TEST_TYPE_INDOORS) {

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The pop_enter/pop_exit pair plays when the back stack entry is popped, so going back
            // animates too.
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.addToBackStack("speedtest_floor");
            Fragment myFragment = new SpeedTestFloorSelectorFragment();
            ft.replace(R.id.fragment_container, myFragment, "speedtest_floor").commit();

        } else {

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

            Bundle bundle = new Bundle();
            // For example, tapping metro passes test_type = 2 to the test screen.
            bundle.putInt("test_type", testType);

            Fragment myFragment = new SpeedTestFragment();
            myFragment.setArguments(bundle);

            // Adding the entry before commit lets back return to this picker instead of leaving
            // the screen.
            ft.addToBackStack("speedtest_progress");
            ft.replace(R.id.fragment_container, myFragment, "speedtest_progress").commit();
        }

    }
}
