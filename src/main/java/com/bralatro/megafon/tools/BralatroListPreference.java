/*
 * A list preference that applies the shared normal typeface to every TextView in its row after the
 * superclass builds it. The typeface is null until CommonResources.loadResources has succeeded.
 */
package com.bralatro.megafon.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bralatro.megafon.ui.CommonResources;

public class BralatroListPreference extends ListPreference {

	public BralatroListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BralatroListPreference(Context context) {
		super(context);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// This must come after super, since the row's TextViews only exist once it returns.
		View v = super.onCreateView(parent);
		
		Typeface normalTypeface = CommonResources.getNormalTypeface();
		CommonResources.applyTypeface(normalTypeface, v);
		
		return v;
	}
}
