/*
 * parse applies the RemoteViews into a fresh FrameLayout parent, then walks the resulting tree
 * recursively. It adds a TextElement for each TextView and an ImageElement for each ImageView that
 * has a drawable. A view is recorded before its children, so a parent comes before its
 * descendants. If applying or walking throws, everything collected so far is dropped, so callers
 * get either every element or none. getElements hands out the live list itself.
 */
package viewparser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import viewelements.ImageElement;
import viewelements.TextElement;
import viewelements.ViewElement;

/**
 * Inflates a RemoteViews and collects its texts and pictures in layout order (depth first).
 */
public class RemoteViewParser {
    private final List<ViewElement> elements = new ArrayList<ViewElement>();

    /**
     * A null RemoteViews, or one that fails to apply, gives an empty list.
     */
    public static RemoteViewParser parse(Context context, RemoteViews views) {
        RemoteViewParser parser = new RemoteViewParser();
        if (views == null) {
            return parser;
        }
        try {
            // The FrameLayout is only the parent that layout parameters are resolved against; the
            // inflated view is not added to it.
            View root = views.apply(context, new FrameLayout(context));
            parser.walk(root);
        } catch (Exception e) {
            e.printStackTrace();
            // Drops anything the walk added before the failure, so no partial list is returned.
            parser.elements.clear();
        }
        return parser;
    }

    public List<ViewElement> getElements() {
        return elements;
    }

    private void walk(View view) {
        if (view instanceof TextView) {
            elements.add(new TextElement(((TextView) view).getText()));
        } else if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null) {
                elements.add(new ImageElement(toBitmap(drawable)));
            }
        }
        // Kept apart from the if/else above, so a view that is both recorded and a group still has
        // its children walked.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i));
            }
        }
    }

    /**
     * A BitmapDrawable's own bitmap, else the drawable drawn at its intrinsic size (at least 1x1).
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, which is clamped so the bitmap is 1x1
        // instead of failing to be created.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        // Restores the bounds so that drawing here does not resize the drawable as the view uses
        // it.
        drawable.setBounds(oldBounds);
        return bitmap;
    }
}
