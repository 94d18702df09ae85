package com.landavia.winycam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface the native player draws the main video on. It keeps the video size the player
 * reports and shows or hides the picture.
 */
public class PlayerGL2SurfaceView extends SurfaceView {
    private int mVideoWidth;
    private int mVideoHeight;

    public PlayerGL2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void gl2Init() {
        getHolder().setFixedSize(getWidth() > 0 ? getWidth() : 1, getHeight() > 0 ? getHeight() : 1);
    }

    public void gl2DeInit() {
        getHolder().setSizeFromLayout();
    }

    public void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void setShow(boolean show) {
        setAlpha(show ? 1.0f : 0.0f);
    }
}
