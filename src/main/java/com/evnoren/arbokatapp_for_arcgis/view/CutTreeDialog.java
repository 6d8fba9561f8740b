/*
 * Shows a dialog that asks the user to confirm cutting or deleting the selected tree or area, with
 * a date picker for the cut date. setDelete picks the mode before showDialog builds the dialog.
 * The texts depend on the mode and on whether the selection is a single tree. The confirm button
 * calls back deleteGraphic, or cutGraphic with the formatted date. Cancel closes the fragment,
 * unlocks the side menu and clears the selection. The chosen date lives in fields, so updateDialog
 * can rebuild the dialog and keep it.
 */
package com.evnoren.arbokatapp_for_arcgis.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;

import java.util.Calendar;

public class CutTreeDialog {
	
	private Activity activity;
	private Dialog dialog;
	
	private FragmentListenersMA mCallback;
	
	private DatePicker datePicker;
	
	/**
	 * Together with the three fields below, holds the chosen date, which starts as today. The
	 * month is zero-based as in Calendar, so March is 2.
	 */
	private Calendar calendar;
	
	private int year;
	private int month;
	private int day;

	/**
	 * Set by showDialog and cleared by the cut button. updateDialog rebuilds the dialog only while
	 * this is true.
	 */
	private boolean show = false;
	private boolean delete = false;
	
	/**
	 * The activity must be a MainActivity, because it is cast to one to act as the callback.
	 */
	public CutTreeDialog(Activity activity){
		this.activity = activity;
		mCallback = (MainActivity) activity;
		
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public void setDelete(boolean delete) {
		this.delete = delete;
	}
	
	/**
	 * Each call inflates a new layout and creates a new Dialog, so calling it twice without a
	 * dismiss stacks two dialogs.
	 */
	public void showDialog(){
		show = true;
		
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.cut_tree, null);
		
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		
		TextView title = view.findViewById(R.id.cut_tree_title);
		TextView des = view.findViewById(R.id.cut_tree_des);
		
		Button button_cancel = view.findViewById(R.id.btn_no);
		Button button_cut = view.findViewById(R.id.btn_cut_tree);
		
		if (delete) {
			LinearLayout dateLayout = view.findViewById(R.id.layout_date_picker);
			// Deleting needs no date, so the picker is hidden.
			dateLayout.setVisibility(View.GONE);

			button_cut.setText(ResourceProvider.getString(R.string.delete));

			if (CSelectedBaum.getInstance().isEinzelbaum()) {
				title.setText(activity.getResources().getString(R.string.popup_delete_tree_button_title));
				des.setText(activity.getResources().getString(R.string.popup_delete_tree_des));

			} else {
				title.setText(activity.getResources().getString(R.string.popup_delete_area_button_title));
				des.setText(activity.getResources().getString(R.string.popup_delete_ares_des));
			}

		} else {
			if (CSelectedBaum.getInstance().isEinzelbaum()) {
				button_cut.setText(ResourceProvider.getString(R.string.cut));
				title.setText(activity.getResources().getString(R.string.popup_cut_tree_button_title));
				des.setText(activity.getResources().getString(R.string.popup_cut_tree_select_date));

			} else {
				button_cut.setText(ResourceProvider.getString(R.string.roden));
				title.setText(activity.getResources().getString(R.string.popup_cut_area_button_title));
				des.setText(activity.getResources().getString(R.string.popup_cut_area_select_date));
			}
		}
		
		
		datePicker = view.findViewById(R.id.cut_tree_picker);
		// The picker starts at the stored date, so a rebuilt dialog shows the date the user chose
		// before.
		datePicker.init(year, month, day, new OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Copies each change into the fields, so the date survives a rebuild by
				// updateDialog.
				CutTreeDialog.this.year = view.getYear();
				CutTreeDialog.this.month = view.getMonth();
				CutTreeDialog.this.day = view.getDayOfMonth();
			}
		});
		
		button_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mCallback.closeFragment();
				mCallback.lockSideMenu(false);
				
				mCallback.clearSelection();
			}
		});
		
		button_cut.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The date is read and formatted even when deleting, where the result goes unused.
				day = datePicker.getDayOfMonth();
				month = datePicker.getMonth();
				year = datePicker.getYear();
				// Only the date parts change. The time of day stays as it was when the Calendar
				// was created.
				calendar.set(year, month, day);
				String cutDate = CUtil.getDateString(calendar.getTime());
				
				dialog.dismiss();
				show = false;
				
				if (delete) {
					mCallback.deleteGraphic();
				} else {
					mCallback.cutGraphic(cutDate);
				}	
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Replaces the dialog that is showing with a freshly built one, which refreshes the layout and
	 * texts and keeps the chosen date.
	 */
	public void updateDialog() {
		if (show) {
			if (dialog != null) {
				dialog.dismiss();
			}
			showDialog();
		}
	}

}
