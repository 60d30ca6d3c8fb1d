/*
 * Runs a Runnable once on the main thread after a fixed delay, and records each scheduled action
 * in a static table so that cancelAll can stop all of them. The constructor posts at once. cancel
 * drops the post and its table entry, reschedule posts again with the same delay, and restart
 * clears any pending post before rescheduling.
 */
package com.obvobex.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;

class DelayedAction {

    private final Handler        handler ;
    private final Runnable       runnable ;
    private final long           delayMs ;
    /**
     * Shared by all instances and keyed by handler.hashCode(); every action creates its own
     * handler.
     */
    private static Hashtable<Integer, DelayedAction> actions ;

    /**
     * Iterates a copy because cancel removes entries from actions while the loop is still running.
     */
    static synchronized void cancelAll() {
        if( actions == null ) return ;

        ArrayList<DelayedAction> copy = new ArrayList<>(actions.values());
        for( DelayedAction delayedAction : copy ) {
            if (delayedAction == null)
                continue;

            delayedAction.cancel();
        }
    }

    DelayedAction( Runnable r, long delayMillis ) {

        MIBLog.logEnter("MIBDelayedAction");

        if( actions == null )
            actions = new Hashtable<Integer, DelayedAction>() ;

        // Using the main looper makes the runnable run on the UI thread, whatever thread built the
        // action.
        handler  = new Handler( Looper.getMainLooper() );
        // Leaves the table once run (a reschedule puts it back), so run actions do not pile up.
        runnable = () -> { actions.remove( handler.hashCode() ); r.run(); };
        delayMs  = delayMillis ;
        handler.postDelayed( runnable, delayMillis );
        actions.put( handler.hashCode(), this );

    }

    void cancel() {
        MIBLog.logEnter("MIBDelayedAction");

        if( handler != null && runnable != null) {
            handler.removeCallbacks( runnable );
            actions.remove( handler.hashCode() );

        } else {
            MIBLog.verbose("MIBDelayedAction", "_handler or _runnable null");
        }
    }

    void reschedule() {
        MIBLog.logEnter("MIBDelayedAction");

        // Posts without removing first, so calling this while a run is still pending queues a
        // second run; restart removes the pending run before it gets here.
        handler.postDelayed( runnable, delayMs );

        if( actions.contains( handler.hashCode() ) == false )
            actions.put( handler.hashCode(), this );
    }

    void restart() {
        MIBLog.logEnter("MIBDelayedAction");

        if( handler != null && runnable != null )
            handler.removeCallbacks( runnable );

        reschedule() ; // start again
    }
}
