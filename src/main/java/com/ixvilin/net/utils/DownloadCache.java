/*
 * Fetches bitmaps by URL through a disk cache. getBitmap first looks for a file named by the SHA-1
 * hex of the URL under the DownloadCache folder of the app cache directory. Only on a miss does it
 * start a GetImageFromURL task, which downloads and decodes the image off the main thread, writes
 * it back as PNG, and then hands it to the OnFinished callback. The callback gets null when the
 * download or decode fails or the task is cancelled.
 */
package com.ixvilin.net.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadCache {
	private static final String LOG="DownloadCache";
	public interface OnFinished{
		public void onFinished(Context context, String url,Bitmap bitmap);
	}
	public static String SHA1(String text) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");

			byte[] sha1hash;
			// Hashes text.length() bytes, which matches the ISO-8859-1 encoding because that
			// charset gives one byte per char; returns an empty string if the algorithm or charset
			// is unavailable.
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			sha1hash = md.digest();
			return convertToHex(sha1hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	private static String convertToHex(byte[] data) { 
		StringBuilder buf = new StringBuilder();
		for (byte b : data) { 
			// Writes two lowercase hex digits per byte, high nibble first: the mask removes sign
			// extension, and the loop runs twice (two_halfs 0, then 1), so 0x3A gives '3' then
			// 'a', and (byte)0xF0 gives "f0".
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				buf.append(((0 <= halfbyte) && (halfbyte <= 9)) ? (char) ('0' + halfbyte) :(char) ('a' + (halfbyte - 10))); 
				halfbyte = b & 0x0F;
			} while(two_halfs++ < 1);
		} 
		return buf.toString();
	} 
	private static class GetImageFromURL extends AsyncTask<Object, Object, Object> {
		private String requestUrl;
		private Bitmap bitmap;
		private FileOutputStream fos;
		private OnFinished onFinished;
		private Context context;

		private GetImageFromURL(Context context, String url, OnFinished onFinished) {
			this.requestUrl=url;
			this.onFinished=onFinished;
			this.context=context;
		}

		@Override
		protected Object doInBackground(Object... objects) {
			if (requestUrl.length()>0)
				try {
					Mylog.i(LOG, "Downloading "+requestUrl);
					URL url = new URL(requestUrl);
					URLConnection conn = url.openConnection();
					bitmap = BitmapFactory.decodeStream(conn.getInputStream());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			// The callback runs even when bitmap is null, so callers must handle a failed
			// download.
			if (bitmap!=null)
				saveBitmapToFile(context, requestUrl, bitmap);
			if (onFinished!=null)
				onFinished.onFinished(context, requestUrl, bitmap);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (onFinished!=null)
				onFinished.onFinished(context, requestUrl, null);
		}
	}

	private static String urlNameToFilename(String url) {
		return SHA1(url);
	}

	private static File getDiskFile(Context context, String url) {
		String root = context.getCacheDir().toString();
		File myDir = new File(root);
		if (!myDir.exists())
			return null;
		// Returns null when the cache directory is missing, which makes save and load quietly skip
		// the disk.
		return new File(myDir.getPath() + "/DownloadCache/" + urlNameToFilename(url));
	}

	private static String saveBitmapToFile(Context context, String url, Bitmap bitmap) {
		File file = getDiskFile(context, url);
		if (file == null)
			return "";
		try {
			Mylog.d(LOG, "Saving "+url+" to file " + file.toString());
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 90 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			return file.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static Bitmap loadBitmapFromFile(Context context, String url) {
		Bitmap bm=null;
		File diskFile = getDiskFile(context, url);
		if (diskFile!=null)
			bm=BitmapFactory.decodeFile(diskFile.toString());
		return bm;
	}

	public static void getBitmap(Context context, String url, OnFinished onFinished) {
		Bitmap bm = loadBitmapFromFile(context, url);
		// On a cache hit the callback runs synchronously before getBitmap returns; on a miss it
		// runs later on the main thread.
		if (bm != null) {
			Mylog.i(LOG, url+" found on file");
			if (onFinished != null)
				onFinished.onFinished(context,url, bm);
		} else {
			Mylog.i(LOG, url+" NOT found on file, downloading");
			new GetImageFromURL(context,url,onFinished).execute();
		}
	}
}
