/*
 * Watches a value by polling. start takes a first reading as the baseline; then a DelayedAction
 * reads fetchValue each period and compares it with the previous reading. The first difference
 * calls onChanged once and stops polling, while passing endTime calls onExpired instead. Started
 * observers sit in a static table keyed by hash code, so cancelAll can stop them all.
 */
package com.obvobex.sdk;

import java.util.Date;
import java.util.Hashtable;

/**
 * Polls fetchValue every period ms until the value differs from the first reading or durationMs
 * elapses.
 */
abstract class PollingObserver<T extends Comparable> {

    /**
     * Keyed by hashCode; only stop removes an entry.
     */
    static Hashtable<Integer, PollingObserver> observers = new Hashtable<>();

    static synchronized void cancelAll() {
        if( observers == null ) return ;

        // Copies the values first because stop removes entries while we loop.
        Object[] keys = observers.values().toArray();
        for( Object key : keys ) {
            PollingObserver currObserver = (PollingObserver)key ;
            currObserver.stop();
        }
    }

    abstract void onChanged(T value);
    abstract T fetchValue() ;
    abstract void onExpired();

    private T lastValue ;
    private DelayedAction delayedAction;
    private Date startTime, endTime ;
    private int period ;
    private int durationMs ;
    private boolean changed ;


    PollingObserver( int durationMs, int period) {
        MIBLog.logEnter("MIBObserver");
        this.period = period;
        this.durationMs = durationMs ;
    }

    boolean start() {
        MIBLog.logEnter("MIBObserver");
        // A second start is refused; after the action finishes, delayedAction stays set, so an
        // observer cannot be restarted.
        if( delayedAction != null ) {
            MIBLog.info("MIBObserver", "Already started");
            return false ;
        }

        schedule() ;

        return true ;
    }

    private void schedule() {

        observers.put( hashCode(), this );

        startTime = new Date() ;

        // Example: durationMs 5000 gives endTime five seconds after the start. Expiry is only
        // tested when a poll fires, so onExpired can come up to one period after endTime.
        endTime = MIBHelpers.addMillisecondsToDate(startTime, durationMs);

        // The baseline reading; only a later difference from it counts as a change.
        lastValue = fetchValue();

        // Created once; reschedule reuses the same action for every further poll.
        delayedAction = new DelayedAction(new Callback() {
            @Override
            public void run() {
                // Past endTime, onExpired runs once and polling stops without another read.
                if (new Date().compareTo(endTime) > 0) { // obs time expired
                    onExpired();
                    delayedAction.cancel();
                } else {
                    T value = fetchValue();
                    T valueBefore = lastValue;
                    lastValue= value;

                    // Two nulls, or equal values, mean no change, so one more poll is queued.
                    if( (valueBefore == null && value == null) || // -- still not set
                        (valueBefore != null && valueBefore.equals(value))) { // -- same value
                        // keep waiting
                        delayedAction.reschedule() ;

                    } else if( (valueBefore == null && value != null) || // .. value is set
                               (valueBefore != null && !valueBefore.equals( value ))) { // .. is changed
                        // The first change ends observation after a single onChanged call.
                        onChanged( value );
                        changed = true ;
                        delayedAction.cancel();
                    }
                }
            }
        }, period );
    }

    void stop(){
        MIBLog.logEnter("MIBObserver");
        // Before start, delayedAction is null: stop removes the entry and only logs an error.
        observers.remove( hashCode() );

        if( delayedAction != null )
            delayedAction.cancel() ;
        else
            MIBLog.error("MIBObserver", "_delayedAction is null, cannot cancel it.");
    }




}
