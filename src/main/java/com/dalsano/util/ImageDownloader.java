/*
 * Loads a remote image into an ImageView, first checking a PNG file cache in the app's cache
 * directory and otherwise fetching the image over HTTP on an AsyncTask. While a fetch runs, the
 * view shows a black DownloadedDrawable that holds a weak reference to its task, so the view
 * itself records which fetch it is waiting for. A later request for the same view cancels a fetch
 * for a different URL and leaves one for the same URL running. When a fetch ends, the bitmap is
 * written to the file cache and shown only if the view still points at that task. The file name is
 * the decimal hashCode of the URL plus ".png", and both the cache writer and reader derive it the
 * same way.
 */
package com.dalsano.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public abstract class ImageDownloader {

    private static final String LOG_TAG = "ImageDownlader";

    /**
     * Cache lookup happens on the calling thread and decodes the file synchronously. Only a miss
     * starts a network fetch. The view must be non-null, since its context is read before any
     * check.
     */
    public static void download(String url, ImageView imageView) {
        Log.d(LOG_TAG, "download Image method");
        Context context = imageView.getContext();
        Log.d("MEMORY", "" + Debug.getNativeHeapFreeSize());
        Bitmap bm = getBitmapFromCache(context,url);
        Log.d("MEMORY", "" + Debug.getNativeHeapFreeSize());
        Bitmap b = imageView.getDrawingCache();
        if(b!=null){
            // the view recycles its own cache bitmap and builds a new one when next drawn
            imageView.destroyDrawingCache();
        }
        if (bm == null) {
            Log.d(LOG_TAG, "from web");
            forceDownload(url, imageView);
        } else {
            Log.d(LOG_TAG, "from cache");    
            // On a cache hit, any pending fetch for another URL is cancelled first. If that fetch
            // finished later, it would otherwise find itself still attached to the view.
            cancelPotentialDownload(url, imageView);
            imageView.setImageBitmap(bm);
        }
    }

    /**
     * Black placeholder drawable. The weak reference lets the task be collected once it is
     * finished and no longer referenced elsewhere, while the view still holds the drawable.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloadTask> taskRef;

        public DownloadedDrawable(BitmapDownloadTask task) {
            super(Color.BLACK);
            taskRef = new WeakReference<BitmapDownloadTask>(task);
            
        }

        public BitmapDownloadTask getBitmapDownloadTask() {
            return taskRef.get();
        }
    }

    /**
     * A null URL clears the view instead of starting a task.
     */
    private static void forceDownload(String url, ImageView imageView) {
        if (url == null) {
            imageView.setImageDrawable(null);
            return;
        }

        // When the same URL is already loading, cancelPotentialDownload returns false and no
        // second task is started.
        if (cancelPotentialDownload(url, imageView)) {
            BitmapDownloadTask task = new BitmapDownloadTask(url, imageView);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            // The placeholder is installed before execute, so getBitmapDownloadTask already finds
            // this task when a later request or onPostExecute checks the view.
            imageView.setImageDrawable(downloadedDrawable);
            imageView.setMinimumHeight(156);
            task.execute();
        }
    }

    /**
     * Returns true when a new fetch may start: no task is attached, or the attached one was for
     * another URL and has been cancelled. Returns false only when the attached task has the same
     * URL.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloadTask bitmapDownloaderTask = getBitmapDownloadTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a null view, for any drawable that is not a placeholder, and for a
     * placeholder whose task has been collected.
     */
    private static BitmapDownloadTask getBitmapDownloadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloadTask();
            }
        }
        return null;
    }

    /**
     * Runs on the background thread. Any status other than 200 or a missing body yields null. Once
     * an entity is obtained, both streams are closed and the entity is consumed whatever the
     * decode outcome. Every exception aborts the request and returns null, and the client is
     * always closed.
     */
    static Bitmap downloadBitmap(String url) {
        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        final HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + url);
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }
            InputStream inputStream = null;
            FlushedInputStream flushedStream = null;
            try {
                inputStream = entity.getContent();
                flushedStream = new FlushedInputStream(inputStream);
                
                // Uses the same decode options as the file-cache reader, so network and cached
                // images are decoded the same way.
                BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                bfOptions.inDither = false; 
                bfOptions.inPurgeable = true;
                bfOptions.inInputShareable = true; 

                return BitmapFactory.decodeStream(flushedStream,
                        null, bfOptions);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (flushedStream != null) {
                    flushedStream.close();
                }
                entity.consumeContent();
            }
        } catch (IOException e) {
            getRequest.abort();
            Log.w("ImageDownlader", "I/O error while retriving from url :" + url, e);
        } catch (IllegalStateException e) {
            getRequest.abort();
            Log.w("ImageDownlader", "Incorrect URL: " + url);
        } catch (Exception e) {
            getRequest.abort();
            Log.w("ImageDownlader", "Error while retrieving bitmap from " + url, e);
        } finally {
            client.close();
        }
        return null;
    }

    public static class BitmapDownloadTask extends AsyncTask<Void, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewRef;
        private String url;

        public BitmapDownloadTask(String url, ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return downloadBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task still reaches here with its result. Setting it to null means
            // nothing is cached, since addBitmapToCache ignores null, and the view is set only if
            // it still names this task.
            if (isCancelled()) {
                bitmap = null;
            }

            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                Context ctx = imageView.getContext();
                // The result is cached before the identity check, so a task that was replaced on
                // the view without being cancelled still fills the cache for its URL.
                addBitmapToCache(ctx, url, bitmap);
                if (imageViewRef != null) {
                    BitmapDownloadTask bitmapDownloadTask = getBitmapDownloadTask(imageView);
                    // Shows the image only if this task is still the one attached to the view. A
                    // newer request for another URL replaces the placeholder, so the stale result
                    // is dropped.
                    if (this == bitmapDownloadTask) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /*
     * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        /**
         * Keeps skipping until n bytes are skipped or EOF is reached. When the wrapped stream
         * skips nothing, one byte is read to tell a stall from EOF. For example, with n = 10, if
         * skip returns 4 and then 0, a read of one byte brings the total to 5. A following skip of
         * 5 ends the loop at 10.
         */
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int byteRead = read();
                    if (byteRead < 0) {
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
     * Nothing is written when the bitmap or context is null, so failed or cancelled fetches leave
     * no file. An existing file for the same key is overwritten.
     */
    private static void addBitmapToCache(Context context, String url, Bitmap bm) {

        if (bm == null || context == null) {
            return;
        }
        File cacheDir = context.getCacheDir();
        String cacheKey = String.valueOf(url.hashCode()) + ".png";
        File file = new File(cacheDir, cacheKey);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output. The file
            // name's ".png" matches this format.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "Error save bitmap from url: " + url + " to " + file);
            return;
        } finally {
            if (fOut != null)
                try {
                    fOut.close();
                } catch (IOException e) {

                }
        }
    }
    

    /**
     * Returns null for a null URL or context, or when no file exists. A file that exists but
     * cannot be decoded also comes back as null from decodeFile, which the caller treats as a
     * miss.
     */
    private static Bitmap getBitmapFromCache(Context context, String url) {
        if(url ==null || context == null){
            return null;
        }
        File cacheDir = context.getCacheDir();
        String cacheKey = String.valueOf(url.hashCode()) + ".png";
        File f = new File(cacheDir, cacheKey);
        if (f.exists()) {
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false; 
            bfOptions.inPurgeable = true;
            bfOptions.inInputShareable = true; 

            return BitmapFactory.decodeFile(f.toString(),
                    bfOptions);
        } else {
            return null;
        }
    }
    
}
