/*
 * Lets an EGL10 setup run without native GL. That setup gets a display, initializes it, chooses a
 * config, creates a context and a pbuffer surface, makes them current, reads GL_MAX_TEXTURE_SIZE,
 * then destroys and terminates. Each EGL method returns a new empty handle or true and keeps no
 * state, so no handle is remembered or compared between calls. The texture-size query is the only
 * GLES20 call given a value here; other GLES20 calls fall through to Robolectric's own
 * ShadowGLES20.
 */
package com.melneza.litemall;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's GL under Robolectric, the app's host here, which shadows EGL14 and a few
 * GLES20 calls but not EGL10 nor glGetIntegerv. It answers exactly the calls TextureSizeUtils makes,
 * as a device with a 4096-pixel texture limit would. Registered for every run in robolectric.properties.
 */
public class DeviceGl {

    /**
     * The number glGetIntegerv writes for GL_MAX_TEXTURE_SIZE; it is package-private, so tests in
     * this package can compare their results against it.
     */
    static final int MAX_TEXTURE_SIZE = 4096;

    /**
     * isInAndroidSdk = false because EGLImpl is not part of the public SDK classes, so Robolectric
     * matches this shadow by class name alone.
     */
    @Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
    public static class ShadowEgl10 {

        @Implementation
        protected EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return new EGLDisplay() {
            };
        }

        @Implementation
        protected boolean eglInitialize(EGLDisplay display, int[] version) {
            // Reports EGL 1.4 through the caller's array, which needs at least two slots or this
            // throws ArrayIndexOutOfBoundsException.
            version[0] = 1;
            version[1] = 4;
            return true;
        }

        @Implementation
        protected boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
            // One matching config is reported whatever the attributes ask for. The array is filled
            // only when the caller gave room, so a count-only query with null configs also
            // succeeds.
            count[0] = 1;
            if (configs != null && size > 0) {
                configs[0] = new EGLConfig() {
                };
            }
            return true;
        }

        @Implementation
        protected EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
            return new EGLContext() {
                @Override
                public GL getGL() {
                    // The context hands out no GL object; GL queries only get an answer through
                    // the static GLES20 route shadowed below.
                    return null;
                }
            };
        }

        @Implementation
        protected EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
            return new EGLSurface() {
            };
        }

        @Implementation
        protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            return true;
        }

        @Implementation
        protected boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        @Implementation
        protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        @Implementation
        protected boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    }

    @Implements(GLES20.class)
    public static class ShadowGles20 extends ShadowGLES20 {

        @Implementation
        protected static void glGetIntegerv(int name, int[] values, int offset) {
            // Any other name leaves the array as it was, so the caller reads back whatever it held
            // before.
            if (name == GLES20.GL_MAX_TEXTURE_SIZE) {
                values[offset] = MAX_TEXTURE_SIZE;
            }
        }
    }
}
