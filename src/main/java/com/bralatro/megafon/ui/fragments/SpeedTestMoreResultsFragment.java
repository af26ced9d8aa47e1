/*
 * Shows a block of HTML-formatted test results passed in the "results" argument, and sets up the
 * activity's navigation bar with a title and a back button when the fragment resumes. Both that
 * back button and the back key pop one back-stack entry. When this fragment is opened from
 * SpeedTestResultsFragment, that pop reverses the opening transaction and brings the results
 * screen back.
 */
package com.bralatro.megafon.ui.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.UITools;

public class SpeedTestMoreResultsFragment extends BoundFragment
{
    
    /**
     * Read from the "results" argument. It stays null when there are no arguments or the key is
     * absent, and then the text view keeps whatever text the layout gives it.
     */
    private String mResultsString = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        
        Bundle arguments = getArguments();
        if(arguments != null)
        {
            mResultsString = arguments.getString("results");
        }
        
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_speedtest_more_results, container, false);
        UITools.applyTypeface(CommonResources.getNormalTypeface(), root);
        
        TextView resultsView = (TextView) root.findViewById(R.id.results_text);
        if(mResultsString != null)
        {
            // Html.fromHtml turns the strong and br markup built by the results fragment into
            // styled text.
            resultsView.setText(Html.fromHtml(mResultsString));
        }
        
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // The navigation bar views are looked up in the activity, not in this fragment's layout.
        // Any failure here is caught so that resuming goes on with the bar left as it was.
        try
        {
            ImageView logoView = (ImageView) getActivity().findViewById(R.id.navigation_bar_logo);
            logoView.setVisibility(View.GONE);

            TextView titleView = (TextView) getActivity().findViewById(R.id.navigation_bar_title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.speedtest_results_title);
            ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.navigation_bar_back_button);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    goBack();
                }
            });
        }
        catch (Exception e)
        { 
            
        }
    }
    
    public void goBack()
    {
        // Does nothing when the fragment is not attached to a manager.
        FragmentManager manager = getFragmentManager();
        if(manager != null)
        {
            manager.popBackStack();
        }
    }
    
    @Override
    public boolean onBackKeyPressed()
    {
        goBack();
        return true;
    }

}
