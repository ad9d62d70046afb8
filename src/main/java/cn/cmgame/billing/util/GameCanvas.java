package cn.cmgame.billing.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Drawing surface of the canvas splash: a Canvas over the splash bitmap with a current colour.
 * The splash computes each image's top-left corner itself; the anchor it passes (96) means that.
 */
public class GameCanvas {
    private Canvas canvas;
    private Bitmap bitmap;
    private Paint paint = new Paint();

    public GameCanvas(Canvas canvas, Bitmap bitmap) {
        this.canvas = canvas;
        this.bitmap = bitmap;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void fillRect(int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void drawBitmap(BitmapHolder image, int x, int y, int anchor) {
        if (image != null) {
            canvas.drawBitmap(image.getBitmap(), x, y, null);
        }
    }
}
