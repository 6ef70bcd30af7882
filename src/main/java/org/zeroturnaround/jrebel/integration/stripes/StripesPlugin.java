/*
 * Registers one bytecode processor for each of three Stripes controller classes, keyed by fully
 * qualified class name.
 */
package org.zeroturnaround.jrebel.integration.stripes;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.stripes.cbp.AnnotatedClassActionResolverCBP;
import org.zeroturnaround.jrebel.integration.stripes.cbp.StripesFilterCBP;
import org.zeroturnaround.jrebel.integration.stripes.cbp.UrlBindingFactoryCBP;

/**
 * Registers the processors that rewrite the Stripes classes as they load.
 */
public class StripesPlugin implements Plugin {

  public void preinit() {
    IntegrationFactory integration = IntegrationFactory.getInstance();
    // Names go in as strings, not class literals: a literal would make the JVM load the Stripes
    // class right here, before any processor was registered for it.
    integration.addIntegrationProcessor("net.sourceforge.stripes.controller.StripesFilter", new StripesFilterCBP());
    integration.addIntegrationProcessor("net.sourceforge.stripes.controller.AnnotatedClassActionResolver", new AnnotatedClassActionResolverCBP());
    integration.addIntegrationProcessor("net.sourceforge.stripes.controller.UrlBindingFactory", new UrlBindingFactoryCBP());
  }
}
