/*
 * Parses a speed-test result passed as a JSON string in the "results" argument and fills the
 * results screen with it. The screen shows a network-quality rating, signal dots in the 2G, 3G or
 * 4G box for the measured technology, and the download, upload and ping figures. While parsing, it
 * also builds HTML summaries of the browser and video sub-tests; the "more results" button hands
 * these to SpeedTestMoreResultsFragment. The report-a-problem button checks GPS through the
 * LocationHelper created in onActivityCreated and may start a location search. The helper's
 * callbacks then call displayReportAProblem again with true, which opens either the
 * recent-problems screen or the report form, depending on alerts from the last ten minutes.
 */
package com.bralatro.megafon.ui.fragments;

import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.mcc.api.AlertCollector;
import com.bralatro.mcc.api.CallCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.LocationHelper;
import com.bralatro.megafon.ui.LocationHelperListener;
import com.bralatro.megafon.ui.UITools;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestResultsFragment extends BoundFragment implements LocationHelperListener
{
    public static final int TEST_TYPE_OUTDOORS = 0;
    public static final int TEST_TYPE_INDOORS = 1;
    public static final int TEST_TYPE_METRO = 2;
    
    /**
     * These defaults remain when there are no arguments or parsing stops early. With the GPRS
     * default, the display falls into the 2G column.
     */
    private int mTechnologyType = TelephonyManager.NETWORK_TYPE_GPRS;
    private long mTime = 0;
    private int mSignal = 0;
    private long mDownloadSpeed = 0l;
    private long mUploadSpeed = 0l;
    private int mPing = 0;
    private boolean mWifiTest = false;
    /**
     * The raw JSON string taken from the arguments.
     */
    private String mSpeedtestResults = null;
    /**
     * The browser-test array re-serialised with an indent of four spaces.
     */
    private String mBrowserTestResults = null;
    /**
     * The HTML summaries start as empty strings, so concatenating them in displayAdditionalResults
     * gives empty text rather than "null" when a section is missing.
     */
    private String mBrowserTestResultsString = "";
    private String mVideoTestResultsString = "";
    
    private LocationHelper mLocationHelper;
    
    // Flag indicating if we should hide the 'Report a Problem' option.
    private boolean mShouldHideReportOption = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        
        Bundle arguments = getArguments();
        if(arguments != null)
        {
            // The report option stays visible unless the caller sets "hide_report" to true.
            mShouldHideReportOption = arguments.getBoolean("hide_report", false);
            
            mSpeedtestResults = arguments.getString("results");
            // The keys "time", "wifi_connected", "signal" and "technology" are required: a missing
            // or mistyped one throws, and the catch below logs it. Fields assigned before the
            // failure keep their parsed values, and the rest keep their defaults.
            try
            {
                if(mSpeedtestResults != null)
                {
                    JSONObject results = new JSONObject(mSpeedtestResults);
                    
                    mTime = results.getLong("time");
                    mWifiTest = results.getBoolean("wifi_connected");
                    mSignal = results.getInt("signal");
                    mTechnologyType = results.getInt("technology");
                    
                    JSONObject speedtestResults = null;
                    // The "speedtest" object is optional. Without it, the speeds and ping stay at
                    // zero.
                    if(results.has("speedtest"))
                    {
                        speedtestResults = results.getJSONObject("speedtest");
                    }
                    
                    if(speedtestResults != null)
                    {
                        mDownloadSpeed = speedtestResults.getLong("download_speed");
                        mUploadSpeed = speedtestResults.getLong("upload_speed");
                        mPing = speedtestResults.getInt("ping_speed");
                    }
                    
                    JSONArray browserArray = null;
                    if(results.has("browsertest"))
                    {
                        browserArray = results.getJSONArray("browsertest");
                    }
                    
                    if(browserArray != null)
                    {
                        // toString(4) pretty-prints the array with four-space indentation.
                        mBrowserTestResults = browserArray.toString(4);
                        StringBuilder sb = new StringBuilder();
                        sb.append("<strong>" + getString(R.string.speedtest_results_browser_test) + "</strong><br><br>");
                        
                        for(int i = 0; i < browserArray.length(); i++)
                        {
                            // Each element is cast to a JSON object. An element of another type
                            // throws, and the outer catch stops parsing.
                            JSONObject targetObject = (JSONObject) browserArray.get(i);
                            int testNumber = i+1;
                            int numTests = browserArray.length();
                            
                            // The header passes the one-based index and the total to the format
                            // string. For example, the first of three entries passes 1 and 3.
                            sb.append("<strong>" + String.format(getString(R.string.operator_test_test_n_of_n), testNumber, numTests) + "</strong><br><br>");
                            
                            // An entry whose "error" is true shows only "Network Error". An entry
                            // without "error" counts as successful.
                            if(!targetObject.optBoolean("error", false))
                            {
                                if(targetObject.has("label"))
                                {
                                    sb.append("<strong>" + getString(R.string.browsing_test_results_test_label) + " </strong> " + targetObject.optString("label", "") + "<br>");
                                }
                                
                                if(targetObject.has("url"))
                                {
                                    sb.append("<strong>" + getString(R.string.browsing_test_results_url_label) + " </strong> " + targetObject.optString("url", "") + "<br>");
                                }
                                
                                if(targetObject.has("duration"))
                                {
                                    // The duration is read as a string, so it appears exactly as
                                    // stored, followed by the millisecond unit.
                                    sb.append("<strong>" + getString(R.string.browsing_test_results_load_time_label) + " </strong> " + targetObject.optString("duration", "0") + " " + getString(R.string.speedunit_ms) + "<br>");
                                }
                                
                                if(targetObject.has("data_downloaded"))
                                {
                                    long dataSize = targetObject.optLong("data_downloaded", 0);
                                    // The value is divided by 1000 and rounded to one decimal
                                    // place. For example, 123456 becomes 123.456 and then 123.5.
                                    double dataSizeKb = (((double) dataSize*1.0)/1000);
                                    sb.append("<strong>" + getString(R.string.browsing_test_results_size_label) + " </strong> " + round(dataSizeKb) + " " + getString(R.string.unit_kb) + "<br>");
                                }

                                sb.append("<br>");
                            }
                            else
                            {
                                sb.append("<strong>Network Error</strong><br>");
                            }
                        }

                        mBrowserTestResultsString = sb.toString();
                    }
                    
                    JSONArray videoArray = null;
                    if(results.has("videotest"))
                    {
                        videoArray = results.getJSONArray("videotest");
                    }
                    
                    // A missing "videotest" key still produces a video section, one that only says
                    // "Network Error". A missing "browsertest" key produces no browser section at
                    // all.
                    if(videoArray == null)
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("<strong>" + getString(R.string.speedtest_results_video_test) + "</strong><br><br>");
                        sb.append("<strong>Network Error</strong><br>");
                        mVideoTestResultsString = sb.toString();
                    }
                    else
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("<strong>" + getString(R.string.speedtest_results_video_test) + "</strong><br><br>");
                        
                        for(int i = 0; i < videoArray.length(); i++)
                        {
                            // Each field is printed only when present. The resolution gets a "p"
                            // suffix, so 720 prints as "720p".
                            JSONObject targetObject = (JSONObject) videoArray.get(i);

                            if(targetObject.has("resolution"))
                            {
                                sb.append("<strong>" + getString(R.string.video_test_result_resolution_label) + " </strong>" + targetObject.optInt("resolution", 0) + "p<br>");
                            }
                            if(targetObject.has("play_time"))
                            {
                                sb.append("<strong>" + getString(R.string.video_test_result_play_time_label) + " </strong>" + targetObject.optLong("play_time", 0) + " " + getString(R.string.speedunit_ms) + "<br>");
                            }
                            if(targetObject.has("rebuffer_time"))
                            {
                                sb.append("<strong>" + getString(R.string.video_test_result_rebuffer_time_label) + " </strong>" + targetObject.optLong("rebuffer_time", 0) + " " + getString(R.string.speedunit_ms) + "<br>");
                            }
                            if(targetObject.has("rebuffer_count"))
                            {
                                sb.append("<strong>" + getString(R.string.video_test_result_rebuffer_count_label) + "</strong> " + targetObject.optLong("rebuffer_count", 0) + "<br>");
                            }
                            
                            sb.append("<br>");
                        }
                        
                        mVideoTestResultsString = sb.toString();
                    }
                }
            }
            catch (Exception e)
            {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
        
        // The layout is inflated after parsing, so every field used below already holds its parsed
        // or default value.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_speedtest_results, container, false);
        UITools.applyTypeface(CommonResources.getNormalTypeface(), root);
        
        View closeButton = root.findViewById(R.id.close_button);
        if(mShouldHideReportOption)
        {
            // INVISIBLE rather than GONE keeps the button's space in the layout. "hide_report"
            // hides the close button as well as the report button.
            closeButton.setVisibility(View.INVISIBLE);
        }
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });
        
        View resultsButton = root.findViewById(R.id.results_button);
        resultsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayAdditionalResults();
            }
        });
        
        View rapButton = root.findViewById(R.id.report_a_problem_button);
        if(mShouldHideReportOption)
        {
            rapButton.setVisibility(View.INVISIBLE);
        }
        rapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayReportAProblem(false);
            }
        });
        
        // For a Wi-Fi test, the technology boxes and the quality rating are hidden. The speed and
        // ping labels below are still filled in.
        if(mWifiTest)
        {
            root.findViewById(R.id.speedtest_results_wifi_container).setVisibility(View.VISIBLE);
            root.findViewById(R.id.speedtest_results_technology_container).setVisibility(View.GONE);
            root.findViewById(R.id.speedtest_results_rag_container).setVisibility(View.GONE);
        }
        else
        {
            root.findViewById(R.id.speedtest_results_wifi_container).setVisibility(View.GONE);
            root.findViewById (R.id.speedtest_results_technology_container).setVisibility(View.VISIBLE);
            
            ImageView ragImage = (ImageView) root.findViewById(R.id.speedtest_results_rag);
            TextView ragText = (TextView) root.findViewById(R.id.speedtest_results_network_quality);
            
            // Results 0 to 3 select red, amber, amber and green; 1 and 2 share the amber image and
            // colour but have different text. Any other value leaves the layout's default image
            // and text.
            int serviceQuality = CommonResources.serviceQuality(mTechnologyType, mSignal, mDownloadSpeed, mUploadSpeed);
            if(serviceQuality == 0)
            {
                ragImage.setImageResource(R.drawable.speedtest_rag_red);
                ragText.setText(R.string.speedtest_poor);
                ragText.setTextColor(getResources().getColor(R.color.speedtestRed));
            }
            else if(serviceQuality == 1)
            {
                ragImage.setImageResource(R.drawable.speedtest_rag_amber);
                ragText.setText(R.string.speedtest_moderate);
                ragText.setTextColor(getResources().getColor(R.color.speedtestAmber));
            }
            else if(serviceQuality == 2)
            {
                ragImage.setImageResource(R.drawable.speedtest_rag_amber);
                ragText.setText(R.string.speedtest_good);
                ragText.setTextColor(getResources().getColor(R.color.speedtestAmber));
            }
            else if(serviceQuality == 3)
            {
                ragImage.setImageResource(R.drawable.speedtest_rag_green);
                ragText.setText(R.string.speedtest_perfect);
                ragText.setTextColor(getResources().getColor(R.color.speedtestGreen));
            }
            
            TextView ragDateText = (TextView) root.findViewById(R.id.speedtest_results_network_quality_date);
            ragDateText.setText(CommonResources.utcToWordyTimestamp(mTime));
            
            // The 2G scale converts dBm to bars for every technology except LTE, which uses the 4G
            // scale.
            int numSignalDots = BralatroTools.dbmToSignalBars2g(mSignal);
            if(mTechnologyType == TelephonyManager.NETWORK_TYPE_LTE)
            {
                // Use LTE signal levels.
                numSignalDots = BralatroTools.dbmToSignalBars4g(mSignal);
            }
            
            // A zero bar count is raised to one, so the active box shows at least one dot. A
            // negative count falls through to the dots_0 default below.
            if(numSignalDots == 0)
            {
                numSignalDots = 1;
            }

            // Counts 1 to 4 pick the matching drawable, and 5 or more picks dots_5.
            int signalDotsResId = R.drawable.speedtest_results_signal_dots_0;
            if(numSignalDots == 1)
            {
                signalDotsResId = R.drawable.speedtest_results_signal_dots_1;
            }
            else if(numSignalDots == 2)
            {
                signalDotsResId = R.drawable.speedtest_results_signal_dots_2;
            }
            else if(numSignalDots == 3)
            {
                signalDotsResId = R.drawable.speedtest_results_signal_dots_3;
            }
            else if(numSignalDots == 4)
            {
                signalDotsResId = R.drawable.speedtest_results_signal_dots_4;
            }
            else if(numSignalDots >= 5)
            {
                signalDotsResId = R.drawable.speedtest_results_signal_dots_5;
            }

            View containerView2g = root.findViewById(R.id.speedtest_technology_2g_container);
            View containerView3g = root.findViewById(R.id.speedtest_technology_3g_container);
            View containerView4g = root.findViewById(R.id.speedtest_technology_4g_container);
            ImageView iconView2g = (ImageView) root.findViewById(R.id.speedtest_technology_2g_icon);
            ImageView iconView3g = (ImageView) root.findViewById(R.id.speedtest_technology_3g_icon);
            ImageView iconView4g = (ImageView) root.findViewById(R.id.speedtest_technology_4g_icon);
            ImageView signalView2g = (ImageView) root.findViewById(R.id.speedtest_technology_2g_signal);
            ImageView signalView3g = (ImageView) root.findViewById(R.id.speedtest_technology_3g_signal);
            ImageView signalView4g = (ImageView) root.findViewById(R.id.speedtest_technology_4g_signal);

            int disabledColor = getResources().getColor(R.color.speedtestTechnologyDisabled);
            // The five types listed here mark the 2G box as active, and LTE marks the 4G box.
            // Every other type, including unknown ones, lands in the final branch and marks the 3G
            // box. The two inactive boxes get the disabled colour, disabled icons and empty dots.
            if(mTechnologyType == TelephonyManager.NETWORK_TYPE_EDGE ||
                    mTechnologyType == TelephonyManager.NETWORK_TYPE_GPRS ||
                    mTechnologyType == TelephonyManager.NETWORK_TYPE_GSM ||
                    mTechnologyType == TelephonyManager.NETWORK_TYPE_CDMA ||
                    mTechnologyType == TelephonyManager.NETWORK_TYPE_IDEN)
            {
                // Need to modify 3G and 4G boxes.
                containerView3g.setBackgroundColor(disabledColor);
                containerView4g.setBackgroundColor(disabledColor);
                iconView3g.setImageResource(R.drawable.speedtest_results_3g_disabled_icon);
                iconView4g.setImageResource(R.drawable.speedtest_results_4g_disabled_icon);
                signalView3g.setImageResource(R.drawable.speedtest_results_signal_dots_0);
                signalView4g.setImageResource(R.drawable.speedtest_results_signal_dots_0);

                // Set the value on 2G
                signalView2g.setImageResource(signalDotsResId);
            }
            else if(mTechnologyType == TelephonyManager.NETWORK_TYPE_LTE)
            {
                // Need to modify 2G and 3G boxes.
                containerView2g.setBackgroundColor(disabledColor);
                containerView3g.setBackgroundColor(disabledColor);
                iconView2g.setImageResource(R.drawable.speedtest_results_2g_disabled_icon);
                iconView3g.setImageResource(R.drawable.speedtest_results_3g_disabled_icon);
                signalView2g.setImageResource(R.drawable.speedtest_results_signal_dots_0);
                signalView3g.setImageResource(R.drawable.speedtest_results_signal_dots_0);

                // Set the value on 4G
                signalView4g.setImageResource(signalDotsResId);
            }
            else
            {
                // Need to modify 2G and 4G boxes.
                containerView2g.setBackgroundColor(disabledColor);
                containerView4g.setBackgroundColor(disabledColor);
                iconView2g.setImageResource(R.drawable.speedtest_results_2g_disabled_icon);
                iconView4g.setImageResource(R.drawable.speedtest_results_4g_disabled_icon);
                signalView2g.setImageResource(R.drawable.speedtest_results_signal_dots_0);
                signalView4g.setImageResource(R.drawable.speedtest_results_signal_dots_0);

                // Set the value on 3G
                signalView3g.setImageResource(signalDotsResId);
            }
        }
        
        ((TextView)root.findViewById(R.id.speedtest_results_dl_speed_label)).setText(UITools.formatSpeed(mDownloadSpeed, 1));
        ((TextView)root.findViewById(R.id.speedtest_results_dl_unit_label)).setText(getString(R.string.unit_mbit).toUpperCase());
        ((TextView)root.findViewById(R.id.speedtest_results_ul_speed_label)).setText(UITools.formatSpeed(mUploadSpeed, 1));
        ((TextView)root.findViewById(R.id.speedtest_results_ul_unit_label)).setText(getString(R.string.unit_mbit).toUpperCase());
        ((TextView)root.findViewById(R.id.speedtest_results_ping_speed_label)).setText(""+mPing);
        ((TextView)root.findViewById(R.id.speedtest_results_ping_unit_label)).setText(getString(R.string.unit_millisecond).toUpperCase());
        
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // The helper is created here, not in onCreateView, so displayReportAProblem depends on
        // this having run before the report button is pressed.
        mLocationHelper = new LocationHelper((BoundFragmentActivity) getActivity(), this);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // The navigation bar belongs to the activity. Any failure while setting it up is caught so
        // that resuming still completes.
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
        FragmentManager manager = getFragmentManager();
        if(manager != null)
        {
            // Pops every entry above the one named "speedtest" and that entry too, returning to
            // the screen shown before the test. When no such entry exists, it falls back to
            // popping a single entry.
            boolean result = manager.popBackStackImmediate("speedtest", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if(!result)
            {
                // Couldn't pop the speedtest entry, then just go back.
                manager.popBackStack();
            }
        }
    }
    
    /**
     * With true, as passed from the location callbacks, the location-quality check is skipped, so
     * a finished search does not start another. The GPS check still runs first on every call.
     */
    public void displayReportAProblem(boolean locationHasBeenSearched)
    {
        if(!mLocationHelper.isGpsAvailable()) 
        {
            // No GPS available.
            mLocationHelper.displayNoGpsAlert();
        }
        else
        {
            if(locationHasBeenSearched || mLocationHelper.isCurrentLocationGood())
            {
                // Use the current location
                boolean recentProblemDetected = false;
                // This cast assumes the hosting activity is a BoundFragmentActivity. A null
                // service or collector leaves recentProblemDetected false, and the report form is
                // shown.
                MccService service = ((BoundFragmentActivity)getActivity()).getService();
                if(service != null)
                {
                    long currentTime = BralatroTools.currentTimeMillis();
                    AlertCollector alertCollector = service.getAlertCollector();
                    CallCollector callCollector = service.getCallCollector();
                    
                    if(alertCollector != null && callCollector != null)
                    {
                        // The window is 10 * 60 * 1000 = 600000 ms. If any one of the four alert
                        // timestamps falls inside it, a problem counts as recent. For example, a
                        // dropped-call alert five minutes ago gives a difference of 300000 ms,
                        // which is below 600000, so the recent-problems screen opens.
                        if(currentTime - callCollector.getLastDroppedCallAlertTimestamp() < (10 * 60 * 1000) ||
                           currentTime - callCollector.getLastCallSetupFailureAlertTimestamp() < (10 * 60 * 1000) ||
                           currentTime - alertCollector.getLastNoServiceAlertTimestamp() < (10 * 60 * 1000) ||
                           currentTime - alertCollector.getLastNoDataAlertTimestamp() < (10 * 60 * 1000))
                        {
                            // A recent problem has been detected
                            recentProblemDetected = true;
                        }
                    }
                }
                
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The four animations cover entering, exiting, and the reverse pair used when the
                // back stack is popped.
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                
                if(recentProblemDetected)
                {
                    // Display the Recent Problems Fragment.
                    RecentProblemsFragment fragment = new RecentProblemsFragment();
                    
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("hide_spam_fraud", true);
                    fragment.setArguments(arguments);
                    
                    // Both branches pass "hide_spam_fraud" as true. They remove this fragment and
                    // replace the container's content in one back-stack entry, so a pop brings the
                    // results screen back.
                    fragmentTransaction.addToBackStack("recent_problems");
                    fragmentTransaction.remove(this);
                    fragmentTransaction.replace(R.id.fragment_container, fragment, "recent_problems").commit();
                }
                else
                {
                    // Display the problem form.
                   ReportAProblemFragment fragment = new ReportAProblemFragment();
                   
                   Bundle arguments = new Bundle();
                   arguments.putBoolean("hide_spam_fraud", true);
                   fragment.setArguments(arguments);
                   
                   fragmentTransaction.addToBackStack("report_problem");
                   fragmentTransaction.remove(this);
                   fragmentTransaction.replace(R.id.fragment_container, fragment, "report_problem").commit();
                }
            }
            else
            {
                // Search for an accurate location.
                mLocationHelper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, CommonResources.LOCATION_REFRESH_TIMEOUT);
            }
        }
    }

    @Override
    public void locationSearchSuccessful(LocationHelper locationHelper, Location location)
    {
        // Passing true continues to the report screens without checking location quality again.
        displayReportAProblem(true);
    }

    @Override
    public void locationSearchTimedOut(LocationHelper locationHelper)
    {
        try
        {
            MccService service = getService();
            if(service != null)
            {
                // A known cell ID and location area code is enough to continue without a location
                // fix.
                if(service.getCurrentState().hasCidLac())
                {
                    // We have a cell cid/lac. Go ahead
                    displayReportAProblem(true);
                }
                else
                {
                    // No cid/lac and no location.
                    // Display the no location error.
                    mLocationHelper.displayNoLocationAlert();
                }
            }
            else
            {
                // Display the no location error.
                mLocationHelper.displayNoLocationAlert();
            }
        }
        catch(Exception e)
        {
            // Do nothing
        }
    }
    
    @Override
    public boolean onBackKeyPressed()
    {
        goBack();
        // The back key takes the same path as the close button and the navigation bar's back
        // button.
        return true;
    }
    
    public void displayAdditionalResults()
    {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        
        SpeedTestMoreResultsFragment fragment = new SpeedTestMoreResultsFragment();
        
        Bundle arguments = new Bundle();
        // The browser and video HTML are joined into one string. Either part may be empty if its
        // section was missing or parsing stopped early.
        arguments.putString("results", mBrowserTestResultsString + mVideoTestResultsString);
        fragment.setArguments(arguments);
        
        // Because this entry is on the back stack, popping it in SpeedTestMoreResultsFragment
        // restores this fragment.
        fragmentTransaction.addToBackStack("speedtest_more_results");
        fragmentTransaction.remove(this);
        fragmentTransaction.replace(R.id.fragment_container, fragment, "speedtest_more_results").commit();
    }
    
    /**
     * Rounds to one decimal place by scaling by ten and using Math.round. For example, 12.34
     * becomes 123.4, rounds to 123 and gives 12.3, while 0.25 becomes 2.5, rounds to 3 and gives
     * 0.3.
     */
    public double round(double value)
    {
        return ((double) Math.round(value * 10)) / 10;
    }
}
