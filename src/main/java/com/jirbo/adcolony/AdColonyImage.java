/*
 * Wraps a decoded Bitmap together with its current size. resize shrinks or grows it by one factor,
 * and draw paints it at a given top-left point.
 */
package com.jirbo.adcolony;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * A skin image decoded from a downloaded file.
 */
class AdColonyImage
{
    Bitmap bitmap;
    int width, height;

    AdColonyImage(String filepath)
    {
        bitmap = BitmapFactory.decodeFile(filepath);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    void resize(double scale)
    {
        // The sizes are cast down to int, so a 100-pixel side at scale 0.333 becomes 33 pixels.
        width = (int) (bitmap.getWidth() * scale);
        height = (int) (bitmap.getHeight() * scale);
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    void draw(Canvas canvas, int x, int y)
    {
        canvas.drawBitmap(bitmap, x, y, null);
    }
}
