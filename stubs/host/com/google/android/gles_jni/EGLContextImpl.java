// Stand-in for the device's EGL context, part of the EGL stand-in (javax/microedition/khronos/egl/EGLContext):
// the platform's makes a GL whose native library the host lacks as soon as EGL10 names its EGL_NO_CONTEXT.
// This host has no GL.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        throw new UnsupportedOperationException("no GL on this host");
    }
}
