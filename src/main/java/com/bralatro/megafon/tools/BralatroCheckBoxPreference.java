/*
 * A checkbox preference whose row gets the shared normal typeface on every TextView after the
 * superclass builds it. The typeface is the one cached by CommonResources.loadResources, and until
 * that has run getNormalTypeface returns null, which is what gets applied.
 */
package com.bralatro.megafon.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bralatro.megafon.ui.CommonResources;

public class BralatroCheckBoxPreference extends CheckBoxPreference {

	public BralatroCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public BralatroCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BralatroCheckBoxPreference(Context context) {
		super(context);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// The font can only be applied after super creates the view, because the TextViews to
		// restyle exist only then.
		View v = super.onCreateView(parent);
		
		Typeface normalTypeface = CommonResources.getNormalTypeface();
		CommonResources.applyTypeface(normalTypeface, v);
		
		return v;
	}
}
