package org.zeroturnaround.javarebel;

import java.io.DataInputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the agent's reloader: a class whose .class resource was modified after the class
 * was defined (or last redefined) is redefined from the new bytes, and the listeners are told.
 */
public class ReloaderFactory {
  private static final ReloaderFactory INSTANCE = new ReloaderFactory();

  static Instrumentation instrumentation;

  private final Map<ClassLoader, Map<String, Long>> definedAt = new WeakHashMap<ClassLoader, Map<String, Long>>();
  private final List<Object> listeners = new ArrayList<Object>();

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public synchronized void addClassReloadListener(WeakReference<?> listener) {
    listeners.add(listener);
  }

  synchronized void defined(ClassLoader loader, String className) {
    if (!definedAt.containsKey(loader)) definedAt.put(loader, new HashMap<String, Long>());
    definedAt.get(loader).put(className, System.currentTimeMillis());
  }

  public boolean checkAndReload(Class<?> klass) {
    ClassLoader loader = klass.getClassLoader();
    String resource = klass.getName().replace('.', '/') + ".class";
    URL url = loader == null ? ClassLoader.getSystemResource(resource) : loader.getResource(resource);
    if (url == null) return false;
    List<Object> targets;
    try {
      URLConnection connection = url.openConnection();
      synchronized (this) {
        Long since = definedAt.containsKey(loader) ? definedAt.get(loader).get(klass.getName()) : null;
        if (since == null || connection.getLastModified() <= since) return false;
        definedAt.get(loader).put(klass.getName(), System.currentTimeMillis());
        byte[] bytes = new byte[connection.getContentLength()];
        try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
          in.readFully(bytes);
        }
        // Instrumentation.redefineClasses cannot add or remove fields or methods, so a recompiled
        // class with a changed shape makes checkAndReload throw IllegalStateException here, unlike
        // the agent it imitates, which reloads such changes.
        instrumentation.redefineClasses(new ClassDefinition(klass, bytes));
        targets = new ArrayList<Object>(listeners);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Could not reload " + klass.getName(), e);
    }
    // Listeners are called outside the lock, as they may take locks of their own.
    for (Object target : targets) {
      if (target instanceof WeakReference) target = ((WeakReference<?>) target).get();
      if (target != null) ((ClassEventListener) target).onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
    }
    return true;
  }
}
