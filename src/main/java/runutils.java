/*
 * Defines a Jython module that packages a Python callable with its positional and keyword
 * arguments into a java.lang.Runnable and hands it to SwingUtilities, either queued (invokeLater)
 * or blocking until done (invokeAndWait). The module body runs through getMain, which builds each
 * code object on first use. Each code object carries an index that the runtime passes back to
 * call_function, which then runs the matching static body. The Python class ProcRunnable is backed
 * by the Java ProcRunnable proxy, so Java's run() goes back into the Python run method, which
 * calls the stored callable. main and moduleDictInit are the two entry points; both end up running
 * mainFunc.
 */
import org.python.core.ClassDictInit;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunction;
import org.python.core.PyFunctionTable;
import org.python.core.PyInstance;
import org.python.core.PyObject;
import org.python.core.PyProxy;
import org.python.core.PyRunnable;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.core.imp;

public class runutils {
    /**
     * Flat name/value pairs of runtime properties for main, so the length must stay even; the one
     * pair maps the builtin module name "exceptions" to a Java class.
     */
    static String[] mainProperties = {"python.modules.builtin", "exceptions:org.python.core.exceptions"};

    /**
     * Same pairs as mainProperties plus python.options.showJavaExceptions set to true; only
     * __initProxy__ uses this array, so proxy-created instances get the extra option.
     */
    static String[] proxyProperties = {"python.modules.builtin", "exceptions:org.python.core.exceptions",
        "python.options.showJavaExceptions", "true"};

