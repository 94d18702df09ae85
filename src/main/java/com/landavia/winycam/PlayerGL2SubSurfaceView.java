package com.landavia.winycam;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The surface of the second (rear) video.
 */
public class PlayerGL2SubSurfaceView extends PlayerGL2SurfaceView {
    public PlayerGL2SubSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
