/*
 * A View that decodes a GIF into an android.graphics.Movie and sizes itself to the movie's frame.
 * On each draw it picks the frame from elapsed uptime modulo the duration, then invalidates itself
 * so the animation keeps running.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the animated GIF resource given to setGifImageResource, looping. Movie draws only on a
 * software layer, which the screens set.
 */
public class GifImageView extends View {
    /**
     * Null until a resource decodes, and null again if reading fails. Measuring and drawing then
     * fall back to plain View behaviour.
     */
    private Movie movie;
    /**
     * Uptime of the first draw after a resource is set. A value of 0 means the animation has not
     * started yet.
     */
    private long movieStart;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGifImageResource(int resId) {
        InputStream in = getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads the whole raw resource into memory, because decodeByteArray needs the complete
            // bytes.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            byte[] data = out.toByteArray();
            movie = Movie.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            movie = null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        // Zeroing movieStart makes the new animation start from its first frame on the next draw.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null)
            return;
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0)
            movieStart = now;
        int duration = movie.duration();
        if (duration <= 0)
            duration = 1000;
        // Example: 2500 ms after the start, a 1000 ms movie is set to time 500.
        movie.setTime((int) ((now - movieStart) % duration));
        // These offsets center the movie, and they become negative when the view is smaller than
        // the movie.
        movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
        invalidate();
    }
}
