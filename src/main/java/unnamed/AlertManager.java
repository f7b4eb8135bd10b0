/*
 * Holds, for each account, one current alert and a queue of waiting alerts, and decides which
 * alert goes to the screen. postAlert and postAlertWithOptions build or fetch an alert by type and
 * either show it at once, when the account is in the foreground, or leave it waiting. showAlert
 * picks the newest of the account's error, queued, chat and presence alerts, and displayAlert
 * turns the chosen alert into an AlertEvent screen. acknowledgeAlert and dismissAlert empty the
 * current slot and then ask showAlert for the next alert. All methods share the arrays shownFlags,
 * currentAlerts and alertQueues, which are indexed by account id; the last two are static.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

// Keeps the alerts of each account and shows them one at a time.
public final class AlertManager {

    /**
     * Per-account state is indexed by account id, 0 to communityCount - 1; -1 means no account
     * wherever it is checked. shownFlags marks an account whose alert is on screen.
     */
    private boolean[] shownFlags = new boolean[AccountManager.communityCount];
    private static AccountManager accountManager = AccountManager.getInstance();
    /**
     * The alert held for each account, or null. clearAlert keeps alerts of types 16 and 32 here
     * and drops every other type.
     */
    private static Alert[] currentAlerts = new Alert[AccountManager.communityCount];
    /**
     * One Vector of waiting alerts per account, created lazily by queueAlert. queueAlert appends
     * at the end and showAlert takes from the end, so the newest waiting alert comes out first.
     */
    private static Vector[] alertQueues = new Vector[AccountManager.communityCount];

    private static AlertManager instance;
    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static AlertManager getInstance() {
        if (instance == null) instance = new AlertManager();
        return instance;
    }
    private AlertManager() {}

    /**
     * Returns true only when it actually sets a flag that was clear. It returns false for -1 and
     * for an account already flagged, so a caller can tell a first display from a repeat.
     */
    public final boolean markShown(final int accountId) {
        if (accountId == -1) return false;
        if (!shownFlags[accountId]) {
            shownFlags[accountId] = true;
            return true;
        }
        return false;
    }

    /** Clear the "shown" flag and raise the top level alert for that account, if any */
    public final void dismissAlert(final int accountId) {
        if (accountId == -1) return;
        clearAlert(accountId, true);
    }

    /**
     * An alert of type 16 or 32 stays in the slot with its shown flag still set, so the following
     * showAlert displays it again. An empty slot, or an alert of any other type, has its slot and
     * flag cleared. When showTopLevel is true, showAlert then looks for the next alert to show.
     */
    public final void clearAlert(final int accountId, final boolean showTopLevel) {
        if (accountId == -1) return;
        if ((currentAlerts[accountId] == null) || ((currentAlerts[accountId].getType() != 32) && (currentAlerts[accountId].getType() != 16))) {
            shownFlags[accountId] = false;
            currentAlerts[accountId] = null;
        }

        if (showTopLevel)
            showAlert(accountId, 0);
    }

    /**
     * typeFlag 0 lets queued, chat and presence alerts compete by timestamp.
     */
    public final void refreshAlert(final int accountId) { showAlert(accountId, 0); }

    /**
     * Shows the most recent pending alert of the given account.
     */
    public final void showAlert(final int accountId, int typeFlag) {
        // Returns without picking anything when the account is flagged as shown but its slot is
        // empty.
        if (shownFlags[accountId] && (currentAlerts[accountId] == null))
            return;

        // While a dialog is active nothing is shown and the slot is left as it is.
        if (DialogState.isActive()) return;
        // An alert already in the slot wins over every other source and is displayed with its own
        // type as the display case.
        if (currentAlerts[accountId] != null && currentAlerts[accountId].isShowable()) {
            displayAlert(accountId, currentAlerts[accountId].getType());
            return;
        }

        // The default of 32 covers error alerts and queued alerts, which displayAlert shows with
        // the title, text and commands stored in the alert.
        int priority = 32;

        // An error code other than -1 fills the slot with a type 32 error alert. Because the slot
        // is then non-null, the choice among queued, chat and presence alerts below is skipped.
        int errorCode = AccountManager.getInstance().getAccount(accountId).getErrorCode();
        if (errorCode != -1) {
            SoftKeyBar commands = new SoftKeyBar(null, new Command(ResourceStrings.get(accountId, ResourceStrings.CLOSE_LABEL),
                                                         new ActionTarget(accountId, 98)));
            // For code 503 the close command carries ActionParams(accountId, 2) in place of
            // ActionTarget(accountId, 98).
            if (errorCode == 503)
                commands = new SoftKeyBar(null, new Command(ResourceStrings.get(accountId, ResourceStrings.CLOSE_LABEL),
                                                         new ActionParams(accountId, 2)));
            currentAlerts[accountId] = new Alert();
            currentAlerts[accountId].setTitle(ResourceStrings.get(accountId, ResourceStrings.ERROR_TITLE));
            String msg = AccountManager.getInstance().getAccount(accountId).getErrorText(errorCode);
            // Only codes above 99 are appended: 503 adds "\n(code: 503)" to the text, while 42
            // adds nothing.
            if (errorCode > 99) msg += "\n(code: " + errorCode + ")";
            currentAlerts[accountId].setText(msg);
            currentAlerts[accountId].setCommands(commands);
            currentAlerts[accountId].setType(32);
            currentAlerts[accountId].setTimestamp(System.currentTimeMillis());
        }

        if (currentAlerts[accountId] == null) {
            // Starting at Long.MIN_VALUE lets any candidate that exists beat having none. The
            // candidates are checked in the order queue, chat, presence, and a later one must be
            // strictly newer to win. For example, queued 1000, chat 1000 and presence 1200 select
            // presence (source 1).
            long timestamp = Long.MIN_VALUE;
            // Stays 32 when typeFlag is 1 or no candidate exists, so the queue branch below runs.
            int source = 32;
            if (typeFlag != 1) {
                Alert requestAlert = null;
                if (alertQueues[accountId] != null && alertQueues[accountId].size() > 0)
                    requestAlert = (Alert) alertQueues[accountId].lastElement();
                if (requestAlert != null && requestAlert.getTimestamp() > timestamp) {
                    source = 32;
                    timestamp = requestAlert.getTimestamp();
                }
                Alert chatAlert = (Alert) AccountManager.getAccount(accountId).getChatAlert();
                if (chatAlert != null && chatAlert.getTimestamp() > timestamp) {
                    source = 2;
                    timestamp = chatAlert.getTimestamp();
                }
                Alert presenceAlert = (Alert) AccountManager.getAccount(accountId).getPresenceAlert();
                if (presenceAlert != null && presenceAlert.getTimestamp() > timestamp) {
                    source = 1;
                }
            }
            switch (source) {
                case 1: {
                    Alert presenceAlert = (Alert) AccountManager.getAccount(accountId).getPresenceAlert();
                    // A presence alert of type 16 is not taken, so the slot stays null and nothing
                    // is displayed.
                    if (presenceAlert != null && presenceAlert.getType() != 16) {
                        currentAlerts[accountId] = presenceAlert;
                        priority = 1;
                    }
                    break;
                }
                case 2:
                    currentAlerts[accountId] = (Alert) AccountManager.getAccount(accountId).getChatAlert();
                    priority = 2;
                    break;
                case 32: {
                    // take the newest queued alert off the queue
                    Alert queued = null;
                    // Takes the newest queued alert and removes it from the queue. With an empty
                    // or missing queue the slot becomes null.
                    if (alertQueues[accountId] != null && alertQueues[accountId].size() > 0
                            && (queued = (Alert) alertQueues[accountId].lastElement()) != null) {
                        alertQueues[accountId].removeElementAt(alertQueues[accountId].size() - 1);
                    }
                    currentAlerts[accountId] = queued;
                    break;
                }
                default:
                    break;
            }
        }
        // Displays with priority 1 for presence, 2 for chat and 32 for error or queued alerts.
        if (currentAlerts[accountId] != null && currentAlerts[accountId].isShowable()) {
            displayAlert(accountId, priority);
        }
    }

    /**
     * Flags the account as shown, then builds the title, text, alignment and soft keys from the
     * current alert according to flag, and pushes an AlertEvent to MainCanvas. Flags 1, 2, 8, 16
     * and 32 read currentAlerts[accountId]; any other flag shows the placeholder title and text
     * with a single close command.
     */
    private void displayAlert(final int accountId, final int flag) {
        markShown(accountId);
        String title = "Empty Title";
        String message = "Empty Text";
        SoftKeyBar commands = new SoftKeyBar(null, new Command(ResourceStrings.get(accountId, ResourceStrings.CLOSE_LABEL),
                                                         new ActionTarget(accountId, 98)));
        // Every case uses alignment 2 except presence, which uses 1.
        int alertAlign = 2;
        ContactEntry contact = null;
        switch (flag) {
            case 1: {
                title = ResourceStrings.get(accountId, ResourceStrings.PRESENCE_ALERT_TITLE);
                String alertText = currentAlerts[accountId].getText();
                if (currentAlerts[accountId].getType() == 16) {
                    // replace error code with a userfriendly text
                    final int subEvent = Integer.parseInt(alertText);
                    message = ErrorText.get(subEvent, accountId);
                } else {
                    message = alertText;
                }
                alertAlign = 1;
                // The presence alert's title holds the originator, which is looked up among the
                // contacts. An unknown originator gets a placeholder ContactEntry, so the View
                // command still has a contact.
                String originator = currentAlerts[accountId].getTitle();
                contact = AccountManager.getAccount(accountId).findContact(originator);
                if (contact == null)
                    contact = new ContactEntry(originator, "", "domain", "group", "device", true, 1);
                commands.leftAction = new Command(ResourceStrings.get(accountId, ResourceStrings.IGNORE_LABEL), new ActionTarget(accountId, 98));
                commands.rightAction = new Command(ResourceStrings.get(accountId, ResourceStrings.VIEW_LABEL), new ActionTarget(accountId, 10, contact));
                break;
            }
            case 2: {
                title = ResourceStrings.get(accountId, ResourceStrings.CHAT_ALERT_TITLE);
                message = currentAlerts[accountId].getTitle() + ResourceStrings.get(accountId, ResourceStrings.CHAT_ALERT_TEXT);
                alertAlign = 2;
                // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so the first 16
                // characters keep the weekday, month, day and hours:minutes.
                String timeStamp = new Date(currentAlerts[accountId].getTimestamp()).toString().substring(0, 16);
                Hashtable params = new Hashtable();
                params.put("contact", currentAlerts[accountId].getTitle());
                params.put("timeStamp", timeStamp);
                commands.leftAction = new Command(ResourceStrings.get(accountId, ResourceStrings.IGNORE_LABEL), new ActionTarget(accountId, 98));
                commands.rightAction = new Command(ResourceStrings.get(accountId, ResourceStrings.VIEW_LABEL), new ActionParams(accountId, 15, params));
                break;
            }
            case 8:
            case 32:
                title = currentAlerts[accountId].getTitle();
                message = currentAlerts[accountId].getText();
                commands = currentAlerts[accountId].getCommands();
                alertAlign = 2;
                break;
            case 16:
                title = currentAlerts[accountId].getTitle();
                message = currentAlerts[accountId].getText();
                commands = currentAlerts[accountId].getCommands();
                alertAlign = 2;
                break;
            default:
                break;
        }
        // Only the presence case sets contact, so only presence alerts use the AlertEvent
        // constructor that takes a contact.
        if (null != contact) {
            MainCanvas.getInstance().showScreen(new AlertEvent(accountId, title, message, alertAlign, contact, commands));
            return;
        }
        MainCanvas.getInstance().showScreen(new AlertEvent(accountId, title, message, alertAlign, commands));
    }

    public final void postAlert(final int accountId, final int type, final Hashtable attributes) {
        postAlertWithOptions(accountId, type, true, attributes);
    }

    /**
     * When the account is already flagged as shown, a new type 32 alert is queued instead of
     * replacing the current one, and types other than 8, 16 and 32 are ignored. Types 8 and 16
     * always take the replace path. On that path a current type 32 alert is queued first, then the
     * new alert is built by type, stamped with the time and displayed at once if showImmediate is
     * set and the account is the foreground one.
     */
    public final void postAlertWithOptions(final int accountId, final int type, final boolean showImmediate, final Hashtable attributes) {
        final int foreground = AccountManager.getInstance().getCurrentAccount();
        SoftKeyBar defaultCommands = new SoftKeyBar(null, new Command(ResourceStrings.get(accountId, ResourceStrings.CLOSE_LABEL), new ActionTarget(accountId, 98)));
        String s_message = null;
        String s_title = null;
        SoftKeyBar leftAndRight = null;
        if (shownFlags[accountId] && type != 8 && type != 16) {
            if (type == 32) {
                if (attributes != null) {
                    s_message = (String) attributes.get("text");
                    s_title = (String) attributes.get("title");
                    leftAndRight = (SoftKeyBar) attributes.get("cmdLine");
                }
                Alert alert = new Alert();
                String title = (s_title != null ? s_title : "Error");
                String text = (s_message != null ? s_message : "ERROR");
                SoftKeyBar commands = (leftAndRight != null ? leftAndRight : defaultCommands);
                alert.setTitle(title);
                alert.setText(text);
                alert.setCommands(commands);
                alert.setType(32);
                alert.setTimestamp(System.currentTimeMillis());
                // Nothing is displayed here; showAlert reaches this alert later through the queue.
                queueAlert(accountId, alert);
            }
        } else {
            // keep the replaced alert for later
            if (null != currentAlerts[accountId] && currentAlerts[accountId].getType() == 32)
                queueAlert(accountId, currentAlerts[accountId]);
            currentAlerts[accountId] = null;

            // attributes may supply "text", "title" and "cmdLine". Missing ones fall back to
            // "Error", "ERROR" and a single close command.
            if (attributes != null) {
                s_message = (String) attributes.get("text");
                s_title = (String) attributes.get("title");
                leftAndRight = (SoftKeyBar) attributes.get("cmdLine");
            }

            switch (type) {
                case 1:
                    // Types 1 and 2 take the account's own presence or chat alert; if that is
                    // null, nothing is stamped or shown.
                    currentAlerts[accountId] = (Alert) AccountManager.getAccount(accountId).getPresenceAlert();
                    break;
                case 2:
                    currentAlerts[accountId] = (Alert) AccountManager.getAccount(accountId).getChatAlert();
                    break;
                case 8: {
                    final String title = (s_title != null ? s_title : "Error");
                    final String text = (s_message != null ? s_message : "ERROR");
                    final SoftKeyBar commands = (leftAndRight != null ? leftAndRight : defaultCommands);
                    currentAlerts[accountId] = new Alert();
                    currentAlerts[accountId].setTitle(title);
                    currentAlerts[accountId].setText(text);
                    currentAlerts[accountId].setCommands(commands);
                    // Uses the same defaults as type 32, but a type 8 alert is not queued when a
                    // later post replaces it.
                    currentAlerts[accountId].setType(8);
                    break;
                }
                case 16: {
                    String title = (s_title != null ? s_title : "Error");
                    String text = (s_message != null ? s_message : "ERROR");
                    // Each supplied command keeps its label and wraps its original action in
                    // ActionTarget(accountId, 98, action). A missing left or right command stays
                    // null in the new bar.
                    if (leftAndRight != null) {
                        // both commands of the alert close it first
                        Command left = null;
                        Command right = null;
                        if (leftAndRight.leftAction != null) {
                            left = new Command(leftAndRight.leftAction.getLabel(), new ActionTarget(accountId, 98, leftAndRight.leftAction.getAction()));
                        }
                        if (leftAndRight.rightAction != null) {
                            right = new Command(leftAndRight.rightAction.getLabel(), new ActionTarget(accountId, 98, leftAndRight.rightAction.getAction()));
                        }
                        leftAndRight = new SoftKeyBar(left, right);
                    }
                    SoftKeyBar commands = (leftAndRight != null ? leftAndRight : defaultCommands);
                    currentAlerts[accountId] = new Alert();
                    currentAlerts[accountId].setTitle(title);
                    currentAlerts[accountId].setText(text);
                    currentAlerts[accountId].setCommands(commands);
                    currentAlerts[accountId].setType(16);
                    break;
                }
                case 32: {
                    String title = (s_title != null ? s_title : "Error");
                    String text = (s_message != null ? s_message : "ERROR");
                    SoftKeyBar commands = (leftAndRight != null ? leftAndRight : defaultCommands);
                    currentAlerts[accountId] = new Alert();
                    currentAlerts[accountId].setTitle(title);
                    currentAlerts[accountId].setText(text);
                    currentAlerts[accountId].setCommands(commands);
                    currentAlerts[accountId].setType(32);
                    break;
                }
                default:
                    break;
            }
            if (currentAlerts[accountId] != null) {
                currentAlerts[accountId].setTimestamp(System.currentTimeMillis());
                // in this case we immediately prompt the user for a response.
                if (showImmediate && (foreground == accountId)) {
                    // The post type is passed as the display case, so types 1, 2, 8, 16 and 32
                    // land in the matching branches of displayAlert.
                    displayAlert(accountId, type);
                    return;
                }
            }
        }
    }

    /**
     * Inserting at index size() appends to the end, which is the end that showAlert reads first.
     */
    private static void queueAlert(final int accountId, final Alert alert) {
        if (null == alertQueues[accountId]) alertQueues[accountId] = new Vector();
        alertQueues[accountId].insertElementAt(alert, alertQueues[accountId].size());
    }

    /**
     * Closes the alert screen first, then drops a type 32 or 16 alert together with its flag. A
     * remaining type 1 alert removes the request named by its title; any other remaining alert is
     * marked handled with its title and data. dismissAlert then clears that alert and shows the
     * next one, and the account manager is refreshed last.
     */
    public final void acknowledgeAlert(int accountId) {
        Task.execute(new TaskRequest(TaskRequest.CLOSE_ALERT));
        if (currentAlerts[accountId] != null && (currentAlerts[accountId].getType() == 32 || currentAlerts[accountId].getType() == 16)) {
            shownFlags[accountId] = false;
            currentAlerts[accountId] = null;
        }
        if (currentAlerts[accountId] != null) {
            if (currentAlerts[accountId].getType() == 1) {
                AccountManager.getAccount(accountId).removeRequest(currentAlerts[accountId].getTitle());
            } else {
                AccountManager.getAccount(accountId).markHandled(currentAlerts[accountId].getTitle(), currentAlerts[accountId].getData());
            }
        }
        dismissAlert(accountId);
        AccountManager.getInstance().refresh();
    }

    /**
     * Empties the queue and the slot but leaves shownFlags unchanged. Being static, it can be
     * called without the instance.
     */
    public static void clearQueue(final int accountId) {
        if (null != alertQueues && null != alertQueues[accountId]) alertQueues[accountId].removeAllElements();
        currentAlerts[accountId] = null;
    }
}
