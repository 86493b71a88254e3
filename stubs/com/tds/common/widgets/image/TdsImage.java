// Stands in for the common library com.tds.common (not to be had): shows a placeholder, fetches
// and decodes an image off the main thread, then shows it or the error drawable.
package com.tds.common.widgets.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Records a URL and two resource ids, then into() shows the placeholder, decodes the URL's image
 * on a new thread and posts the bitmap, or else the error drawable, to the main thread.
 */
public class TdsImage {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String url;
    private int placeholderId;
    private int errorId;

    public static TdsImage get(Context context) {
        return new TdsImage();
    }

    public TdsImage load(String url) {
        this.url = url;
        return this;
    }

    public TdsImage placeholder(int resId) {
        this.placeholderId = resId;
        return this;
    }

    public TdsImage error(int resId) {
        this.errorId = resId;
        return this;
    }

    public void into(final ImageView imageView) {
        imageView.setImageResource(placeholderId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignore) {
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            imageView.setImageBitmap(result);
                        } else {
                            imageView.setImageResource(errorId);
                        }
                    }
                });
            }
        }).start();
    }
}
