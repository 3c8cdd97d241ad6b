/*
 * Boots a workbench as an Equinox application and runs every JUnit 5 test class of this bundle on
 * the UI thread once the workbench has started, so tests can use widgets and workbench services
 * directly. start blocks in createAndRunWorkbench until the workbench closes. postStartup queues
 * the run, stores the failure count in a shared array and schedules the close. start then turns
 * that count into the exit code. runTests finds classes by scanning bundle entries and drives the
 * JUnit Platform launcher, with the Jupiter engine registered explicitly.
 */
package gama.ui.export.tests;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs every *Test class of this bundle with JUnit 5 inside the running OSGi framework, in the
 * UI thread of a workbench once it is up.
 * Prints "N passed, N failed, N skipped" and returns exit code 1 on failure (or no tests).
 */
public class TestRunner implements IApplication {

    @Override
    public Object start(IApplicationContext context) throws Exception {
        // Tells the launcher the application is up before the workbench starts blocking.
        context.applicationRunning();
        Display display = PlatformUI.createDisplay();
        // Starts at 1 so the exit code still reports failure when the tests never run or the run
        // throws; an array lets the lambda write it.
        int[] failures = {1};
        try {
            PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                // A fixed perspective and no save and restore make each run start from the same
                // layout instead of a restored session.
                @Override public String getInitialWindowPerspectiveId() { return "org.eclipse.ui.resourcePerspective"; }
                @Override public void initialize(IWorkbenchConfigurer c) { c.setSaveAndRestore(false); }
                @Override public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer c) {
                    return new WorkbenchWindowAdvisor(c) {
                        @Override public void preWindowOpen() { c.setTitle("gama.ui.export tests"); }
                    };
                }
                @Override public void postStartup() {
                    // asyncExec runs the tests from the event loop after startup completes, not
                    // inside postStartup itself.
                    display.asyncExec(() -> {
                        try { failures[0] = runTests(); }
                        catch (Throwable t) { t.printStackTrace(); }
                        // close a little later: e4 still delivers async startup events to the UI thread
                        finally { display.timerExec(1000, () -> PlatformUI.getWorkbench().close()); }
                    });
                }
            });
        } finally {
            // The display is disposed once createAndRunWorkbench returns, even when it throws.
            display.dispose();
        }
        // Zero failures gives EXIT_OK; anything else, including the initial 1, gives exit code 1.
        return failures[0] == 0 ? EXIT_OK : Integer.valueOf(1);
    }

    /** @return number of failures (no tests found counts as a failure) */
    static int runTests() throws Exception {
        Bundle bundle = FrameworkUtil.getBundle(TestRunner.class);
        List<DiscoverySelector> selectors = new ArrayList<>();
        // The search recurses through all folders; findEntries can return null when nothing
        // matches, which the loop condition handles.
        Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();           // /probe/tests/FooTest.class
            // A path such as "/gama/ui/export/tests/PlayerTest.class" loses its leading slash and
            // its 6-character ".class" suffix, then slashes become dots:
            // "gama.ui.export.tests.PlayerTest".
            String className = path.substring(1, path.length() - ".class".length()).replace('/', '.');
            // Classes with "$" in their names are nested classes; only top-level classes are
            // selected.
            if (!className.contains("$")) selectors.add(DiscoverySelectors.selectClass(bundle.loadClass(className)));
        }
        // No ServiceLoader inside OSGi: register the Jupiter engine by hand.
        LauncherConfig config = LauncherConfig.builder()
                .enableTestEngineAutoRegistration(false)
                .enableLauncherSessionListenerAutoRegistration(false)
                .enableLauncherDiscoveryListenerAutoRegistration(false)
                .enablePostDiscoveryFilterAutoRegistration(false)
                .enableTestExecutionListenerAutoRegistration(false)
                .addTestEngines(new JupiterTestEngine())
                .build();
        Launcher launcher = LauncherFactory.create(config);
        SummaryGeneratingListener summaryListener = new SummaryGeneratingListener();
        // Prints every test's status and any container that did not succeed, with the throwable
        // appended when there is one.
        TestExecutionListener printer = new TestExecutionListener() {
            @Override public void executionSkipped(TestIdentifier id, String reason) {
                System.out.println("SKIPPED " + id.getLegacyReportingName() + " (" + reason + ")");
            }
            @Override public void executionFinished(TestIdentifier id, TestExecutionResult result) {
                // Containers print only when they do not succeed, which shows class-level failures
                // that a test line alone would not.
                if (id.isTest() || result.getStatus() != TestExecutionResult.Status.SUCCESSFUL)
                    System.out.println(result.getStatus() + " " + id.getDisplayName()
                            + result.getThrowable().map(t -> " -> " + t).orElse(""));
            }
        };
        launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), summaryListener, printer);
        TestExecutionSummary s = summaryListener.getSummary();
        // Prints each failure with at most 25 stack frames.
        s.printFailuresTo(new PrintWriter(System.out, true), 25);
        // Container failures count as failures, and aborted tests count with the skipped ones.
        long failed = s.getTestsFailedCount() + s.getContainersFailedCount();
        long skipped = s.getTestsSkippedCount() + s.getTestsAbortedCount();
        System.out.println(s.getTestsSucceededCount() + " passed, " + failed + " failed, " + skipped + " skipped");
        System.out.flush();
        // Finding no tests adds 1, so a run that found nothing returns 1 even with zero failures.
        return (int) failed + (s.getTestsFoundCount() == 0 ? 1 : 0);
    }

    @Override
    public void stop() { }
}
