/*
 * Callback that IntervalWorker runs on its worker thread each time the interval comes due.
 */
package com.syrafen.language_room.misc;

public interface IntervalWorkerTask
{
    public void performTask();
}
