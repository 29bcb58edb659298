/*
 * Creates the Volley request queue lazily on first use, and the image loader right after it in the
 * constructor. The queue's HTTP stack swaps the API_ORIGIN prefix of a URL for the foursquare.api
 * property value and keeps the path and query. The property is read once, when the queue is built.
 * The first getInstance call fixes the context, and every later call returns that same instance.
 */
package com.symevex.samuellaska.godiscover;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue and one image loader for the whole process, made with the application
 * context of ActivityMain. When the system property foursquare.api is set, the queue sends every
 * request for https://api.foursquare.com to that origin instead.
 */
public class SingletonVolley {
    public static final String API_ORIGIN = "https://api.foursquare.com";

    private static SingletonVolley mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private final Context mCtx;

    private SingletonVolley(Context context) {
        mCtx = context;
        // The queue is built here, before the image loader, because the loader needs it. The field
        // is still null at this point, so getRequestQueue creates it.
        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // sizeOf is not overridden, so the cache counts entries: at most 20 bitmaps
                    // are kept whatever their size, and the least recently used one is evicted
                    // first.
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    public static synchronized SingletonVolley getInstance() {
        if (mInstance == null) {
            mInstance = new SingletonVolley(ActivityMain.getAppContext());
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Read only when the queue is created, so setting the property afterwards does not
            // affect this queue.
            final String origin = System.getProperty("foursquare.api");
            mRequestQueue = Volley.newRequestQueue(mCtx, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    // Example: with the property set to an origin O, a request to API_ORIGIN
                    // followed by /v2/venues/explore?near=x goes to O followed by
                    // /v2/venues/explore?near=x. URLs on any other host pass through unchanged.
                    if (origin != null && originalUrl.startsWith(API_ORIGIN)) {
                        return origin + originalUrl.substring(API_ORIGIN.length());
                    }
                    return originalUrl;
                }
            }));
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Cancels every request in the queue, pending or in flight.
     */
    public void cancellAll() {
        // The queue cancels only by filter or by tag. A filter that always returns true matches
        // every request, whatever its tag.
        getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
