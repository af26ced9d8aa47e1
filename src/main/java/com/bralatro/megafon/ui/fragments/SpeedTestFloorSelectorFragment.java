/*
 * Shows a vertical seek bar for choosing a floor, draws its thumb as a bitmap labelled with the
 * floor number, and starts an indoor speed test from a button. onProgressChanged redraws the thumb
 * from one of two base bitmaps and three paints, choosing by mMovingThumb, which the touch
 * callbacks set while the user drags. onResume and onPause add and clear the keep-screen-on flag,
 * and onResume also sets up the host's navigation bar. The begin button replaces this fragment
 * with SpeedTestFragment on the back stack.
 */
package com.bralatro.megafon.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.UITools;
import com.bralatro.megafon.ui.seekbar.VerticalSeekBar;

public class SpeedTestFloorSelectorFragment extends BoundFragment implements VerticalSeekBar.OnSeekBarChangeListener {

	private VerticalSeekBar mSeekBar;
	private Paint mSeekBarThumbPaint;
	private Paint mSeekBarThumbSmallerPaint;
	private Paint mSeekBarThumbMovingPaint;
	/**
	 * Base images for the resting and dragged thumb; the resting image's size sets the size of
	 * every redrawn thumb.
	 */
	private Bitmap mSeekBarThumbBase;
	private Bitmap mSeekBarThumbMovingBase;
	
	/**
	 * True from onStartTrackingTouch until onStopTrackingTouch, which selects the dragged thumb
	 * look.
	 */
	private boolean mMovingThumb;
	
	public SpeedTestFloorSelectorFragment() {
		mMovingThumb = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_speedtest_floor_selector2, container, false);
		UITools.applyTypeface(CommonResources.getNormalTypeface(), view);
		
