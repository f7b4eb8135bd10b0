package unnamed;

/**
 * A screen that waits for the answer to a request of its account; while it is the account's
 * current screen, ProgressScreen raises the account's alert again when the request ends.
 */
public abstract class PendingTask extends Screen {
    protected PendingTask(int accountId, SoftKeyBar softKeys) {
        super(accountId, softKeys);
    }
}
