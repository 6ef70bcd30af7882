package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

/** Stand-in for the agent SDK's weak reference helpers. */
public class WeakUtil {
  /** A listener that passes events on to the target while holding it weakly. */
  public static ClassEventListener weakCEL(ClassEventListener target) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(target);
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener listener = ref.get();
        if (listener != null) listener.onClassEvent(eventType, klass);
      }

      public int priority() {
        return PRIORITY_DEFAULT;
      }
    };
  }
}
