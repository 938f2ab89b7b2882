/*
 * Reflection helpers: one reads the Implementation-Version attribute from the manifest of the jar
 * that holds a given class, the other scans the current thread's stack to find the name of the
 * method that called it.
 */
package jp.co.evnonix.lang;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.Manifest;

public class Classes {
    /**
     * クラスを含むjarのマニフェストからImplementation-Versionを取得する
     */
    public static String getImplVersion(Class<?> klass) throws IOException {
        ClassLoader classLoader = klass.getClassLoader();
        // Turns the binary class name into a resource path, e.g. jp.co.evnonix.lang.Classes
        // becomes jp/co/evnonix/lang/Classes.class.
        URL url = classLoader.getResource(klass.getName().replace(".", "/") +".class");
        // The cast holds only when that resource lies inside a jar; a class file in a plain
        // directory yields another connection type and a ClassCastException.
        JarURLConnection jar = (JarURLConnection) url.openConnection();
        Manifest manifest = jar.getManifest();
        return manifest.getMainAttributes().getValue("Implementation-Version");
    }
    
    public static String getCurrentMethodName() {
        boolean  specifiedHere = false;
        // Frames run from the innermost outward, so the frame right after this method's own frame
        // belongs to its caller; if that frame is never found, null is returned.
        for (StackTraceElement e: Thread.currentThread().getStackTrace()) {
            if (specifiedHere) {
                return e.getMethodName();
            } else if (e.getClassName().equals(Classes.class.getName()) && e.getMethodName().equals("getCurrentMethodName")) {
                specifiedHere = true;
            }
        }
        return null;
    }
}
