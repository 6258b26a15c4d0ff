/*
 * Shows a dialog where the user picks a size limit in MB with a seek bar and a handling option
 * from a spinner, both preloaded from Global. On Save, the chosen values go to Global and to the
 * default shared preferences under "sizeLimit" and "sizeLimitHandling", and the passed Preference
 * gets a summary built from them. show() must run first, because the listeners read the views,
 * preference and prefs that it stores.
 */
package com.lantavan.DataSync.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.beta.R;

public class SizeLimitSetupDialog
{
	private AlertDialog alert;
	private SeekBar seek_sizeLimit;
	private Spinner spinner_sizeLimitAction;
	private TextView text_sizeLimitText;
	
	private Context context;
	
	/**
	 * Its summary is rewritten on each save to describe the new limit.
	 */
	private Preference preference;
	
	private SharedPreferences prefs;
	
	public void show(Context context, Preference preference, View root)
	{
		this.preference = preference;
		this.context = context;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(root);
		builder.setTitle("Configure Size Limit");
		builder.setCancelable(true);
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				
			}
		});
		
    	// The views come from the caller's root layout, which must contain these three ids.
    	text_sizeLimitText = (TextView)root.findViewById(R.id.text_sizeLimitText);
    	seek_sizeLimit = (SeekBar)root.findViewById(R.id.seek_sizeLimit);
    	spinner_sizeLimitAction = (Spinner)root.findViewById(R.id.spinner_sizeLimitAction);
    	
    	text_sizeLimitText.setText("Actual limit: "+Global.sizeLimit+"MB");
    	
    	// This is set before the listener is attached, so the initial value does not pass through
    	// the zero check.
    	seek_sizeLimit.setProgress(Global.sizeLimit);
    	seek_sizeLimit.setOnSeekBarChangeListener(seekBarChanged);
    	
    	
    	String[] sizeLimit_options = context.getResources().getStringArray(R.array.sizeLimit_options);
    	ArrayAdapter<String> spinner_sizeLimitAction_adapter = new ArrayAdapter<String>(context, R.layout.sherlock_spinner_dropdown_item, sizeLimit_options);
    	spinner_sizeLimitAction.setAdapter(spinner_sizeLimitAction_adapter);
    	// Setting the adapter resets the selection, so restore the saved one afterwards
    	spinner_sizeLimitAction.setSelection(Global.sizeLimitHandling);
    	
    	alert = builder.create();
		alert.show();
		// getButton returns the button only once the dialog has been shown, so this must follow
		// show(). Attaching a View listener here replaces the dialog's own handler, so Save closes
		// the dialog only through alert.dismiss() in onPositiveClick.
		Button theButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		
		theButton.setOnClickListener(onPositiveClick);
	}
	 
	private View.OnClickListener onPositiveClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			Global.sizeLimit = seek_sizeLimit.getProgress();
	    	Global.sizeLimitHandling = spinner_sizeLimitAction.getSelectedItemPosition();
	    	
	    	edit.putInt("sizeLimit", Global.sizeLimit);
	    	edit.putInt("sizeLimitHandling", Global.sizeLimitHandling);
	    	edit.commit();
	    	// Index 2 of the handling options means no limit, so the MB value is left out. Any
	    	// other index labels the summary with its option; for example, index 0 with a limit of
	    	// 50 gives "<option 0> if filesize exceeds 50MB".
	    	if(Global.sizeLimitHandling == 2)
	    	{
	    		preference.setSummary("No limit");
	    	}
	    	else
	    	{
	    		String[] sizeLimit_options = context.getResources().getStringArray(R.array.sizeLimit_options);
	    		preference.setSummary(sizeLimit_options[Global.sizeLimitHandling]+" if filesize exceeds "+Global.sizeLimit+"MB");
	    	}
			
			alert.dismiss();
		}
	};
    
	private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener()
	{
		public void onProgressChanged(SeekBar seekBar, int progress,
		    boolean fromUser)
		{
			// The limit must be at least 1MB, so a progress of 0 is bumped up to 1
			int currentValue = progress;
			// Calling setProgress(1) fires this listener again with 1, and that second call only
			// refreshes the text.
			if(currentValue == 0)
			{
				seek_sizeLimit.setProgress(1);
				currentValue = 1;
			}
			text_sizeLimitText.setText("Actual Limit: "+Integer.toString(currentValue)+"MB");
		}
		
		public void onStartTrackingTouch(SeekBar arg0){ }
		
		public void onStopTrackingTouch(SeekBar arg0){ }
	};
}
