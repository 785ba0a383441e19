/*
 * Non-reentrant lock on the object monitor: lock waits until the flag clears, then sets it; unlock
 * clears it and wakes every waiter.
 */
package com.example.honzenproj;

public class Mutex {
    private boolean syncLock = false;

    public synchronized void lock() {
      while (syncLock) {
        try {
          wait();
        } catch (Exception e) 
        {
        	
        }
      }
      syncLock = true;
    }

    public synchronized void unlock() {
      syncLock = false;
      notifyAll();
    }
 

}
