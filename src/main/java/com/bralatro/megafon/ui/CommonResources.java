/*
 * Collects app-wide helpers: cached Roboto typefaces and a recursive walk that applies one to a
 * view tree, problem-type codes and time limits, a date formatter, an MD5 hex helper, a one-time
 * default setting, and two functions that rate a mobile connection from 0 to 3. The typefaces are
 * static and stay null until loadResources succeeds, so anything reading them earlier gets null.
 * Both rating functions use the same signal thresholds, so a change to one table must be copied to
 * the other.
 */
package com.bralatro.megafon.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class CommonResources {
	/**
	 * Cached for the whole process; loadResources only fills a slot that is still null, so calling
	 * it again does no extra loading.
	 */
	private static Typeface mNormalTypeface;
	private static Typeface mBoldTypeface;
		
	public static final int PROBLEM_TYPE_DROPPED_CALL = 0;
    public static final int PROBLEM_TYPE_CALL_SETUP_FAILURE = 1;
    public static final int PROBLEM_TYPE_NO_SERVICE = 2;
    public static final int PROBLEM_TYPE_NO_DATA = 3;
    public static final int PROBLEM_TYPE_SLOW_DATA = 4;
    public static final int PROBLEM_TYPE_BAD_QUALITY = 5;
    public static final int PROBLEM_TYPE_FRAUD = 6;
    public static final int PROBLEM_TYPE_SPAM = 7;
    public static final int PROBLEM_TYPE_ANOTHER_PROBLEM = 8;
		
	/**
	 * These limits are in milliseconds: 600,000 here, then 3,600,000 and 30,000 below.
	 */
	public static final long RECENT_PROBLEM_THRESHOLD = 10 * 60 * 1000; // 10mins
	public static final long MAXIMUM_ROUTE_DURATION = 60 * 60 * 1000; // 1hr
	
	public static final long LOCATION_REFRESH_TIMEOUT = 30000; // 30sec

	public static final boolean DISABLE_UPDATE_CHECK = true;
	
	public static final boolean ADVANCED_FEATURES_ENABLED = true;
	
	public static final boolean DISABLE_USER_MESSAGING = false;
	
	public static final boolean HIDE_SPAM_AND_FRAUD = true;
	
	//Load the Roboto fonts based on file path from the assets directory
	synchronized public static void loadResources( Context context )
	{
		try
		{
			if( mNormalTypeface == null )
			{
				mNormalTypeface = Typeface.createFromAsset(context.getAssets(),
				                                               "fonts/Roboto-Light.ttf");
			}
			
			if( mBoldTypeface == null )
			{
				mBoldTypeface = Typeface.createFromAsset(context.getAssets(),
	                    "fonts/Roboto-Regular.ttf");
			}
		}
		catch(Exception e)
		{
			//This catch will be hit if the fonts don't exist
		}
	}

	synchronized public static Typeface getNormalTypeface()
	{
		return mNormalTypeface;
	}
	
	public static Typeface getBoldTypeface() {
		return mBoldTypeface;
	}

	/**
	 * Walks the tree depth first and sets the typeface only on TextView leaves, which includes
	 * subclasses such as Button and CheckBox; a null view ends that branch.
	 */
	public static void applyTypeface(Typeface typeface, View view)
	{
		if (view == null)
		{
			return;
		}

		if (view instanceof ViewGroup)
		{
			for( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++ )
			{
				applyTypeface(typeface, ( (ViewGroup) view ).getChildAt(i));
			}
		}
		else if( view instanceof TextView )
		{
			( (TextView) view ).setTypeface(typeface);
		}
	}
	
	/**
     * Creates a String from the timestamp in the format "12 December 2012, 10:15"
     * 
     * @param timestamp
     * @return String
     */
    public static final String utcToWordyTimestamp(long timestamp)
    {
        // Values below -1 come back as plain numbers; -1 and above are formatted as epoch
        // milliseconds in the default locale and time zone.
        if (timestamp < -1)
        {
            return Long.toString(timestamp);
        }
        else
        {
            Formatter formatter = new Formatter();
            formatter.format("%te %tB %tY, %tH:%tM", timestamp, timestamp, timestamp, timestamp, timestamp);
            
            String timestampString = formatter.toString();
            formatter.close();
            
            return timestampString;
        }
    }
    
    /**
	 * Creates an MD5 hash of the given string
	 * 
	 * @param secret
	 * @return String - MD5 hash
	 */
	public static final String md5Hash(String secret)
	{
		try
		{
			StringBuilder hexString = new StringBuilder();

			byte[] secretBytes;
			try
			{
				MessageDigest md = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, so the hash of non-ASCII text
				// depends on that charset.
				secretBytes = md.digest(secret.getBytes());
			}
			catch (NoSuchAlgorithmException e)
			{
				// Without MD5 support, the raw bytes of the text are hex-encoded instead of a
				// digest.
				secretBytes = secret.getBytes();
			}

			for (int i = 0; i < secretBytes.length; i++)
			{
				// toHexString sign-extends negative bytes, so (byte)0x80 gives "ffffff80" and only
				// the last two digits are kept, while a single digit such as "5" is padded to
				// "05". A 16-byte digest therefore yields 32 hex characters.
				String md5Char = Integer.toHexString((int) secretBytes[i]);

				if (md5Char.length() == 1)
				{
					hexString.append(0);
					hexString.append(md5Char.charAt(md5Char.length() - 1));
				}
				else
				{
					hexString.append(md5Char.substring(md5Char.length() - 2));
				}

			}
			return hexString.toString();
		}
		catch (Exception e)
		{
			// Any other failure, such as a null secret, returns the input unchanged.
			return secret;
		}
	}
	
	public static void setupDefaultSettings(Context context)
	{
		try
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The default is written only when the key is absent, so an existing choice is kept;
			// commit writes synchronously.
			if(!preferences.contains("mccapi_enable_scheduled_background_tests"))
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("mccapi_enable_scheduled_background_tests", false);
				editor.commit();
			}
		}
		catch (Exception e)
		{
			//This catch will be hit if setting up the default preferences fails
		}
	}
	
	/**
	 * Rates 0 to 3 as the lower of a signal cap and a speed cap. GPRS and EDGE skip the speed
	 * test, so their speed cap stays 1 and their result is at most 1. Other types compare bytes
	 * and rate with the integer limits 65,536, 32,768 and 13,107. Example: a non-LTE 3G type at
	 * -90 dBm gets signal 2, and 700,000 bytes at 70,000 bytes per second gets speed 3, so the
	 * result is 2.
	 */
	public static int serviceQuality( int connectionType, int signalStrength, long totalBytes, long averageBps )
	{
		int maxQualityForSpeed, maxQualityForSignalStrength;
		
		maxQualityForSpeed = 1;
		
		if( connectionType == TelephonyManager.NETWORK_TYPE_GPRS
				|| connectionType == TelephonyManager.NETWORK_TYPE_EDGE )
		{
			if( signalStrength <= -95 )
			{
				maxQualityForSignalStrength = 0;
			}
			else
			{
				maxQualityForSignalStrength = 1;
			}
		}
		else
		{
			if( connectionType == TelephonyManager.NETWORK_TYPE_LTE )
			{
				if( signalStrength <= -120 )
				{
					maxQualityForSignalStrength = 1;
				}
				else if( signalStrength <= -110 )
				{
					maxQualityForSignalStrength = 2;
				}
				else
				{
					maxQualityForSignalStrength = 3;
				}
			}
			else
			{
				if( signalStrength <= -105 )
				{
					maxQualityForSignalStrength = 0;
				}
				else if( signalStrength <= -95 )
				{
					maxQualityForSignalStrength = 1;
				}
				else if( signalStrength <= -85 )
				{
					maxQualityForSignalStrength = 2;
				}
				else
				{
					maxQualityForSignalStrength = 3;
				}
			}
			
			// determine speed
			if( totalBytes >= 655360 && averageBps >= 655360 / 10 )
			{
				maxQualityForSpeed = 3;
			}
			else if( totalBytes >= 262144 && averageBps >= 262144 / 8 )
			{
				maxQualityForSpeed = 2;
			}
			else if( totalBytes < 65536 || averageBps < 65536 / 5 )
			{
				maxQualityForSpeed = 0;
			}
		}
		
		if( maxQualityForSpeed < maxQualityForSignalStrength )
		{
			return maxQualityForSpeed;
		}
		else
		{
			return maxQualityForSignalStrength;
		}
	}
	
	/**
	 * Uses the same signal table as serviceQuality without the speed part. For example, -100 dBm
	 * gives 3 on LTE, 1 on other non-GPRS/EDGE types and 0 on GPRS or EDGE.
	 */
	public static int signalQuality( int connectionType, int signalStrength )
	{
		if( connectionType == TelephonyManager.NETWORK_TYPE_GPRS
				|| connectionType == TelephonyManager.NETWORK_TYPE_EDGE )
		{
			if( signalStrength <= -95 )
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
		else if( connectionType == TelephonyManager.NETWORK_TYPE_LTE )
		{
			if( signalStrength <= -120 )
			{
				return 1;
			}
			else if( signalStrength <= -110 )
			{
				return 2;
			}
			else
			{
				return 3;
			}
		}
		else
		{
			if( signalStrength <= -105 )
			{
				return 0;
			}
			else if( signalStrength <= -95 )
			{
				return 1;
			}
			else if( signalStrength <= -85 )
			{
				return 2;
			}
			else
			{
				return 3;
			}
		}
	}
}
