package org.zeroturnaround.javarebel;

/** Stand-in for the agent SDK's logger factory. */
public class LoggerFactory {
  private static final Logger LOGGER = new Logger("agent");

  public static Logger getInstance() {
    return LOGGER;
  }
}
