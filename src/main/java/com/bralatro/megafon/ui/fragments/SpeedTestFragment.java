/*
 * Runs a staged network test screen. After a 3-second delay the speed-test manager measures
 * download, ping and upload while its callbacks move a gauge pointer; then a chain of browsing
 * tasks runs; then a video download test paces playback of a bundled clip. mTestState records the
 * current stage, and a 500 ms timer redraws the progress text and bar from it. Each stage hands on
 * to the next through delayed posts on a main-thread Handler. Results are queued as data
 * collections and gathered into a NetworkTestResult, which finishSpeedtest either shows in a
 * results fragment or, when a problem uid was passed, leaves by going back.
 */
package com.bralatro.megafon.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.networktestresults.NetworkTestResult;
import com.bralatro.mcc.api.networktestresults.NetworkTestResults;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadThread;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadThreadListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VirtualVideoDownload;
import com.bralatro.mcc.api.speedtest.FindFastestServerTask;
import com.bralatro.mcc.api.speedtest.FindFastestServerTaskInterface;
import com.bralatro.mcc.api.speedtest.SpeedTestManager;
import com.bralatro.mcc.api.speedtest.SpeedTestManagerListener;
import com.bralatro.mcc.api.speedtest.SpeedTestStats;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.LocationHelper;
import com.bralatro.megafon.ui.UITools;
import com.bralatro.megafon.ui.fragments.browsertest.BaseTest;
import com.bralatro.megafon.ui.fragments.browsertest.BrowserTest;
import com.bralatro.megafon.ui.fragments.browsertest.BrowserTestResult;
import com.bralatro.megafon.ui.fragments.browsertest.BrowserTestTask;
import com.bralatro.megafon.ui.fragments.browsertest.TestResult;
import com.bralatro.megafon.ui.fragments.browsertest.TestTask;
import com.bralatro.megafon.ui.fragments.browsertest.TestTaskListener;
import com.bralatro.megafon.ui.fragments.browsertest.UrlBrowsingTestsXmlParser;
import com.bralatro.megafon.ui.fragments.browsertest.WaitTest;
import com.bralatro.megafon.ui.fragments.browsertest.WaitTestTask;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Acts as the listener for four producers at once: the speed-test manager, the browsing test
 * tasks, the video download thread and the fastest-server search. Callbacks from the browsing and
 * video producers post their view work through runOnUiThread, while the speed-test manager
 * callbacks update views directly.
 */
public class SpeedTestFragment extends BoundFragment implements SpeedTestManagerListener, TestTaskListener, VideoDownloadThreadListener, FindFastestServerTaskInterface {

    public final static String BROWSER_TEST_TAG = "com.bralatro.datalogger.ui.browsertest.BrowserTestFragment";

    public static final String BROWSING_TEST_DEFAULT_XML = "browsing_tests_default.xml";

    /**
     * Read from the "test_type" argument; prepareSpeedtestReport marks the report as indoors when
     * it is 1 or 2. It stays 1 without arguments, but becomes 0 if arguments exist without that
     * key, since Bundle.getInt then returns 0.
     */
    private int mTestType = 1;
    /**
     * Read from the "uid" argument. When set, the finished speed test posts an automatic message
     * to that reported problem, and finishSpeedtest goes back instead of opening the results
     * screen.
     */
    private String mProblemUid;

    /**
     * Holds one of the STATE_ constants; stage callbacks write it and updateView reads it every
     * 500 ms to pick the progress text and bar value.
     */
    private int mTestState = 0;
    private boolean mHighlightIcon = false;

    /**
     * Set only by testError; while it is true, updateView leaves the progress text and bar as they
     * were.
     */
    private boolean mTestError = false;
    /**
     * Set first thing in cancelSpeedtest and cleared only in onActivityCreated; once set,
     * startSpeedtest, finishSpeedtest and displaySpeedtestResults do nothing.
     */
    private boolean mTestCancelled = false;

    // Metrics
    private long mDownloadSpeedAvgFinal = 0l;
    /**
     * The download fields are cleared in downloadTestStarted and filled in downloadTestFinished.
     * The code treats speeds as bytes per second, multiplying by 8 for the bit-rate label.
     */
    private long mDownloadSpeedMaxFinal = 0l;
    private long mDownloadSize = 0l;
    private long mDownloadDuration = 0l;
    private boolean mDownloadMultithreaded = false;
    /**
     * Starts at the ERROR_CODES entry at index 5, is set to index 0 when the download test starts,
     * and is overwritten by testError with the failing result's code. A stage that never started
     * therefore keeps index 5 in the report; the upload and ping codes follow the same pattern.
     */
    private String mDownloadErrorCode = SpeedTestManager.ERROR_CODES[5];

    /**
     * Sample points taken from the final download stats; they are written to the report as JSON
     * text only when not null.
     */
    private JSONArray mDownloadSamplePoints = null;

    /**
     * Network type from the download stats; prepareSpeedtestReport uses it for both network_type
     * and mobile_data_subtype and for the stored result's technology type.
     */
    private int mDownloadTechnology = 0;

    private long mUploadSpeedAvgFinal = 0l;
    private long mUploadSpeedMaxFinal = 0l;
    private long mUploadSize = 0l;
    private long mUploadDuration = 0l;
    private String mUploadErrorCode = SpeedTestManager.ERROR_CODES[5];

    private JSONArray mUploadSamplePoints = null;

    private int mUploadTechnology = 0;

    /**
     * Average ping and jitter from pingTestFinished, already truncated to whole units by the int
     * casts there.
     */
    private long mPingSpeedFinal = 0l;
    private long mPingJitter = 0l;
    private String mPingErrorCode = SpeedTestManager.ERROR_CODES[5];

    // Views
    private LinearLayout mSpeedtestPingContainer;
    private RelativeLayout mSpeedtestSpeedContainer;
    private LinearLayout mSpeedtestBrowserContainer;
    private RelativeLayout mSpeedtestVideoContainer;
    private ImageView mSpeedtestPing;
    private ImageView mSpeedtestBrowser;
    private ImageView mSpeedtestPointer;
    private TextView mSpeedtestSpeedLabel;
    private TextView mSpeedtestUnitLabel;
    private AnimationDrawable mSpeedtestPingAnim;
    private AnimationDrawable mSpeedtestBrowserAnim;
    private ProgressBar mSpeedtestProgressBar;

    private LocationHelper mLocationHelper;

    private SpeedTestManager mSpeedtestManager;

    private Timer mAnimTimer;
    private String mXmlBrowsingTests;
    private TreeSet<BaseTest> mBrowsingTests;
    private Iterator<BaseTest> mBrowserIterator;
    private TestTask mCurrentBrowserTask;
    private List<TestResult> mBrowserTestResults;
    /**
     * Platform short animation time in ms, loaded in onCreateView and used as the duration of
     * fadein, fadeout and the fade-in half of crossfade.
     */
    int mCrossfadeAnimShort = 0;
    private VideoView mVideoView;
    /**
     * Created in reinitVideoView and scheduled in the private startVideoTest; cancelled when the
     * clip ends, when the download fails and in cancelSpeedtest.
     */
    private Timer mVideoProgressTimer;
    /**
     * mVideoViewSetup becomes true on the first playback start; mVideoViewPaused marks a pause
     * forced by rebuffering, so the next progress report without rebuffering resumes at
     * mPausePosition.
     */
    private boolean mVideoViewSetup = false;
    private boolean mVideoViewPaused = false;
    private String mUploadUrl;
    private String mDownloadUrl;
    private String mPingUrl;

    /**
     * Playback position in ms saved when rebuffering pauses the VideoView and used to seek back on
     * resume.
     */
    private int mPausePosition = 0;

    /**
     * JSON strings appended by takeSpeedSample during the video test; each startSpeedSampler
     * replaces the list with a new one.
     */
    private ArrayList<String> mSpeedSamples = new ArrayList<String>();
    /**
     * SystemClock.elapsedRealtime value when sampling began; each sample's elapsed time is
     * measured from it.
     */
    private long mSpeedSamplerStartTime = 0l;
    /**
     * The previous sample, used to compute the rate of the next one; when null, the next rate is
     * 0.
     */
    private JSONObject mLastSpeedSample = null;
    /**
     * Sampler sleep interval in ms, and the threshold below which a sample's elapsed time is
     * stored as 0; replaced from settings in onActivityCreated.
     */
    private long mMinimumSampleDuration = 250;

    private VideoDownloadThread mVideoDownloaderThread;
    private VirtualVideoDownload mVideo240;
    private VirtualVideoDownload mVideo360;
    private VirtualVideoDownload mVideo480;
    private VirtualVideoDownload mVideo720;
    private VirtualVideoDownload mVideo1080;
    /**
     * The one virtual download whose rebuffering state starts and pauses the VideoView; chosen on
     * the first progress report from the network type.
     */
    private VirtualVideoDownload mVideoDisplayVirtualDownload;
    /**
     * Stays UNKNOWN until a progress report reads the network type; while the read value is still
     * UNKNOWN, the display download is chosen again on every report.
     */
    private int mVideoDownloadNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    private SpeedSamplerThread mSpeedSamplerThread;

