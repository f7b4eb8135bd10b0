/*
 * Keeps, per account id, at most one HttpTask and one Poller, plus one PollSession shared by all
 * accounts, and starts, enables and stops them. Both arrays are sized by
 * AccountManager.communityCount, so any id used to index them must be below that count or the
 * access throws. Tasks and pollers are created only after setListener has supplied a listener, and
 * a start call on an occupied slot does nothing; the stop methods empty the slot so a later start
 * can create a new one. Incoming RequestState messages are routed to the poller of their account.
 */
package unnamed;

public final class NetworkManager
{
    private static NetworkManager instance = null;

    private HttpTask[] httpTasks = new HttpTask[AccountManager.communityCount];
    private Poller[] pollers     = new Poller[AccountManager.communityCount];
    private PollSession pollSession;
    private ResultListener listener;
    private int mode;

    /**
     * Lazy singleton without locking; the first call creates the instance.
     */
    public static NetworkManager getInstance()
    {
        if (instance == null) instance = new NetworkManager();
        return instance;
    }

    private NetworkManager()
    {
    }

    public final void setListener(ResultListener listener)
    {
        this.listener = listener;
    }

    /**
     * A task is created only when a listener is set, the account's slot is empty and Settings
     * marks the account as an HTTP account.
     */
    public final void startHttpTask(String address, int userId, int accUId, String sessionId)
    {
        if (listener != null && httpTasks != null && httpTasks[accUId] == null)
        {
            if (Settings.isHttpAccount(accUId))
            {
                httpTasks[accUId] = new HttpTask(listener, address, userId, accUId, sessionId);
            }
        }
    }

    public final void startPolling(int accountId)
    {
        // Polling counts as on when the account has no HTTPPollingEnabled setting.
        boolean httpPollingEnabled = Settings.getInstance().getBoolean(accountId, "HTTPPollingEnabled", true);
        if (listener != null && httpPollingEnabled)
        {
            if (pollers != null)
            {
                if (pollers[accountId] == null)
                {
                    pollers[accountId] = new Poller(listener, accountId);
                }
            }
        }
    }

    /**
     * The first call creates the session for this account; later calls record the account's
     * session id only when it is non-empty, and restart the session either way.
     */
    public final void startKeepAlive(int accUId, String sessionId)
    {
        if (pollSession == null)
        {
            pollSession = new PollSession(listener, sessionId, accUId);
        }
        else
        {
            if (sessionId != null && sessionId.length() > 0)
            {
                pollSession.setEntry(accUId, sessionId);
            }

            pollSession.restart();
        }
    }

    public final void stopPollSession(int accountId)
    {
        if (pollSession != null)
        {
            // Clearing the account's entry flushes the session only when setEntry reports true.
            if (pollSession.setEntry(accountId, null))
            {
                this.flush();
            }
        }
    }

    public final void stopHttpTask(int accUId)
    {
        if (httpTasks != null)
        {
            if (httpTasks[accUId] != null)
            {
                // The task is stopped and disabled before its slot is emptied, which frees the
                // slot for startHttpTask.
                httpTasks[accUId].stop();
                httpTasks[accUId].setEnabled(false);
                httpTasks[accUId] = null;
            }
        }
    }

    public final void stopPolling(int accUId)
    {
        if (pollers != null)
        {
            if (pollers[accUId] != null)
            {
                pollers[accUId].setEnabled(false);
                pollers[accUId] = null;
            }
        }
    }

    /**
     * Disabling drops the poller but only disables the HTTP task. The session is only ever enabled
     * here, and only when Settings allows it.
     */
    public final void setTaskEnabled(int acctUID, boolean val)
    {
        if (httpTasks != null)
        {
            if (httpTasks[acctUID] != null)
            {
                httpTasks[acctUID].setEnabled(val);
            }
        }

        if (pollers != null)
        {
            if (pollers[acctUID] != null)
            {
                if (val)
                {
                    pollers[acctUID].setEnabled(true);
                }
                else
                {
                    this.stopPolling(acctUID);
                }
            }
        }

        if (val)
        {
            if (pollSession != null)
            {
                if (Settings.isSessionEnabled())
                {
                    pollSession.setEnabled(val);
                }
            }
        }
    }

    public static void setTaskFlag(int acctUID, boolean value)
    {
        HttpTask.setFlag(acctUID, value);
    }

    public final void flush()
    {
        if (pollSession != null)
        {
            pollSession.flush();
        }
    }

    public final void setMode(int newMode)
    {
        mode = newMode;
    }

    public final int getMode()
    {
        return mode;
    }

    public static void setTimeout(long newTimeout)
    {
        Settings.setTimeout(newTimeout);
    }

    /**
     * Reads the length from a new PollSession built with no arguments, not from the shared
     * session.
     */
    public static int getSessionLength()
    {
        return new PollSession().getSessionLength();
    }

    /**
     * pollSession is created by startKeepAlive, so it must run before this and the next two methods.
     */
    public final boolean isAvailable(int id)
    {
        return pollSession.isAvailable(id);
    }

    public final void setPollInterval(int newPollInterval)
    {
        pollSession.setPollInterval(newPollInterval);
    }

    public final void setPaused(boolean paused)
    {
        pollSession.setPaused(paused);
    }

    /**
     * Messages for an account without a poller are dropped.
     */
    public final void dispatch(RequestState message)
    {
        if (pollers != null)
        {
            if (pollers[message.getAccountId()] != null)
            {
                pollers[message.getAccountId()].dispatch(message);
            }
        }
    }
}