    /**
     * Alternating entries: a package name, then either null or a comma-separated list of class
     * names in that package. Both main and __initProxy__ pass this array, so adding a package
     * means adding both entries to keep the pairs aligned.
     */
    static String[] packages = {
        "javax.swing.tree", null,
        "prefuse.visual.sort", null,
        "java.awt.color", null,
        "javax.swing.filechooser", null,
        "prefuse.data.expression.parser", null,
        "prefuse.data.search", "PrefixSearchTupleSet,SearchTupleSet,Trie,RegexSearchTupleSet,KeywordSearchTupleSet,LuceneSearcher",
        "javax.swing.undo", null,
        "java.io", "FilePermissionCollection,OutputStreamWriter,IOException,WriteAbortedException,PipedWriter,RandomAccessFile,FileInputStream,OutputStream,FileSystem,PrintWriter,FilterReader,CharArrayWriter,SequenceInputStream,PrintStream,SerializablePermission,PipedOutputStream,FileDescriptor,InputStream,ExpiringCache,ByteArrayOutputStream,Writer,Bits,PipedInputStream,UTFDataFormatException,SyncFailedException,ObjectInputStream,DataOutput,PipedReader,StreamTokenizer,FileReader,ObjectInputValidation,CharArrayReader,PushbackReader,Reader,StringReader,OptionalDataException,InputStreamReader,DataInputStream,BufferedWriter,Flushable,ObjectStreamException,CharConversionException,FileWriter,Externalizable,PushbackInputStream,InvalidClassException,ObjectOutputStream,FilterOutputStream,UnsupportedEncodingException,EOFException,File,DataOutputStream,LineNumberInputStream,FilenameFilter,FileFilter,NotActiveException,FileNotFoundException,NotSerializableException,BufferedOutputStream,LineNumberReader,Serializable,UnixFileSystem,ByteArrayInputStream,StreamCorruptedException,FileOutputStream,ObjectInput,InterruptedIOException,InvalidObjectException,BufferedReader,FilterInputStream,ObjectStreamField,FilterWriter,StringBufferInputStream,ObjectOutput,ObjectStreamClass,ObjectStreamConstants,DataInput,Closeable,BufferedInputStream,StringWriter,FilePermission",
        "java.awt.peer", null,
        "prefuse.util.ui", null,
        "javax.swing.text", null,
        "java.awt.dnd", null,
        "java.awt.geom", null,
        "prefuse.util.display", null,
        "javax.swing.table", null,
        "java.awt.print", null,
        "org.json", "XML,HTTP,JSONTokener,Cookie,JSONString,CDL,CookieList,JSONObject,Test,JSONArray,JSONWriter,XMLTokener,JSONException,HTTPTokener,JSONStringer",
        "javax.swing.plaf", null,
        "javax.swing.colorchooser", null,
        "prefuse.visual.expression", null,
        "javax.swing.border", null,
        "prefuse.action.layout", "SpecifiedLayout,RandomLayout,AxisLayout,AxisLabelLayout,Layout,CircleLayout,GridLayout,CollapsedSubtreeLayout,StackedAreaChart,CollapsedStackLayout",
        "prefuse.action.filter", "GraphDistanceFilter,FisheyeTreeFilter,VisibilityFilter",
        "java.awt.datatransfer", null,
        "prefuse.activity", null,
        "java.awt.event", "MouseMotionListener,InvocationEvent,MouseMotionAdapter,InputMethodEvent,KeyEvent,KeyAdapter,HierarchyBoundsListener,AdjustmentEvent,FocusListener,TextEvent,FocusAdapter,FocusEvent,WindowAdapter,MouseAdapter,ActionListener,HierarchyBoundsAdapter,PaintEvent,ItemEvent,AWTEventListenerProxy,ComponentAdapter,ComponentListener,InputEvent,WindowListener,WindowFocusListener,ContainerAdapter,MouseEvent,ActionEvent,HierarchyListener,ItemListener,MouseListener,ComponentEvent,MouseWheelListener,ContainerEvent,AdjustmentListener,InputMethodListener,WindowStateListener,NativeLibLoader,ContainerListener,TextListener,KeyListener,MouseWheelEvent,AWTEventListener,HierarchyEvent,WindowEvent",
        "prefuse.render", "EdgeRenderer,AbstractShapeRenderer,LabelRenderer,AxisRenderer,DefaultRendererFactory,PolygonRenderer,ImageFactory,NullRenderer,ShapeRenderer,RendererFactory,Renderer",
        "java.awt", "Robot,HeadlessException,FileDialog,Graphics2D,BufferCapabilities,MutableBoolean,DefaultFocusTraversalPolicy,GridBagLayout,Scrollbar,Cursor,GridBagConstraints,TextField,MenuContainer,BorderLayout,GradientPaintContext,AWTPermission,ContainerOrderFocusTraversalPolicy,LayoutManager,PageAttributes,Choice,MouseInfo,Menu,AWTEventMulticaster,Shape,PrintJob,List,Image,ScrollPane,IllegalComponentStateException,GridLayout,Transparency,ComponentOrientation,Polygon,PaintContext,CompositeContext,ColorPaintContext,SentEvent,EventDispatchThread,Component,CheckboxMenuItem,AWTKeyStroke,Container,PeerFixer,LightweightDispatcher,MediaEntry,CheckboxGroup,AWTEvent,ImageCapabilities,FocusTraversalPolicy,EventQueueItem,Frame,Toolkit,CardLayout,TextArea,MenuBar,MediaTracker,ItemSelectable,PrintGraphics,EventQueue,Point,BasicStroke,DefaultKeyboardFocusManager,Panel,GridBagLayoutInfo,Conditional,Color,GraphicsConfigTemplate,AWTError,Graphics,GraphicsConfiguration,AttributeValue,PopupMenu,VKCollection,Canvas,PointerInfo,SequencedEvent,Composite,RenderingHints,FontMetrics,GraphicsDevice,KeyEventPostProcessor,AlphaComposite,MenuShortcut,GradientPaint,Queue,Stroke,Adjustable,TextComponent,Checkbox,TexturePaint,ScrollPaneAdjustable,Insets,Font,SystemColor,FlowLayout,FocusManager,Dimension,TexturePaintContext,Rectangle,Label,MenuItem,KeyboardFocusManager,KeyEventDispatcher,Window,Paint,Button,GraphicsCallback,DisplayMode,ImageMediaEntry,AWTException,Event,ActiveEvent,MenuComponent,FontFormatException,GraphicsEnvironment,JobAttributes,Dialog,LayoutManager2",
        "javax.net.ssl", null,
        "java.awt.image", null,
        "javax.swing", "JPasswordField,BoundedRangeModel,JWindow,LegacyGlueFocusTraversalPolicy,BorderFactory,Scrollable,ScrollPaneConstants,JInternalFrame,TransferHandler,GrayFilter,AbstractCellEditor,Popup,SwingContainerOrderFocusTraversalPolicy,TablePrintable,JPanel,DefaultCellEditor,LayoutFocusTraversalPolicy,ColorTracker,Action,DefaultListCellRenderer,JButton,CellRendererPane,JTree,SystemEventQueueUtilities,DebugGraphicsInfo,JDialog,JProgressBar,DesktopManager,JDesktopPane,Timer,DefaultFocusManager,TimerQueue,ListModel,SingleSelectionModel,SpinnerModel,SwingDefaultFocusTraversalPolicy,ProgressMonitor,UnsupportedLookAndFeelException,JTabbedPane,MenuSelectionManager,ProgressMonitorInputStream,JRadioButtonMenuItem,MultiUIDefaults,DefaultButtonModel,DefaultListModel,JTable,JSpinner,ViewportLayout,JComponent,JLayeredPane,LegacyLayoutFocusTraversalPolicy,JCheckBoxMenuItem,SwingUtilities,ComboBoxModel,JSeparator,MutableComboBoxModel,RootPaneContainer,WindowConstants,JMenu,Spring,UIDefaults,ComboBoxEditor,JApplet,FocusManager,ColorChooserDialog,UIManager,SortingFocusTraversalPolicy,InputMap,InternalFrameFocusTraversalPolicy,AbstractActionPropertyChangeListener,AbstractListModel,SizeSequence,DebugGraphics,ActionMap,JScrollBar,CompareTabOrderComparator,PopupFactory,JFileChooser,JTextPane,SpinnerNumberModel,LayoutComparator,OverlayLayout,KeyboardManager,SpinnerDateModel,LookAndFeel,JTextField,DebugGraphicsFilter,AbstractAction,DefaultSingleSelectionModel,SpinnerListModel,RepaintManager,JMenuItem,JMenuBar,JSlider,ScrollPaneLayout,JLabel,CellEditor,SpringLayout,Icon,DelegatingDefaultFocusManager,Box,DebugGraphicsObserver,JFormattedTextField,JScrollPane,DefaultListSelectionModel,DefaultDesktopManager,ArrayTable,JSplitPane,JCheckBox,AncestorNotifier,SizeRequirements,DefaultComboBoxModel,ComponentInputMap,SwingConstants,JComboBox,JRootPane,ListCellRenderer,JColorChooser,JOptionPane,ButtonGroup,JPopupMenu,JList,KeyStroke,JFrame,JToolBar,ToolTipManager,JTextArea,Renderer,AbstractSpinnerModel,JViewport,InputVerifier,JEditorPane,JToggleButton,JRadioButton,ImageIcon,ButtonModel,BoxLayout,DefaultBoundedRangeModel,JToolTip,ListSelectionModel,MenuElement,GraphicsWrapper,AbstractButton,Autoscroller",
        "prefuse.action.animate", "QualityControlAnimator,LocationAnimator,AxisLabelAnimator,ColorAnimator,SizeAnimator,FontAnimator,VisibilityAnimator,ArrayAnimator,PolarLocationAnimator",
        "org.python.core", null,
        "prefuse.data.io", null,
        "java.lang", null,
        "java.nio.channels", null,
        "java.util", null,
        "prefuse.action.layout.graph", "FruchtermanReingoldLayout,RadialTreeLayout,NodeLinkTreeLayout,SquarifiedTreeMapLayout,ForceDirectedLayout,BalloonTreeLayout,TreeLayout",
        "prefuse.action.assignment", null,
        "java.awt.im", null,
        "java.net", null,
        "javax.swing.event", "MenuDragMouseEvent,PopupMenuEvent,TableModelListener,EventListenerList,TableModelEvent,DocumentEvent,MenuEvent,MouseInputListener,ListDataListener,TreeWillExpandListener,TreeExpansionListener,ListSelectionEvent,MenuDragMouseListener,CellEditorListener,ChangeListener,MenuListener,MenuKeyListener,CaretListener,ChangeEvent,AncestorListener,HyperlinkListener,DocumentListener,TreeSelectionEvent,ListDataEvent,TableColumnModelListener,TreeModelListener,ListSelectionListener,TreeExpansionEvent,UndoableEditEvent,SwingPropertyChangeSupport,InternalFrameEvent,TreeModelEvent,TreeSelectionListener,TableColumnModelEvent,MouseInputAdapter,PopupMenuListener,InternalFrameListener,UndoableEditListener,MenuKeyEvent,CaretEvent,InternalFrameAdapter,HyperlinkEvent,AncestorEvent",
        "prefuse.controls", "SubtreeDragControl,AbstractZoomControl,DragControl,ToolTipControl,ControlAdapter,NeighborHighlightControl,ZoomingPanControl,HoverActionControl,ZoomControl,PanControl,AnchorUpdateControl,ZoomToFitControl,RotationControl,Control,WheelZoomControl,FocusControl",
        "java.awt.font", null,
        "prefuse.data.event", null};
    /**
     * Holds every Python-level function body as a static method; call_function maps the index
     * stored in each PyCode to the body to run.
     */
    static public class _PyInner extends PyFunctionTable implements PyRunnable {
        /**
         * Docstrings built in initConstants; classDoc becomes the ProcRunnable class doc, the
         * other two go to the helper functions.
         */
        private static PyObject classDoc;
        private static PyObject invokeLaterDoc;
        private static PyObject invokeAndWaitDoc;
        /**
         * Local slots follow initCode's varnames: 0 self, 1 func, 2 args (the *args tuple), 3
         * kwargs (the **kwargs dict). Saving them as attributes is what lets runFunc find them
         * later.
         */
        private static PyObject initFunc(PyFrame frame) {
            frame.getlocal(0).__setattr__("_func", frame.getlocal(1));
            frame.getlocal(0).__setattr__("_args", frame.getlocal(2));
            frame.getlocal(0).__setattr__("_kwargs", frame.getlocal(3));
            return Py.None;
        }

