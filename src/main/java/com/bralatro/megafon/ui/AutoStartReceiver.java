/*
 * Restarts the background MccService after the device boots or this app is updated, but only for a
 * user who is registered and has seen the EULA. It fills the service intent with the ongoing
 * notification's tap intent, title, text and icon, and sets how visible that notification is from
 * the status-bar-icon preference. Any exception, a null action for example, is caught and logged
 * so the broadcast cannot crash the app.
 */
package com.bralatro.megafon.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.fragments.EulaFragment;

public class AutoStartReceiver extends BroadcastReceiver
{
	@Override
	@SuppressLint("InlinedApi")
	public void onReceive(Context context, Intent intent)
	{
		try {
			// For ACTION_PACKAGE_REPLACED the data string names the replaced package, so it is
			// matched against this app's package name; the other two actions need no package
			// check.
			String action = intent.getAction();
			String dataString = intent.getDataString();
			
			Log.i(this.getClass().getName(), "onReceive: " + action + " dataString:" + dataString);
			
			// if the phone is restarted, or the app is updated, restore the service
			if(action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
					|| action.equals(Intent.ACTION_BOOT_COMPLETED)
					|| ( 
							action.equals(Intent.ACTION_PACKAGE_REPLACED)
							&& dataString.contains(context.getPackageName())
					)
				)
			{
				// Only start the service if user is registered.
				if(RegistrationManager.getInstance(context).getRegistrationDetails().isRegistered()
						&& EulaFragment.hasSeenEula(context))
				{
					// Reached only when both the registration and the EULA checks pass; otherwise
					// a warning is logged and nothing starts.
					Intent serviceIntent = new Intent(context, MccService.class);
					
					Intent notificationIntent = new Intent(context, HomeActivity.class);
			        notificationIntent.setAction(Intent.ACTION_MAIN);
			        // SINGLE_TOP lets a tap on the notification reuse HomeActivity when it is
			        // already on top instead of stacking a new copy.
			        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        
			        serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_INTENT_EXTRA", notificationIntent);
			        String notificationTitle = context.getResources().getString(R.string.ongoing_notification_title);
			        serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_TITLE_EXTRA", notificationTitle);
			        String notificationText = context.getResources().getString(R.string.ongoing_notification_text);
			        serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_TEXT_EXTRA", notificationText);
			        serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_ICON_RESOURCE_EXTRA", R.drawable.megafon_notification_icon);
			        
			        // If we need to, hide the icon from the status bar.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					// If the preference was never set, the icon is shown.
					boolean showIcon = prefs.getBoolean(context.getResources().getString(R.string.key_show_status_bar_icon), true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// From Jelly Bean on, a hidden icon means minimum notification priority.
						// Older platforms have no priority, so the icon extra is overwritten with
						// a placeholder drawable, which is why this step must come after the icon
						// extra is first put.
						int priority = showIcon ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MIN;
						serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_PRIORITY_EXTRA", priority);
					} else if (!showIcon) {
						serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_ICON_RESOURCE_EXTRA", R.drawable.ic_placeholder);
					}
					
					context.startService(serviceIntent);
				}
				else
				{
					BralatroTools.logWarning(this.getClass().getName(), "Not registered, or EULA not agreed, not starting service");
				}
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.toString());
		}
	}
}
