/*
 * Holds a lazily created singleton with a Vector of SyncHelper tasks and one daemon thread that
 * loops over them. Each pass runs every task, logging a RuntimeException and moving on so one
 * failing task does not stop the rest, then waits up to a second on the manager's monitor. wakeUp
 * notifies that monitor, which is how add cuts the wait short. No task runs until start has
 * created the thread; later calls to start find the thread set and return.
 */
package unnamed;

import com.brinono.cgate.debug.DebugStrings;
import com.brinono.cgate.sys.SysEvent;

import java.util.Vector;

/**
 * Runs the network sync tasks on one thread: each task is given its turn every second, or at once
 * after wakeUp, and runs when it is due.
 */
public final class TaskManager
    implements Runnable
{

    private TaskManager()
    {
        tasks = new Vector<SyncHelper>();
    }

    public static synchronized TaskManager getInstance()
    {
        if(instance == null)
            instance = new TaskManager();
        return instance;
    }

    public static void start(ThreadGroup threadgroup)
    {
        TaskManager taskmanager = getInstance();
        synchronized(taskmanager)
        {
            if(taskmanager.thread != null)
                return;
            taskmanager.thread = new Thread(threadgroup, taskmanager, "TaskManager");
        }
        taskmanager.thread.setDaemon(true);
        taskmanager.thread.start();
    }

    public final void add(SyncHelper synchelper)
    {
        tasks.addElement(synchelper);
        wakeUp();
    }

    public final boolean contains(SyncHelper synchelper)
    {
        return tasks.contains(synchelper);
    }

    public final synchronized void wakeUp()
    {
        notifyAll();
    }

    public final void run()
    {
        while(true)
        {
            // Working on a copy lets add change the Vector while tasks are running.
            SyncHelper asynchelper[] = tasks.toArray(new SyncHelper[0]);
            for(int i = 0; i < asynchelper.length; i++)
                try
                {
                    asynchelper[i].run();
                }
                catch(RuntimeException runtimeexception)
                {
                    SysEvent.logException(runtimeexception);
                }

            synchronized(this)
            {
                try
                {
                    wait(1000L);
                }
                catch(InterruptedException interruptedexception)
                {
                    // An interrupt ends the loop and the thread with it; start will not create
                    // another, because the thread field stays set.
                    return;
                }
            }
        }
    }

    public final DebugStrings getDebugStrings()
    {
        DebugStrings debugstrings = new DebugStrings();
        debugstrings.add("Tasks: " + tasks.size());
        for(int i = 0; i < tasks.size(); i++)
            debugstrings.addAll(tasks.elementAt(i).getDebugStrings().indent(1));
        return debugstrings;
    }

    private static TaskManager instance;
    private Vector<SyncHelper> tasks;
    private Thread thread;
}
