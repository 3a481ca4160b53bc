package viewelements;

import android.graphics.Bitmap;

/**
 * The picture of an ImageView, as a Bitmap.
 */
public class ImageElement extends ViewElement {
    private final Bitmap bitmap;

    public ImageElement(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
