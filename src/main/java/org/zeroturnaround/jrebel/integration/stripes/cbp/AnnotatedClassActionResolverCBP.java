/*
 * Rewrites the Stripes annotated-class action resolver with Javassist so that it tracks its own
 * action beans and hears class reload events. After init, the injected code records the starting
 * bean set and registers the resolver as a class event listener. onClassEvent queues reloaded
 * beans that are already mapped. On the first getActionBeanType call of each request on a thread,
 * the injected code rescans with findClasses. It then removes vanished beans, reload-checks the
 * remaining ones, re-registers the queued ones and adds new ones.
 */
package org.zeroturnaround.jrebel.integration.stripes.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.stripes.StripesFilterWithCurrentRequest;

/**
 * Makes the Stripes annotated class action resolver pick up added, removed and reloaded
 * action beans once per request.
 */
public class AnnotatedClassActionResolverCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes that don't declare findClasses are left untouched, because the injected rescan calls
    // it.
    if(!JavassistUtil.hasDeclaredMethod(cp, ctClass, "findClasses")) return;
    
    // These imports let the injected source use short names such as Set, HashSet, Iterator,
    // ReloaderFactory and WeakUtil.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // Only beans in this set can be removed by a rescan, so mapped beans that were never recorded
    // here survive even when findClasses stops returning them.
    ctClass.addField(CtField.make("private Set __jrOwnActionBeans;", ctClass));
    // This set is synchronized because listener callbacks can arrive on other threads, and
    // getActionBeanType locks it while draining and clearing.
    ctClass.addField(CtField.make("private Set __jrBeansPendingReload = Collections.synchronizedSet(new HashSet());", ctClass));
    // The last request is kept per thread, so a rescan runs once per request per thread.
    ctClass.addField(CtField.make("private ThreadLocal __jrLastReloadRequest = new ThreadLocal();", ctClass));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));    
    // EVENT_RELOADED resolves through the interface added above, and only classes with existing
    // event mappings are queued.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" + 
      "  if (eventType == EVENT_RELOADED && eventMappings.containsKey(klass)) {" +
      "    __jrBeansPendingReload.add(klass);" +
      "  }" + 
      "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public int priority() {" + 
        "  return PRIORITY_DEFAULT;" + 
        "}", ctClass));
    
    // The code is appended after init so that eventMappings is already filled when it is copied.
    ctClass.getDeclaredMethod("init").insertAfter(
      "{" + 
      "  __jrOwnActionBeans = new HashSet(eventMappings.keySet());" +
      "  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));" + 
      "}");
    
    // The injected code calls removeActionBean, so a no-op is added when it is missing. In that
    // case removed or reloaded beans keep their old mappings.
    try { 
      ctClass.getDeclaredMethod("removeActionBean"); 
    } catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make("protected void removeActionBean(Class clazz) {}", ctClass));
    }
    
    // Removal runs before checkAndReload, which may queue classes through onClassEvent, and the
    // queue is drained in the same pass. For example, with own beans {A,B} and discovered {B,C}, A
    // is removed, B is checked, C is added and the own set becomes {B,C}.
    ctClass.getDeclaredMethod("getActionBeanType").insertBefore(
      "{" + 
      "  Object currentRequest = ((" + StripesFilterWithCurrentRequest.class.getName() + ") configuration.getServletContext()" + 
      "      .getAttribute(\"net.sourceforge.stripes.controller.StripesFilter\")).__jrGetCurrentRequest();" +
      "  if (__jrLastReloadRequest.get() != currentRequest) {" + 
      "    __jrLastReloadRequest.set(currentRequest);" +
      "    Logger logger = LoggerFactory.getInstance().productPrefix(\"Stripes\");" +
      "    Set currentBeans = new HashSet(eventMappings.keySet());" +
      "    logger.trace(\"Finding ActionBean classes...\");" +
      "    Set discoveredClasses = findClasses();" +
      "    Set addedBeans = new HashSet(discoveredClasses);" +
      "    addedBeans.removeAll(currentBeans);" + 
      "    Set removedBeans = new HashSet(__jrOwnActionBeans);" +
      "    removedBeans.removeAll(discoveredClasses);" +
      "    for (Iterator it = removedBeans.iterator(); it.hasNext(); ) {" + 
      "      Class removedBean = (Class) it.next();" +
      "      logger.infoEcho(\"Removing action bean \" + removedBean.getName());" +
      "      removeActionBean(removedBean);" +
      "    }" + 
      "    currentBeans.removeAll(removedBeans);"+
      "    for (Iterator it = currentBeans.iterator(); it.hasNext(); ) {" + 
      "      ReloaderFactory.getInstance().checkAndReload((Class) it.next());" + 
      "    }" + 
      "    synchronized (__jrBeansPendingReload) {" + 
      "      for (Iterator it = __jrBeansPendingReload.iterator(); it.hasNext(); ) {" + 
      "        Class bean = (Class) it.next();" +
      "        logger.infoEcho(\"Reloading action bean \" + bean.getName());" +
      "        removeActionBean(bean);" +
      "        addActionBean(bean);" + 
      "      }" + 
      "      __jrBeansPendingReload.clear();" + 
      "    }" + 
      "    for (Iterator it = addedBeans.iterator(); it.hasNext(); ) {" + 
      "      Class addedBean = (Class) it.next();" +
      "      logger.infoEcho(\"Adding action bean \" + addedBean.getName());" +
      "      addActionBean(addedBean);" + 
      "    }" + 
      "    __jrOwnActionBeans.removeAll(removedBeans);" + 
      "    __jrOwnActionBeans.addAll(addedBeans);" + 
      "  }" + 
      "}");
  }
}
