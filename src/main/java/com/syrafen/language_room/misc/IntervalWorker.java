/*
 * Runs a task again and again on one background thread, spaced by an interval that can change
 * while it runs. The loop in InnerRunnable asks LockingFireTracker whether the fire time has
 * passed, runs the task if so, then sleeps one interval. setInterval, performImmediate and
 * stopRepeating interrupt that sleep so the loop checks again at once.
 */
package com.syrafen.language_room.misc;

import android.util.Log;

public class IntervalWorker
{
    /**
     * Holds the interval and next fire time under one lock, since the caller's thread and the
     * worker thread both touch them; a fire time of 0 makes the first check due at once.
     */
    protected class LockingFireTracker
    {
        long interval;
        long nextFireTime;
        
        public LockingFireTracker(long initialInterval){
            interval = initialInterval;
            nextFireTime = 0;
            IntervalWorker.this.threadName = "Unnamed Task Worker Thread";
        }
        
        /**
         * Moves both values by the same amount, so a pending run follows the new interval:
         * interval 5000 due at T+5000, adjusted by -3000, becomes 2000 due at T+2000.
         */
        public synchronized void adjustInterval(long adjustment){
            interval += adjustment;
            nextFireTime += adjustment;
        }
        
        public synchronized long getInterval(){
            return interval;
        }
        
        public synchronized boolean moveIfReady(){
            if(System.currentTimeMillis() >= nextFireTime){
                nextFireTime = System.currentTimeMillis() + interval;
                return true;
            }else{
                return false;
            }
        }
    }
    
    protected class InnerRunnable implements Runnable
    {
        @Override
        public void run() {
            // A stopped worker's thread ends even when start() has set keepRunning again for its
            // successor: only the current taskThread keeps looping.
            while (keepRunning && Thread.currentThread() == taskThread) {
                if(noWait || tracker.moveIfReady()){
                    noWait = false;
                    Log.d(TAG, "("+Thread.currentThread().getName() + ") performing task.");
                    task.performTask();
                }
                try {
                    // An interrupt ends this sleep early, and one that lands while the task runs
                    // makes the next sleep return at once; either way the loop checks again.
                    Thread.sleep(tracker.getInterval());
                } catch (InterruptedException doesntMatter) {
                }
            }
        }
    }
    
    private static final String TAG = "com.syrafen.misc.IntervalWorker";
    
    protected volatile Thread taskThread;
    protected String threadName;
    protected volatile boolean keepRunning;
    protected volatile boolean noWait;
    protected IntervalWorkerTask task;
    protected LockingFireTracker tracker;
    
    public IntervalWorker(IntervalWorkerTask intervalTask, long initialInterval){
        task = intervalTask;
        tracker = new LockingFireTracker(initialInterval);
    }
    
    public void setInterval(long newInterval){
        // Passes the difference, so the pending fire time moves along with the interval.
        tracker.adjustInterval(newInterval - tracker.getInterval());
        Log.d(TAG, "("+threadName + ") task interval changed to " + tracker.getInterval());
        if(taskThread != null){
            taskThread.interrupt();
        }
    }

    public void stopRepeating(){
        if(keepRunning){
            keepRunning = false;
            taskThread.interrupt();
            taskThread = null;
        }
    }
    
    /**
     * Does nothing while running; after stopRepeating it builds a fresh thread, and the old one
     * leaves its loop because it is no longer taskThread.
     */
    public void start(){
        if(!keepRunning){
            keepRunning = true;
            taskThread = new Thread(new InnerRunnable());
            taskThread.setName(threadName);
            taskThread.start();
        }
    }

    public void setName(String name){
        threadName = name;
        if(taskThread != null){
            taskThread.setName(name);
        }
    }

    /**
     * Sets noWait so the next pass runs the task without waiting for the fire time, then wakes the
     * sleeping thread or starts one.
     */
    public void performImmediate(){
        noWait = true;
        if(taskThread != null){
            taskThread.interrupt();
        }else{
            start();
        }
    }
}
