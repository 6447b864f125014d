# Runs a callable through each of runutils' ways, printing what it got and where it ran.
import sys
import java
from javax.swing import SwingUtilities
import runutils

def show(name, *args, **kwargs):
    print name, 'got', args, kwargs, 'on the event thread:', SwingUtilities.isEventDispatchThread()
    return name + ' done'

print 'sys.argv:', sys.argv
returned = runutils.ProcRunnable(show, 'run', 1, b=2).run()
print 'run() returned', returned
thread = java.lang.Thread(runutils.ProcRunnable(show, 'thread', 3, c=4))
thread.start()
thread.join()
returned = runutils.invokeAndWait(show, 'invokeAndWait', 5, d=6)
print 'invokeAndWait returned', returned

# Queued from the event thread, so that its return is printed before show runs.
def queue():
    returned = runutils.invokeLater(show, 'invokeLater', 7, e=8)
    print 'invokeLater returned', returned
runutils.invokeAndWait(queue)
