/*
 * Hosts a PhasorFrame in a SurfaceView and draws it through the ordinary view onDraw path instead
 * of locking the surface. surfaceCreated turns drawing on, since SurfaceView skips onDraw by
 * default. surfaceChanged passes the new size to the frame and requests a redraw with
 * postInvalidate. getPhasorFrame creates the frame on first use and on every call reapplies
 * context, density and the rotation and font stored in default shared preferences, so preference
 * changes apply on the next size change or explicit call.
 */
package com.raldanex.pel.realtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.preference.PreferenceManager;

import com.raldanex.pel.R;

public class PhasorSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private PhasorFrame mPhasorFrame;
    /** This is to convert the dimensions defined in dp to pixels **/
    private float mPxInOneDp;

    @Override
    public void onDraw(Canvas canvas) {
        // mPhasorFrame is created only by getPhasorFrame, which surfaceChanged calls before
        // requesting a redraw.
        mPhasorFrame.draw(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
        getPhasorFrame().setCanvasSizeAndCalculateMax(new PhasorFrame.Size(width, height));

        updateThread();
    }

    public void updateThread() {
        postInvalidate();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setWillNotDraw(false);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public static class Builder {
        private PhasorSurfaceView mPhasorSurfaceView;

        /**
         * The Builder is the only way to create the view, as the constructor is private.
         */
        public Builder(Context context) {
            mPhasorSurfaceView = new PhasorSurfaceView(context);
        }

        public Builder setPxInOneDp(float pixels) {
            mPhasorSurfaceView.mPxInOneDp = pixels;
            return this;
        }

        public PhasorSurfaceView build() {
            return mPhasorSurfaceView;
        }
    }

    private PhasorSurfaceView (Context context) {
        super(context);

        getHolder().addCallback(this);

    }

    /**
     * The new density reaches the frame only on the next getPhasorFrame call.
     */
    public void setPxInOneDp(float pixels) {
        mPxInOneDp = pixels;
    }

    public PhasorFrame getPhasorFrame() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Stored ints are matched against each enum's getValue; a value matching none leaves the
        // frame's previous setting, which is null on first use.
        int rotInteger = defaultSharedPreferences.getInt(getContext().getString(R.string.menu_phasor_rotation_key), RealTimeOptions.ROTATION.COUNTERCLOCKWISE.getValue());
        if (mPhasorFrame == null) {
            mPhasorFrame = new PhasorFrame();
        }
        mPhasorFrame.setContext(this.getContext());
        mPhasorFrame.setPxInOneDp(mPxInOneDp);
        for (RealTimeOptions.ROTATION r : RealTimeOptions.ROTATION.values())
        {
            if (r.getValue() == rotInteger)
            {
                mPhasorFrame.setRotation(r);
                break;
            }
        }

        int fontInteger= defaultSharedPreferences.getInt(getContext().getString(R.string.menu_real_time_view_font_key),
                RealTimeOptions.FONT.NORMAL.getValue());
        for (RealTimeOptions.FONT f : RealTimeOptions.FONT.values())
        {
            if (f.getValue() == fontInteger)
            {
                mPhasorFrame.setFont(f);
                break;
            }
        }
        return mPhasorFrame;
    }
}
