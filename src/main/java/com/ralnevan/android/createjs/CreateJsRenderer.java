/*
 * Forwards GLSurfaceView's renderer callbacks to native code. Surface creation calls
 * createProgram, a size change passes the new width and height to setScreen, and each frame calls
 * drawFrame. All three run on the rendering thread that GLSurfaceView uses for its renderer, and
 * the GL10 and EGLConfig arguments are ignored.
 */
package com.ralnevan.android.createjs;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//==============================================================================
public final class CreateJsRenderer implements GLSurfaceView.Renderer {
    
    // Static Functions /////////////////////////////////////////////////////////
    
    public static native void setScreen(final int w, final int h);
    public static native void createProgram();
    public static native void drawFrame();

    // Public Functions /////////////////////////////////////////////////////////
    
    @Override
    public final void onDrawFrame(GL10 gl) {
        drawFrame();
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        setScreen(width, height);
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        createProgram();
    }
}
//==============================================================================
