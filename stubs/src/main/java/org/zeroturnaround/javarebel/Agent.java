package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Stand-in for the host agent, whose argument names the plug-in class. Each class is noted as it
 * is first defined and run through the processor registered for it; then the plug-in starts.
 */
public class Agent {
  public static void premain(String pluginClass, Instrumentation instrumentation) throws Exception {
    ReloaderFactory.instrumentation = instrumentation;
    final ReloaderFactory reloader = ReloaderFactory.getInstance();
    final IntegrationFactory integrations = IntegrationFactory.getInstance();
    instrumentation.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (redefined != null || name == null) return null;
        String className = name.replace('/', '.');
        reloader.defined(loader, className);
        JavassistClassBytecodeProcessor processor = integrations.processors.get(className);
        try {
          return processor == null ? null : processor.process(loader, bytes);
        } catch (Throwable e) {
          // The JVM drops a transformer's exception without a word.
          e.printStackTrace();
          return null;
        }
      }
    });
    ((Plugin) Class.forName(pluginClass).newInstance()).preinit();
  }
}
