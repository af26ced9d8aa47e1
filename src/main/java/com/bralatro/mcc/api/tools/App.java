/*
 * Static helpers for an Android app that inspect and navigate the fragment back stack, animate and
 * swap views, log maps and lists, show the soft keyboard, read display size, run a shell command
 * and fetch a URL's text. Most helpers are independent and share no state; the back stack queries
 * all read the fragment's FragmentManager. The fragment helpers need a fragment that is attached,
 * so that getFragmentManager returns a manager.
 */
package com.bralatro.mcc.api.tools;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class App {

  public static final String LOG_TAG_DEFAULT = "shaq";
  private static final String TAG = "shaq App";

  private static final int INVALID_RESOURCE_ID = -1;

  /**
   * The format is applied to String arguments, so its placeholders must accept strings, such as
   * %s; a %d given a String throws IllegalFormatConversionException.
   */
  public static void logd(String tag, String format, String... args) {
    BralatroLogger.getInstance().log(tag, String.format(format, args));
  }

  public static void loge(String tag, String format, String... args) {
    BralatroLogger.getInstance().logError(tag, String.format(format, args));
  }

  /**
   * Builds one line per entry, oldest first, using each entry's toString, for example
   * "backStack[0] ..." then "backStack[1] ...".
   */
  public static String getBackStackStr(Fragment fragment) {
    StringBuilder sb = new StringBuilder();
    FragmentManager manager = fragment.getFragmentManager();
    final int backStackCount = manager.getBackStackEntryCount();
    for (int i = 0; i < backStackCount; ++i) {
      FragmentManager.BackStackEntry backStackEntry = manager.getBackStackEntryAt(i);
      sb.append(String.format("backStack[%s] %s\n", i, backStackEntry));
    }
    return sb.toString();
  }

  public static void printBackStack(Fragment fragment, String msg) {
    String backStackStr = getBackStackStr(fragment);
    String log = String.format("printBackStack: msg:%s\ngetBackStackStr():%s\n", msg, backStackStr);
  }

  public static void printBackStack(Fragment fragment) {
    printBackStack(fragment, "none");
  }

  /**
   * Matches any substring of the whole printed stack, so a tag such as "home" also matches an
   * entry named "homeDetail"; backStackContainsTag compares entry names exactly.
   */
  public static boolean isTagInBackStack(Fragment fragment, String tag) {
    String backStack = getBackStackStr(fragment);
    return backStack.contains(tag);
  }

  /**
   * Pops the newest entry one at a time until only the first entry is left; with zero or one entry
   * the loop does not run. Any exception is logged and swallowed, leaving the stack partly popped.
   */
  public static void popToBackStackFirstEntry(Fragment fragment) {
    try {
      FragmentManager supportFragmentManager = fragment.getFragmentManager();
      int backStackEntryCount = supportFragmentManager.getBackStackEntryCount();
      while (backStackEntryCount > 1) {
        FragmentManager.BackStackEntry backStackEntry =
            supportFragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
        supportFragmentManager.popBackStackImmediate();
        backStackEntryCount = supportFragmentManager.getBackStackEntryCount();
      }
    } catch (Exception e) {
      BralatroLogger.e(App.class.getName(), e.toString());
    }
  }

  public static ArrayList<FragmentManager.BackStackEntry> getBackStack(Fragment fragment) {
    ArrayList<FragmentManager.BackStackEntry> backStackEntries = new ArrayList<>();
    FragmentManager manager = fragment.getFragmentManager();
    final int backStackCount = manager.getBackStackEntryCount();
    for (int i = 0; i < backStackCount; ++i) {
      FragmentManager.BackStackEntry backStackEntry = manager.getBackStackEntryAt(i);
      backStackEntries.add(backStackEntry);
    }
    return backStackEntries;
  }

  /**
   * Returns true only when an entry's name equals the tag exactly, stopping at the first match; an
   * empty stack gives false.
   */
  public static boolean backStackContainsTag(Fragment fragment, String tag) {
    ArrayList<FragmentManager.BackStackEntry> backStack = getBackStack(fragment);
    boolean found = false;
    for (int i = 0, backStackSize = backStack.size(); i < backStackSize; i++) {
      FragmentManager.BackStackEntry backStackEntry = backStack.get(i);
      // Entries added without a name have a null name
      String name = backStackEntry.getName();
      if (name != null && name.equals(tag)) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Accepts only non-negative ids, so the -1 default used by the shorter goToFragment overload
   * turns off custom animations.
   */
  private static boolean isResourceIdValid(int id) {
    return id != INVALID_RESOURCE_ID && id >= 0;
  }

  public static void goToFragment(int containerResId, Fragment activeFragment, Fragment goingToFragment, final String tag, int enterAnimResId, int exitAnimResId) {
    FragmentManager manager = activeFragment.getFragmentManager();
    FragmentTransaction fragmentTransaction = manager.beginTransaction();
    final boolean enterAnimResIdValid = isResourceIdValid(enterAnimResId);
    final boolean exitAnimResIdValid = isResourceIdValid(exitAnimResId);
    // Both animations are needed; if either id is negative, no custom animation is set at all.
    final boolean allResIdValid = enterAnimResIdValid && exitAnimResIdValid;

    if (allResIdValid) {
      fragmentTransaction.setCustomAnimations(enterAnimResId, exitAnimResId);
    }
    fragmentTransaction.addToBackStack(null);
    // This pop runs at once, before the new transaction is committed, returning the stack to the
    // entry named by the tag while keeping that entry, since the flag is 0; if no entry has that
    // name nothing is popped.
    manager.popBackStackImmediate(tag, 0);

    // The replace is recorded on the back stack without a name, so a later back press restores the
    // fragment that was replaced.
    fragmentTransaction
        .replace(containerResId, goingToFragment, tag)
        .commit();
  }

  public static void goToFragment(int containerResId, Fragment activeFragment, Fragment goingToFragment, final String tag) {
    goToFragment(containerResId, activeFragment, goingToFragment, tag, INVALID_RESOURCE_ID, INVALID_RESOURCE_ID);
  }

  /**
   * Compares the application-wide theme from the manifest, not a theme set on this activity.
   */
  public static boolean isCurrentTheme(Activity activity, int resource) {
    return activity.getApplicationInfo().theme == resource;
  }

  public static View getRootView(Activity activity) {
    return activity.getWindow().getDecorView().getRootView();
  }

  /**
   * The click listener is cleared first so the view cannot be tapped while it moves. Moving it
   * down by the root view's full height places it below the visible window, and the end action
   * sets it GONE so it no longer takes layout space.
   */
  public static void dropViewOffScreen(final Activity activity, final View view, int rotation, int durationMillis) {
    view.setOnClickListener(null);
    view.animate()
        .rotation(rotation)
        .setDuration(durationMillis)
        .translationY(getRootView(activity).getHeight())
        .withEndAction(new Runnable() {
          @Override
          public void run() {
            view.setVisibility(View.GONE);
          }
        });
  }

  public static void dropViewOffScreen(final Activity activity, final View view) {
    // Defaults to one full turn of 360 degrees over 1000 ms.
    dropViewOffScreen(activity, view, 360, 1000);
  }

  public static void printMap(Map map, String mapName) {
    Log.d(TAG, String.format("printMap mapName=[%s]; map.size=[%s]", mapName, map.size()));
    Iterator it = map.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry pair = (Map.Entry) it.next();
      Log.d(TAG, pair.getKey() + " = " + pair.getValue() + "\n");
    }
  }

  public static void printMap(Map map) {
    printMap(map, "none");
  }

  public static void printList(List list, String listName) {
    Log.d(TAG, String.format("printMap listName=[%s]; list.size=[%s]", listName, list.size()));
    for (int i = 0; i < list.size(); i++) {
      Log.d(TAG, String.format("[%s]: %s", i, list.get(i)));
    }
  }

  /**
   * Throws IndexOutOfBoundsException on an empty list, since the index becomes -1.
   */
  public static <T> T getArrayLastItem(ArrayList<T> arr) {
    return arr.get(arr.size() - 1);
  }


  /**
   * The view must be able to take focus and must request it, because key events go only to the
   * focused view.
   */
  public static void runOnFragmentHardwareBack(Fragment fragment, final Runnable thingsToRun) {
    View fragmentView = fragment.getView();
    if (fragmentView != null) {
      fragmentView.setFocusableInTouchMode(true);
      fragmentView.requestFocus();
      fragmentView.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          boolean handled = false;

          // Reacting only on ACTION_DOWN runs the task once per press rather than on both press
          // and release. Back is consumed by returning true; other keys return false and pass on.
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
              case KeyEvent.KEYCODE_BACK:
                thingsToRun.run();
                handled = true;
                break;
            }
          }
          return handled;
        }
      });
    } else {
      // getView is null when the fragment has no view yet or it has been destroyed; then only a
      // log line is written and no listener is set.
      Log.d(TAG, "runOnFragmentHardwareBack: fragmentView " + fragmentView);
    }
  }

  /**
   * viewToReplace must have a ViewGroup parent, and viewToAdd must not already have a parent or
   * addView throws. Reusing the old index keeps sibling order.
   */
  public static void swapViews(View viewToReplace, View viewToAdd) {
    ViewGroup parent = (ViewGroup) viewToReplace.getParent();
    int index = parent.indexOfChild(viewToReplace);
    parent.removeView(viewToReplace);
    parent.addView(viewToAdd, index);
  }


  /**
   * Replaces any existing layout params with LinearLayout ones, so this suits children of a
   * LinearLayout.
   */
  public static void makeViewMatchParent(View view) {
    view.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, // Width.
        ViewGroup.LayoutParams.MATCH_PARENT  // Height.
    ));
  }

  public static void runShellCmd(String shellCmdFormat, Object... shellCmd) {
    try {
      // The format arguments are applied before exec, and the result is split on whitespace into
      // the command and its arguments; no shell is started.
      String cmdFormated = String.format(shellCmdFormat, shellCmd);
      Runtime.getRuntime().exec(cmdFormated);
    } catch (IOException e) {
      Log.e(TAG, "runShellCmd: IOException e ", e);
    } catch (Exception e) {
      Log.e(TAG, "runShellCmd: Exception e ", e);
    }
  }

  /**
   * Runs the download on a worker thread but future.get blocks the caller until it ends, so a call
   * from the main thread still waits. Lines are joined without separators, so a body "a\nb" comes
   * back as "ab". Any failure is logged and gives null.
   */
  public static String getUrlContent(final String urlStr) {
    Callable<String> urlContentTask = new Callable<String>() {
      @Override
      public String call() {
        try {
          URL url = new URL(urlStr);
          InputStreamReader inputStreamReader = new InputStreamReader(url.openStream());
          BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
          StringBuilder urlResponse = new StringBuilder();
          String readLine;
          while ((readLine = bufferedReader.readLine()) != null) {
            urlResponse.append(readLine);
          }
          bufferedReader.close();
          return urlResponse.toString();
        } catch (MalformedURLException e) {
          Log.e(TAG, "MalformedURLException e " + e.getMessage());
        } catch (IOException e) {
          Log.e(TAG, "IOException e " + e.getMessage());
        } catch (Exception e) {
          Log.e(TAG, "Exception e " + e.getMessage());
        }
        return null;
      }
    };

    String urlContent = null;
    ExecutorService pool = Executors.newFixedThreadPool(1);
    Future<String> future = pool.submit(urlContentTask);
    // shutdown lets the task already submitted finish and then lets the worker thread end, so no
    // pool is left running.
    pool.shutdown();
    try {
      urlContent = future.get();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return urlContent;
  }

  /**
   * viewId must name an EditText in the activity's current layout; findViewById returns null
   * otherwise, and requestFocus then throws. SHOW_IMPLICIT asks for the keyboard as a request that
   * was not made explicitly by the user.
   */
  public static void showKeyboard(Activity activity, int viewId) {
    if (activity != null) {
      EditText editText = activity.findViewById(viewId);
      editText.requestFocus();
      InputMethodManager imm = (InputMethodManager)
          activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
      } else {
        Log.e(TAG, "showKeyboard: null InputMethodManager");
      }
    } else {
      Log.e(TAG, "showKeyboard: null Activity");
    }
  }

  public int getScreenWidth(Activity activity) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int width = displayMetrics.widthPixels;
    return width;
  }

  public int getScreenHeight(Activity activity) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int height = displayMetrics.heightPixels;
    return height;
  }

  /**
   * Integer division rounds down: a 1080 by 1920 display gives {540, 960}, and a width of 1081
   * still gives 540.
   */
  public int[] getScreenCenter(Activity activity) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int width = displayMetrics.widthPixels;
    int height = displayMetrics.heightPixels;
    return new int[]{width / 2, height / 2};
  }

}