    /**
     * Stage values stored in mTestState; updateView maps each one to its own progress text and bar
     * value.
     */
    private static final int STATE_SIGNAL = 0;
    private static final int STATE_DL = 1;
    private static final int STATE_PING = 2;
    private static final int STATE_UL = 3;
    private static final int STATE_BROWSER_TEST = 4;
    private static final int STATE_VIDEO_TEST = 5;
    private static final int STATE_FINISHED = 6;

    // Final results
    private NetworkTestResult mNetworkResult = null;

    /**
     * Set only when video servers are ranked by the fastest-server search, and kept so
     * cancelSpeedtest can cancel it.
     */
    private FindFastestServerTask mFindFastestServerTask = null;

    /**
     * Bound to the main looper, so every delayed step posted here runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The only path to finishSpeedtest. startVideoTest posts it 60 s ahead as an overall limit,
     * the clip's completion listener and the download error callback move it to 3 s, and both
     * finishSpeedtest and cancelSpeedtest remove it.
     */
    private Runnable mVideoTestTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            BralatroTools.logError(getClass().getName(), "Video test timed out!");
            finishSpeedtest();
        }
    };


    /**
     * Reads the arguments, inflates the layout and caches its views. The browsing test script is
     * loaded here but parsed only later, in startSpeedtest.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get parameters from Bundle
        Bundle args = getArguments();
        if (args != null) {
            mTestType = args.getInt("test_type");
            mProblemUid = args.getString("uid");
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_speedtest2, container, false);
        UITools.applyTypeface(CommonResources.getNormalTypeface(), rootView);

        mSpeedtestPingContainer = (LinearLayout) rootView.findViewById(R.id.speedtest_ping_container);
        mSpeedtestSpeedContainer = (RelativeLayout) rootView.findViewById(R.id.speedtest_speed_container);
        mSpeedtestBrowserContainer = (LinearLayout) rootView.findViewById(R.id.speedtest_browser_container);
        mSpeedtestVideoContainer = (RelativeLayout) rootView.findViewById(R.id.speedtest_video_container);

        mSpeedtestPing = (ImageView) rootView.findViewById(R.id.speedtest_ping_anim);
        // The ping and browser animations are taken from the image backgrounds, so those
        // backgrounds must be AnimationDrawable or these casts throw.
        mSpeedtestPingAnim = (AnimationDrawable) mSpeedtestPing.getBackground();

        mSpeedtestBrowser = (ImageView) rootView.findViewById(R.id.speedtest_browser_anim);
        mSpeedtestBrowserAnim = (AnimationDrawable) mSpeedtestBrowser.getBackground();

        mSpeedtestPointer = (ImageView) rootView.findViewById(R.id.speedtest_speed_pointer);
        mSpeedtestSpeedLabel = (TextView) rootView.findViewById(R.id.speedtest_speed_label);
        mSpeedtestUnitLabel = (TextView) rootView.findViewById(R.id.speedtest_unit_label);
        mSpeedtestProgressBar = (ProgressBar) rootView.findViewById(R.id.speedtest_progress);

        mCrossfadeAnimShort = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mXmlBrowsingTests = getDefaultBrowsingXml(BROWSING_TEST_DEFAULT_XML);
        mVideoView = (VideoView) rootView.findViewById(R.id.video_view);

        return rootView;
    }


    /**
     * Resets the stage and flags, wires the navigation bar's back button to goBack, creates the
     * speed-test manager bound to the service and prepares the video view, then posts
     * startSpeedtest 3000 ms later. reinitVideoView runs here because it creates the timer that
     * the video stage schedules.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTestState = STATE_SIGNAL;
        mTestError = false;
        mTestCancelled = false;

        mMinimumSampleDuration = MccServiceSettings.getDownloadMinimumSampleDuration(getActivity());

        mSpeedtestUnitLabel.setText(getString(R.string.unit_mbit));

        // Custom navigation bar
        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.navigation_bar_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        // Initialize speedtest
        mSpeedtestManager = new SpeedTestManager(getService(), this);

        mLocationHelper = new LocationHelper((BoundFragmentActivity) getActivity(), null);

        // Start ping animation
        mSpeedtestPingAnim.start();
        fadein(mSpeedtestPing);

        reinitVideoView();

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                startSpeedtest();

            }
        }, 3000);

    }


    /**
     * Creates a fresh NetworkTestResult timestamped now, and parses the browsing script into a
     * sorted set and its iterator. It then starts the manager, which drives the setup, download,
     * ping and upload callbacks below. A SAXException is only logged and leaves the iterator as it
     * was; startBrowserTest copes with a null one.
     */
    public synchronized void startSpeedtest() {

        mNetworkResult = new NetworkTestResult(BralatroTools.currentTimeMillis());

        mBrowserTestResults = new ArrayList<TestResult>();
        try {
            mBrowsingTests = new UrlBrowsingTestsXmlParser().parse(mXmlBrowsingTests);
            if (mBrowsingTests != null) {
                mTestsCount = mBrowsingTests.size();
                mBrowserIterator = mBrowsingTests.iterator();
            }
        } catch (SAXException e) {
            BralatroTools.log(getClass().getName(), "onCreateView: " + e.toString());
        }

        // Prevents a second start while the manager runs, and a start after cancellation, because
        // cancelSpeedtest does not remove the 3 s post made in onActivityCreated.
        if (!mSpeedtestManager.isSpeedTestRunning() && !mTestCancelled) {
            mSpeedtestManager.startSpeedTest(15000, true, 1500,
                    "http://speedtest.carrier.example/mcc/random4000x4000.jpg",
                    "http://speedtest.carrier.example/mcc/upload.php",
                    "http://speedtest.carrier.example/mcc/latency.txt");
        }
    }


    /**
     * Sets the cancel flag before stopping anything, so finishSpeedtest and
     * displaySpeedtestResults called afterwards do nothing. It then stops the sampler, the
     * manager, the progress timer, the current browsing task, the server search and the download
     * thread, drops the pending timeout and resets the panels.
     */
    public synchronized void cancelSpeedtest() {
        mTestCancelled = true;

        stopSpeedSampler();

        // Stop speedtest
        if (mSpeedtestManager.isSpeedTestRunning()) {
            mSpeedtestManager.stopSpeedTest();
        }

        if(mVideoProgressTimer != null) {
            mVideoProgressTimer.cancel();
            mVideoProgressTimer = null;
        }

        if (mCurrentBrowserTask != null) {
            mCurrentBrowserTask.cancel();
        }

        if (mFindFastestServerTask != null) {
            // cancel(false) marks the AsyncTask cancelled without interrupting a background step
            // already running.
            mFindFastestServerTask.cancel(false);
        }

        if (mVideoDownloaderThread != null) {
            mVideoDownloaderThread.cancel();
        }

        mHandler.removeCallbacks(mVideoTestTimeoutRunnable);

        resetView();
    }

    /**
     * Reached 3 s after the clip ends or the download fails, or when the 60 s limit passes.
     * Without a problem uid it stores and shows the results; with one it goes back.
     */
    public synchronized void finishSpeedtest() {
        if (!mTestCancelled) {

            mHandler.removeCallbacks(mVideoTestTimeoutRunnable);

            if (mProblemUid != null) {
                goBack();
            } else {
                displaySpeedtestResults();
            }
        }
    }


    /**
     * Keeps the screen on, switches the navigation bar to the in-progress title and restarts the
     * 500 ms redraw timer. A cancelled java.util.Timer cannot be scheduled again, so each resume
     * builds a new one. Any exception here is swallowed.
     */
    public void onResume() {
        super.onResume();

        try {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            ImageView logo = (ImageView) getActivity().findViewById(R.id.navigation_bar_logo);
            logo.setVisibility(View.GONE);

            TextView title = (TextView) getActivity().findViewById(R.id.navigation_bar_title);
            title.setVisibility(View.VISIBLE);
            title.setText(R.string.speedtest_in_progress);

            resetSpeedPanel(false);

            if (mAnimTimer != null) {
                mAnimTimer.cancel();
            }
            mAnimTimer = new Timer();
            mAnimTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateView();
                        }
                    });
                }
            }, 0, 500);

        } catch (Exception e) {
        }
    }

    /**
     * Undoes onResume's screen flag and stops the redraw timer; the test stages keep running while
     * paused.
     */
    public void onPause() {
        super.onPause();

        try {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (mAnimTimer != null) {
                mAnimTimer.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks the service to send queued data, then cancels whatever stage is still running; any
     * exception from the cancel is ignored.
     */
    public void onDestroy() {
        super.onDestroy();
        MccService service = getService();
        if (service != null) {
            service.sendData();
        }
        try {
            cancelSpeedtest();
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the run, then leaves the screen. With a problem uid it stops the redraw timer,
     * refreshes the screen below and pops one entry. Without one, it unwinds the back stack
     * through the "speedtest" entry.
     */
    public void goBack() {

        cancelSpeedtest();

        // Cancel animation timer
        if (mProblemUid != null) {

            if (mAnimTimer != null) {
                mAnimTimer.cancel();
            }
            try {
                // Finds the fragment of the entry just below the top of the back stack, using that
                // entry's name as its tag, and calls its onResume directly, because popBackStack
                // below is only queued rather than run at once.
                final FragmentManager manager = getActivity().getSupportFragmentManager();
                if (manager.getBackStackEntryCount() > 1) {
                    final String tag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 2).getName();
                    manager.findFragmentByTag(tag).onResume();
                }
            } catch (Exception e) {
            }

            final FragmentManager manager = getFragmentManager();
            if (manager != null) {
                manager.popBackStack();
            }
        } else {
            final FragmentManager manager = getFragmentManager();
            if (manager != null) {
                // Pops every entry down to and including the one named "speedtest".
                manager.popBackStackImmediate("speedtest", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }


    /**
     * Appends the result to the stored history and saves it. It then replaces this fragment with a
     * results fragment that receives the result as JSON under "results", pushed on the back stack
     * as "speedtest_results". Any failure is swallowed.
     */
    public void displaySpeedtestResults() {
        try {
            if (!mTestCancelled) {

                NetworkTestResults storedTestResults = NetworkTestResults.getInstance(getActivity());
                storedTestResults.addNetworkTestResult(mNetworkResult);
                storedTestResults.save(getActivity());

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.addToBackStack("speedtest_results");

                Bundle bundle = new Bundle();
                bundle.putString("results", mNetworkResult.toJsonString());

                SpeedTestResultsFragment resultsFragment = new SpeedTestResultsFragment();
                resultsFragment.setArguments(bundle);

                // Removal and replacement happen in one transaction committed at the end.
                ft.remove(this);
                ft.replace(R.id.fragment_container, resultsFragment, "speedtest_results").commit();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Shows the location helper's connection-error alert; its button leaves the screen through
     * goBack.
     */
    public void displayNetworkError() {

        mLocationHelper.displayConnectionErrorAlert(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goBack();
            }
        });

    }


    /**
     * Runs every 500 ms on the UI thread from onResume's timer, and also directly after stage
     * changes. Reaching the finished stage also stops the browser animation.
     */
    public void updateView() {

        try {

            TextView title = (TextView) getActivity().findViewById(R.id.speedtest_progress_text);

            if (!mTestError) {

                if (mTestState == STATE_SIGNAL) {
                    title.setText(R.string.speedtest_progress_checking_signal);
                    mSpeedtestProgressBar.setProgress(20);
                } else if (mTestState == STATE_DL) {
                    title.setText(R.string.speedtest_progress_download_test);
                    mSpeedtestProgressBar.setProgress(40);
                } else if (mTestState == STATE_PING) {
                    title.setText(R.string.speedtest_progress_ping_test);
                    mSpeedtestProgressBar.setProgress(30);
                } else if (mTestState == STATE_UL) {
                    title.setText(R.string.speedtest_progress_upload_test);
                    mSpeedtestProgressBar.setProgress(50);
                } else if (mTestState == STATE_BROWSER_TEST) {
                    title.setText(R.string.speedtest_progress_browser_test);
                    mSpeedtestProgressBar.setProgress(70);
                } else if (mTestState == STATE_VIDEO_TEST) {
                    title.setText(R.string.speedtest_progress_video_test);
                    mSpeedtestProgressBar.setProgress(90);
                } else if (mTestState == STATE_FINISHED) {
                    title.setText(R.string.speedtest_progress_test_complete);
                    mSpeedtestProgressBar.setProgress(100);
                    mSpeedtestBrowserAnim.stop();
                }
            }

            mHighlightIcon = !mHighlightIcon;

        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }

    /**
     * Returns to the initial layout: pointer at rest, speed panel invisible, ping panel visible
     * and browser panel invisible. Called by cancelSpeedtest.
     */
    public void resetView() {
        resetSpeedPanel(false);
        mSpeedtestSpeedContainer.setVisibility(View.INVISIBLE);
        mSpeedtestPingContainer.setVisibility(View.VISIBLE);
        mSpeedtestBrowserContainer.setVisibility(View.INVISIBLE);
    }


    /**
     * Puts the pointer at -122 degrees, close to the -122.95 that speedToDegree gives for zero
     * speed, and sets the label to 0.00. The animated form bounces the pointer back after a stage
     * finishes.
     */
    public void resetSpeedPanel(boolean animate) {
        if (animate) {
            mSpeedtestPointer.animate().rotation(-122.0f).setInterpolator(new BounceInterpolator()).start();
        } else {
            mSpeedtestPointer.setRotation(-122.0f);
        }
        mSpeedtestSpeedLabel.setText(formatSpeedToMbit(0));
    }


    /**
     * Divides by one million and formats with two decimals and digit grouping; callers pass bits
     * per second. For example, 12,345,678 becomes 12.345678 and is shown as 12.35, while 0 gives
     * 0.00. The grouping and decimal symbols follow the default locale.
     */
    public String formatSpeedToMbit(long speedAvg) {
        Double d = ((double) speedAvg) / 1000000.0d;
        return new DecimalFormat("###,###,##0.00").format(d);
    }


    /**
     * Animates alpha from 1 to 0 but leaves the view visible, so it still takes part in layout; on
     * older platforms it is made invisible at once.
     */
    public void fadeout(final View v) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            v.setAlpha(1.0f);
            v.animate().alpha(0f).setDuration(mCrossfadeAnimShort);
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Animates alpha from 0 to 1 without touching visibility, so a view that is INVISIBLE or GONE
     * stays hidden on newer platforms.
     */
    public void fadein(View v) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            v.setAlpha(0f);
            v.animate().alpha(1f).setDuration(mCrossfadeAnimShort);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Below HONEYCOMB the two views swap visibility at once. The fade-out listener is set on that
     * view's animator and stays attached, so a later animate() on the same view also ends by
     * hiding it.
     */
    public void crossfade(final View fadeOut, View fadeIn) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            fadeIn.setVisibility(View.VISIBLE);
            fadeOut.setVisibility(View.GONE);
        } else {

            // Set the content view to 0% opacity but visible, so that it is
            // visible
            // (but fully transparent) during the animation.
            fadeIn.setAlpha(0f);
            fadeIn.setVisibility(View.VISIBLE);

            // Animate the content view to 100% opacity.
            fadeIn.animate().alpha(1f).setDuration(mCrossfadeAnimShort);

            // Animate the loading view to 0% opacity. After the animation ends,
            // set its visibility to GONE as an optimization step (it won't
            // participate in layout passes, etc.)
            fadeOut.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    fadeOut.setVisibility(View.GONE);
                }
            });
        }
    }


    // Maps a speed in bytes/s to the rotation of the gauge pointer,
    // piecewise linear over kbit/s ranges
    private float speedToDegree(long bytesPerSecond) {
        // Works in kbit/s with a separate slope per band, then shifts the result so the gauge is
        // centred on zero.
        float degree = 0f;
        float startDegree = 0f;

        // The division is done in long arithmetic before widening to float, so fractions of a
        // kbit/s are dropped: 1,999 bytes/s gives 15,992 / 1000 = 15.
        float lowSpeed = bytesPerSecond * 8l / 1000; // to kbit/s

        // Each band starts where the previous band ends, up to 245.9 degrees at 300,000 kbit/s.
        // For example, 500 * 0.09836 = 49.18, which is the start of the next band.
        if (lowSpeed > 0 && lowSpeed <= 500) {
            degree = lowSpeed * 0.09836f;
        } else if (lowSpeed > 500 && lowSpeed <= 1000) {
            degree = (lowSpeed - 500) * 0.04918f;
            startDegree = 49.18f;
        } else if (lowSpeed > 1000 && lowSpeed <= 5000) {
            degree = (lowSpeed - 1000) * 0.0061475f;
            startDegree = 73.77f;
        } else if (lowSpeed > 5000 && lowSpeed <= 10000) {
            degree = (lowSpeed - 5000) * 0.004918f;
            startDegree = 98.36f;
        } else if (lowSpeed > 10000 && lowSpeed <= 20000) {
            degree = (lowSpeed - 10000) * 0.002459f;
            startDegree = 122.95f;
        } else if (lowSpeed > 20000 && lowSpeed <= 50000) {
            degree = (lowSpeed - 20000) * 0.00081966666f;
            startDegree = 147.54f;
        } else if (lowSpeed > 50000 && lowSpeed <= 100000) {
            degree = (lowSpeed - 50000) * 0.0004918f;
            startDegree = 172.13f;
        } else if (lowSpeed > 100000 && lowSpeed <= 300000) {
            degree = (lowSpeed - 100000) * 0.0002459f;
            startDegree = 196.72f;
        } else if (lowSpeed > 300000) {
            // Faster speeds keep the pointer at the end of the scale.
            startDegree = 245.9f;
        }

        // Subtracting 122.95 centres the scale: no speed gives -122.95 degrees, and 300,000 kbit/s
        // or more gives +122.95. For example, 250,000 bytes/s is 2,000 kbit/s, in the 1,000 to
        // 5,000 band: 73.77 + 1,000 × 0.0061475 = 79.92, and minus 122.95 that is about -43.03
        // degrees.
        return startDegree + degree - 122.95f;
    }


    private int mTestsCount;

    /**
     * Reports an error that carries no result, so no stage error code changes.
     */
    public void testError(String message) {
        testError(null, message);
    }

    /**
     * Logs the error, marks the run as failed and cancels everything. It then records the failing
     * stage's error code by result type, writes a report with the values measured so far and shows
     * the error dialog on the UI thread. The result's error code must be a valid index into
     * ERROR_CODES. Cancelling does not clear the metrics, so the report keeps the partial figures.
     */
    public void testError(com.bralatro.mcc.api.scriptprocessor.tasks.TestResult result, String error) {
        BralatroTools.logError(getClass().getName(), error);

        mTestError = true;

        cancelSpeedtest();

        if (result != null) {
            if (result instanceof UploadTestResult) {
                mUploadErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
            } else if (result instanceof DownloadTestResult) {
                mDownloadErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
            } else if (result instanceof PingTestResult) {
                mPingErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
            }
        }

        prepareSpeedtestReport();

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                displayNetworkError();
            }
        });
    }


    /**
     * Enters the download stage, clears every download metric and sets its error code to index 0,
     * then crossfades from the ping panel to the gauge. The URL toast appears only in debug mode.
     */
    @Override
    public void downloadTestStarted(String url) {
        mTestState = STATE_DL;
        BralatroTools.log(getClass().getName(), "Download test started: " + url);
        mDownloadSpeedAvgFinal = 0;
        mDownloadSpeedMaxFinal = 0;
        mDownloadTechnology = 0;
        mDownloadErrorCode = SpeedTestManager.ERROR_CODES[0];
        mDownloadSamplePoints = null;
        mDownloadUrl = url;
        mDownloadSize = 0l;
        mDownloadDuration = 0l;

        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            Toast.makeText(getActivity(), "Download URL: " + url, Toast.LENGTH_SHORT).show();
        }

        // Setup animation
        crossfade(mSpeedtestPingContainer, mSpeedtestSpeedContainer);

    }


    /**
     * Moves the gauge to the current speed. On GPRS and EDGE the rate is size divided by duration
     * over 1000, and it stays 0 until the duration reaches 1000: 60,000 bytes over 4,000 gives
     * 15,000 bytes/s. A failure reading the stats skips the update, and so does any failure while
     * animating.
     */
    @Override
    public void downloadTestUpdate(SpeedTestStats stats) {

        long avg = 0l;
        try {

            if (stats.technologyType != TelephonyManager.NETWORK_TYPE_EDGE && stats.technologyType != TelephonyManager.NETWORK_TYPE_GPRS) {
                // Use the reported average speed
                avg = stats.speedAvg;
            } else {
                // On GPRS/EDGE calculate the speed from the transferred size and duration
                double size = stats.size;
                double duration = stats.duration;
                double speedInstant = (duration < 1000) ? 0 : size / (duration / 1000d);
                avg = (long) speedInstant;
            }
        } catch (Exception ex) {
            return;
        }

        // The label shows bits per second, while the gauge is driven by the byte rate.
        long bps = avg * 8;

        try {
            float angle = speedToDegree(avg);
            mSpeedtestPointer.animate().rotation(angle).setInterpolator(new DecelerateInterpolator()).start();
            mSpeedtestSpeedLabel.setText(formatSpeedToMbit(bps));
        } catch (Exception ex) {
            // Just don't update the speed - fail silently
        }
    }

    /**
     * Intermediate ping values are not shown.
     */
    @Override
    public void pingTestUpdate(double ping) {

    }


    /**
     * Stores the final download figures for the report. On GPRS and EDGE, both average and maximum
     * become the size-over-duration rate computed as in downloadTestUpdate. The gauge then bounces
     * back to rest for the next stage.
     */
    @Override
    public void downloadTestFinished(SpeedTestStats stats) {
        BralatroTools.log(getClass().getName(), "Download test finished");

        long avg = 0;
        long max = 0;

        if (stats.technologyType != TelephonyManager.NETWORK_TYPE_EDGE && stats.technologyType != TelephonyManager.NETWORK_TYPE_GPRS) {
            avg = stats.speedAvg;
            max = stats.speedMax;
        } else {
            // On GPRS/EDGE calculate the speed from the transferred size and duration
            double size = stats.size;
            double duration = stats.duration;

            double speedInstant = (duration < 1000) ? 0 : size / (duration / 1000d);

            avg = (long) speedInstant;
            max = avg;
        }

        mDownloadSpeedAvgFinal = avg;
        mDownloadSpeedMaxFinal = max;

        mDownloadTechnology = stats.technologyType;
        mDownloadErrorCode = SpeedTestManager.ERROR_CODES[0];
        mDownloadSamplePoints = stats.speedSamples;
        mDownloadUrl = stats.url;
        mDownloadSize = stats.size;
        mDownloadDuration = stats.duration;
        mDownloadMultithreaded = stats.multithreaded;

        resetSpeedPanel(true);

    }


    /**
     * Enters the upload stage and clears the upload metrics; unlike the download start, it leaves
     * the panels as they are.
     */
    @Override
    public void uploadTestStarted(String url) {
        mTestState = STATE_UL;
        BralatroTools.log(getClass().getName(), "Upload test started: " + url);

        mUploadSpeedAvgFinal = 0;
        mUploadSpeedMaxFinal = 0;
        mUploadTechnology = 0;
        mUploadSamplePoints = null;
        mUploadUrl = url;
        mUploadSize = 0l;
        mUploadDuration = 0l;
        mUploadErrorCode = SpeedTestManager.ERROR_CODES[0];

        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            Toast.makeText(getActivity(), "Upload URL: " + url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same speed rule as downloadTestUpdate, but without its try blocks, so an exception
     * from the stats or the animation propagates to the caller.
     */
    @Override
    public void uploadTestUpdate(SpeedTestStats stats) {

        long avg = 0l;
        if (stats.technologyType != TelephonyManager.NETWORK_TYPE_EDGE && stats.technologyType != TelephonyManager.NETWORK_TYPE_GPRS) {
            // Use the reported average speed
            avg = stats.speedAvg;
        } else {
            // On GPRS/EDGE calculate the speed from the transferred size and duration
            double size = stats.size;
            double duration = stats.duration;
            double speedInstant = (duration < 1000) ? 0 : size / (duration / 1000d);
            avg = (long) speedInstant;
        }

        long bps = avg * 8;

        float angle = speedToDegree(avg);

        mSpeedtestPointer.animate().rotation(angle).setInterpolator(new DecelerateInterpolator()).start();
        mSpeedtestSpeedLabel.setText(formatSpeedToMbit(bps));

    }


    /**
     * Stores the final upload figures the same way downloadTestFinished does, then bounces the
     * gauge back to rest.
     */
    @Override
    public void uploadTestFinished(SpeedTestStats stats) {
        BralatroTools.log(getClass().getName(), "Upload test finished");

        long avg = 0;
        long max = 0;

        if (stats.technologyType != TelephonyManager.NETWORK_TYPE_EDGE && stats.technologyType != TelephonyManager.NETWORK_TYPE_GPRS) {
            avg = stats.speedAvg;
            max = stats.speedMax;
        } else {
            // On GPRS/EDGE calculate the speed from the transferred size and duration
            double size = stats.size;
            double duration = stats.duration;

            double speedInstant = (duration < 1000) ? 0 : size / (duration / 1000d);

            avg = (long) speedInstant;
            max = avg;
        }

        mUploadSpeedAvgFinal = avg;
        mUploadSpeedMaxFinal = max;

        mUploadTechnology = stats.technologyType;
        mUploadSamplePoints = stats.speedSamples;
        mUploadUrl = stats.url;
        mUploadSize = stats.size;
        mUploadDuration = stats.duration;

        mUploadErrorCode = SpeedTestManager.ERROR_CODES[0];

        resetSpeedPanel(true);

    }


    /**
     * Enters the ping stage, clears the ping values and shows only the ping panel, hiding the
     * gauge and browser panels with GONE.
     */
    @Override
    public void pingTestStarted(String url) {
        mTestState = STATE_PING;
        BralatroTools.log(getClass().getName(), "Ping test started: " + url);

        mPingUrl = url;
        mPingSpeedFinal = 0;
        mPingJitter = 0;
        mPingErrorCode = SpeedTestManager.ERROR_CODES[0];

        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            Toast.makeText(getActivity(), "Ping URL: " + url, Toast.LENGTH_SHORT).show();
        }

        mSpeedtestPingContainer.setVisibility(View.VISIBLE);
        mSpeedtestSpeedContainer.setVisibility(View.GONE);
        mSpeedtestBrowserContainer.setVisibility(View.GONE);
    }


    /**
     * Keeps the average and jitter as whole numbers (23.8 becomes 23) and fades the ping animation
     * out.
     */
    @Override
    public void pingTestFinished(double avg, double jitter, String url) {
        BralatroTools.log(getClass().getName(), "Ping test finished: " + (int) avg + " ms (jitter " + (int) jitter + " ms)");

        mPingSpeedFinal = (int) avg;
        mPingJitter = (int) jitter;
        mPingUrl = url;
        mPingErrorCode = SpeedTestManager.ERROR_CODES[0];

        fadeout(mSpeedtestPing);
    }


    @Override
    public void setupStarted(String url) {
        BralatroTools.log(getClass().getName(), "Setup started: " + url);
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            Toast.makeText(getActivity(), "Setup URL: " + url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the URLs chosen during setup, so they reach the report even if a later stage fails
     * before overwriting them.
     */
    @Override
    public void setupFinished(String url, String serverLabel, String downloadURL, String uploadURL, String pingURL, String pingUrl2) {
        BralatroTools.log(getClass().getName(), "Setup finished");

        mDownloadUrl = downloadURL;
        mUploadUrl = uploadURL;
        mPingUrl = pingURL;

        resetSpeedPanel(false);
    }


    /**
     * Writes the speed report. For a run tied to a problem uid, it then appends an automatic
     * message with the network class, download and upload speeds and latency, but only if that
     * problem still exists. The message uses the current time as its id and is saved both in the
     * problem list and in the outgoing message queue. Failures are swallowed, so the browsing
     * stage is still posted 1500 ms later.
     */
    @Override
    public void speedTestFinished(SpeedTestStats downloadStats, SpeedTestStats uploadStats, long latencyMs, long time, String serverUrl) {
        BralatroTools.log(getClass().getName(), "Speedtest finished!");

        try {
            prepareSpeedtestReport();
            if (mProblemUid != null) {
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                int netType = tm.getNetworkType();
                String networkTypeName = UITools.getNetworkClass(netType);
                String dlSpeed = UITools.formatSpeed(mDownloadSpeedAvgFinal, 1);
                String ulSpeed = UITools.formatSpeed(mUploadSpeedAvgFinal, 1);

                long latency = mPingSpeedFinal;
                String autoMessage = String.format(getResources().getString(R.string.speedtest_auto_message), networkTypeName, dlSpeed, ulSpeed, latency + "");

                ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
                if (reportedProblems.get(mProblemUid) != null) {
                    long timestampMillis = System.currentTimeMillis();
                    ReportedProblemMessage message = new ReportedProblemMessage("normal", autoMessage, timestampMillis);
                    message.setMessageId(timestampMillis);
                    message.setEventUid(mProblemUid);
                    message.setIsUserMessage(true);
                    reportedProblems.addMessage(message);
                    reportedProblems.saveReportedProblems(getActivity());
                    ReportedProblemMessageQueue messageQueue = ReportedProblemMessageQueue.getInstance(getActivity());
                    messageQueue.add(getActivity(), message);
                    messageQueue.save(getActivity());
                }
            }
        } catch (Exception ex) {
        }

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                startBrowserTest();
            }
        }, 1500);
    }


    /**
     * Takes the service's current state snapshot, adds the download, upload and ping figures, URLs
     * and error codes, sets event type 5, 10 and queues it, then copies the same figures into
     * mNetworkResult. Long values are cast to int for the snapshot. With no bound service nothing
     * is written, and mNetworkResult is not updated either. Called on a normal finish and from
     * testError.
     */
    private void prepareSpeedtestReport() {

        try {

            MccService service = getService();
            if (service != null) {

                DataCollection currentDataCollection = service.getCurrentStateSnapshot();

                // Get signal strength
                int signalStrength = currentDataCollection.getInt("signal_strength", 0);

                // Add data to DataCollection object
                currentDataCollection.putInt("download_avg", (int) mDownloadSpeedAvgFinal);
                currentDataCollection.putInt("download_max", (int) mDownloadSpeedMaxFinal);
                currentDataCollection.putInt("download_size", (int) mDownloadSize);
                currentDataCollection.putInt("download_duration", (int) mDownloadDuration);

                currentDataCollection.putInt("upload_avg", (int) mUploadSpeedAvgFinal);
                currentDataCollection.putInt("upload_max", (int) mUploadSpeedMaxFinal);
                currentDataCollection.putInt("upload_size", (int) mUploadSize);
                currentDataCollection.putInt("upload_duration", (int) mUploadDuration);

                currentDataCollection.putInt("data_ping_time", (int) mPingSpeedFinal);
                currentDataCollection.putInt("data_ping_jitter", (int) mPingJitter);

                currentDataCollection.putString("download_url", this.mDownloadUrl);
                currentDataCollection.putString("upload_url", this.mUploadUrl);
                currentDataCollection.putString("data_ping_url", this.mPingUrl);

                currentDataCollection.putString("download_error_code", this.mDownloadErrorCode);
                currentDataCollection.putString("upload_error_code", this.mUploadErrorCode);
                currentDataCollection.putString("ping_error_code", this.mPingErrorCode);

                currentDataCollection.putBoolean("is_indoors", (this.mTestType == 1 || this.mTestType == 2));

                // Sample arrays are written as JSON text only when the stage delivered them.
                if (mDownloadSamplePoints != null) {
                    currentDataCollection.putString("json_data_download_points", mDownloadSamplePoints.toString());
                }
                if (mUploadSamplePoints != null) {
                    currentDataCollection.putString("json_data_upload_points", mUploadSamplePoints.toString());
                }
                currentDataCollection.putString("network_type", DataCollectorStrings.getNetworkTypeString(mDownloadTechnology));
                currentDataCollection.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(mDownloadTechnology));

                currentDataCollection.setEventType(5, 10);

                // Save to Event Queue
                EventQueue queue = EventQueue.getInstance(getActivity());
                queue.add(getActivity(), currentDataCollection);
                queue.saveQueue(getActivity());

                mNetworkResult.setAvgDownloadSpeed(mDownloadSpeedAvgFinal);
                mNetworkResult.setMaxDownloadSpeed(mDownloadSpeedMaxFinal);
                mNetworkResult.setAvgUploadSpeed(mUploadSpeedAvgFinal);
                mNetworkResult.setMaxUploadSpeed(mUploadSpeedMaxFinal);
                mNetworkResult.setPingTime((int) this.mPingSpeedFinal);
                mNetworkResult.setPingJitter((int) this.mPingJitter);
                mNetworkResult.setTechnologyType(this.mDownloadTechnology);
                mNetworkResult.setSignalStrength(signalStrength);
                mNetworkResult.setWifiConnected(BralatroNetworkTools.isWifiConnected(getActivity()));
            }
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }


    /**
     * Consumes the back key and leaves through goBack, which cancels the run first.
     */
    @Override
    public boolean onBackKeyPressed() {
        goBack();
        return true;
    }


    /**
     * Shows the browser panel and begins the chain. When no browsing test was parsed, the chain
     * goes straight on to the video test.
     */
    public void startBrowserTest() {

        try {

            mTestState = STATE_BROWSER_TEST;

            mSpeedtestBrowserAnim.start();

            // Animate the layout
            crossfade(mSpeedtestSpeedContainer, mSpeedtestBrowserContainer);
            fadein(mSpeedtestBrowser);

            // Redraws at once instead of waiting for the next 500 ms tick.
            updateView();

            // With no parsed tests the chain ends at once and goes on to the video test.
            if (mBrowserIterator == null) {
                mBrowserIterator = new TreeSet<BaseTest>().iterator();
            }
            this.doNextTask();
        } catch (Exception ex) {
            BralatroTools.logError(getClass().getName(), "startBrowsingTest: " + ex.toString());
        }

    }


    /**
     * Returns the browser test script from the service settings or, when that is null or empty, a
     * built-in script holding one HTTP test with a 20000 timeout.
     */
    private String getDefaultBrowsingXml(String defaultTestFilename) {
        StringBuilder builder = new StringBuilder();
        String mccXml = MccServiceSettings.getBrowserTestScript(getActivity());

        if (mccXml == null || mccXml.length() == 0) {

            builder.append("<scheduled_tests>");
            builder.append("<test order=\"1\" type=\"httptest\" timeout=\"20000\" label=\"Central\" url=\"http://speedtest.carrier.example/web/\" />");
            builder.append("</scheduled_tests>");

        } else {
            builder.append(mccXml);
        }

        return builder.toString();

    }


    /**
     * Advances the browsing chain one task at a time. Each task reports back through taskComplete,
     * taskError or taskTimedOut, which post doNextTask again on the UI thread. WaitTest entries
     * become WaitTestTask and BrowserTest entries become BrowserTestTask. When the iterator is
     * exhausted, the chain moves on to the video stage.
     */
    public void doNextTask() {

        try {
            BaseTest nextTask = null;

            if (mBrowserIterator.hasNext()) {

                nextTask = mBrowserIterator.next();

            } else if (!mBrowserIterator.hasNext()) {

                mTestState = STATE_VIDEO_TEST;

                // The collected results are serialized into one JSON array, stored on
                // mNetworkResult and queued as their own snapshot with event type 5, 18. With no
                // results, nothing is queued.
                if (mBrowserTestResults != null && !mBrowserTestResults.isEmpty()) {

                    try {

                        JSONArray resultsArray = new JSONArray();

                        for (int ii = 0; ii < mBrowserTestResults.size(); ii++) {
                            // The task callbacks add only BrowserTestResult objects to this list,
                            // so the cast holds.
                            BrowserTestResult testResult = (BrowserTestResult) mBrowserTestResults.get(ii);
                            resultsArray.put(testResult.toJson());
                        }

                        mNetworkResult.setBrowserTestResult(resultsArray.toString());

                        DataCollection dataCollection = getService().getCurrentStateSnapshot();

                        dataCollection.setEventType(5, 18);
                        dataCollection.putString("json_browser_test_results", resultsArray.toString());

                        BralatroTools.log(getClass().getName(), dataCollection.toJsonString(true));

                        EventQueue queue = EventQueue.getInstance(getActivity());
                        queue.add(getActivity(), dataCollection);
                        queue.saveQueue(getActivity());
                    } catch (Exception ex) {
                        BralatroTools.logException(getClass().getName(), ex);
                    }
                }

                // The browser icon fades out on the UI thread, and the video stage starts 1500 ms
                // later through the main handler.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        fadeout(mSpeedtestBrowser);
                        updateView();
                    }
                });

                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        startVideoTest();
                    }
                }, 1500);

                return;
            }

            if (nextTask instanceof WaitTest) {
                mCurrentBrowserTask = new WaitTestTask(nextTask, this);
            } else if (nextTask instanceof BrowserTest) {
                mCurrentBrowserTask = new BrowserTestTask(nextTask, this, getActivity());
            }

            mCurrentBrowserTask.start();
        } catch (Exception ex) {
            BralatroTools.logError(getClass().getName(), "doNextTask : " + ex.toString());
        }
    }


    /**
     * Keeps the result only for browser tasks, and only when it is a BrowserTestResult; wait tasks
     * just move the chain on.
     */
    @Override
    public void taskComplete(TestTask task, TestResult result) {

        if (task instanceof BrowserTestTask) {
            BralatroTools.log(getClass().getName(), "Browser task complete!");

            if (result != null) {
                if (result instanceof BrowserTestResult) {
                    mBrowserTestResults.add(result);
                }
            }
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                doNextTask();
            }
        });

    }


    /**
     * An error does not stop the chain: any partial browser result is still kept and the next task
     * runs.
     */
    @Override
    public void taskError(TestTask task, TestResult result, Exception e) {

        if (task instanceof BrowserTestTask) {
            BralatroTools.logError(getClass().getName(), "Browser task error: " + e.toString());

            if (result != null) {
                if (result instanceof BrowserTestResult) {
                    mBrowserTestResults.add(result);
                }
            }
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                doNextTask();
            }
        });
    }


    /**
     * A timeout is handled like an error: the partial result is kept and the chain continues.
     */
    @Override
    public void taskTimedOut(TestTask task, TestResult result) {

        if (task instanceof BrowserTestTask) {
            BralatroTools.logError(getClass().getName(), "Browser task timeout");

            if (result != null) {
                if (result instanceof BrowserTestResult) {
                    mBrowserTestResults.add(result);
                }
            }
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                doNextTask();
            }
        });
    }


    /**
     * Resolves the two string resources and shows them in an alert.
     */
    public void displayError(int title, int message) {

        displayError(getResources().getString(title), getResources().getString(message));

    }

    /**
     * Shows a dialog whose single OK button only dismisses it; the alert icon attribute is applied
     * on HONEYCOMB and later.
     */
    @SuppressLint("InlinedApi")
    public void displayError(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
        }
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.command_ok, null);
        builder.create().show();
    }


    /**
     * Rounds to one decimal by scaling by 10 and using Math.round: 3.14159 becomes 31.4159, then
     * 31, then 3.1, and 2.25 becomes 22.5, then 23, then 2.3.
     */
    public double round(double unrounded) {
        return (double) Math.round(unrounded * 10) / 10;
    }


    /**
     * Points the VideoView at a raw resource of this package, named by a string resource, through
     * an android.resource URI. It clears the playback flags, hides the buffering spinner and
     * creates the progress timer. The clip plays from the app itself; the network download only
     * decides when it plays or pauses.
     */
    public void reinitVideoView() {

        String videoResName = getActivity().getString(R.string.operator_test_video_resource_name);
        String videoPath = "android.resource://" + getActivity().getPackageName() + "/raw/" + videoResName;

        mVideoViewSetup = false;
        mVideoViewPaused = false;

        final ProgressBar bufferingSpinner = (ProgressBar) getActivity().findViewById(R.id.video_view_spinner);
        bufferingSpinner.setVisibility(View.INVISIBLE);
        bufferingSpinner.setIndeterminate(true);

        mVideoProgressTimer = new Timer();

        mVideoView.setVideoURI(Uri.parse(videoPath));

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                BralatroTools.log(getClass().getName(), "Prepared video");
            }
        });

        // When the clip ends, the stage becomes finished and the view is torn down on the UI
        // thread. The timeout runnable is then re-posted at 3000 ms, so finishSpeedtest runs 3 s
        // later instead of at the 60 s limit.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mTestState = STATE_FINISHED;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            mVideoViewSetup = false;
                            mVideoViewPaused = true;

                            mVideoView.pause();


                            if (mVideoProgressTimer != null) {
                                mVideoProgressTimer.cancel();
                            }

                            ProgressBar bufferingSpinner = (ProgressBar) getActivity().findViewById(R.id.video_view_spinner);
                            bufferingSpinner.setVisibility(View.INVISIBLE);

                            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.video_view_progress);
                            progressBar.setVisibility(View.INVISIBLE);

                            fadeout(mVideoView);

                            updateView();

                            mHandler.removeCallbacks(mVideoTestTimeoutRunnable);
                            mHandler.postDelayed(mVideoTestTimeoutRunnable, 3000);

                        } catch (Exception ex) {
                        }
                    }
                });
            }
        });

    }


    /**
     * Crossfades to the video panel, picks the video URL from settings or a built-in default, arms
     * the 60 s limit and chooses a server. A missing location is sent as 0, 0 when asking for
     * servers. Without servers, the configured URL is used directly.
     */
    public void startVideoTest() {
        try {
            mTestState = STATE_VIDEO_TEST;

            crossfade(mSpeedtestBrowserContainer, mSpeedtestVideoContainer);

            updateView();

            String videoUrl = MccServiceSettings.getVideoTestUrl(getActivity());
            if (videoUrl == null || videoUrl.length() == 0) {
                videoUrl = "http://speedtest.carrier.example/videotest/sample_1080p.mp4";
            }

            MccService service = getService();
            Location location = service.getLocation();
            double lat = location != null ? location.getLatitude() : 0.0d;
            double lng = location != null ? location.getLongitude() : 0.0d;

            mHandler.removeCallbacks(mVideoTestTimeoutRunnable);
            mHandler.postDelayed(mVideoTestTimeoutRunnable, 1000 * 60);

            JSONArray serverArray = MccServiceSettings.getVideotestServers(getActivity(), lat, lng);
            if (serverArray != null && serverArray.length() > 0) {
                String selectionCriteria = MccServiceSettings.getVideotestServerSelectionCriteria(getActivity());
                // With "distance_only", in any letter case, the first server's download_url is
                // used. Any other criteria, including null, rank the servers with
                // FindFastestServerTask, which answers in findFastestServerTaskFinished.
                if (selectionCriteria != null && selectionCriteria.equalsIgnoreCase("distance_only")) {

                    try {
                        videoUrl = serverArray.getJSONObject(0).optString("download_url", videoUrl);
                    } catch (Exception ex) {
                        // Ignore exception
                    }

                    startVideoTest(videoUrl);

                } else {
                    mFindFastestServerTask = new FindFastestServerTask(SpeedTestFragment.this, serverArray, 5);
                    // An AsyncTask can be executed only once, so it is started only while still
                    // PENDING.
                    if (mFindFastestServerTask.getStatus() == AsyncTask.Status.PENDING) {
                        mFindFastestServerTask.execute();
                    }
                }
            } else {
                startVideoTest(videoUrl);
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Falls back to the configured or default video URL when the search found no server, so the
     * download stage still starts.
     */
    @Override
    public void findFastestServerTaskFinished(String bestUrl, String speedUrl, String pingUrl) {
        if (bestUrl == null) {
            bestUrl = MccServiceSettings.getVideoTestUrl(getActivity());
            if (bestUrl == null || bestUrl.length() == 0) {
                bestUrl = "http://speedtest.carrier.example/videotest/sample_1080p.mp4";
            }
        }
        startVideoTest(bestUrl);
    }


    /**
     * Starts the download stage. A 100 ms timer copies the VideoView's duration and position into
     * the progress bar. The download thread is then created with five virtual downloads, and 720
     * is shown until the network type is known. Finally the thread and the speed sampler start.
     * mVideoProgressTimer must not be cancelled yet, since Timer.schedule throws
     * IllegalStateException on a cancelled timer.
     */
    private void startVideoTest(final String videoUrl) {

        mVideoProgressTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.video_view_progress);
                            progressBar.setMax(mVideoView.getDuration());
                            progressBar.setProgress(mVideoView.getCurrentPosition());
                        } catch (Exception ex) {
                            // Ignore silently
                        }
                    }
                });

            }
        }, 0, 100);

        BralatroTools.log(getClass().getName(), "Video Test URL: " + videoUrl);

        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Video URL: " + videoUrl, Toast.LENGTH_LONG).show();
                }
            });
        }

        mVideoDownloaderThread = new VideoDownloadThread(getActivity(), 20000, videoUrl, this);

        // Each virtual download gets its resolution and a value from a constant divided by 1000
        // (528,000 for 240). The report later reads their play, buffer and rebuffer figures.
        mVideo240 = new VirtualVideoDownload(240, 528000000l / 1000);
        mVideo360 = new VirtualVideoDownload(360, 878000000l / 1000);
        mVideo480 = new VirtualVideoDownload(480, 1128000000l / 1000);
        mVideo720 = new VirtualVideoDownload(720, 2628000000l / 1000);
        mVideo1080 = new VirtualVideoDownload(1080, 4628000000l / 1000);

        mVideoDownloaderThread.addVirtualVideoDownload(mVideo240);
        mVideoDownloaderThread.addVirtualVideoDownload(mVideo360);
        mVideoDownloaderThread.addVirtualVideoDownload(mVideo480);
        mVideoDownloaderThread.addVirtualVideoDownload(mVideo720);
        mVideoDownloaderThread.addVirtualVideoDownload(mVideo1080);

        mVideoDownloadNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        mVideoDisplayVirtualDownload = mVideo720;

        mVideoDownloaderThread.start();

        startSpeedSampler();
    }


    /**
     * Zeroes the video progress bar when the download begins.
     */
    @Override
    public void videoDownloadThreadStarted(VideoDownloadThread thread, String url) {
        ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.video_view_progress);
        progressBar.setProgress(0);
    }


    /**
     * Once the server responds, the buffering spinner is shown until the first playback start
     * hides it.
     */
    @Override
    public void videoDownloadThreadReceivedResponse(VideoDownloadThread thread, String url, long duration) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try{
                    ProgressBar bufferingSpinner = (ProgressBar) getActivity().findViewById(R.id.video_view_spinner);
                    bufferingSpinner.setVisibility(View.VISIBLE);
                    bufferingSpinner.setIndeterminate(true);
                } catch(Exception ex) {
                    // Ignore silently
                }
            }
        });

    }


    /**
     * Runs on every download progress report and drives the local VideoView from the display
     * download's rebuffering state. On the first report with a known type, the display download is
     * chosen: Wi-Fi gives 720, LTE 1080, GPRS and EDGE 240, and anything else 720.
     */
    @Override
    public void videoDownloadThreadDownloadProgressUpdated(VideoDownloadThread thread, long size, long duration) {

        if (mVideoDownloadNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            mVideoDownloadNetworkType = BralatroNetworkTools.getTelephonyManager(getActivity()).getNetworkType();
            if (BralatroNetworkTools.isWifiConnected(getActivity())) {
                mVideoDisplayVirtualDownload = mVideo720;
            } else {
                switch (mVideoDownloadNetworkType) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        mVideoDisplayVirtualDownload = mVideo1080;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        mVideoDisplayVirtualDownload = mVideo240;
                        break;
                    default:
                        mVideoDisplayVirtualDownload = mVideo720;
                }
            }
        }

        // Start or resume playback once the virtual download is not rebuffering
        if (mVideoDisplayVirtualDownload.isRebuffering() == false && (mVideoViewSetup == false || mVideoViewPaused)) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        ProgressBar bufferingSpinner = (ProgressBar) getActivity().findViewById(R.id.video_view_spinner);
                        bufferingSpinner.setVisibility(View.INVISIBLE);

                        // The first start plays from 0; a start after a rebuffer pause seeks back
                        // to mPausePosition.
                        if (mVideoViewSetup == false) {
                            mVideoViewSetup = true;
                            mVideoViewPaused = false;
                            mVideoView.seekTo(0);
                            mVideoView.start();
                        } else {
                            mVideoViewPaused = false;
                            mVideoView.seekTo(mPausePosition);
                            mVideoView.start();
                        }
                    } catch (Exception ex) {

                    }
                }
            });

        } else if (mVideoDisplayVirtualDownload.isRebuffering() && mVideoViewSetup) {

            // Set on the calling thread before the post, so the next report that sees no
            // rebuffering resumes playback.
            mVideoViewPaused = true;

            getActivity().runOnUiThread(new Runnable() {


                @Override
                public void run() {

                    try {
                        ProgressBar bufferingSpinner = (ProgressBar) getActivity().findViewById(R.id.video_view_spinner);
                        bufferingSpinner.setVisibility(View.VISIBLE);

                        mPausePosition = mVideoView.getCurrentPosition();
                        mVideoView.pause();

                    } catch (Exception ex) {

                    }
                }
            });

        }

    }


    /**
     * Hides the spinner and, on the UI thread, stops sampling and writes the video report. The
     * finished stage and the move to finishSpeedtest are left to the clip's completion listener or
     * the 60 s limit.
     */
    @Override
    public void videoDownloadThreadFinished(VideoDownloadThread thread, String resultUrl, int errorCode, long fileSize,
                                            long fileDuration, ArrayList<TimedDataChunk> chunks, ArrayList<VideoDownloadThread.DownloadProgress> progress) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    ProgressBar bufferingSpinner = (ProgressBar) getActivity().findViewById(R.id.video_view_spinner);
                    bufferingSpinner.setVisibility(View.INVISIBLE);
                    finishTest();
                } catch(Exception ex) {
                    // Ignore silently
                }
            }
        });

    }



    /**
     * Stops sampling and writes the report at once. Then, on the UI thread, it does what the
     * clip's completion listener does: marks the stage finished, pauses and hides the video, and
     * re-posts the timeout for 3000 ms so finishSpeedtest follows.
     */
    @Override
    public void videoDownloadThreadFinishedWithError(VideoDownloadThread thread, String resultUrl, Throwable t) {

        stopSpeedSampler();
        prepareVideoSpeedTestReport();

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    ProgressBar bufferingSpinner = (ProgressBar) getActivity().findViewById(R.id.video_view_spinner);
                    bufferingSpinner.setVisibility(View.INVISIBLE);

                    mTestState = STATE_FINISHED;
                    mVideoViewSetup = false;
                    mVideoViewPaused = true;

                    mVideoView.pause();

                    if (mVideoProgressTimer != null) {
                        mVideoProgressTimer.cancel();
                    }

                    ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.video_view_progress);
                    progressBar.setVisibility(View.INVISIBLE);

                    fadeout(mVideoView);

                    updateView();

                    mHandler.removeCallbacks(mVideoTestTimeoutRunnable);
                    mHandler.postDelayed(mVideoTestTimeoutRunnable, 3000);

                } catch (Exception ex) {
                }

            }
        });

    }




    /**
     * Stops the sampler before writing the report, so the serialized samples are those taken up to
     * this point.
     */
    public void finishTest() {
        try {
            stopSpeedSampler();
            prepareVideoSpeedTestReport();
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }


    /**
     * Passes -1, which is outside ERROR_CODES, so the error code comes from the download result.
     */
    public void prepareVideoSpeedTestReport() {
        prepareVideoSpeedTestReport(-1);
    }

    /**
     * Builds a snapshot with event type 14, 0 for the video test and queues it. The error code
     * comes from forceErrorCode when that indexes ERROR_CODES, otherwise from the result,
     * otherwise index 2 when there is no result. Full details are added only for a result with
     * error code 0 and a forceErrorCode of at most 0; otherwise json_video_test_tests gets a
     * single 240 entry with every figure 0.
     */
    public void prepareVideoSpeedTestReport(int forceErrorCode) {
        try {
            BralatroTools.log(getClass().getName(), "Speed test finished, preparing report...");

            VideoDownloadTestResult result = mVideoDownloaderThread.getResults();


            DataCollection testResult = getService().getCurrentStateSnapshot();

            testResult.putString("network_type", DataCollectorStrings.getNetworkTypeString(mVideoDownloadNetworkType));
            testResult.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(mVideoDownloadNetworkType));

            testResult.setEventType(14, 0);

            if (forceErrorCode >= 0 && forceErrorCode < com.bralatro.mcc.api.scriptprocessor.tasks.TestTask.ERROR_CODES.length) {
                testResult.putString("json_video_test_error_code", com.bralatro.mcc.api.scriptprocessor.tasks.TestTask.ERROR_CODES[forceErrorCode]);
            } else {
                if (result != null) {
                    testResult.putString("json_video_test_error_code", com.bralatro.mcc.api.scriptprocessor.tasks.TestTask.ERROR_CODES[result.getErrorCode()]);
                } else {
                    testResult.putString("json_video_test_error_code", com.bralatro.mcc.api.scriptprocessor.tasks.TestTask.ERROR_CODES[2]);
                }
            }
            // Taken from the thread here, and overwritten with the result's URL when full details
            // are added.
            testResult.putString("json_video_test_url", mVideoDownloaderThread.getUrl());

            if(result != null && forceErrorCode <= 0 && result.getErrorCode() == 0) {

                // Each resolution's buffer_size is the byte count downloaded by that virtual
                // download's minimum buffer time; it is left out when the thread has no progress
                // point for that time.
                VideoDownloadThread.DownloadProgress progressAt240 = mVideoDownloaderThread.downloadProgressAtTime(mVideo240.getMinimumBufferTime());
                VideoDownloadThread.DownloadProgress progressAt360 = mVideoDownloaderThread.downloadProgressAtTime(mVideo360.getMinimumBufferTime());
                VideoDownloadThread.DownloadProgress progressAt480 = mVideoDownloaderThread.downloadProgressAtTime(mVideo480.getMinimumBufferTime());
                VideoDownloadThread.DownloadProgress progressAt720 = mVideoDownloaderThread.downloadProgressAtTime(mVideo720.getMinimumBufferTime());
                VideoDownloadThread.DownloadProgress progressAt1080 = mVideoDownloaderThread.downloadProgressAtTime(mVideo1080.getMinimumBufferTime());

                JSONArray jsonVideoTestResults = new JSONArray();

                JSONObject jsonVideoTestResult240 = new JSONObject();
                jsonVideoTestResult240.put("resolution", 240);
                jsonVideoTestResult240.put("play_time", mVideo240.getPlayStartTime());
                jsonVideoTestResult240.put("buffer_time", mVideo240.getMinimumBufferTime());
                jsonVideoTestResult240.put("rebuffer_count", mVideo240.getRebufferCount());
                jsonVideoTestResult240.put("rebuffer_time", mVideo240.getRebufferingDuration());
                if (progressAt240 != null) {
                    jsonVideoTestResult240.put("buffer_size", progressAt240.bytes);
                }
                jsonVideoTestResults.put(jsonVideoTestResult240);


                JSONObject jsonVideoTestResult360 = new JSONObject();
                jsonVideoTestResult360.put("resolution", 360);
                jsonVideoTestResult360.put("play_time", mVideo360.getPlayStartTime());
                jsonVideoTestResult360.put("buffer_time", mVideo360.getMinimumBufferTime());
                jsonVideoTestResult360.put("rebuffer_count", mVideo360.getRebufferCount());
                jsonVideoTestResult360.put("rebuffer_time", mVideo360.getRebufferingDuration());
                if (progressAt360 != null) {
                    jsonVideoTestResult360.put("buffer_size", progressAt360.bytes);
                }
                jsonVideoTestResults.put(jsonVideoTestResult360);


                JSONObject jsonVideoTestResult480 = new JSONObject();
                jsonVideoTestResult480.put("resolution", 480);
                jsonVideoTestResult480.put("play_time", mVideo480.getPlayStartTime());
                jsonVideoTestResult480.put("buffer_time", mVideo480.getMinimumBufferTime());
                jsonVideoTestResult480.put("rebuffer_count", mVideo480.getRebufferCount());
                jsonVideoTestResult480.put("rebuffer_time", mVideo480.getRebufferingDuration());
                if (progressAt480 != null) {
                    jsonVideoTestResult480.put("buffer_size", progressAt480.bytes);
                }
                jsonVideoTestResults.put(jsonVideoTestResult480);


                JSONObject jsonVideoTestResult720 = new JSONObject();
                jsonVideoTestResult720.put("resolution", 720);
                jsonVideoTestResult720.put("play_time", mVideo720.getPlayStartTime());
                jsonVideoTestResult720.put("buffer_time", mVideo720.getMinimumBufferTime());
                jsonVideoTestResult720.put("rebuffer_count", mVideo720.getRebufferCount());
                jsonVideoTestResult720.put("rebuffer_time", mVideo720.getRebufferingDuration());
                if (progressAt720 != null) {
                    jsonVideoTestResult720.put("buffer_size", progressAt720.bytes);
                }
                jsonVideoTestResults.put(jsonVideoTestResult720);


                JSONObject jsonVideoTestResult1080 = new JSONObject();
                jsonVideoTestResult1080.put("resolution", 1080);
                jsonVideoTestResult1080.put("play_time", mVideo1080.getPlayStartTime());
                jsonVideoTestResult1080.put("buffer_time", mVideo1080.getMinimumBufferTime());
                jsonVideoTestResult1080.put("rebuffer_count", mVideo1080.getRebufferCount());
                jsonVideoTestResult1080.put("rebuffer_time", mVideo1080.getRebufferingDuration());
                if (progressAt1080 != null) {
                    jsonVideoTestResult1080.put("buffer_size", progressAt1080.bytes);
                }
                jsonVideoTestResults.put(jsonVideoTestResult1080);


                testResult.putLong("json_video_test_setup_time", result.getPingTime());
                testResult.putLong("json_video_test_download_speed_min", result.getMinSpeed());
                testResult.putLong("json_video_test_download_speed_max", result.getMaxSpeed());
                testResult.putLong("json_video_test_download_speed_avg", result.getAvgSpeed());

                testResult.putLong("json_video_test_total_downloaded", result.getSize());
                testResult.putLong("json_video_test_total_download_duration", result.getDuration());

                testResult.putString("json_video_test_tests", jsonVideoTestResults.toString());
                testResult.putString("json_video_test_url", result.getUrl());

                // Only the per-resolution array reaches mNetworkResult; speeds and samples go only
                // into the queued snapshot.
                mNetworkResult.setVideoTestResult(jsonVideoTestResults.toString());


                if (mSpeedSamples != null && mSpeedSamples.size() > 0) {

                    JSONArray array = new JSONArray();
                    try {
                        for (int i = 0; i < mSpeedSamples.size(); i++) {
                            String sampleString = mSpeedSamples.get(i);
                            // A sample that fails to parse ends the loop, but the samples already
                            // added are still written.
                            JSONObject sampleObject = new JSONObject(sampleString);
                            array.put(sampleObject);
                        }
                    } catch (Exception ex) {
                        // Ignore silently
                    }

                    testResult.putString("json_video_test_download_points", array.toString());
                }
            }

            if(!testResult.containsKey("json_video_test_tests")) {
                JSONArray jsonVideoTestResults = new JSONArray();

                JSONObject jsonVideoTestResult240 = new JSONObject();
                jsonVideoTestResult240.put("resolution", 240);
                jsonVideoTestResult240.put("play_time", 0);
                jsonVideoTestResult240.put("buffer_time", 0);
                jsonVideoTestResult240.put("rebuffer_count", 0);
                jsonVideoTestResult240.put("rebuffer_time", 0);
                jsonVideoTestResults.put(jsonVideoTestResult240);

                testResult.putString("json_video_test_tests", jsonVideoTestResults.toString());
            }


            // Save to Event Queue
            EventQueue queue = EventQueue.getInstance(getActivity());
            queue.add(getActivity(), testResult);
            queue.saveQueue(getActivity());

        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }

    }


    /**
     * Starts a fresh sample list and clock, and replaces any sampler thread, cancelling the old
     * one first.
     */
    public void startSpeedSampler() {
        mSpeedSamples = new ArrayList<String>();
        mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
        mLastSpeedSample = null;

        if(mSpeedSamplerThread != null) {
            mSpeedSamplerThread.cancel();
        }

        mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration);
        mSpeedSamplerThread.start();

    }


    /**
     * Acts only on a live sampler, so a second call does nothing. Each sample is logged with its
     * elapsed ms, total bytes and rate in kbit/s; a rate of 1,000,000 bytes/s logs as 8000 kbps. A
     * sample missing one of these keys ends the logging with a logged exception.
     */
    public void stopSpeedSampler() {

        if(mSpeedSamplerThread != null && !mSpeedSamplerThread.isCancelled) {
            mSpeedSamplerThread.cancel();

            try {
                for (String sampleString : mSpeedSamples) {

                    JSONObject sample = new JSONObject(sampleString);

                    BralatroTools.logInfo(getClass().getName(), "Sample: " +
                            sample.getLong("elapsed") + " ms   " +
                            sample.getLong("size") + " bytes   " +
                            (sample.getLong("rate") * 8 / 1000) + " kbps");
                }
            } catch (Exception ex) {
                BralatroTools.logException(getClass().getName(), ex);
            }
        }
    }


    /**
     * Records one point: the latest mini-tracker point, or an empty object when there is none,
     * plus the elapsed ms since sampling began, the total bytes downloaded and the rate since the
     * previous sample.
     */
    public void takeSpeedSample() {

        try {
            long elapsedTime = SystemClock.elapsedRealtime();

            long total = mVideoDownloaderThread.getTotalDataTransferred();

            JSONObject point = new JSONObject();
            MiniTrackerPoint miniTrackerPoint = getService().getDataCollector().getMiniTracker().getLatestPoint();

            if(miniTrackerPoint != null) {
                miniTrackerPoint.setTimestamp(-1);
                point = miniTrackerPoint.toJsonObject();
            }

            long elapsedSinceStart = elapsedTime - mSpeedSamplerStartTime;
            // Samples taken before one minimum interval has passed count as elapsed 0; with the
            // default 250 ms, a sample at 180 ms is stored as 0.
            if (elapsedSinceStart < mMinimumSampleDuration) {
                elapsedSinceStart = 0;
            }

            point.put("elapsed", elapsedSinceStart);
            point.put("size", total);

            if (mLastSpeedSample != null) {

                long startSize = mLastSpeedSample.getLong("size");
                long startElapsed = mLastSpeedSample.getLong("elapsed");
                long totalDuration = elapsedSinceStart - startElapsed;
                long totalSize = total - startSize;

                if (totalDuration > 0 && totalSize > 0) {
                    // Rate in bytes per second from the change since the previous sample: 250,000
                    // more bytes over 250 ms gives 250,000 × 1000 / 250 = 1,000,000. A zero or
                    // negative change in time or size stores 0.
                    long speed = totalSize * 1000 / totalDuration;
                    point.put("rate", speed);
                } else {
                    point.put("rate", 0);
                }
            } else {
                point.put("rate", 0);
            }

            mLastSpeedSample = point;
            String sampleString = point.toString();

            mSpeedSamples.add(sampleString);

        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }


    /**
     * Background loop that calls takeSpeedSample and then sleeps for the sample time, until
     * cancelled.
     */
    private class SpeedSamplerThread extends Thread {

        public boolean isCancelled = false;
        private long mSampleTime = 0;

        public SpeedSamplerThread(long sampleTime) {
            mSampleTime = sampleTime;
        }

        @Override
        public void run() {
            try {
                isCancelled = false;

                // A sample time of 10 ms or less cancels at once, so no sample is taken and the
                // video report gets no download points.
                if(mSampleTime <= 10) {
                    cancel();
                }

                while (!isCancelled) {
                    takeSpeedSample();
                    Thread.sleep(mSampleTime);
                }
            } catch (InterruptedException ex) {
                // Ignore silently
            } catch (Exception ex) {
                // Ignore silently
            }
        }

        /**
         * The flag ends the loop at its next check, and the interrupt wakes a sleeping thread,
         * whose InterruptedException also ends run.
         */
        public void cancel() {
            isCancelled = true;
            this.interrupt();
        }
    }

}
