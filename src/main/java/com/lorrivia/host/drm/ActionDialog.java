/*
 * Holds the dialog that a store response describes and reads it from the response's JSON.
 * buildResponseDialog turns the text into an ActionDialog, and buildActionButton builds each of
 * the two buttons. Any part that is missing, or that is not an object where one is needed, comes
 * back as null rather than as an error. UiHelper reads the positive button's action to choose what
 * the dialog's button opens.
 */
package com.lorrivia.host.drm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog as the SDK or the store describes it: title, message and two action buttons.
 */
class ActionDialog {

    private final String title;
    private final String message;
    private final ActionButton posActionButton;
    /**
     * Kept here, but no getter reads it; only the positive button is used.
     */
    private final ActionButton negActionButton;

    public ActionDialog(String title, String message, ActionButton posActionButton, ActionButton negActionButton) {
        this.title = title;
        this.message = message;
        this.posActionButton = posActionButton;
        this.negActionButton = negActionButton;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ActionButton getPosActionButton() {
        return posActionButton;
    }

    /**
     * Builds the dialog of a store response, {"Title", "Message", "PosActionButton": {"Label",
     * "Action"}, "NegActionButton"}; null when the response has none or it can't be read.
     */
    public static ActionDialog buildResponseDialog(String json) {
        // A response that carries no dialog gives null instead of a parse error, so callers check
        // for null either way.
        if (json == null) {
            return null;
        }
        try {
            JSONObject dialog = new JSONObject(json);
            // optString with a null fallback leaves absent keys null.
            // {"Title":"T","PosActionButton":{"Label":"OK"}} gives title "T", message null, a
            // button labelled OK with a null action, and a null negative button.
            return new ActionDialog(dialog.optString("Title", null), dialog.optString("Message", null),
                    buildActionButton(dialog.optJSONObject("PosActionButton")), buildActionButton(dialog.optJSONObject("NegActionButton")));
        } catch (JSONException e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * optJSONObject gives null when the key is missing or is not an object, so a button given as a
     * plain string becomes no button.
     */
    private static ActionButton buildActionButton(JSONObject button) {
        return button == null ? null : new ActionButton(button.optString("Label", null), button.optString("Action", null));
    }

    public static class ActionButton {

        private final String label;
        private final String action;

        public ActionButton(String label, String action) {
            this.label = label;
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }
}
