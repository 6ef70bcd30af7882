package org.zeroturnaround.javarebel;

/** Stand-in for the agent SDK's configuration: the check interval is the system property stub.checkInterval. */
public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  /** Milliseconds, default 0. */
  public long getCheckInterval() {
    return Long.getLong("stub.checkInterval", 0);
  }
}
