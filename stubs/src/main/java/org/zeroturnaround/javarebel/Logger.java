package org.zeroturnaround.javarebel;

/** Stand-in for the agent SDK's logger: log and trace print only when the system property stub.log is true. */
public class Logger {
  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }

  public void infoEcho(String message) {
    System.out.println("[" + prefix + "] " + message);
  }

  public void log(String message) {
    if (Boolean.getBoolean("stub.log")) infoEcho(message);
  }

  public void trace(String message) {
    log(message);
  }
}
