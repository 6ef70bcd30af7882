package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Stand-in for the agent SDK's registry of the processors that the agent runs on classes as they load. */
public class IntegrationFactory {
  private static final IntegrationFactory INSTANCE = new IntegrationFactory();

  final Map<String, JavassistClassBytecodeProcessor> processors = new ConcurrentHashMap<String, JavassistClassBytecodeProcessor>();

  public static IntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor) {
    processors.put(className, processor);
  }
}
