package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

/** Stand-in for the agent SDK's javassist processor: the agent hands it a class's bytes and loader. */
public abstract class JavassistClassBytecodeProcessor {
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, byte[] bytecode) throws Exception {
    ClassPool cp = new ClassPool(true);
    if (cl != null) cp.insertClassPath(new LoaderClassPath(cl));
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }
}
