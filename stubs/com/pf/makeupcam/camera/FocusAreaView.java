/* Stand-in for the maker's live makeup camera library: the view that shows where the camera focuses. */
package com.pf.makeupcam.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/** Draws a ring at the focus point while focusing; hidden between onStop and onStart. */
public class FocusAreaView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PointF focusPoint;
    private boolean started;

    public FocusAreaView(Context context) {
        this(context, null);
    }

    public FocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3F * getResources().getDisplayMetrics().density);
    }

    public void onStart() {
        started = true;
        invalidate();
    }

    public void onStop() {
        started = false;
        focusPoint = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PointF point = focusPoint;
        if (started && point != null) {
            canvas.drawCircle(point.x, point.y, 36F * getResources().getDisplayMetrics().density, paint);
        }
    }
}
