/*
 * Loads thumbnails into ImageViews one at a time. getImage shows a placeholder, queues the view
 * and its URL, and loadNext starts a DownloadImageTask only when none is running. The task reuses
 * a cached PNG whose name comes from the MD5 of the URL, or else downloads, size-checks, decodes
 * and caches the image. Every bitmap is letterboxed to 128x72 on white. onPostExecute sets the
 * result, drops the queue head, clears the busy flag and starts the next download. clearImages
 * removes all cached files with the prefix.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Image {
	private final String LOG_TAG = "dLog-GCImage";
	private final String FILE_PREFIX = "upload_img";
	private final int width = 128;
	private final int height = 72;
	private Context context;
	private Bitmap placeholder;
	/**
	 * True while a task is running; it keeps loadNext from starting a second one.
	 */
	private Boolean status = false;
	/**
	 * Kept in step with listUrl; index 0 of both is the request in flight or next to start.
	 */
	private List<ImageView> listImageView = new ArrayList<ImageView>();
	private List<String> listUrl = new ArrayList<String>();

    public Image(Context context){
    	this.context = context;
    	// The placeholder goes through the same resize, so it has the same 128x72 box as loaded
    	// images.
    	placeholder = resize(BitmapFactory.decodeResource(
    			context.getResources(), R.drawable.placeholder),
                		(float) width,
                		(float) height,
                		true);
    }
    
	public void clearImages(){
		String filepath = getCacheDir();
		// Only names with the upload prefix are deleted; the path is built by concatenation
		// because getCacheDir ends with a slash.
		for (String file : new File(filepath).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.startsWith(FILE_PREFIX)) {
					return true;
				}
				return false;
			}
		})) {
			try {
				new File(filepath + file).delete();
			} catch (Exception e) {
				Log.d(LOG_TAG, e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public void getImage(ImageView imageView, String url) {

		try {
			imageView.setImageBitmap(placeholder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		listImageView.add(imageView);
		listUrl.add(url);
		loadNext();
	}
	
	public void loadNext() {
		
		// The head entry stays queued until onPostExecute removes it, so it is never started
		// twice.
		if (!status && listImageView.size() > 0) {
			status=true;
			ImageView iv = listImageView.get(0);
			String url = listUrl.get(0);
			new DownloadImageTask(iv).execute(url);
		}
	}
	
	public Bitmap resize(Bitmap image, float maxWidth, float maxHeight,
			boolean filter) {
		Bitmap background = null;
		try {
			// scale to fit inside the target box, keeping the aspect ratio
			float scale = Math.min(maxWidth / image.getWidth(),
					maxHeight / image.getHeight());
			// Example: 256x256 into 128x72 gives scale min(0.5, 0.28125) = 0.28125, so the image
			// is 72x72, drawn at left 28, top 0.
			int finalWidth = Math.round(image.getWidth() * scale);
			int finalHeight = Math.round(scale * image.getHeight());
			image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight,filter);
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			int intWidth = (int) maxWidth;
			int intHeight = (int) maxHeight;
			// Filling with white makes the bars around the scaled image white.
			int[] integerArray = new int[intWidth * intHeight];
			Arrays.fill(integerArray, 0, intWidth * intHeight,
								Color.rgb(255, 255, 255));
			background = Bitmap.createBitmap(integerArray, Math.round(maxWidth),
							Math.round(maxHeight), conf).copy(conf, true);
			Canvas canvas = new Canvas(background);
			int left = Math.round((maxWidth - finalWidth) / 2.0F);
			int top = Math.round((maxHeight - finalHeight) / 2.0F);
			canvas.drawBitmap(image, left, top, null);

		} catch (Exception e) {
			Log.d(LOG_TAG, "Resize Exception");
			if (e.getMessage() != null) {
				Log.d(LOG_TAG, e.getMessage());
			}
			e.printStackTrace();
		}
		// Stays null when any step above throws.
		return background;
	}
	
	private String getFilePath(String url) {
		String fileName = DB.md5(url);
		// Gives the cache directory, then the prefix, then the hash.
		return getCacheDir() + FILE_PREFIX + fileName;
	}
	private String getCacheDir() {
		File cDir;
		// Uses external cache when storage is mounted, otherwise the app's internal cache.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	        cDir = context.getExternalCacheDir();
	    else
	        cDir = context.getCacheDir();
		return cDir.getAbsolutePath() + "/";
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon = null;
			
			String fileName = getFilePath(urldisplay);
			File f = new File(fileName);
			// A cached file is decoded and passed through resize again, yielding the same 128x72
			// box.
			if (f.exists()) {
				mIcon = resize(BitmapFactory.decodeFile(fileName), width, height, true);
			} else {
				InputStream in = null;
				FileOutputStream out = null;
				try {
					// i counts reads that returned data, each at most 1024 bytes; the loop ends at
					// end of stream or once i reaches 401.
					int i=0;
					byte buff[] = new byte[1024];
					in = new URL(urldisplay).openStream();
					// skip images larger than about 400 KB
					while ((in.read(buff)>0) && (++i<=400));
					// The first stream has been read through, so a fresh connection is opened to
					// decode from the start.
					if (i<400) {
						in.close();
						in = new URL(urldisplay).openStream();
						mIcon = BitmapFactory.decodeStream(in);
						mIcon = resize(mIcon, width, height, true);
						// Data that is no image gives no bitmap and leaves no cache file, so the
						// next load asks the server again.
						if (mIcon != null) {
							out = new FileOutputStream(fileName);
							mIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
						}
					} else Log.d(LOG_TAG,"i = " + String.valueOf(i));
				} catch (Exception e) {
					Log.d(LOG_TAG, "Image Exception");
					if (e.getMessage() != null) {
						Log.d(LOG_TAG, e.getMessage());
					}
					e.printStackTrace();
				} finally {
					// Both streams are closed on every path, including after a failed decode.
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Null when the image was too large, failed to load or was no image; the view then
			// keeps its placeholder.
			return mIcon;
		}

		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				try {
					bmImage.setImageBitmap(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The head is removed even for a null result, so one failure does not stall the queue.
			listImageView.remove(0);
			listUrl.remove(0);
			status=false;
			loadNext();
		}
	}
}
