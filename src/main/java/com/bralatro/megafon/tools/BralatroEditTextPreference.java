/*
 * An edit-text preference whose row, once the superclass has built it, has the shared normal
 * typeface applied to each TextView inside. It relies on CommonResources.loadResources having run
 * first; otherwise the typeface passed down is null.
 */
package com.bralatro.megafon.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bralatro.megafon.ui.CommonResources;

public class BralatroEditTextPreference extends EditTextPreference {

	public BralatroEditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public BralatroEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BralatroEditTextPreference(Context context) {
		super(context);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// The font is applied after the row exists, because the TextViews are created by
		// super.onCreateView.
		View v = super.onCreateView(parent);
		
		Typeface normalTypeface = CommonResources.getNormalTypeface();
		CommonResources.applyTypeface(normalTypeface, v);
		
		return v;
	}
}
