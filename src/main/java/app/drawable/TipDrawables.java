package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

/**
 * Drawables of the tip bubble (TipFloatLayer): the bubble background (rounded, one colour) and its
 * arrow, a triangle of the same colour pointing up (arrow above the bubble), down (below) or left
 * (at the left middle). The triangle fills the bounds of the arrow view it is set on.
 */
public abstract class TipDrawables {

    public static Drawable background(float radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    public static Drawable topArrow(Context context, int color, Resources.Theme theme) {
        return triangle(color, 0f, 1f, 0.5f, 0f, 1f, 1f);
    }

    public static Drawable bottomArrow(Context context, int color, Resources.Theme theme) {
        return triangle(color, 0f, 0f, 1f, 0f, 0.5f, 1f);
    }

    public static Drawable leftMiddleArrow(Context context, int color, Resources.Theme theme) {
        return triangle(color, 1f, 0f, 0f, 0.5f, 1f, 1f);
    }

    private static Drawable triangle(int color, float x1, float y1, float x2, float y2, float x3, float y3) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, 1f, 1f));
        drawable.getPaint().setColor(color);
        return drawable;
    }
}
