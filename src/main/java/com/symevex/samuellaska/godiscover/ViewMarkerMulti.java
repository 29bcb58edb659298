package com.symevex.samuellaska.godiscover;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * The picture of a cluster marker: up to 4 drawables side by side within the bounds. One fills
 * them, two take a half each, three and four a quarter each in a 2x2 grid.
 */
public class ViewMarkerMulti extends Drawable {

    private final List<Drawable> mDrawables;

    public ViewMarkerMulti(List<Drawable> drawables) {
        mDrawables = drawables;
    }

    @Override
    public void draw(Canvas canvas) {
        int count = Math.min(4, mDrawables.size());
        if (count == 0) {
            return;
        }
        int columns = count == 1 ? 1 : 2;
        int rows = count <= 2 ? 1 : 2;
        int width = getBounds().width() / columns;
        int height = getBounds().height() / rows;
        for (int i = 0; i < count; i++) {
            int left = getBounds().left + (i % columns) * width;
            int top = getBounds().top + (i / columns) * height;
            Drawable drawable = mDrawables.get(i);
            drawable.setBounds(left, top, left + width, top + height);
            drawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        for (Drawable drawable : mDrawables) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable drawable : mDrawables) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
