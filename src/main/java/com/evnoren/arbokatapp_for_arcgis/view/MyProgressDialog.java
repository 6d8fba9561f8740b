/*
 * Wraps a title-less, non-cancelable Dialog that shows a spinning or a horizontal progress bar.
 * setView inflates the layout for the style and keeps references to its bar, title, message and,
 * in the horizontal style only, a percentage label. The setters write to these views when they
 * exist. setMax should come before setProgress, because the percentage is computed from the stored
 * maximum.
 */
package com.evnoren.arbokatapp_for_arcgis.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.R;

public class MyProgressDialog {
	
	public enum Style {
		circle,
		horizontal
	}
	
	private Activity activity;
	private Dialog dialog;
	
	private ProgressBar progressBar;
	private TextView title;
	private TextView message;
	private TextView number;
	
	/**
	 * Stays 0 until setMax is called, and with 0 the label shows 0%.
	 */
	private int max;
	
	/**
	 * When set, every progress update also makes the percentage label visible.
	 */
	private boolean showProgressNumber = false;
	
	public MyProgressDialog(Activity activity){
		this.activity = activity;
		
		dialog = new Dialog(activity);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		if (window != null) {
			// requestFeature must run before content is added, which setView does next.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		this.setView(Style.circle);
	}
	
	public MyProgressDialog(Activity activity, Style style){
		this.activity = activity;
		
		dialog = new Dialog(activity);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		if (window != null) {
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		this.setView(style);
	}
	
	/**
	 * Each call inflates a new layout and replaces the dialog content and the view references. A
	 * view missing from the layout leaves its field null, which the setters check.
	 */
	private void setView(Style style) {

		LayoutInflater inflater = activity.getLayoutInflater();
		View view = null;
		
		switch (style) {
		case circle:
			view = inflater.inflate(R.layout.progress_bar, null);
			break;

		case horizontal:
			view = inflater.inflate(R.layout.progress_bar_horizontal, null);
			number = view.findViewById(R.id.progress_bar_number);
			break;
		}
		
		progressBar = view.findViewById(R.id.progress_bar);
		title = view.findViewById(R.id.progress_bar_title);
		message = view.findViewById(R.id.progress_bar_message);
		
		dialog.setContentView(view);
	}
	
	public void show() {
		if (!dialog.isShowing() && dialog != null) {
			dialog.show();
		}
	}
	
	public void dismiss() {
		if(dialog.isShowing() && dialog != null) {
			dialog.dismiss();
		}
	}
	
	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}
	
	public void setStyle(Style style) {
		setView(style);
	}
	
	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
	}
	
	public boolean isShowing() {
		return dialog.isShowing();
	}
	
	public void setTitle(String title) {
		if (this.title != null) {
			this.title.setText(title);
		}
	}
	
	public void setMessage(String message) {
		if (this.message != null) {
			this.message.setText(message);
		}
	}
	
	public void setIndeterminate(boolean indeterminate) {
		if (progressBar != null) {
			progressBar.setIndeterminate(indeterminate);
		}
	}
	
	public void setProgress(int progress) {
		
		
		long procent = 0;
		
		if (max == 0) {
			procent = 0;
		} else {
			// Rounded share of the maximum: progress 37 of max 120 gives 30.8, shown as 31%. The
			// bar itself gets the raw value.
			procent = Math.round((double)progress / (double)max * 100d);
		}
		
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
		
		if (number != null) {
			number.setText(""+procent+"%");
			
			if (showProgressNumber && number != null) {
				number.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setMax(int max) {
		this.max = max;
		
		if (progressBar != null) {
			progressBar.setMax(max);
		}
	}
	
	public int getMax() {
		return max;
	}
	
	/**
	 * The label exists only in the horizontal style, but the flag is stored in either style.
	 */
	public void showProgressNumber(boolean show) {
		if (number != null) {
			if (show) {
				number.setVisibility(View.VISIBLE);
			} else {
				number.setVisibility(View.GONE);
			}
		}
		
		showProgressNumber = show;
	}
}
