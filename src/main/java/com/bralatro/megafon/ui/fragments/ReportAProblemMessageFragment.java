/*
 * Collects a problem report for one problem category, checks it against earlier open claims, and
 * queues it for upload. The category's list position arrives in the arguments and is mapped to a
 * reported problem type. That type decides which input fields onCreateView shows and how
 * sendReport and isRepeatedClaim build the message text. Pressing send runs isRepeatedClaim first,
 * and sendReport runs directly only when no repeat is found; otherwise the repeat dialog lets the
 * user send the report tagged with the earlier claim's uid. After sending, a confirmation dialog
 * is shown and the back stack is popped to an earlier screen.
 */
package com.bralatro.megafon.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblem;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;
import com.bralatro.megafon.R;
import com.bralatro.megafon.ui.CommonResources;
import com.bralatro.megafon.ui.HomeActivity;
import com.bralatro.megafon.ui.UITools;
import com.bralatro.megafon.ui.WordWrapEditText;

public class ReportAProblemMessageFragment extends BoundFragment {

	/**
	 * Argument key for the list position, not the reported type; onCreateView maps the position to
	 * a type.
	 */
	public static final String ARG_PROBLEM_TYPE = "problem_type";
	
	/**
	 * Reported type sent with the event and stored claim. It stays 0 when there are no arguments
	 * or the position is outside 0 to 8, and then the extra fields are hidden and an empty message
	 * is sent.
	 */
	private int mProblemType;
	/**
	 * Position in the problem_types array, kept so onResume can pick the navigation bar title.
	 */
	private int mUiProblemType;
	
	private int mProblemTypeIconResourceId;
	private String mProblemTypeLabel;
	
	private EditText mAdditionalEditText1;
	private EditText mAdditionalEditText2;
	private WordWrapEditText mAdditionalEditText3;
	
	private WordWrapEditText mEditText;
	
