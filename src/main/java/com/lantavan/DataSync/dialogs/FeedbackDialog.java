/*
 * Builds a feedback dialog whose title, hint, mail subject and body depend on item: 0 for a bug
 * report with Log.logs added, 1 for a suggestion, and any other value for a question. Send opens a
 * mail chooser only when the text box is not empty.
 */
package com.lantavan.DataSync.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lantavan.DataSync.Log;

public class FeedbackDialog extends AlertDialog {

private final EditText input;

	public FeedbackDialog(final Context context, final int item) {
		super(context);
		
		if (item == 0) {
			setTitle("Send a Bugreport");
		} else if (item == 1) {
			setTitle("Submit a Suggestion");
		} else {
			setTitle("Ask a Question");
		}
		// This listener is a placeholder; the real Send handler is installed in onShow so that an
		// empty message does not dismiss the dialog.
		setButton(BUTTON_POSITIVE, "Send", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		setButton(BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton returns the button only after the dialog is shown, which is why the
				// handler is set inside the show listener.
				Button b = getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (input.getText().toString().length() > 0){
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@support.example" });			

							if (item == 0) {
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DataSync (Beta) Logs");
								// Bug reports put the collected log text first, then a separator
								// line, then the user's message.
								emailIntent.putExtra(Intent.EXTRA_TEXT, Log.logs + "\n\n-----\n\n" + input.getText().toString());
							} else if (item == 1) {
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DataSync (Beta) Suggestion");
								emailIntent.putExtra(Intent.EXTRA_TEXT, input.getText().toString());
							} else {
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DataSync (Beta) Question");
								emailIntent.putExtra(Intent.EXTRA_TEXT, input.getText().toString());
							}

							// The dialog closes first, and the chooser then lets the user pick any
							// app that handles ACTION_SEND.
							dismiss();
							context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
						} else {
							Toast.makeText(context, "The textbox cannot be empty", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		
		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);
		// input is final and assigned here, after the listeners that read it were created; they
		// run only after show(), when it is already set.
		input = new EditText(context);
		input.setSingleLine(false);
		if (item == 0) {
			input.setHint("Your bugreport goes here, logs will be added to your message");
		} else if (item == 1) {
			input.setHint("Enter your suggestion here");
		} else {
			input.setHint("Your question goes here");
		}
		linear.addView(input);
		setView(linear);
	}
}
