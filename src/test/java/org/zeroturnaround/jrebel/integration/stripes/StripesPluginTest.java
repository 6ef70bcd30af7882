/*
 * Serves action beans through Stripes' mock servlet classes after compiling them at run time into
 * a temporary folder that a child URLClassLoader exposes. Beans are then deleted, added or
 * recompiled on disk without telling Stripes, so each expectation holds only if the rewritten
 * Stripes classes notice the change; one more test checks that the resolver processor leaves a
 * class without findClasses unmodified.
 */
package org.zeroturnaround.jrebel.integration.stripes;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import javax.tools.ToolProvider;

import net.sourceforge.stripes.action.ActionBean;
import net.sourceforge.stripes.controller.AnnotatedClassActionResolver;
import net.sourceforge.stripes.controller.DispatcherServlet;
import net.sourceforge.stripes.controller.StripesFilter;
import net.sourceforge.stripes.controller.UrlBindingFactory;
import net.sourceforge.stripes.exception.ActionBeanNotFoundException;
import net.sourceforge.stripes.mock.MockRoundtrip;
import net.sourceforge.stripes.mock.MockServletContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.jrebel.integration.stripes.cbp.AnnotatedClassActionResolverCBP;

/** Runs under the stand-in agent with this plug-in (see pom.xml). */
public class StripesPluginTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File beans;
  private URLClassLoader loader;

  @Before
  public void setUp() throws Exception {
    // javac -d root puts package beans classes in root/beans, where they are later deleted or
    // replaced.
    beans = new File(folder.getRoot(), "beans");
    // The root goes on the path as beans is the package folder; the parent lets beans link against
    // Stripes.
    loader = new URLClassLoader(new URL[] {folder.getRoot().toURI().toURL()}, getClass().getClassLoader());
    Thread.currentThread().setContextClassLoader(loader);
  }

  @Test
  public void resolverPicksUpAddedRemovedAndRecompiledBeans() throws Exception {
    compileBean(folder.getRoot(), "A", "/a", "A1");
    compileBean(folder.getRoot(), "B", "/b", "B");
    compileBean(folder.getRoot(), "D", "/d", "D");
    MockServletContext context = new MockServletContext("test");
    context.addFilter(StripesFilter.class, "StripesFilter", Collections.singletonMap("ActionResolver.Packages", "beans"));
    context.setServlet(DispatcherServlet.class, "StripesDispatcher", null);
    assertEquals("A1", answer(context, "/a"));
    assertEquals("B", answer(context, "/b"));

    // B is deleted, C is new and A now binds /a2 instead of /a, all without going through Stripes,
    // so the lookups below test the resolver's rescan.
    assertTrue(new File(beans, "B.class").delete());
    compileBean(folder.getRoot(), "C", "/c", "C");
    compileBean(folder.getRoot(), "A", "/a2", "A2");
    assertEquals("C", answer(context, "/c"));
    assertEquals("A2", answer(context, "/a2"));
    // /b lost its class and /a was replaced by A's new binding.
    assertNotFound(context, "/b");
    assertNotFound(context, "/a");
    assertEquals("D", answer(context, "/d"));
  }

  @Test
  public void urlBindingIsDroppedOnceTheCheckIntervalHasPassed() throws Exception {
    File recompiled = folder.newFolder("recompiled");
    // The rebound A is compiled elsewhere and copied in later, so beans/A.class changes only at a
    // known moment.
    compileBean(recompiled, "A", "/a2", "A");
    compileBean(folder.getRoot(), "A", "/a", "A");
    Class<? extends ActionBean> bean = loader.loadClass("beans.A").asSubclass(ActionBean.class);
    System.setProperty("stub.checkInterval", "1000");
    try {
      UrlBindingFactory factory = new UrlBindingFactory();
      assertEquals("/a", factory.getBindingPrototype(bean).getPath());
      // File times lag the clock by up to a tick.
      Thread.sleep(50);
      Files.copy(new File(recompiled, "beans/A.class").toPath(), new File(beans, "A.class").toPath(), StandardCopyOption.REPLACE_EXISTING);
      // Well inside the 1000 ms interval, so the factory must still give its cached /a despite the
      // newer file.
      assertEquals("/a", factory.getBindingPrototype(bean).getPath());
      // With the earlier 50 ms this passes the interval, so the next lookup must reread the
      // binding: /a2.
      Thread.sleep(1100);
      assertEquals("/a2", factory.getBindingPrototype(bean).getPath());
    } finally {
      // Cleared even on failure so the interval does not leak into later tests in this JVM.
      System.clearProperty("stub.checkInterval");
    }
  }

  public static class ResolverWithoutFindClasses extends AnnotatedClassActionResolver {
  }

  @Test
  public void resolverWithoutFindClassesIsLeftUnchanged() throws Exception {
    ClassPool cp = ClassPool.getDefault();
    CtClass ctClass = cp.get(ResolverWithoutFindClasses.class.getName());
    new AnnotatedClassActionResolverCBP().process(cp, loader, ctClass);
    // Passes only if process left a class that declares no findClasses without any change.
    assertFalse(ctClass.isModified());
  }

  /** Writes and compiles, under root, an action bean of the package beans, bound to url and answering text. */
  private void compileBean(File root, String name, String url, String text) throws Exception {
    File source = new File(root, name + ".java");
    Files.write(source.toPath(), ("package beans; import net.sourceforge.stripes.action.*;"
        + "@UrlBinding(\"" + url + "\") public class " + name + " implements ActionBean {"
        + "  private ActionBeanContext context;"
        + "  public void setContext(ActionBeanContext context) { this.context = context; }"
        + "  public ActionBeanContext getContext() { return context; }"
        + "  @DefaultHandler public Resolution answer() { return new StreamingResolution(\"text/plain\", \"" + text + "\"); }"
        + "}").getBytes("UTF-8"));
    String stripes = new File(ActionBean.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // 0 means the compile succeeded; null streams send javac's messages to the standard streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", stripes, "-d", root.getPath(), source.getPath()));
  }

  private static String answer(MockServletContext context, String url) throws Exception {
    MockRoundtrip trip = new MockRoundtrip(context, url);
    trip.execute();
    return trip.getOutputString();
  }

  private static void assertNotFound(MockServletContext context, String url) throws Exception {
    try {
      // fail throws AssertionError, which the catch does not take, so only
      // ActionBeanNotFoundException from answer lets this pass.
      fail(url + " answered " + answer(context, url));
    } catch (ActionBeanNotFoundException expected) {
    }
  }
}
