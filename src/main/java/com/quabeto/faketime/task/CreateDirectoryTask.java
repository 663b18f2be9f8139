/*
 * Creates the contacts' video directory on a background thread and, back on the UI thread, shows
 * an alert with the error text if the directory can't be made. The result string carries the
 * outcome: null means the directory exists or was just made, and any other value is shown in the
 * dialog.
 */
package com.quabeto.faketime.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.quabeto.faketime.database.ContactDatabase;

import java.io.File;

public class CreateDirectoryTask extends AsyncTask<Void, Void, String>{

	Context context;
	
	public CreateDirectoryTask(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns null unless the directory cannot be made. An existing directory is left as it is.
	 */
	protected String createDirectory(Void...params) {
		String string = null;
		try {
			File file = new File(ContactDatabase.getVideoDir(context));
			// File.mkdir creates only the last path element, so the parent directory must already
			// exist.
			if(!file.exists() && !file.mkdir()) {
				string = "Cann't create contact file:" + file;
			}
		} catch (Exception e) {
			// Any exception, such as a failure while resolving the directory path, becomes the
			// message shown in the alert.
			string = "Cann't create contact file:" + e.getMessage();
		}
		return string;
	}
	protected void showResult(String string) {
		if (string != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			// The dialog is built first and then given its title, message and button, so the
			// settings land on the dialog itself.
			AlertDialog alert = dialog.create();
			alert.setTitle("File storage");
			alert.setMessage(string);
			alert.setButton(DialogInterface.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
			    	 dialog.dismiss();
			     }
			});
			alert.show();
		}
	}
	@Override
	protected String doInBackground(Void... params) {
		return createDirectory(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}
}
