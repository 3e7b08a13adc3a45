/*
 * Shows a list-preference dialog where each row carries a name, a radio mark on the currently
 * stored entry and a colored background strip. The dialog builder gets a custom adapter, and each
 * row records its own position. A tap on a row passes that position to SetResult, which stores the
 * matching entry value and closes the dialog.
 */
package com.selvodex.atrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class ColorListPreference extends ListPreference
{
	/**
	 * Taken once at construction, after the superclass constructor has run, so it holds the entry
	 * values given in the preference's attributes.
	 */
	CharSequence[] values = getEntryValues();
	
	public ColorListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
 
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		SharedPreferences sp = getSharedPreferences();
		
		// If the stored string matches no entry value, findIndexOfValue gives -1, so no row is
		// marked.
		int index = this.findIndexOfValue(S.GetStringPreference(sp, this.getKey(), String.valueOf(-1)));
		ListAdapter lc = new ColorListArrayAdapter(getContext()
												,R.layout.colorlist
												,getEntries()
												,index);
		builder.setAdapter(lc,this);
		
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * Holds the index of the stored entry and acts as the click listener for every row it creates.
	 */
	public class ColorListArrayAdapter extends ArrayAdapter<CharSequence> implements android.view.View.OnClickListener
	{
		int index;
		
		public ColorListArrayAdapter(Context context, int textViewResourceId, CharSequence[] objects,int inx)
		{
			super(context, textViewResourceId, objects);
			index = inx;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
	        // Assumes the dialog's context is an Activity; another context type makes this cast
	        // throw.
	        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
	        // A fresh row is inflated for every position and convertView is never reused, so no
	        // checked state can carry over from another row.
	        View row = inflater.inflate(R.layout.colorlist, parent, false);
	        // The position is kept as the view id so onClick can recover which entry was tapped.
	        row.setId(position);
	        
	        row.setOnClickListener(this);
	        TextView tv = row.findViewById(R.id.themename);
	        
	        tv.setText(getItem(position));
	        tv.setTextColor(Color.BLACK);
	        
	        RadioButton tb = row.findViewById(R.id.ckbox);
	        if ( position == index )
	        {
	        	tb.setChecked(true);
	        }
	        
	        // With the radio button not clickable, taps reach the row's listener instead of
	        // toggling the button alone.
	        tb.setClickable(false);
	        
	        View view = row.findViewById(R.id.bk);
	        view.setBackgroundColor(S.BKCOLOR[position]);
	        
	        return row;
		}
		
		@Override public void onClick(View v)
		{
			SetResult(v.getId());
		}
	}
	
	public void SetResult(int index)
	{
		// The index comes from a row id, so it is the adapter position and maps one-to-one onto
		// the entry values.
		String  str = String.valueOf(values[index]);

		// A change listener can veto the value; the dialog is still dismissed either way.
		if (callChangeListener(str))
		{
			SharedPreferences sp = getSharedPreferences();
			S.SetStringPreference(sp, this.getKey(), str);
		}
		
		try
		{
    		Dialog dlog = getDialog();
    		if ( dlog != null )dlog.dismiss();
    	} catch( Exception e ){}
	}
}
