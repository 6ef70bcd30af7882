package org.zeroturnaround.jrebel.integration.stripes;

/**
 * Implemented by the StripesFilter, as StripesFilterCBP rewrites it.
 */
public interface StripesFilterWithCurrentRequest {
  /** The request that the filter was last handed on the current thread. */
  Object __jrGetCurrentRequest();
}
