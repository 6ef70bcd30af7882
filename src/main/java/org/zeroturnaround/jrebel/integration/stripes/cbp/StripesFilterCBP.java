/*
 * Makes the Stripes filter implement StripesFilterWithCurrentRequest: it gains a per-instance
 * ThreadLocal, the interface method returns that ThreadLocal's value, and doFilter stores its
 * first argument there on entry, before any of its own code runs.
 */
package org.zeroturnaround.jrebel.integration.stripes.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.stripes.StripesFilterWithCurrentRequest;

/**
 * Lets the StripesFilter tell the request it serves on the current thread, for the resolver.
 */
public class StripesFilterCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(StripesFilterWithCurrentRequest.class.getName()));
    ctClass.addField(CtField.make("private ThreadLocal __jrCurrentRequest = new ThreadLocal();", ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public Object __jrGetCurrentRequest() {" +
      "  return __jrCurrentRequest.get();" +
      "}", ctClass));
    // $1 is doFilter's first parameter; if the class declares no doFilter, getDeclaredMethod
    // throws NotFoundException and process fails.
    ctClass.getDeclaredMethod("doFilter").insertBefore("__jrCurrentRequest.set($1);");
  }
}
