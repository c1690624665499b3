/*
 * Queries the largest texture side the device's OpenGL ES 2 driver allows. getMaxTextureSize
 * builds a throwaway EGL setup: it initialises the default display, picks an RGBA8888
 * ES2-renderable config, and creates an ES2 context and a 100x100 pbuffer. It makes them current,
 * reads GL_MAX_TEXTURE_SIZE, then destroys the surface and context and terminates the display.
 * BitmapLoadUtils uses the result to bound decoded bitmap sides.
 */
package com.melneza.litemall.ui.custom.crop;

import android.opengl.GLES20;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class TextureSizeUtils {

    public static int getMaxTextureSize() {
        //attribute
        final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        final int EGL_OPENGL_ES2_BIT = 0x0004;
        //value of attribute
        final int EGL_CONTEXT_CLIENT_VERSION_VALUE = 2;

        int[] version = new int[2];
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, version);

        int[] configAttributes = {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

        int[] numConfig = new int[1];
        // The first call passes no array and only counts matching configs; the second fills an
        // array of that size.
        egl.eglChooseConfig(display, configAttributes, null, 0, numConfig);
        int configSize = numConfig[0];
        EGLConfig[] configs = new EGLConfig[configSize];
        egl.eglChooseConfig(display, configAttributes, configs, configSize, numConfig);
        // Takes the first match. Depth and stencil were requested as zero because nothing is
        // drawn.
        EGLConfig config = configs[0];
        int[] contextAttributes = {
                EGL_CONTEXT_CLIENT_VERSION, EGL_CONTEXT_CLIENT_VERSION_VALUE,
                EGL10.EGL_NONE
        };

        EGLContext eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttributes);

        int[] surfaceAttributes = {
                EGL10.EGL_WIDTH, 100,
                EGL10.EGL_HEIGHT, 100,
                EGL10.EGL_NONE
        };

        // A small offscreen surface is enough, since glGetIntegerv needs a current context and
        // eglMakeCurrent needs a surface to bind it to.
        EGLSurface eglSurface = egl.eglCreatePbufferSurface(display, config, surfaceAttributes);
        egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);

        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        // Teardown runs after the value has been copied into maxSize, so the returned number stays
        // valid once the context is gone.
        egl.eglDestroySurface(display, eglSurface);
        egl.eglDestroyContext(display, eglContext);
        egl.eglTerminate(display);
        return maxSize[0];
    }
}
