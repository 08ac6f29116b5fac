package com.kingja.supershapeview.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for SuperShapeView's SuperShapeLinearLayout (com.kingja.supershapeview, not served by
 * Maven Central), written from its use here: a LinearLayout drawn as a rounded, outlined box
 * (the login screen's user-name field, also the anchor of the remembered-names menu). The
 * library's shape attributes are not read; the box has fixed corners and outline.
 */
public class SuperShapeLinearLayout extends LinearLayout {

    public SuperShapeLinearLayout(Context context) {
        this(context, null);
    }

    public SuperShapeLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperShapeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFFFFFFFF);
        shape.setCornerRadius(8 * density);
        shape.setStroke(Math.max(1, Math.round(density)), 0xFFDDDDDD);
        setBackground(shape);
    }
}
