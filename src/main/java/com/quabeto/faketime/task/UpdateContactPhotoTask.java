package com.quabeto.faketime.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.quabeto.faketime.R;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.media.MediaWriter;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.contact.Photo;

import net.brivabex.bitmap.BitmapUtil;
import net.brivabex.bitmap.ImageSize;
import net.brivabex.file.FileUtil;
import net.brivabex.telephony.TelephonyUtil;
import net.brivabex.telephony.TelephonyUtil.TelephonyInfoKey;
import net.brivabex.util.Logger;

import java.io.File;
import java.io.InputStream;

/**
 * Saves a picked image as the contact's main photo in the contacts' file directory. An image wider
 * than 1600 px is downscaled. A 400 px wide thumbnail is written as well, and both paths are
 * recorded on the photo. An existing main photo keeps its uid, so its files are overwritten.
 * Otherwise a new photo is created and added first. A progress dialog is shown from onPreExecute
 * to onPostExecute. The result is null on success or the exception message.
 */
public class UpdateContactPhotoTask extends
		AsyncTask<Intent, Void, String> {

	static final String TAG = UpdateContactPhotoTask.class.getSimpleName();
	Contact contact;
	ProgressDialog progressDialog;
	Context context;
	
	public UpdateContactPhotoTask(Context context, Contact contact){
		this.context = context;
		this.contact = contact;
	}
	
	/**
	 * Try to read the item from the intent data property, then save it to
	 * local contact directory
	 * If the photo exceeds certain dimension, we create a smaller size
	 * A thumbnail is saved as well
	 */
	public String updatePhoto(Intent... data) {
		String response = null;
		InputStream in = null;
		try {
			Photo photo = contact.getMainPhoto();

			if(photo == null) {
				photo = new Photo();
				photo.setDate(System.currentTimeMillis());
				String imei = TelephonyUtil.getTelephonyInfo(context, TelephonyInfoKey.IMEI);
				// A new uid joins the IMEI, the letter p and the current milliseconds.
				String uid = imei + "p" + System.currentTimeMillis();
				photo.setUid(uid);
				contact.addPhoto(photo);
			}

			Uri source = data[0].getData();
			File exported = new File(ContactDatabase.getVideoDir(context) + File.separator + photo.getUid() + ".jpg");
			in = context.getContentResolver().openInputStream(source);
			MediaWriter exporter = new MediaWriter();
			exporter.writeImage(in, exported);
			
			// Uri.parse on a plain path gives a URI with no scheme, which BitmapUtil reads below.
			Uri exportedImage = Uri.parse(exported.getAbsolutePath());
			ImageSize dimension = BitmapUtil.getImageSize(context, exportedImage);
			Logger.info(TAG, "Get selected image " + dimension);
			// For example, a 3200 px wide image is rescaled to 1600 and written over the same
			// file, while an image exactly 1600 px wide is left as it is.
			if (dimension.getWidth() > 1600) {
				Bitmap saving = BitmapUtil.loadBitmapScaledToWidth(context, exportedImage, 1600);
				Logger.info(TAG,"new bitmap dimension " + saving.getWidth()+ " " + saving.getHeight());
				FileUtil.saveBitmap(saving, exported);
			}
			
			File tmb = new File(ContactDatabase.getVideoDir(context) + File.separator + photo.getUid() + "tmb.jpg");
			// The thumbnail is taken from the exported file, so it comes from the downscaled image
			// when one was written.
			Bitmap thumb = BitmapUtil.loadBitmapScaledToWidth(context, exportedImage, 400);
			FileUtil.saveBitmap(thumb, tmb);
			
			// These paths are set only after every write has succeeded, but a newly created photo
			// was already added to the contact above.
			photo.setFilePath(exported.getAbsolutePath());
			photo.setFileThumbPath(tmb.getAbsolutePath());
		} catch (Exception e) {
			// Concatenating with an empty string keeps the response non-null even when the
			// exception has no message.
			response = "" + e.getMessage();
			Logger.error(TAG, "Read image failed:" + e.getMessage(), e);
		} finally {
			if(in != null) {
				try {in.close();}
				catch(Exception e) {}
			}
		}
		// Asks the VM to collect the bitmaps decoded above.
		System.gc();
		return response;
	}

	/**
	 * dismiss the progress dialog
	 */
	protected void dismissProgress(String response)
	{
		progressDialog.dismiss();
		progressDialog = null;
	}

	
	@Override
	public String doInBackground(Intent... params) {
		return updatePhoto(params);
	}
	@Override
	protected void onPostExecute(String result) {
		dismissProgress(result);
	}
	@Override
	protected void onPreExecute(){
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle("Updating contact");
		String string = context.getString(R.string.please_wait);
		progressDialog.setMessage(string);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
