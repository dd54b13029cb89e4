/*
 * A bounded blocking queue that also carries a thread-safe end-of-data flag: a producer calls
 * markEnd after queuing its last element, consumers check isEnded to know no more will come, and
 * reset clears the flag so the queue can be reused.
 */
package com.ibm.rational.datacollection.etl.storage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataStorage<E> extends ArrayBlockingQueue<E> {
    
    private static final long serialVersionUID = 1L;
    
    private AtomicBoolean isCompleted = new AtomicBoolean(false);
    
    public DataStorage(int capacity) {
        super(capacity);
    }
    
    public boolean isEnded() {
        return isCompleted.get();
    }
    
    public void markEnd() {
        // compareAndSet makes repeated calls harmless; the flag only moves from false to true here
        // and back only through reset.
        isCompleted.compareAndSet(false, true);
    }
    
    public void reset() {
        isCompleted.compareAndSet(true, false);
    }
}
