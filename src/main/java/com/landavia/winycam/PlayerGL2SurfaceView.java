package com.landavia.winycam;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface the native player draws the main video on: an RGBA surface with the video's size,
 * whose picture can be shown or hidden.
 */
public class PlayerGL2SurfaceView extends SurfaceView {

    public PlayerGL2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void gl2Init() {
        getHolder().setFormat(PixelFormat.RGBA_8888);
    }

    public void gl2DeInit() {
        getHolder().setSizeFromLayout();
    }

    public void setSize(int width, int height) {
        if (width > 0 && height > 0) {
            getHolder().setFixedSize(width, height);
        }
    }

    public void setShow(boolean show) {
        setAlpha(show ? 1.0f : 0.0f);
    }
}
