/*
 * Keeps one Matrix as the image transform: fitImage resets it to a centred fit whenever the
 * drawable or the view size changes, and touch handling post-multiplies pinch scales and
 * one-finger translations onto it, pushing each change with setImageMatrix. mScale tracks the zoom
 * relative to that fit so pinches can be clamped, and it is reset together with the matrix.
 */
package com.galdafen.android.hansoop;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture fitted to the view; two fingers zoom it (1x to 5x of the
 * fitted size) and one finger drags it.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 5f;

    private Matrix mMatrix = new Matrix();
    /**
     * Scale added by pinches on top of the fit, kept beside the matrix so onScale can clamp the
     * total without reading the matrix back.
     */
    private float mScale = 1f;
    private PointF mLastPoint = new PointF();
    private ScaleGestureDetector mScaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Keep the total scale between the fitted size and MAX_SCALE times it
                float newScale = Math.max(1f, Math.min(mScale * factor, MAX_SCALE));
                // Turns the clamped total back into the step to apply: with mScale 4 and a pinch
                // of 1.5 the total 6 is clamped to 5, so factor becomes 1.25 and the image stops
                // at exactly 5x.
                factor = newScale / mScale;
                mScale = newScale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Centres the whole picture in the view at scale 1.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        // mMatrix is checked because the ImageView constructor can call setImageDrawable before
        // this class's field initializers run; a zero size means layout has not happened, and
        // onSizeChanged calls again.
        if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio, and any earlier zoom or pan is discarded here.
        mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        mScale = 1f;
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects the current gesture.
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch only the scale moves the image; mLastPoint is still updated so a
                // drag resumes without a jump.
                if (!mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLastPoint.x, event.getY() - mLastPoint.y);
                    setImageMatrix(mMatrix);
                }
                mLastPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen carries on the drag from its own position
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastPoint.set(event.getX(index), event.getY(index));
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }
}