	/**
	 * Uid of the open claim that isRepeatedClaim matched, read when the user confirms the repeat
	 * dialog.
	 */
	private String mRepeatedClaimReportedProblemUid;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle extras = getArguments();
		if (extras != null) {
			
			mProblemTypeIconResourceId = extras.getInt("problem_icon_resource_id");
			mProblemTypeLabel = extras.getString("problem_type_label");
			mUiProblemType = extras.getInt(ARG_PROBLEM_TYPE);
			
			// Map the UI list position to the reported problem type
			switch (mUiProblemType) {
				// For example, position 6 gives type 15 and position 7 gives type 14, the two
				// types that get the extra input fields below.
				case 0:
					mProblemType = 1;
					break;
				case 1:
					mProblemType = 19;
					break;
				case 2:
					mProblemType = 3;
					break;
				case 3:
					mProblemType = 2;
					break;
				case 4:
					mProblemType = 6;
					break;
				case 5:
					mProblemType = 5;
					break;
				case 6:
					mProblemType = 15;
					break;
				case 7:
					mProblemType = 14;
					break;
				case 8:
					mProblemType = 7;
					break;
			}
		}
		
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_report_a_problem_message, container, false);
		UITools.applyTypeface(CommonResources.getNormalTypeface(), view);
		
		TextView sendReportButton = view.findViewById(R.id.send_report_button);
		sendReportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A match shows its own dialog and returns true, so the report is not sent here;
				// the dialog's Yes button sends it instead.
				if (isRepeatedClaim(mProblemType) == false) {
					sendReport(mProblemType, null);
				}
			}
		});
		
		ImageView image = view.findViewById(android.R.id.icon);
		image.setImageResource(mProblemTypeIconResourceId);
		
		TextView label = view.findViewById(android.R.id.text1);
		label.setText(mProblemTypeLabel);
		
		long now = System.currentTimeMillis();
		TextView time = view.findViewById(android.R.id.text2);
		time.setText(CommonResources.utcToWordyTimestamp(now));
		
		mAdditionalEditText1 = view.findViewById(R.id.additionalInput1);
		mAdditionalEditText2 = view.findViewById(R.id.additionalInput2);
		mAdditionalEditText3 = view.findViewById(R.id.message2);
		mEditText = view.findViewById(R.id.message);
		
		// Type 15 hides the main message box and shows the number, amount and second message
		// fields, with phone input on the number field.
		if (mProblemType == 15) {
			view.findViewById(R.id.additional_fields_container).setVisibility(View.VISIBLE);
			mAdditionalEditText1.setVisibility(View.VISIBLE);
			mAdditionalEditText1.setHint(R.string.report_a_problem_message_fraud_number);
			mAdditionalEditText1.setInputType(InputType.TYPE_CLASS_PHONE);
			
			view.findViewById(R.id.additionalInputSeparator).setVisibility(View.VISIBLE);
			
			mAdditionalEditText2.setVisibility(View.VISIBLE);
			mAdditionalEditText2.setHint(R.string.report_a_problem_message_fraud_amount);
			
			mAdditionalEditText3.setVisibility(View.VISIBLE);
			
			mEditText.setVisibility(View.GONE);
			
		} else if (mProblemType == 14) {
			view.findViewById(R.id.additional_fields_container).setVisibility(View.VISIBLE);
			mAdditionalEditText1.setVisibility(View.VISIBLE);
			mAdditionalEditText1.setHint(R.string.report_a_problem_message_spam_number);
			mAdditionalEditText1.setInputType(InputType.TYPE_CLASS_TEXT);
			
			view.findViewById(R.id.additionalInputSeparator).setVisibility(View.GONE);
			view.findViewById(R.id.additionalInputSeparator2).setVisibility(View.GONE);
			
			mAdditionalEditText2.setVisibility(View.GONE);
			
			mAdditionalEditText3.setVisibility(View.GONE);
			
			mEditText.setVisibility(View.GONE);
			
		} else {
			// All other types hide the extra fields container and use the main message box.
			view.findViewById(R.id.additional_fields_container).setVisibility(View.GONE);
			
			mEditText = view.findViewById(R.id.message);
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A host that is not a HomeActivity, or any missing view, throws and silently skips the
		// rest of the navigation bar setup.
		try {
			((HomeActivity)getActivity()).setWindowModePan();
			
			ImageView image = getActivity().findViewById(R.id.navigation_bar_logo);
			image.setVisibility(View.GONE);
			
			TextView title = getActivity().findViewById(R.id.navigation_bar_title);
			title.setVisibility(View.VISIBLE);
			
			String[] uiTypeArray = getResources().getStringArray(R.array.problem_types);
			// An unknown position falls back to the generic title instead of indexing out of
			// range.
			if (mUiProblemType >= 0 && mUiProblemType < uiTypeArray.length) {
				title.setText(uiTypeArray[mUiProblemType].toUpperCase());
			} else {
				title.setText(R.string.report_a_problem_message_title);
			}
			
			ImageButton backButton = getActivity().findViewById(R.id.navigation_bar_back_button);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		} catch (Exception e) {			
		}
	}
	
	public void goBack() {
		// getFragmentManager can return null once the fragment is detached, hence the check before
		// popping one entry.
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
	}

	/**
	 * repeatedClaimUid is null for a normal send and the matched claim's uid when the report is
	 * resent from the repeat dialog. The state snapshot gets the message, is stored as a
	 * ReportedProblem and is queued and persisted before sendData is called.
	 */
	public void sendReport(int problemType, String repeatedClaimUid) {
		try {
			BoundFragmentActivity context = (BoundFragmentActivity)getActivity();
			
			String message = "";
			// Builds '#number,amount#text'. Any '#', ',' and ':' in the two short fields become
			// spaces so the '#' and ',' separators stay unambiguous; number '12#3' with amount
			// '50' gives a message starting '#12 3,50#'.
			if (problemType == 15) {
				String number = "#";
				
				String n = mAdditionalEditText1.getText().toString();
				if (n != null) {
					n = n.replace('#', ' ');
					n = n.replace(',', ' ');
					n = n.replace(':', ' ');
					
					number += n;
				}
				
				String amount = number+",";
				
				String a = mAdditionalEditText2.getText().toString();
				if (a != null) {
					a = a.replace('#', ' ');
					a = a.replace(',', ' ');
					a = a.replace(':', ' ');
					
					amount += a;
				}
				
				message = amount + "#";
				message += mAdditionalEditText3.getText().toString();
				
			} else if (problemType == 14) {
				message = mAdditionalEditText1.getText().toString(); 
			} else if (problemType == 7) {
				// Only type 7 reads the main message box; other types without extra fields send an
				// empty message.
				message = mEditText.getText().toString();
			}
			
			MccService service = getService();
			DataCollection dc = service.getCurrentStateSnapshot();
			dc.setEventType(3, problemType);
			
			// A resend adds the '*REPEATED,uid*' prefix even when the message is empty, while an
			// empty normal message leaves the snapshot's message unset.
			if (repeatedClaimUid != null) {
				dc.setMessage("*REPEATED," + repeatedClaimUid + "*" + message);
			} else if (message.length() > 0){
				dc.setMessage(message);	
			}
			
			ReportedProblems problems = ReportedProblems.getInstance(context);
			ReportedProblem p = new ReportedProblem(dc);
			p.setProblemType(mProblemType);
			// The tag keeps the plain message so that later repeat checks can prefix-match against
			// it.
			p.setTag(message);
			if (problems.add(p)) {
				problems.saveReportedProblems(context);
			}
			
			// Saving the queue before sendData puts the event on storage before any upload
			// attempt.
			EventQueue queue = EventQueue.getInstance(context);
			queue.add(context, dc);
			queue.saveQueue(context);
			service.sendData();
			
			AlertDialog.Builder b = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_tick_icon, R.string.report_a_problem_message_sent_text, 0);
			b.setCancelable(false);
			
			final AlertDialog alert = b.create();
			alert.show();
			
			// The non-cancelable dialog is passed to dismissLater with 1500 and goBackHome, which
			// leaves the report screens.
			dismissLater(alert, 1500, this::goBackHome);

		} catch (Exception e) {
			// A failure is only logged; no confirmation is shown and the screen stays open.
			Log.e(getClass().getName(), e.toString(), e);
		}
	}
	
	public void goBackHome() {
		FragmentManager fm = getFragmentManager();
		// popBackStackImmediate returns false when no 'recent_problems' entry exists, and then the
		// 'report_problem' entry is popped inclusively instead.
		boolean popped = fm.popBackStackImmediate("recent_problems", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (!popped) {
			fm.popBackStackImmediate("report_problem", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// Uses mEditText's window token, which is assigned for every type even when that field
			// is hidden; errors such as a detached activity are ignored.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		} catch (Exception e){}
	}
	
	/**
	 * Builds the same message as sendReport, except that type 15 stops after the closing '#'
	 * without the free text, so a stored tag '#12 3,50#late' matches the prefix '#12 3,50#'. The
	 * comparison ignores case. Any exception counts as no repeat.
	 */
	public boolean isRepeatedClaim(int problemType) {
		try {
			String message = "";
			if (problemType == 15) {
				String number = "#";
				
				String n = mAdditionalEditText1.getText().toString();
				if (n != null) {
					n = n.replace('#', ' ');
					n = n.replace(',', ' ');
					n = n.replace(':', ' ');
					
					number += n;
				}
				
				String amount = number+",";
				String a = mAdditionalEditText2.getText().toString();
				if (a != null) {
					a = a.replace('#', ' ');
					a = a.replace(',', ' ');
					a = a.replace(':', ' ');
					
					amount += a;
				}
				
				message = amount + "#";
				
			} else if (problemType == 14) {
				message = mAdditionalEditText1.getText().toString(); 
			} else if (problemType == 7) {
				message = mEditText.getText().toString();
			}
			
			// An open claim of the same type and prefix from the last 30 days counts as a repeat
			ReportedProblems problems = ReportedProblems.getInstance(getActivity());
			// With an empty message startsWith is true for every tag, so for types without text
			// any open claim of the same type and age matches; the first match in
			// getSortedUids(true) order wins.
			for (String uid : problems.getSortedUids(true)) {
				ReportedProblem problem = problems.get(uid);
				if (problem.isClosed() == false &&
					problem.getProblemType() == problemType && 
					problem.getAge() < 2592000000L &&
					problem.getTag() != null &&
					problem.getTag().toLowerCase().startsWith(message.toLowerCase())) {
					mRepeatedClaimReportedProblemUid = uid;
					displayRepeatedClaimDialog();
					return true;
				}
			}
		} catch (Exception e) {}
		
		return false;
	}
	
	public void displayRepeatedClaimDialog() {
		try {
			AlertDialog.Builder b = UITools.buildStandardAlert(getActivity(), R.drawable.dialog_alert_icon, R.string.report_a_problem_repeated_problem_title, R.string.report_a_problem_repeated_problem_text);
			b.setCancelable(false);
			
			b.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes resends with the stored uid; No only closes the dialog, so the report is
					// not sent.
					sendReport(mProblemType, mRepeatedClaimReportedProblemUid);
				}
			});
			
			b.setNegativeButton(R.string.command_no, null);
			
			AlertDialog a = b.create();
			a.show();
		} catch (Exception e) {}
	}
}