        /**
         * Calls _func with no extra leading arguments, spreading the stored tuple and dict, and
         * returns its result; for example ProcRunnable(f, 1, 2, x=3).run() calls f(1, 2, x=3).
         * Fails with an attribute error if __init__ never set _func.
         */
        private static PyObject runFunc(PyFrame frame) {
            return frame.getlocal(0).__getattr__("_func")._callextra(new PyObject[] {}, new String[] {}, frame.getlocal(0).__getattr__("_args"), frame.getlocal(0).__getattr__("_kwargs"));
        }

        /**
         * Class body for ProcRunnable: binds __init__ and run into the body's locals and returns
         * that locals mapping, which Py.makeClass uses as the class namespace.
         */
        private static PyObject procRunnableClass(PyFrame frame) {
            frame.setlocal("__init__", new PyFunction(frame.f_globals, new PyObject[] {}, initCode));
            frame.setlocal("run", new PyFunction(frame.f_globals, new PyObject[] {}, runCode));
            return frame.getf_locals();
        }

        /**
         * Slot 0 is func, 1 the *args tuple, 2 the **kwargs dict; they are passed through as
         * ProcRunnable(func, *args, **kwargs). SwingUtilities and ProcRunnable are looked up as
         * globals, so mainFunc must already have bound them. Returns None at once; any result of
         * func is lost.
         */
        private static PyObject invokeLaterFunc(PyFrame frame) {
            frame.getglobal("SwingUtilities").__getattr__("invokeLater").__call__(frame.getglobal("ProcRunnable")._callextra(new PyObject[] {frame.getlocal(0)}, new String[] {}, frame.getlocal(1), frame.getlocal(2)));
            return Py.None;
        }

