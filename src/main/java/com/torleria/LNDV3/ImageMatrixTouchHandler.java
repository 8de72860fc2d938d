package com.torleria.LNDV3;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch listener that makes an ImageView's picture zoomable: a pinch scales the image matrix about
 * the fingers' focus point and a one-finger drag moves it. It never keeps the parent from
 * intercepting, so a ViewPager around the view still takes its swipes.
 */
public class ImageMatrixTouchHandler implements View.OnTouchListener {

    /**
     * Only touch gestures change this matrix. A scale type other than MATRIX keeps rebuilding the
     * view's own matrix, so this one is copied in at the first touch.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleGestureDetector;
    private float lastX;
    private float lastY;

    public ImageMatrixTouchHandler(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // postScale acts in view coordinates, so the point under the fingers stays put. A
                // factor of 1.1 about (100, 200) leaves (100, 200) where it is.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView imageView = (ImageView)view;
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            // Starts from the matrix that the current scale type gave, so the picture does not jump.
            matrix.set(imageView.getImageMatrix());
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        // The detector is fed every event, DOWN included, or it cannot track a pinch.
        scaleGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // During a pinch only the scale about the focus moves the picture.
                if (event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                }
                // fall through
            case MotionEvent.ACTION_DOWN:
                // The last point moves on after every MOVE, so each step adds only its own change.
                // A drag from 100 to 130 and then to 150 moves by 30 and then by 20.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int staying = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(staying);
                lastY = event.getY(staying);
                break;
        }
        imageView.setImageMatrix(matrix);
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }
}
