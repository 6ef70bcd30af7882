package org.zeroturnaround.javarebel;

/** Stand-in for the agent SDK's plug-in: the agent creates it and calls preinit. */
public interface Plugin {
  void preinit();
}
