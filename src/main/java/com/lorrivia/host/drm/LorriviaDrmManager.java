/*
 * Runs DRM requests one at a time through a lazily created singleton. Requests wait in a queue,
 * and only the head is started while isBusy is set. When the head's observer reports an outcome,
 * that outcome is sent to every request queued at that moment. Each of those requests is destroyed
 * and removed, then isBusy is cleared and the queue is triggered again. Requests that arrive
 * during one run therefore share its result instead of starting their own.
 */
package com.lorrivia.host.drm;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class LorriviaDrmManager {

    public static final String TAG = LorriviaDrmManager.class.getSimpleName();

    /**
     * A concurrent queue lets registerLorriviaRequest add entries without holding the lock while
     * the send loops iterate.
     */
    private Queue<Lorrivia> requestQueue = new ConcurrentLinkedQueue<Lorrivia>();
    /**
     * True from the head's start until its outcome has been sent to every queued request, and
     * checked inside synchronized triggerProcedure.
     */
    private boolean isBusy = false;
    private static LorriviaDrmManager pInstance = null;

    private LorriviaDrmManager() {
        pInstance = this;
    }

    /**
     * Synchronized so concurrent first calls cannot create two managers.
     */
    public static synchronized LorriviaDrmManager getInstance() {

        if (pInstance == null) {
            pInstance = new LorriviaDrmManager();
        }
        return pInstance;
    }

    public void registerLorriviaRequest(Lorrivia lorrivia) {
        // Rejects a request equal to one already queued; this check is the only place duplicates
        // are filtered out.
        if (!requestQueue.contains(lorrivia)) {
            Logger.debug(TAG + ": registerLorriviaRequest: lorrivia: " + lorrivia + ": added successfully.");
            requestQueue.add(lorrivia);
            Logger.debug(TAG + ": registerLorriviaRequest: Queue Size = " + requestQueue.size());
            triggerProcedure();
        } else {
            Logger.error(TAG + ": registerLorriviaRequest: lorrivia: " + lorrivia + ": will not added: already registered.");
        }
    }

    /**
     * If a run is active, a new request just waits in the queue and later receives that run's
     * outcome.
     */
    private synchronized void triggerProcedure() {
        Logger.debug(TAG + ": triggerProcedure()");
        if (requestQueue.size() > 0 && !isBusy) {
            isBusy = true;
            // element() peeks without removing, so the head stays queued and the send loops reach
            // it too.
            Lorrivia lorrivia = requestQueue.element();
            startProcess(lorrivia);
        }
    }

    private void startProcess(Lorrivia lorrivia) {
        lorrivia.startInitlization(new LorriviaDrmObserver() {
            @Override
            public void onVerifyAppSuccess() {
                // isBusy is cleared only after the queue has been emptied, so the retrigger finds
                // an empty queue unless requests arrived meanwhile.
                informOnVerifyAppSuccess();
                isBusy = false;
                triggerProcedure();
            }

            @Override
            public void onServiceFailure(SDKResponse.LorriviaDRMResponseStatus lorriviaDRMResponseStatus, String msg, ActionDialog responseDialog) {
                infromOnServiceFailure(lorriviaDRMResponseStatus, responseDialog);
                isBusy = false;
                triggerProcedure();
            }

            @Override
            public void onInitFailuer(Lorrivia.LorriviaDRMInitStatus lorriviaDRMInitStatus, ActionDialog responseDialog) {
                informOnInitFailure(lorriviaDRMInitStatus, responseDialog);
                isBusy = false;
                triggerProcedure();
            }
        });
    }

    private void informOnVerifyAppSuccess() {
        Logger.debug(TAG + ": informOnVerifyAppSuccess()");
        // The iterator does not fail on concurrent additions, so requests added while this loop
        // runs may also be reached and removed.
        Iterator<Lorrivia> itr = requestQueue.iterator();
        while (itr.hasNext()) {
            Lorrivia lorrivia = itr.next();
            lorrivia.onVerifyAppSuccess();
            lorrivia.destroy();
            itr.remove();
        }
    }

    private void infromOnServiceFailure(SDKResponse.LorriviaDRMResponseStatus lorriviaDRMResponseStatus, ActionDialog responseDialog) {
        Logger.debug(TAG + ": infromOnServiceFailure()");
        Iterator<Lorrivia> itr = requestQueue.iterator();
        while (itr.hasNext()) {
            Lorrivia lorrivia = itr.next();
            lorrivia.onServiceFailure(lorriviaDRMResponseStatus, responseDialog);
            // Only the service-failure path calls sendExit before destroy.
            lorrivia.sendExit();
            lorrivia.destroy();
            itr.remove();
        }
    }

    private void informOnInitFailure(Lorrivia.LorriviaDRMInitStatus lorriviaDRMInitStatus, ActionDialog responseDialog) {
        Logger.debug(TAG + ": informOnInitFailer()");
        Iterator<Lorrivia> itr = requestQueue.iterator();
        while (itr.hasNext()) {
            Lorrivia lorrivia = itr.next();
            lorrivia.onInitFailure(lorriviaDRMInitStatus, responseDialog);
            lorrivia.destroy();
            itr.remove();
        }
    }
}
