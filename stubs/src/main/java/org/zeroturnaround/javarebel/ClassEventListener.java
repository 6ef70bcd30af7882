package org.zeroturnaround.javarebel;

/** Stand-in for the agent SDK's class event listener. */
public interface ClassEventListener {
  int EVENT_RELOADED = 1;
  int PRIORITY_DEFAULT = 0;

  void onClassEvent(int eventType, Class<?> klass);

  int priority();
}