        /**
         * Same wrapping as invokeLaterFunc, but SwingUtilities.invokeAndWait blocks the calling
         * thread until run has finished on the event dispatch thread; the callable's result is
         * still discarded.
         */
        private static PyObject invokeAndWaitFunc(PyFrame frame) {
            frame.getglobal("SwingUtilities").__getattr__("invokeAndWait").__call__(frame.getglobal("ProcRunnable")._callextra(new PyObject[] {frame.getlocal(0)}, new String[] {}, frame.getlocal(1), frame.getlocal(2)));
            return Py.None;
        }

        /**
         * Each code object is created in initConstants; the integer it is given there is the case
         * that call_function runs for it.
         */
        private static PyCode initCode;
        private static PyCode runCode;
        private static PyCode procRunnableCode;
        private static PyCode invokeLaterCode;
        private static PyCode invokeAndWaitCode;
        private static PyObject fileName;
        /**
         * One shared table instance; every code object points to it, so every call comes back to
         * call_function.
         */
        static private PyFunctionTable functionTable;
        private static PyCode mainCode;
        /**
         * The booleans after the name say whether the code takes *args and **kwargs: true for
         * __init__ and both helpers, false for run, the class body and the module body. The index
         * after functionTable runs 0 to 5 and must match the switch in call_function.
         */
        private static void initConstants() {
            classDoc = Py.newString("Wrap up a callable object and its arguments to run later.");
            invokeLaterDoc = Py.newString("Convenience method for SwingUtilities.invokeLater().");
            invokeAndWaitDoc = Py.newString("Convenience method for SwingUtilities.invokeAndWait().");
            fileName = Py.newString("/Users/devuser/development/tmp/birnlexvis/src/runutils.py");
            functionTable = new _PyInner();
            initCode = Py.newCode(4, new String[] {"self","func","args","kwargs"}, "/Users/devuser/development/tmp/birnlexvis/src/runutils.py", "__init__", true, true, functionTable, 0, null, null, 0, 17);
            runCode = Py.newCode(1, new String[] {"self"}, "/Users/devuser/development/tmp/birnlexvis/src/runutils.py", "run", false, false, functionTable, 1, null, null, 0, 17);
            procRunnableCode = Py.newCode(0, new String[] {}, "/Users/devuser/development/tmp/birnlexvis/src/runutils.py", "ProcRunnable", false, false, functionTable, 2, null, null, 0, 16);
            invokeLaterCode = Py.newCode(3, new String[] {"func","args","kwargs"}, "/Users/devuser/development/tmp/birnlexvis/src/runutils.py", "invokeLater", true, true, functionTable, 3, null, null, 0, 17);
            invokeAndWaitCode = Py.newCode(3, new String[] {"func","args","kwargs"}, "/Users/devuser/development/tmp/birnlexvis/src/runutils.py", "invokeAndWait", true, true, functionTable, 4, null, null, 0, 17);
            mainCode = Py.newCode(0, new String[] {}, "/Users/devuser/development/tmp/birnlexvis/src/runutils.py", "main", false, false, functionTable, 5, null, null, 0, 16);
        }

