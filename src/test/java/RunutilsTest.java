/*
 * Checks runutils from two sides: Python code run in fresh interpreters, and one direct call into
 * its Java entry point. The runtime is started once in the class setup, before any interpreter
 * exists. The run helper gives each snippet a prelude whose func records its arguments and whether
 * it ran on the Swing event thread. Each test then compares the repr of the snippet's result
 * against an expected string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.python.core.PyStringMap;
import org.python.util.PythonInterpreter;

/**
 * Starts the runtime through runutils.main, as the program does, then runs Python code in it that
 * imports runutils.
 */
public class RunutilsTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once before every test, and these two arguments must reappear in sys.argv after
        // 'runutils', as the first test expects.
        runutils.main(new String[] {"one", "two"});
    }

    /**
     * Runs code after a prelude that imports runutils and defines func, which records each call in
     * calls, and returns repr(result).
     */
    private static String run(String code) {
        // A new interpreter per call keeps each test's calls list and globals apart from the other
        // tests.
        PythonInterpreter python = new PythonInterpreter();
        python.exec("import sys, java, runutils\n"
            + "from javax.swing import SwingUtilities\n"
            + "calls = []\n"
            + "def func(a, *args, **kwargs):\n"
            + "    calls.append((a, args, kwargs, SwingUtilities.isEventDispatchThread()))\n"
            + "    return a * 10\n"
            + code);
        // Each code string must assign result, because that name is what gets read back and
        // compared.
        return python.get("result").__repr__().toString();
    }

    @Test
    public void startSetsArgvAndTheModuleNames() {
        assertEquals("(['runutils', 'one', 'two'], 1, 1, 1)", run(
            "result = sys.argv, hasattr(runutils, 'ProcRunnable'), hasattr(runutils, 'invokeLater'), "
            + "hasattr(runutils, 'invokeAndWait')\n"));
    }

    @Test
    public void procRunnableRunsFuncFromPythonAndFromAJavaThread() {
        // r.run() returns 10, from func's 1 * 10. Both recorded calls end in 0 because neither the
        // direct call nor the Java thread runs on the event thread; join makes the second entry
        // present before calls is read.
        assertEquals("(10, 1, [(1, (), {'b': 2}, 0), (1, (), {'b': 2}, 0)])", run(
            "r = runutils.ProcRunnable(func, 1, b=2)\n"
            + "returned = r.run()\n"
            + "thread = java.lang.Thread(r)\n"
            + "thread.start()\n"
            + "thread.join()\n"
            + "result = returned, isinstance(r, java.lang.Runnable), calls\n"));
    }

    @Test
    public void invokeLaterReturnsBeforeFuncRunsOnTheEventThread() {
        // Queued from the event thread, so func cannot run before invokeLater returns; the
        // invokeAndWait after it waits behind func in the queue.
        assertEquals("(None, [], [(2, (), {'c': 3}, 1)])", run(
            "def queue():\n"
            + "    global returned, before\n"
            + "    returned = runutils.invokeLater(func, 2, c=3)\n"
            + "    before = calls[:]\n"
            + "runutils.invokeAndWait(queue)\n"
            + "runutils.invokeAndWait(len, calls)\n"
            + "result = returned, before, calls\n"));
    }

    @Test
    public void invokeAndWaitRunsFuncOnTheEventThreadAndRaisesItsError() {
        // Calling invokeAndWait(func) with no arguments leaves func's required a unfilled, so the
        // TypeError raised on the event thread must reach the caller.
        assertEquals("(None, [(4, (), {'d': 5}, 1)], 'TypeError')", run(
            "returned = runutils.invokeAndWait(func, 4, d=5)\n"
            + "after = calls[:]\n"
            + "try:\n"
            + "    runutils.invokeAndWait(func)\n"
            + "    raised = None\n"
            + "except TypeError:\n"
            + "    raised = 'TypeError'\n"
            + "result = returned, after, raised\n"));
    }

    @Test
    public void docstringsReachTheClassAndFunctions() {
        assertEquals("('Wrap up a callable object and its arguments to run later.', "
            + "'Convenience method for SwingUtilities.invokeLater().', "
            + "'Convenience method for SwingUtilities.invokeAndWait().')", run(
            "result = runutils.ProcRunnable.__doc__, runutils.invokeLater.__doc__, runutils.invokeAndWait.__doc__\n"));
    }

    @Test
    public void moduleDictInitFillsTheDict() {
        PyStringMap dict = new PyStringMap();
        // Fills a bare PyStringMap directly, with no interpreter or import involved.
        runutils.moduleDictInit(dict);
        assertEquals("runutils", dict.__finditem__("__name__").toString());
        assertNotNull(dict.__finditem__("ProcRunnable"));
        assertNotNull(dict.__finditem__("invokeLater"));
        assertNotNull(dict.__finditem__("invokeAndWait"));
    }
}
