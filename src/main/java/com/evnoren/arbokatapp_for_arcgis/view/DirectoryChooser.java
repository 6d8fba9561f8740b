/*
 * Shows a full-screen dialog for browsing folders and picking a writable one. chooseDirectory
 * resolves the start folder, falling back to external storage, lists its subfolders and builds the
 * dialog. The list, the back button and the new-folder button then change the shared path m_dir
 * and call updateDirectory, which refills the list behind the adapter. The take-over button hands
 * m_dir to the listener only if the folder can be written to. The context must be a
 * SettingsActivity, because its inflater is reached through a cast.
 */
package com.evnoren.arbokatapp_for_arcgis.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.SettingsActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryChooser {	
	private AlertDialog dirsDialog;
	/**
	 * Path currently shown; each navigation step adds or removes one path segment.
	 */
	private String m_dir = "";
	/**
	 * The list adapter is built on this very list, so it is changed in place and never replaced.
	 */
	private List<String> m_subdirs = null;
	private TextView m_pathView;
	private ChosenDirectoryListener m_chosenDirectoryListener;
	private ArrayAdapter<String> m_listAdapter = null;

	/**
	 * Fallback start folder. The constructor makes it canonical, and it stays as returned if that
	 * fails.
	 */
	private String m_sdcardDirectory = CUtil.getExternalStorageDirectory();

	//
	// Callback interface for selected directory
	//
	public interface ChosenDirectoryListener {
		/**
		 * Receives the absolute path of the chosen folder, and only for folders that can be
		 * written to.
		 */
		public void onChosenDir(String chosenDir);
	}

	/**
	 * Text for the header; it is set once and does not follow navigation.
	 */
	private String currentPath;
	
	public DirectoryChooser(String currentPath, ChosenDirectoryListener chosenDirectoryListener) {
		this.m_chosenDirectoryListener = chosenDirectoryListener;
		this.currentPath = currentPath;

		try {
			m_sdcardDirectory = new File(m_sdcardDirectory).getCanonicalPath();
		} catch (IOException ioe) {
			ExceptionController.logException(ioe);
		}
	}


	///
	/// Show directory chooser view and choose directory.
	///
	public void chooseDirectory(Context context, String dir) {
		// A missing path, or a path to a plain file, falls back to the storage directory.
		File dirFile = new File(dir);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dir = m_sdcardDirectory;
		}

		try {
			// The canonical form resolves links and "..", so the back button steps up through real
			// parents. If it fails, no dialog is shown.
			dir = new File(dir).getCanonicalPath();
		} catch (IOException ioe) {
			return;
		}

		m_dir = dir;
		m_subdirs = getDirectories(dir);

		dirsDialog = createDirectoryChooserDialog(context, dir, 
				m_subdirs).create();


		// Set <back> button listener for closing dialog
		dirsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The dialog is built not cancelable, so Back only closes it through this
				// listener. Only the key-down event is consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					dirsDialog.cancel();
					return true;
				}
				return false;
			}
		});

		dirsDialog.show();
		Window window = dirsDialog.getWindow();

		if (window != null){
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	///
	/// Create new folder
	///
	private boolean createSubDir(String newDir) {
		// Returns true only if the folder was missing and mkdir created it. An existing folder
		// counts as failure and makes the caller show its note. mkdir creates no missing parents,
		// so a name such as a/b fails when a does not exist.
		File newDirFile = new File(newDir);
		if (!newDirFile.exists()) {
			return newDirFile.mkdir();
		}

		return false;
	}

	// Filter to ONLY show directories in the main ListView.
	private List<String> getDirectories(String dir) {
		// An unreadable or non-directory path gives an empty list.
		List<String> dirs = new ArrayList<String>();
		try {
			File dirFile = new File(dir);

			if (!dirFile.exists() || !dirFile.isDirectory()) {
				return dirs;
			}

			// listFiles returns null for an unreadable folder. The exception that follows is
			// caught and logged, and the list comes back empty.
			for (File file : dirFile.listFiles()) {
				if ( file.isDirectory() ) {
					dirs.add( file.getName() );
				}
			}
		}catch (Exception e) {
			ExceptionController.logException(e);
		}

		// Plain String order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(dirs, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		return dirs;
	}

	/**
	 * title is the starting path, shown in the path view until navigation updates it.
	 */
	private AlertDialog.Builder createDirectoryChooserDialog(Context context, String title, List<String> listItems) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		LayoutInflater inflater = ((SettingsActivity) context).getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.directory_chooser, null);

		// Show current folder's path on the top
		TextView tv = dialogView.findViewById(R.id.currentFolder);
		tv.setText(currentPath);

		// Show path to the selected directory
		m_pathView = dialogView.findViewById(R.id.pathView);
		m_pathView.setText(title);

		// New folder button
		Button create_folder = dialogView.findViewById(R.id.button_new_folder);

		create_folder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText NewFolderName = new EditText(context);
				NewFolderName.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

				new AlertDialog.Builder(context)
				.setTitle(ResourceProvider.getString(R.string.new_folders_name))
				.setView(NewFolderName)
				.setPositiveButton("Anlegen", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is used as typed. An empty name points at m_dir itself, which
						// exists, so creation fails and the note appears.
						String newDirName = NewFolderName.getText().toString();

						// Create new directory
						if (createSubDir(m_dir + "/" + newDirName)) {

							// Navigate into the new directory
							m_dir = m_dir + "/" + newDirName;

							updateDirectory();
						} else {
							new AlertDialog.Builder(context)
							.setTitle("Hinweis")
							.setMessage("Der Ordner konnte nicht angelegt werden")
							.setNegativeButton("OK", null)
							.setCancelable(false)
							.show();

						}								
					}
				}).setNegativeButton("Abbrechen", null).setCancelable(false).show();
			}
		});

		// Uebernehmen button
		Button choose_directory = dialogView.findViewById(R.id.button_uebernehmen_dc);

		//Uebernehmen a folder by clicking button
		choose_directory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_chosenDirectoryListener != null) {

					// Only accept a directory that can be written to
					File f = new File(m_dir);
					// canWrite is checked at the moment of choosing, so a folder that was writable
					// while listed but is no longer writable is rejected here.
					if( f.canWrite() ){
						m_chosenDirectoryListener.onChosenDir(m_dir);
						dirsDialog.cancel();
					} else {
						new AlertDialog.Builder(context)
						.setTitle("Hinweis")
						.setMessage("In dieses Verzeichnis können keine Daten geschrieben werden. " +
								"Bitte wählen Sie ein anderes Verzeichnis aus.")
						.setNegativeButton("OK", null)
						.setCancelable(false)
						.show();
					}
				}
			}
		});

		// Back button
		final Button back = dialogView.findViewById(R.id.button_back);
		// getParent works on the path text, so /storage/emulated/0 becomes /storage/emulated. At
		// the root it returns null and nothing happens.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Navigate back to an upper directory
				if (new File(m_dir).getParent() == null) {
					// Never back to an absent higher directory
				} else {
					// go back
					m_dir = new File(m_dir).getParent();
					updateDirectory();
				}
			}
		});

		ListView list = dialogView.findViewById(R.id.listview_directory_chooser);
		m_listAdapter = createListAdapter(context, listItems);
		list.setAdapter(m_listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// Navigate into the sub-directory
				m_dir += "/" + m_listAdapter.getItem(which);

				updateDirectory();
			}
		});

		dialogBuilder.setView(dialogView);
		dialogBuilder.setCancelable(false);
		return dialogBuilder;
	}

	/// <summary>
	/// Updates the directory by listing the contents</summary>
	private void updateDirectory() {
		// Refills the adapter's own list and then notifies it, so the view shows the new folder
		// without a new adapter.
		m_subdirs.clear();

		m_subdirs.addAll(getDirectories(m_dir));
		m_pathView.setText(m_dir);
		m_listAdapter.notifyDataSetChanged();
	}

	private ArrayAdapter<String> createListAdapter(Context context, List<String> values) {
		// ArrayAdapter keeps the passed list itself, which is m_subdirs, so in-place changes show
		// after notifyDataSetChanged.
		return new ArrayAdapter<String>(context, R.layout.item_files, values) {
		};
	}	
}
