/*
 * Works as an auto-reset signal. setEvent raises the flag and wakes all waiters, and the first
 * waiter to see it raised lowers it again, so one set lets one waitEvent call through. Exceptions
 * from wait, including interruption, are ignored.
 */
package com.example.honzenproj;

public class Event {
    private boolean eventState = false;

    public synchronized void waitEvent() {
        while (eventState == false) {
            try {
                wait();
            }
            catch (Exception ex) {
            }
        }
        eventState = false;
    }

    public synchronized boolean waitEvent(long msec) {
        boolean result = false;
        if (eventState == false) {
            try {
                // Waits only once: a timeout, or a wakeup after another waiter has already taken
                // the flag, returns false.
                wait(msec);
            }
            catch (Exception ex) {
            }
            if (eventState == true) {
                eventState = false;
                result = true;
            }
        }
        else {
            eventState = false;
            result = true;
        }
        return result;
    }

    public synchronized void setEvent() {eventState = true; this.notifyAll(); }
    public synchronized void resetEvent() {eventState = false; }
}
