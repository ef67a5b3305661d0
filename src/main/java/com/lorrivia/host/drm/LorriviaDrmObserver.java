/*
 * Lets one initialisation report its outcome: a verified app, a failure that the store reported
 * with its status and dialog, or a failure before the store answered.
 */
package com.lorrivia.host.drm;

/**
 * Receives the outcome of one DRM initialisation started by Lorrivia.startInitlization.
 */
interface LorriviaDrmObserver {

    void onVerifyAppSuccess();

    void onServiceFailure(SDKResponse.LorriviaDRMResponseStatus lorriviaDRMResponseStatus, String msg, ActionDialog responseDialog);

    void onInitFailuer(Lorrivia.LorriviaDRMInitStatus lorriviaDRMInitStatus, ActionDialog responseDialog);
}
