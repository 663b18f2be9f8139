/*
 * Copies a picked video into the contacts' video directory through MediaWriter, and replaces the
 * contact's videos with a new Video that holds that file and its thumbnail photo. Callers can
 * check the same intent first with isVideo and isSizeValid. The progress dialog shown in
 * onPreExecute blocks the user until onPostExecute dismisses it. The background work returns null
 * on success or an error text. The contact is changed in place and is not saved here.
 */
package com.quabeto.faketime.task;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.quabeto.faketime.R;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.media.MediaWriter;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.contact.Photo;
import com.quabeto.faketime.contact.Video;

import net.brivabex.telephony.TelephonyUtil;
import net.brivabex.telephony.TelephonyUtil.TelephonyInfoKey;
import net.brivabex.util.Logger;

import java.io.File;
import java.io.InputStream;

/**
 *  Process video and save it to local file
 *  each contact keeps only 1 video
 *
 */
public class ProcessVideoTask extends
		AsyncTask<Intent, Void, String> {

	static final String TAG = ProcessVideoTask.class.getSimpleName();

	/**
	 * Caches the size; -1 means it is not known yet, and getVideoSize queries again only while the
	 * value is not positive.
	 */
	private long videoSize = -1;
	ProgressDialog progressDialog;
	Contact contact;
	Context context;
	
	public ProcessVideoTask(Context context, Contact contact){
		this.context = context;
		this.contact = contact;
	}
	
	/**
	 * A picked video goes through this process:
	 * 1. Create the video object and its media information
	 * 2. Write the video and its thumbnail to local file
	 * 3. Save the path of the video and replace the contact's video with it
	 */
	protected String processVideo(Intent... data) {
		String error = null;
		InputStream in = null;
		try {
			Video video = new Video();
			// Only the first intent passed to execute is used.
			Uri videoUri = data[0].getData();
			in = context.getContentResolver().openInputStream(videoUri);
			
			video.setDate(System.currentTimeMillis());
			String imei = TelephonyUtil.getTelephonyInfo(context.getApplicationContext(), TelephonyInfoKey.IMEI);
			// The uid joins the IMEI, the letter v and the current milliseconds, and it also names
			// the video file.
			String uid = imei + "v" + System.currentTimeMillis();
			video.setUid(uid);
			
			ContentResolver cR = context.getContentResolver();
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// MimeTypeMap turns a MIME type into an extension, for example video/mp4 into mp4, and
			// that extension is stored as the video's mime.
			String type = mime.getExtensionFromMimeType(cR.getType(videoUri));
			video.setMime(type);

			File videoFile = new File(ContactDatabase.getVideoDir(context) + File.separator + video.getUid()  + "." + video.getMime());
			MediaWriter exporter = new MediaWriter();
			Photo photo = exporter.saveVideoAndThumbnail(context, in, videoFile, video);
			
			video.setPhoto(photo);
			video.setFilePath(videoFile.getAbsolutePath());
			
			// Clearing before adding leaves exactly one video on the contact.
			contact.clearVideos();
			contact.addVideo(video);

		} catch (Exception e) {
			// The error keeps both the message and the full stack trace for the caller.
			error = "Video processing failed:" + e.getMessage() + "\n" + Log.getStackTraceString(e) + "\n";
			Logger.error(TAG,error, e);
		} finally {
			if(in != null) {
				try {in.close();}
				catch(Exception ignore) {}
			}
		}
		return error;
	}

	/**
	 * dismiss the progress dialog
	 */
	protected void dismissProgress(String result){
		// The result is not used here; the method only closes the dialog opened in onPreExecute.
		progressDialog.dismiss();
		progressDialog = null;
	}

	/**
	 * Accept only 3gp and mp4 videos
	 */
	public boolean isVideo(Intent data) {
		boolean isVideo = false;
		try {

			Uri uri = data.getData();
			ContentResolver cR = context.getContentResolver();
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getExtensionFromMimeType(cR.getType(uri));
			// If the MIME type has no known extension, type is null and the exception is caught,
			// so the method returns false.
			switch(type.toLowerCase()) {
			case "3gp":
			case "3gpp":
			case "mp4":
				isVideo = true;
				break;
			default:
			}
		} catch(Exception e) {
			Logger.error(TAG, "get mimie error " + e.getMessage(), e);
		}
		return isVideo;
	}

	/**
	 * Check size of the selected video before process it
	 */
	public boolean isSizeValid(Intent intent){
		
		videoSize = getVideoSize(intent);
		Logger.debug(TAG, "selected video size " + videoSize);
		
		// Both bounds are inclusive: 102400 bytes is 100 KiB and 157286400 bytes is 150 MiB, so a
		// 50 KiB video is rejected.
		boolean bigEnough = videoSize >= 102400L;
		boolean smallEnough = videoSize <= 157286400L;
		return smallEnough & bigEnough;
	}

	/**
	 * Get size of video
	 */
	public long getVideoSize(Intent intent){

		// Once a positive size is cached, later calls return it without reading the intent passed
		// in.
		if(videoSize <= 0) {
			Uri selectedVideo = intent.getData();

			Cursor cursor = context.getContentResolver().query(
					selectedVideo, null, null, null, null);
			// If the provider has no size column or no row, videoSize stays -1 and isSizeValid
			// returns false.
			int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
			if (sizeIndex >= 0 && cursor.moveToFirst())
				videoSize = cursor.getLong(sizeIndex);
			cursor.close();
		}
		return videoSize;
	}

	@Override
	protected String doInBackground(Intent... params) {
		return processVideo(params);
	}
	@Override
	protected void onPostExecute(String result) {
		dismissProgress(result);
	}
	@Override
	protected void onPreExecute(){
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle("Video processing");
		String string = context.getString(R.string.please_wait);
		progressDialog.setMessage(string);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
