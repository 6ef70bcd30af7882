/*
 * Rewrites the bytecode of a URL binding factory class so that its cached bindings are dropped
 * after classes reload. The class gains bookkeeping fields and becomes a ClassEventListener, and
 * each new instance registers itself with the reloader. Reload events only record the class in a
 * set and raise a flag. The patched getBindingPrototype, at most once per check interval, asks the
 * reloader to check each cached class and then removes the bindings of the recorded classes, so
 * the two sides share _reloadedClasses and _needsReloading.
 */
package org.zeroturnaround.jrebel.integration.stripes.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class UrlBindingFactoryCBP extends JavassistClassBytecodeProcessor {

    /**
     * Holds Java source text, not a logger; it is spliced into injected code so each log call
     * fetches the Stripes-prefixed logger at run time.
     */
    private static final String LOG = LoggerFactory.class.getName() + ".getInstance().productPrefix(\"Stripes\")";

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the injected source use short names such as Set, WeakReference and
        // Iterator, so they must run before any snippet is compiled.
        cp.importPackage("java.util");
        cp.importPackage("java.lang.ref");
        cp.importPackage("org.zeroturnaround.javarebel");
        // Fields come first because the listener methods and the patched method refer to them and
        // are compiled against the class as it stands.
        addFieldLastReloadCheckTime(ctClass);
        addFieldNeedsReloading(ctClass);
        implementClassEventListener(ctClass, cp);
        registerMyselfAsReloadListener(ctClass);
        patchGetBindingPrototype(cp,ctClass);
    }

    private void addFieldNeedsReloading(CtClass ctClass) throws CannotCompileException {
        ctClass.addField(new CtField(CtClass.booleanType, "_needsReloading", ctClass));
        // The drain in getBindingPrototype locks on this same set, so adds from onClassEvent wait
        // while it is iterated and cleared.
        ctClass.addField(CtField.make("private Set _reloadedClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    }

    private void addFieldLastReloadCheckTime(CtClass ctClass) throws CannotCompileException {
        ctClass.addField(new CtField(CtClass.longType, "_lastReloadCheckTime", ctClass));
    }

    private void registerMyselfAsReloadListener(CtClass ctClass) throws CannotCompileException {
        CtConstructor[] constructors = ctClass.getDeclaredConstructors();
        for (int i = 0; i < constructors.length; i++) {
            CtConstructor constructor = constructors[i];
            // Runs at the end of every declared constructor, with $0 being the new instance; the
            // reloader receives only a weak reference to it.
            constructor.insertAfter(ReloaderFactory.class.getName()+".getInstance().addClassReloadListener(new WeakReference($0));");
        }
    }

    private void patchGetBindingPrototype(ClassPool cp, CtClass urlBindingFactory) throws NotFoundException, CannotCompileException {
        // Throws NotFoundException if getBindingPrototype(Class) is absent, which aborts process;
        // the injected code also needs classCache and removeBinding in the target class.
        CtMethod getBindingPrototype = urlBindingFactory.getDeclaredMethod("getBindingPrototype",
                new CtClass[] {cp.get("java.lang.Class")});
        // Every call first checks whether the gap since the previous call exceeds the check
        // interval; both branches reset the timestamp, and the initial zero makes the first call
        // check. Classes are checked before the flag is read, so a reload fired during this pass
        // drops the bindings of the reloaded classes at once.
        getBindingPrototype.insertBefore(
                " if (System.currentTimeMillis() - _lastReloadCheckTime > ConfigurationFactory.getInstance().getCheckInterval()) { "
                + " " + LOG + " .log(\"Looking for new versions of classes .. \"); " +
                "   for (Iterator it = classCache.keySet().iterator(); it.hasNext(); ) {" +
                "     Class klass = (Class) it.next();" + ReloaderFactory.class.getName()+".getInstance().checkAndReload(klass); " +
                "   }" +
                "   _lastReloadCheckTime = System.currentTimeMillis();"  +
                "   if (_needsReloading) { " + LOG + " .log(\"Removing urlMappings of reloaded classes\"); " +
                "     synchronized (_reloadedClasses) {" +
                "       for (Iterator it = _reloadedClasses.iterator(); it.hasNext(); ) removeBinding((Class) it.next());" +
                "       _reloadedClasses.clear();" +
                "       _needsReloading = false;" +
                "     }" +
                "   }" +
                " } else {" +
                "   _lastReloadCheckTime = System.currentTimeMillis();"  +
                " }");
    }

    private void implementClassEventListener(CtClass ctClass, ClassPool cp) throws CannotCompileException, NotFoundException {
        // Only notes the class; its binding is dropped on the next getBindingPrototype call, and the
        // message is logged once per batch of reloads.
        ctClass.addMethod(CtNewMethod.make(
                " public void onClassEvent(int eventType, Class klass) { " +
                "   if (eventType == ClassEventListener.EVENT_RELOADED) { " +
                "     _reloadedClasses.add(klass); " +
                "     if (!_needsReloading) { " +
                LOG +".log(\"Class reload event(s) received .. reloading urlMappings configuration on next access\"); " +
                "       _needsReloading = true; " +
                "     }" +
                "   } " +
                " } "
                , ctClass));
        // Adds the priority method required by ClassEventListener, always returning zero.
        ctClass.addMethod(CtNewMethod.make(
                " public int priority() { " +
                "   return 0; " +
                " } "
                , ctClass));
        // The interface is added after its methods exist, and process does this before
        // constructors start registering instances as listeners.
        ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    }
}
