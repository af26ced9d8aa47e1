/*
 * A preference category header that gets the shared normal typeface applied to each TextView in
 * its row after the superclass creates it. As in the other preference subclasses, the typeface
 * comes from CommonResources and is null until loadResources has succeeded.
 */
package com.bralatro.megafon.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bralatro.megafon.ui.CommonResources;

public class BralatroPreferenceCategory extends PreferenceCategory {

	public BralatroPreferenceCategory( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	public BralatroPreferenceCategory( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public BralatroPreferenceCategory( Context context )
	{
		super( context );
	}
	
	@Override
	protected View onCreateView( ViewGroup parent )
	{
		// Restyling needs the finished row, so it happens only after super.onCreateView returns
		// it.
		View v = super.onCreateView( parent );
		
		Typeface normalTypeface = CommonResources.getNormalTypeface();
		CommonResources.applyTypeface(normalTypeface, v);
		
		return v;
	}
}
