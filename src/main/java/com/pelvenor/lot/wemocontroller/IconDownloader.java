/*
 * Downloads icons on its own looper thread and hands decoded bitmaps back through a handler
 * supplied by the caller. queueIcon records the latest URL for each target in a concurrent map and
 * posts a message naming the target. The worker reads the URL from the map, fetches and decodes
 * it, then posts the delivery to the response handler. The request handler exists only after
 * onLooperPrepared, so the thread must be started and its looper ready before queueIcon or
 * clearQueue is called.
 */
package com.pelvenor.lot.wemocontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IconDownloader<T> extends HandlerThread {

    private static final String TAG = "IconDownloader";
    private static final int MESSAGE_DOWNLOAD = 0;

    private boolean mHasQuit = false;
    private Handler mRequestHandler;
    private Handler mResponseHandler;
    /**
     * Latest URL per target; re-queuing a target with a new URL replaces the entry, which makes an
     * earlier in-flight download for that target get dropped on delivery.
     */
    private ConcurrentMap<T, String> mRequestMap = new ConcurrentHashMap<>();
    private IconDownloadListener<T> mIconDownloaderListener;

    public interface IconDownloadListener<T> {
        void onIconDownloaded(T target, Bitmap icon);
    }

    public void setIconDownloaderListener(IconDownloadListener<T> listener) {
        mIconDownloaderListener = listener;
    }

    public IconDownloader(Handler responseHandler) {
        super(TAG);
        mResponseHandler = responseHandler;
    }

    @Override
    protected void onLooperPrepared() {
        // Created inside onLooperPrepared, which runs on this thread, so the no-argument Handler
        // binds to this thread's looper and handleMessage runs off the caller's thread.
        mRequestHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_DOWNLOAD) {
                    T target = (T) msg.obj;
                    Log.i(TAG, "Got a request for URL: " + mRequestMap.get(target));
                    handleRequest(target);
                }
            }
        };
    }

    @Override
    public boolean quit() {
        // Read on the response thread so results posted before quit are not delivered afterwards.
        mHasQuit = true;
        return super.quit();
    }

    public void queueIcon(T target, String url) {
        Log.i(TAG, "Got a URL: " + url);
        // A null URL cancels the target: any message still queued for it finds no URL in
        // handleRequest and returns without fetching.
        if (url == null) {
            mRequestMap.remove(target);
        }
        else {
            mRequestMap.put(target, url);
            // A message is posted on every call, even for a target already pending; each message
            // downloads whatever URL the map holds when it is handled.
            mRequestHandler.obtainMessage(MESSAGE_DOWNLOAD, target).sendToTarget();
        }
    }

    public void clearQueue() {
        // Drops queued messages only; map entries stay until overwritten, removed by a null URL,
        // or delivered.
        mRequestHandler.removeMessages(MESSAGE_DOWNLOAD);
    }

    private void handleRequest(final T target) {
        try {
            final String url = mRequestMap.get(target);
            if (url == null) {
                return;
            }

            byte[] bitmapBytes = new UrlFetcher().getUrlBytes(url);
            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so the
            // listener may receive a null bitmap.
            final Bitmap bitmap = BitmapFactory
                    .decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            Log.i(TAG, "Bitmap created");

            mResponseHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Skip if the target was re-queued with another URL or the thread has quit
                    if (mRequestMap.get(target) != url || mHasQuit) {
                        return;
                    }
                    // The entry is removed before the callback, so a later message for the same
                    // target finds no URL until it is queued again.
                    mRequestMap.remove(target);
                    mIconDownloaderListener.onIconDownloaded(target, bitmap);
                }
            });
        } catch (IOException ioe) {
            // On a failed fetch the map entry remains and no callback is made for that target.
            Log.e(TAG, "Error downloading image", ioe);
        }
    }
}
