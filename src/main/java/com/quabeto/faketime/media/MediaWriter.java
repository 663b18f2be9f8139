/*
 * Copies incoming media streams to files. saveVideoAndThumbnail also takes a frame from the saved
 * video, writes it as a JPEG into the shared video folder and returns a Photo that points at it;
 * writeImage only copies. Both close the output files they open but leave the input stream for the
 * caller to close.
 */
package com.quabeto.faketime.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.quabeto.faketime.contact.Photo;
import com.quabeto.faketime.contact.Video;
import com.quabeto.faketime.database.ContactDatabase;

import net.brivabex.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaWriter {

	/**
	 * Any failure, such as missing duration metadata or an unreadable video, is logged and wrapped
	 * in IOException; a partly written video file stays on disk.
	 */
	public Photo saveVideoAndThumbnail(Context context, InputStream in,
			File file, Video video) throws IOException {
		FileOutputStream fos = null;
		FileOutputStream fos_thumb = null;
		try {
			fos = new FileOutputStream(file);

			byte[] buffer = new byte[4096];

			int read;
			while ((read = in.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
				fos.flush();
			}
			fos.flush();
			Photo thumbnail = new Photo();

			thumbnail.setDate(System.currentTimeMillis());
			// The thumbnail uid and file name come from the video uid, so saving the same video
			// uid again overwrites the same JPEG.
			thumbnail.setUid(video.getUid() + "tmb");

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(file.getAbsolutePath());

			int duration = Integer.parseInt(retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
			// The duration is read in milliseconds and kept in whole seconds; getFrameAtTime takes
			// microseconds. Any value above 10 gives the cap of 10,000,000; a value of 4 gives
			// 4,000,000.
			duration = (duration > 10 ? 10 : duration) * 1000000;
			Bitmap bitmap = retriever.getFrameAtTime(duration);
			retriever.release();

			File file_thumb = new File(ContactDatabase.getVideoDir(context)
					+ (File.separator + thumbnail.getUid()) + ".jpg");

			fos_thumb = new FileOutputStream(file_thumb);

			// getFrameAtTime can return null, in which case this call throws and the method fails
			// with IOException.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos_thumb);
			fos_thumb.flush();

			thumbnail.setFilePath(file_thumb.getAbsolutePath());

			return thumbnail;
		} catch (Exception e) {
			Logger.e(MediaWriter.class.getSimpleName(),
					"write video:" + e.getMessage(), e);
			throw new IOException(e);
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (fos_thumb != null) {
				fos_thumb.close();
			}
		}
	}

	/**
	 * Copies with a 1 KB buffer; failures are wrapped in IOException and rethrown unchecked, so
	 * callers can receive a checked exception that the signature does not declare.
	 */
	public void writeImage(InputStream in, File file) {
		try {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);

				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					fos.write(buffer, 0, read);
				}
				fos.flush();

			} catch (Exception e) {
				Logger.e(MediaWriter.class.getSimpleName(),
						"write image failed:" + e.getMessage(), e);
				throw new IOException(e);
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		} catch (Throwable thrown) {
			// T is inferred as RuntimeException, so no throws clause is needed, and erasure lets
			// the original Throwable propagate unchanged.
			throw MediaWriter.<RuntimeException>rethrowUnchecked(thrown);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