        public _PyInner() {
            super();
        }

        /**
         * mainCode doubles as the "already built" flag: the first call builds every constant, and
         * later calls return the same objects.
         */
        public PyCode getMain() {
            if (mainCode == null)
                initConstants();
            return mainCode;
            }

        /**
         * Index comes from the PyCode being run; an index outside 0 to 5 returns null instead of
         * raising.
         */
        public PyObject call_function(int index, PyFrame frame) {
            switch (index){
                case 0:
                    return initFunc(frame);
                case 1:
                    return runFunc(frame);
                case 2:
                    return procRunnableClass(frame);
                case 3:
                    return invokeLaterFunc(frame);
                case 4:
                    return invokeAndWaitFunc(frame);
                case 5:
                    return mainFunc(frame);
                default:
                    return null;
            }
        }

        /**
         * Module body. When run from moduleDictInit, globals and locals are the same dict, so each
         * setlocal here also makes the name a global for the helper bodies.
         */
        private static PyObject mainFunc(PyFrame frame) {
            // Points __file__ at the path in fileName, which initConstants must already have set;
            // getMain guarantees that.
            frame.setglobal("__file__", fileName);

            // Import Java stuff for running UI tasks from threads
            frame.setlocal("java", imp.importOne("java", frame));
            // importFrom returns one object per requested name, in order; index 0 is
            // SwingUtilities.
            frame.setlocal("SwingUtilities", imp.importFrom("javax.swing", new String[] {"SwingUtilities"}, frame)[0]);
            // The base list holds only java.lang.Runnable, so instances can be passed to
            // SwingUtilities; passing ProcRunnable.class links the Python class to the Java proxy
            // below.
            frame.setlocal("ProcRunnable", Py.makeClass("ProcRunnable",
            new PyObject[] {frame.getname("java").__getattr__("lang").__getattr__("Runnable")}, procRunnableCode, classDoc, ProcRunnable.class));

            // Both helpers get empty default lists, so callers must pass func explicitly; extra
            // arguments go into *args and **kwargs.
            frame.setlocal("invokeLater", new PyFunction(frame.f_globals, new PyObject[] {}, invokeLaterCode, invokeLaterDoc));
            frame.setlocal("invokeAndWait", new PyFunction(frame.f_globals, new PyObject[] {}, invokeAndWaitCode, invokeAndWaitDoc));

            return Py.None;
        }

    }
    /**
     * Java-side twin of the Python ProcRunnable: Java code sees a Runnable, while state and
     * behaviour live in the linked Python instance.
     */
    static public class ProcRunnable implements Runnable,PyProxy,ClassDictInit
    {
        /**
         * Linked Python instance, filled in through _setPyInstance; run depends on it being set.
         */
        private PyInstance __proxy;
        private PySystemState __sysstate;
        /**
         * Py.jgetattr resolves "run" on the linked Python instance, so this calls the Python run
         * method with no arguments and drops its result.
         */
        public void run(){
            Py.jgetattr(this,"run")._jcall(new Object[] {});
        }

