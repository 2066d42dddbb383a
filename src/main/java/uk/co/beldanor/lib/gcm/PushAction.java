/*
 * Lists the actions a push notification type can map to; PushNotificationType assigns one to each
 * of its constants.
 */
package uk.co.beldanor.lib.gcm;

public enum PushAction {
    SHOW_MESSAGE,
    SHOW_RECEIPT,
    SHOW_TRACK
}
