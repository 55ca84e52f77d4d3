// Stand-in for the device's EGL entry point (with com/google/android/gles_jni/EGLContextImpl). Robolectric loads javax classes outside its sandbox, so the
// platform's EGL (com.google.android.gles_jni.EGLImpl) would need its native library, which the host lacks.
// The image cropper asks EGL only for the largest texture size: this EGL has one display with no
// configurations, so the cropper keeps its default size.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay":
                        return new EGLDisplay() {
                        };
                    case "eglGetConfigs":
                        ((int[]) args[3])[0] = 0;
                        return true;
                    case "eglInitialize":
                    case "eglTerminate":
                        return true;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