        /**
         * Creating the object from Java runs __initProxy__ with no arguments, which creates or
         * links the Python side.
         */
        public ProcRunnable(){
            __initProxy__(new Object[] {});
        }

        public void _setPyInstance(PyInstance inst){
            this.__proxy=inst;
        }
        public PyInstance _getPyInstance(){
            return __proxy;
        }
        public void _setPySystemState(PySystemState state){
            this.__sysstate=state;
        }
        public PySystemState _getPySystemState(){
            return __sysstate;
        }
        /**
         * args is handed on as the Python constructor arguments; because proxyProperties is passed
         * rather than mainProperties, Java exceptions are shown for code started this way.
         */
        public void __initProxy__(Object[]args)
        {
            // The module name and class name given here must match the module "runutils" and the
            // class made in mainFunc, or the instance cannot be found.
            Py.initProxy(this,"runutils","ProcRunnable",args,runutils.packages,runutils.proxyProperties,"",new String[] {
                "random", "string", "traceback", "sre_compile", "atexit", "warnings", "popen2", "runutils", "getopt", "sre", 
                "sre_constants", "StringIO", "birnlexvis", "javaos", "socket", "repr", "copy_reg", "re", "linecache", "javapath", 
                "UserDict", "copy", "threading", "stat", "javashell", "sre_parse"
                });
        }
        /**
         * Stores an empty name array under __supernames__ in the class dict.
         */
        public static void classDictInit(PyObject dict){
            dict.__setitem__("__supernames__",Py.java2py(new String[0]));
            }
        }
    /**
     * __name__ is set before the module body runs, so the body sees itself as runutils. The same
     * dict serves as both globals and locals, so names bound in mainFunc become module attributes.
     */
    public static void moduleDictInit(PyObject dict) {
        dict.__setitem__("__name__", new PyString("runutils"));
        // getMain builds the constants on first use; the None returned by the module body is
        // ignored.
        Py.runCode(new _PyInner().getMain(), dict, dict);
    }

    /**
     * Runs the module as a program; the caller's arguments follow the module name.
     */
    public static void main(String[] args) throws java.lang.Exception {
        // One slot longer than args so the module name can go first, for example {"a", "b"}
        // becomes {"runutils", "a", "b"}.
        String[] newargs = new String[args.length + 1];
        newargs[0] = "runutils";
        System.arraycopy(args, 0, newargs, 1, args.length);
        // Uses mainProperties, so showJavaExceptions is not set here; _PyInner.class is handed
        // over for the runtime to create the function table and run getMain.
        Py.runMain(_PyInner.class, newargs, packages, mainProperties, "", new String[] {
            "random", "string", "traceback", "sre_compile", "atexit", "warnings", "popen2", "runutils", "getopt", "sre", 
            "sre_constants", "StringIO", "birnlexvis", "javaos", "socket", "repr", "copy_reg", "re", "linecache", "javapath", 
            "UserDict", "copy", "threading", "stat", "javashell", "sre_parse"
        });
    }
}
