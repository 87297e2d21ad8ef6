package com.fenbezo.tap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.facebook.react.views.view.ReactViewGroup;

/**
 * Draws its children through the alpha of its first child, the mask: where the mask is
 * transparent, nothing shows. The mask itself is not drawn as content.
 */
public class RNCMaskedView extends ReactViewGroup {
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RNCMaskedView(Context context) {
        super(context);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        setRenderingMode("hardware");
    }

    /**
     * "software" draws into a software layer; any other mode into a hardware one.
     */
    public void setRenderingMode(String renderingMode) {
        setLayerType("software".equals(renderingMode) ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The mask only shapes what the other children draw.
        return child != getChildAt(0) && super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View mask = getChildAt(0);
        if (mask == null) {
            return;
        }
        // The mask is drawn into a layer that is then laid over the content keeping only the
        // content's pixels where the mask has alpha.
        int saved = canvas.saveLayer(null, maskPaint);
        canvas.translate(mask.getLeft(), mask.getTop());
        mask.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