		mSeekBar = view.findViewById(R.id.floor_selector_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBarThumbBase = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_vert_thumb2);
		mSeekBarThumbMovingBase = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_vert_thumb_moving2);
		
		mSeekBarThumbPaint = new Paint();
		mSeekBarThumbPaint.setStyle(Paint.Style.FILL);
		mSeekBarThumbPaint.setColor(Color.WHITE);
		mSeekBarThumbPaint.setAntiAlias(true);
		mSeekBarThumbPaint.setTextAlign(Paint.Align.LEFT);
		// 27 dp label for the resting thumb; the 24 dp paint below is used only for the top
		// position's label with its '+'.
		mSeekBarThumbPaint.setTextSize(UITools.dp2px(getResources(), 27));
		mSeekBarThumbPaint.setTypeface(CommonResources.getNormalTypeface());
		
		mSeekBarThumbSmallerPaint = new Paint();
		mSeekBarThumbSmallerPaint.setStyle(Paint.Style.FILL);
		mSeekBarThumbSmallerPaint.setColor(Color.WHITE);
		mSeekBarThumbSmallerPaint.setAntiAlias(true);
		mSeekBarThumbSmallerPaint.setTextAlign(Paint.Align.LEFT);
		mSeekBarThumbSmallerPaint.setTextSize(UITools.dp2px(getResources(), 24));
		mSeekBarThumbSmallerPaint.setTypeface(CommonResources.getNormalTypeface());
		
		mSeekBarThumbMovingPaint = new Paint();
		mSeekBarThumbMovingPaint.setStyle(Paint.Style.FILL);
		// The dragged label is drawn in the highlight colour at the same 27 dp size.
		mSeekBarThumbMovingPaint.setColor(getResources().getColor(R.color.highlightText));
		mSeekBarThumbMovingPaint.setAntiAlias(true);
		mSeekBarThumbMovingPaint.setTextAlign(Paint.Align.LEFT);
		mSeekBarThumbMovingPaint.setTextSize(UITools.dp2px(getResources(), 27));
		mSeekBarThumbMovingPaint.setTypeface(CommonResources.getNormalTypeface());
		// Draws the first thumb label. This must come after the bitmaps and paints are set,
		// because onProgressChanged uses them.
		onProgressChanged(mSeekBar, mSeekBar.getProgress(), true);
		
		View beginTestButton = view.findViewById(R.id.begin_test_button);
		beginTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSpeedtest();
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Any failure, such as a missing navigation bar view, silently skips the rest of this
		// setup.
		try {
			// Keeps the screen on while this screen is shown (cleared in onPause).
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			ImageView image = getActivity().findViewById(R.id.navigation_bar_logo);
			image.setVisibility(View.GONE);
			
			TextView title = getActivity().findViewById(R.id.navigation_bar_title);
			title.setVisibility(View.VISIBLE);
			title.setText(R.string.speedtest_select_floor);
			
			ImageButton backButton = getActivity().findViewById(R.id.navigation_bar_back_button);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		} catch (Exception e) {}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		try {
			// The screen may sleep again once this screen is left.
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {}
	}

	public void goBack() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
	}
	
	@Override
	public void onProgressChanged(VerticalSeekBar seekBar, int progress,
			boolean fromUser) {
		
		// A new bitmap the size of the resting base is made on every change, and the moving base
		// is also drawn onto a canvas of that size.
		Bitmap background = Bitmap.createBitmap(mSeekBarThumbBase.getWidth(), mSeekBarThumbBase.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(background);
		
		// Thumb label is the floor number; the top position means that floor or higher
		String text = (progress - 1) + "";
		// If the max were 12, progress 0 would read '-1', 11 would read '10' and 12 would read
		// '10+', so the top step repeats the number below it with a '+'.
		if (progress == seekBar.getMax()) {
			text = (progress - 2) + "+";
		}
		
		if (mMovingThumb == false) {
			c.drawBitmap(mSeekBarThumbBase, 0, 0, null);
			
			if (progress == seekBar.getMax()) {
				// x centres the measured text width. y is (height - ascent - descent)/2 with a
				// negative ascent, which places the glyphs in the vertical middle of the bitmap.
				c.drawText(text, (background.getWidth() - mSeekBarThumbSmallerPaint.measureText(text)) / 2,
						(background.getHeight() - mSeekBarThumbSmallerPaint.ascent() - mSeekBarThumbSmallerPaint.descent()) / 2,
						mSeekBarThumbSmallerPaint);
			} else {
				c.drawText(text, (background.getWidth() - mSeekBarThumbPaint.measureText(text)) / 2,
						(background.getHeight() - mSeekBarThumbPaint.ascent() - mSeekBarThumbPaint.descent()) / 2,
						mSeekBarThumbPaint);
			}
		} else {
			c.drawBitmap(mSeekBarThumbMovingBase, 0, 0, null);
			// While dragging, the label is drawn at a fixed 55 dp baseline at the larger size,
			// even for the '+' label.
			c.drawText(text, (background.getWidth() - mSeekBarThumbPaint.measureText(text)) / 2,
					UITools.dp2px(getResources(), 55),
					mSeekBarThumbMovingPaint);
		}
		
		seekBar.setThumb(new BitmapDrawable(getResources(), background));
	}

	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		// Only sets the flag; the dragged look appears on the next progress change.
		mMovingThumb = true;
	}

	@Override
	public void onStopTrackingTouch(VerticalSeekBar seekBar) {
		mMovingThumb = false;
		// Redraws the resting look at once, because releasing the thumb need not change the
		// progress.
		onProgressChanged(mSeekBar, mSeekBar.getProgress(), true);
	}

	/**
	 * The replacement is added to the back stack as 'speedtest_progress', the same name used for
	 * its tag, so back returns to this selector. The new fragment gets test_type
	 * TEST_TYPE_INDOORS.
	 */
	public void startSpeedtest() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		ft.addToBackStack("speedtest_progress");
		
		Bundle extras = new Bundle();
		extras.putInt("test_type", SpeedTestTypeFragment.TEST_TYPE_INDOORS);
		
		SpeedTestFragment fragment = new SpeedTestFragment();
		fragment.setArguments(extras);
		ft.replace(R.id.fragment_container, fragment, "speedtest_progress").commit();
	}
}
