import org.python.util.PythonInterpreter;

/**
 * Does the host's part: starts the runtime through runutils.main, as the program does, then runs
 * example.py in it.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        runutils.main(args);
        new PythonInterpreter().execfile("example/example.py");
    }
}
