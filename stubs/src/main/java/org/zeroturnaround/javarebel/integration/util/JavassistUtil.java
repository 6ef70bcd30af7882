package org.zeroturnaround.javarebel.integration.util;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

/** Stand-in for the agent SDK's javassist helpers. */
public class JavassistUtil {
  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String name) {
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (method.getName().equals(name)) return true;
    }
    return false;
  }
}
