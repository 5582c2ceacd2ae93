/*
 * Shows two ways threads deadlock when they take the same two locks in opposite orders. Thread-one
 * and Thread-two share one Deadlock instance: func1 takes lock1 then lock2, while func2 takes
 * lock2 and then calls func1, which needs lock1. Thread-three and Thread-four do the same with the
 * monitors of obj1 and obj2. The sleeps give each thread time to take its first lock, so each pair
 * is likely to hang for good.
 */
package deadlock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Deadlock
{
    private final Lock lock1=new ReentrantLock();
    private final Lock lock2=new ReentrantLock();
    /**
     * These are the monitors Thread-three and Thread-four lock in opposite order.
     */
    final static Object obj1="objectOne";
    final static Object obj2="objectTwo";
    public static void main(String[] args)
    {
        Deadlock dl=new Deadlock();
        Thread t1=new Thread("Thread-one")
        {
            public void run()
            {
                System.out.println(Thread.currentThread().getName()+" run started");
                    dl.func1();
            }
        };
        Thread t2=new Thread("Thread-two")
        {
            public void run()
            {
                System.out.println(Thread.currentThread().getName()+" run started");
                dl.func2();
            }
        };
          // With timing as planned, t1 holds lock1 and t2 holds lock2 after their one-second naps,
          // so each waits for the other's lock.
          t1.start();
          t2.start();
          Thread t3=new Thread("Thread-three")
          {
              public void run()
              {
                  System.out.println(Thread.currentThread().getName()+" run started");
                  synchronized(obj1)
                  {
                      System.out.println(Thread.currentThread().getName()+ " locked obj1");
                      // This sleep gives Thread-four time to take obj2 first; an interrupt is
                      // ignored and the thread goes on to wait for obj2.
                      try{ Thread.sleep(2_000); }catch(InterruptedException e){}
                      synchronized(obj2)
                      {
                          System.out.println(Thread.currentThread().getName()+ " locked obj2");
                      }
                  }
              }
          };
          Thread t4=new Thread("Thread-four")
          {
              public void run()
              {
                  System.out.println(Thread.currentThread().getName()+" run started");
                  synchronized(obj2)
                  {
                      System.out.println(Thread.currentThread().getName()+ " locked obj2");
                      try{ Thread.sleep(2_000); }catch(InterruptedException e){}
                      synchronized(obj1)
                      {
                          System.out.println(Thread.currentThread().getName()+ " locked obj1");
                      }
                  }
              }
          };
            // main ends here, but the threads are not daemons, so a deadlocked pair keeps the JVM
            // running.
            t3.start();
            t4.start();
    }
    public void func1()
    {
        System.out.println(Thread.currentThread().getName()+ " func1 started");
        // lock() comes before the try, so the finally block only unlocks a lock that was actually
        // taken.
        lock1.lock();//locks the lock1
        try
        {
            System.out.println(Thread.currentThread().getName()+" func1 got lock1 before 1 second nap");
            Thread.sleep(1_000);
            // lock() does not respond to interrupts, so the catch below cannot free a thread stuck
            // here.
            lock2.lock();//locks lock2
            try
            {
                System.out.println(Thread.currentThread().getName()+" func1: got both locks");
            }
            finally
            {
                lock2.unlock();
            }
        }
        catch(InterruptedException e)
        {
            // The finally block still releases lock1 after this return.
            return;
        }
        finally
        {
            lock1.unlock();
        }
    }
    public void func2()
    {
        System.out.println(Thread.currentThread().getName()+ " func2 started");
        lock2.lock();//locks lock2
        try
        {
            System.out.println(Thread.currentThread().getName()+ " func2 got lock2 before 1 second nap");
            Thread.sleep(1_000);
            System.out.println(Thread.currentThread().getName()+ " func2 about to call func1");
            // Because ReentrantLock is reentrant, func1 can take lock2 again here: the hold count
            // goes to 2, and func1's unlock brings it back to 1.
            func1();//now we are calling func1() from func2()
        }
        catch(InterruptedException e)
        {
            return;
        }
        finally
        {
            lock2.unlock();
        }
    }
}
