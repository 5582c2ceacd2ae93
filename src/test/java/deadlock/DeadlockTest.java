/*
 * Checks the Deadlock program two ways: as a separate JVM whose merged output is read line by
 * line, and by calling func1 and func2 in-process while System.out goes to a buffer. The before
 * and after hooks swap System.out only for the in-process tests; the subprocess test reads the
 * child's own stream.
 */
package deadlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeadlockTest
{
    private final PrintStream realOut=System.out;
    private final ByteArrayOutputStream out=new ByteArrayOutputStream();

    @Before
    public void captureOut()
    {
        // Autoflush makes each println reach the buffer at once, so the counts below see it.
        System.setOut(new PrintStream(out,true));
    }

    @After
    public void restoreOut()
    {
        System.setOut(realOut);
    }

    @Test(timeout=30_000)
    public void programDeadlocksBothPairsAndKeepsRunning() throws Exception
    {
        // Reuses this JVM's java binary and classpath; merging stderr lets stack traces show up in
        // the failure message.
        Process p=new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
                "-cp",System.getProperty("java.class.path"),"deadlock.Deadlock").redirectErrorStream(true).start();
        // StringBuffer is synchronized, because the reader thread appends while the test thread
        // searches.
        StringBuffer printed=new StringBuffer();
        Thread reader=new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream()))
                .lines().forEach(line -> printed.append(line).append('\n')));
        // Daemon, so a read blocked on the killed process cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        try
        {
            String[] expected={"Thread-one func1 got lock1","Thread-two func2 about to call func1",
                    "Thread-three locked obj1","Thread-four locked obj2"};
            for(String line:expected)
            {
                // Polls every 50 ms; the 30-second test timeout ends the wait if a line never
                // appears.
                while(printed.indexOf(line)<0)
                    Thread.sleep(50);
            }
            // The longest nap is 2 seconds; a pair that did not deadlock would have printed by now.
            Thread.sleep(3_000);
            assertTrue(printed.toString(),p.isAlive());
            for(String line:new String[]{"got both locks","Thread-three locked obj2","Thread-four locked obj1"})
                assertFalse(printed.toString(),printed.indexOf(line)>=0);
        }
        finally
        {
            p.destroyForcibly();
        }
    }

    @Test(timeout=10_000)
    public void callerFunc1AndFunc2CompleteAndFreeBothLocks() throws Exception
    {
        Deadlock dl=new Deadlock();
        Thread caller=new Thread(() -> { dl.func1(); dl.func2(); });
        caller.start();
        caller.join();
        // The limit -1 keeps trailing empty pieces, so pieces minus one counts matches: two
        // matches give three pieces, even at the end.
        assertEquals(2,out.toString().split("got both locks",-1).length-1);
        dl.func2();// takes lock2, then lock1 from this thread: times out if the caller kept either
        assertEquals(3,out.toString().split("got both locks",-1).length-1);
    }

    @Test(timeout=10_000)
    public void interruptDuringFunc1NapReturnsAndFreesLock1() throws Exception
    {
        Deadlock dl=new Deadlock();
        Thread t=new Thread(dl::func1);
        t.start();
        // TIMED_WAITING means the thread is in its nap, so the interrupt lands there.
        while(t.getState()!=Thread.State.TIMED_WAITING)
            Thread.sleep(10);
        t.interrupt();
        t.join();
        assertFalse(out.toString().contains("got both locks"));
        dl.func1();
        assertTrue(out.toString().contains("got both locks"));
    }
}
