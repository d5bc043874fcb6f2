/*
 * Fetches, decodes and caches photos. The downloadFile taking a context is the cached path: it
 * decodes the file from getPhotoFile and downloads only when that fails. The download first
 * scrapes an image address out of a page when the link is not direct, then decodes a downsampled
 * bitmap, which is stored as PNG. Both file writers fill a temporary sibling and rename it onto
 * the target. downloadFile with a destination file copies raw bytes, and loadBitmap decodes a
 * local image at reduced size.
 */
package com.miritec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.miritec.android.ui.family.FamilyPhotoCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileProvider {
	
	private static final String LOG_TAG = "FileProvider";
	
	private static final int PNG_QUALITY = 100;
	
	static final int BMP_BUFFER_LEN = 1024 * 1024; // 1MB for decoding bitmap
	/**
	 * Serves as the decode scratch buffer, the buffered-read size, and the size threshold below
	 * which images decode unscaled.
	 */
	static final int IMG_BUFFER_LEN = 16384; // 16kb for image decoding
	
	public static File getPhotoFile(Context ctx, String userId) {
		// The cache file name comes from FamilyPhotoCache for the user id and sits in the app
		// cache directory.
		String photoKey = FamilyPhotoCache.getFileNameForUser(userId);
		File photoFile = new File(ctx.getCacheDir(), photoKey);
		return photoFile;
	}
	
	public static String getPhotoLink(String url) {
		String ret = "";

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse responseGet;
		try {
			responseGet = client.execute(get);

			if (responseGet.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntityGet = responseGet.getEntity();
				String httpresult = EntityUtils.toString(resEntityGet);
				// Takes the text after the first src= up to the next space and strips double
				// quotes, so src="a.jpg" alt gives a.jpg. A match at index 0, a missing space or a
				// non-200 status leave the empty string.
				int dstart = httpresult.indexOf("src=");
				if (dstart > 0) {
					dstart = dstart + 4;
					int dend = httpresult.indexOf(" ", dstart);
					if (dend > dstart) {
						ret = httpresult.substring(dstart, dend);
						ret = ret.replace("\"", "");
						Log.v(LOG_TAG, "Dirrect photo URL = " + ret);
						// NoImage.gif is incorrect picture name
						if(ret.contains("/NoImage.gif")) {
							ret = "";
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			ret = "";
		} catch (IOException e) {
			ret = "";
		}
		return ret;
	}
	
	public static Bitmap downloadFile(String url, boolean isDirectLink,
			Context ctx, int width, int height, File photoFile) throws IOException {
		Bitmap bmp = null;
		if (ctx != null && photoFile != null) {
			// try to get photo from photo cache
			bmp = openBitmapFileFromAppStorage(ctx, photoFile);
			if (bmp == null) {
				// no photo - download new photo from server
				bmp = downloadFile(url, isDirectLink, width, height);
				if (bmp != null) {
					// Only a decoded bitmap is cached; a write failure propagates as IOException
					// even though the bitmap was obtained.
					writeBmpToFile(ctx, bmp, photoFile);
				}
			}
		}
		return bmp;
	}
		
	/**
	 * Redirects are followed and the body goes through saveStream; any IOException propagates to
	 * the caller.
	 */
	public static void downloadFile(Context ctx, String url, File downloadedFile) throws IOException {
		URL fileUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
		connection.setRequestMethod("GET");
		connection.setInstanceFollowRedirects(true);
		connection.setDoInput(true);
		connection.connect();
		InputStream stream = connection.getInputStream();
		saveStream(ctx, stream, downloadedFile);
		connection.disconnect();
	}
	
	static void saveStream(Context ctx, InputStream stream, File newfile) throws IOException {
		//cache download to temp file so that we dont have half-baked file
		File file = new File(newfile.getParentFile(), newfile.getName() + "_tmp");
		
		if (!file.exists()) {
			file.createNewFile();
		}

		FileOutputStream fw = new FileOutputStream(file, false);
		BufferedOutputStream bw = new BufferedOutputStream(fw, 5 * 1024);
		int nRead = 0;
		byte[] ab = new byte[5 * 1024];
		// The first pass writes zero bytes because nRead starts at 0. Each later pass writes the
		// chunk read on the previous pass, and read returning -1 ends the loop.
		do {
			bw.write(ab, 0, nRead);
			nRead = stream.read(ab, 0, ab.length);
		} while (nRead >= 0);
		bw.flush();
		bw.close();
		fw.close();
		stream.close();
		if (!file.renameTo(newfile)) {
			file.delete();
			throw new IOException("Could not rename temp file");
		}
	}

	public static Bitmap downloadFile(String url, boolean isDirectLink, int width, int height) {
		Bitmap bmp = null;
		// A non-direct url is a page to scrape. A failed scrape returns the empty string, which
		// the check below rejects along with null and the text null.
		if (!isDirectLink) {
			url = getPhotoLink(url);
		}

		if (url != null && !url.equals("null") && url.length() != 0) {
			HttpURLConnection connection = null;
			try {
				URL fileUrl = new URL(url);
				connection = (HttpURLConnection) fileUrl.openConnection();
				connection.setDoInput(true);
				connection.connect();

				InputStream is = connection.getInputStream();
				if (is != null) {
					FlushedInputStream fis = new FlushedInputStream(is);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// The bounds-only pass fills outWidth and outHeight without allocating pixels,
					// but it consumes the stream, hence the second connection below.
					BitmapFactory.decodeStream(fis, null, options);
					if (options.outHeight > 0 && options.outWidth > 0) {
						// Scales by whichever side is farther from its requested size.
						boolean isHeightScaling = Math.abs(options.outHeight - height) >= Math.abs(options.outWidth - width);
						// Estimates 2 bytes per pixel. A 64x64 image gives 8192, under 16384, so
						// it decodes at full size, while 64x128 reaches the threshold and is
						// scaled.
						int size = options.outHeight * options.outWidth * 2;
						if (size >= IMG_BUFFER_LEN) {
							int scaleFactor = 0;
							if (isHeightScaling) {
								// Largest power of two not above the integer size ratio: 1000/100
								// = 10, log2 of 10 is 3.32, the floor is 3, and the sample size is
								// 8. An image smaller than the target gives ratio 0 and sample
								// size 0, which BitmapFactory treats as 1. A requested size of 0
								// throws ArithmeticException, which is caught below and gives
								// null.
								scaleFactor = (int)Math	.pow(2, Math.floor(Math.log(options.outHeight / height)	/ Math.log(2)));
							} else {
								scaleFactor = (int)Math	.pow(2, Math.floor(Math.log(options.outWidth / width) / Math.log(2)));
							}
							options.inSampleSize = scaleFactor;
						}
						options.inJustDecodeBounds = false;
						options.inTempStorage = new byte[IMG_BUFFER_LEN];
						fis.close();
						is.close();
						connection.disconnect();
						connection = (HttpURLConnection) fileUrl.openConnection();
						connection.setDoInput(true);
						connection.connect();
						is = connection.getInputStream();
						if (is != null) {
							fis = new FlushedInputStream(is);
							bmp = BitmapFactory.decodeStream(fis, null, options);
						}
					}
					fis.close();
					is.close();
					Log.v(LOG_TAG, " download file bmp - " + bmp);
				}
				// Cleared so that the finally block disconnects only when an exception skipped
				// this line.
				connection.disconnect();
				connection = null;
			} catch (MalformedURLException e) {
				Log.v(LOG_TAG,	"downloadFile exception in url", e);
				bmp = null;
			} catch (IOException e) {
				Log.v(LOG_TAG, "downloadFile exception" + e);
				bmp = null;
			} catch (Exception e) {
				Log.v(LOG_TAG, "downloadFile exception" + e);
				bmp = null;
			} finally {
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
		}
		return bmp;
	}
	
	/**
	 * The PNG is written to a .tmp sibling after any stale temp is removed. Then the original is
	 * deleted and the temp renamed over it, and each failing step throws IOException. PNG is
	 * lossless, so the quality value does not change the output.
	 */
	public static Uri writeBmpToFile(Context ctx, Bitmap data, File file)
			throws IOException {
		
		File newFile = new File(file.getParentFile(), file.getName() + ".tmp");
		if (newFile.exists() && !newFile.delete()) {
			throw new IOException("Could not delete old temp file");
		}
		FileOutputStream fos = new FileOutputStream(newFile, false);
		data.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, fos);
		fos.flush();
		fos.close();
		if (file.exists() && !file.delete()) {
			throw new IOException("Could not delete original file");
		}
		if (!newFile.renameTo(file)) {
			throw new IOException("Could not rename temp file");
		}
		return Uri.fromFile(file);
	}
	
	public static Bitmap openBitmapFileFromAppStorage(Context ctx, File photoFile) {
		if (!photoFile.exists()) {
			return null;
		}
		Bitmap bmp = null;
		if (ctx != null) {
			FileInputStream is;
			try {
				is = new FileInputStream(photoFile);
				BufferedInputStream bis = new BufferedInputStream(is, IMG_BUFFER_LEN);
				bmp = BitmapFactory.decodeStream(bis);
				// A file that does not decode is deleted, so the next cached download fetches it
				// again.
				if (bmp == null) {
					photoFile.delete();
				}
				bis.close();
				is.close();
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "Could not open image.", e);
				bmp = null;
			} catch (IOException e) {
				Log.e(LOG_TAG, "Could not open image", e);
			}
		}
		return bmp;
	}
	
	/**
	 * Keeps skipping until n bytes are passed. When the wrapped skip makes no progress, it reads
	 * one byte instead, and it returns less than n only at end of stream.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int myByte = read();
					if (myByte < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
	
	/**
	 * isTemp is read only for the image bounds. The pixels come from is, or, when is is null, from
	 * isTemp after reset, which works only if isTemp supports reset. An IOException there is
	 * logged and null is returned.
	 */
	public static Bitmap loadBitmap(InputStream isTemp, InputStream is) {
		Bitmap selectedBitmap = null;
		BitmapFactory.Options o;
		try {
			o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
	
			BitmapFactory.decodeStream(isTemp, null, o);
		
			if (o.outHeight > 0 && o.outWidth > 0) {
				// The new size we want to scale to
				final int REQUIRED_SIZE = 200;
	
				// Raise the sample size by one for every halving of the shortest side above the required size
				int width_tmp = o.outHeight < o.outWidth ? o.outHeight : o.outWidth;
	
				int scale = 1;
				// Adds one for each halving of the shortest side while it is above 200: 800 goes
				// to 400 and then 200, giving scale 3. BitmapFactory rounds a non-power-of-two
				// sample size down, so 3 decodes as 2.
				while (width_tmp > REQUIRED_SIZE) {
					width_tmp /= 2;
					scale++;
				}
	
				// Decode with inSampleSize
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
	
				if (is == null) {
					isTemp.reset();
					is = isTemp;
				} else {
					isTemp.close();
				}
	
				selectedBitmap = BitmapFactory.decodeStream(is, null, options);
				is.close();
			}
		} catch (IOException e) {
			android.util.Log.e(LOG_TAG, "Could not open selected image", e);
		}
		return selectedBitmap;
	}
}
