/*
 * Drives one capture Player for an account's ImageCache screen. open stores the account, applies
 * the usage delay and acquires a player; activate reacquires the player if needed and starts
 * preview or startCapture; takeSnapshot grabs an encoded frame into the cache; release stops and
 * closes everything. State is shared through the static accountIndex, the ImageCache im that holds
 * the Player and VideoControl, the playing, active and captureInitiated flags, and
 * lastReleaseTime, which activate, release and both preview methods refresh. open must run before
 * the preview, snapshot and release methods, because they dereference im and only open assigns it.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

final public class CameraManager
{
    private static CameraManager instance = null;
    private static boolean started = false;
    /**
     * Static so that the static showError can read it; it stays -1 until open runs.
     */
    private static int accountIndex = -1;
    private ImageCache im = null;
    private boolean active = false;
    private boolean playing = false;
    private boolean captureInitiated = false;

    private long lastStartTime = 0;
    private int x = 0;
    private int y = 0;
    private String snapshotName = null;
    /**
     * Read once, when the singleton is built. It may carry options after '&': getEncoding strips
     * them, while takeSnapshotInnerCall passes the whole string to getSnapshot.
     */
    private String encoding = Settings.getInstance().getString("captureEncoding", "png");
    /**
     * -1 means no start or release has happened yet. That skips the usage-delay check and makes
     * getIdleTime report Long.MAX_VALUE.
     */
    private long lastReleaseTime = -1;

    private CameraManager()
    {
    }

    public static CameraManager getInstance()
    {
        if (instance == null)
        {
            instance = new CameraManager();
        }
        return instance;
    }

    public final void open(int accountId, boolean isWap)
    {
        try
        {
            // With the default 30000 ms delay and a release at time T, a call at T+20000 gives
            // 20500 < 30000 and fails, while T+29600 gives 30100 and passes; the added 500 is that
            // much slack.
            if (lastReleaseTime != -1)
            {
                long time = System.currentTimeMillis();
                // enforce the configured pause between two uses of the camera
                if (time - lastReleaseTime + 500 < Settings.getInstance().getInt(accountId, "CameraUsageDelay", 30 * 1000))
                {
                    // The message is the throwable's only payload, and rethrow hands it to the
                    // caller.
                    throw new Exception("CAMERA_USAGE_DELAY");
                }
            }
            accountIndex = accountId;
            started = true;
            im = ImageCache.getInstance(accountId);
            AccountManager am = AccountManager.getInstance();
            ImageCache.setContext(am.getContext());
            im.setStatus(ResourceStrings.get(accountId, ResourceStrings.CAMERA_ACTIVE));
            im.root.layoutChildren();
            // acquireResource logs and swallows its own failures, so open can return with no
            // player; activate then tries again.
            acquireResource();
        }
        catch (Throwable t)
        {
            // rethrow lets a checked Exception escape a method that has no throws clause.
            throw rethrow(t);
        }
    }

    private void acquireResource()
    {
        try
        {
            String device = Settings.getCaptureDevice();

            try
            {
                try
                {
                    im.setPlayer(Manager.createPlayer("capture://" + device));
                }
                catch (SecurityException e)
                {
                    throw e;
                }
                // The player must be realized before getControl, because an unrealized player
                // cannot hand out its controls.
                im.getPlayer().realize();
                im.setVideoControl((VideoControl) im.getPlayer().getControl("VideoControl"));
                // A capture player without VideoControl cannot show a preview here, so it is
                // closed and the failure is reported with the localized unavailable text.
                if (im.getVideoControl() == null)
                {
                    String body= ResourceStrings.get(accountIndex, ResourceStrings.CAMERA_UNAVAILABLE);
                    closePlayer();
                    throw new MediaException(body);
                }
                // Direct video draws the preview onto MainCanvas itself; location and size are set
                // after this call.
                im.getVideoControl().initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.getInstance());
                // For that one device and model pair y stays 0; every other case places the
                // preview at the cache's preview top.
                if (device.equals("image") && "6280".equals(Settings.getModel()))
                	y = 0;
                else
                	y = im.getPreviewTop();
                im.getVideoControl().setDisplayLocation(x, y);
                int width = im.getPreviewWidth();
                int height = im.getPreviewHeight();
                im.getVideoControl().setDisplaySize(width, height);
                try
                {
                    // Any exception here is ignored, leaving the display mode as it is so the
                    // preview can still start.
                    im.getVideoControl().setDisplayFullScreen(false);
                }
                catch (Exception e)
                {
                }
            }
            catch (IOException ioe)
            {
                // Each of the three listed failures closes the half-built player before passing
                // the exception to the outer catch.
                closePlayer();
                throw ioe;
            }
            catch (MediaException me)
            {
                closePlayer();
                throw me;
            }
            catch (SecurityException se)
            {
                closePlayer();
                throw se;
            }
        }
        catch (Exception e)
        {
            // Every failure ends here as a log entry, so callers learn of it only through a null
            // player in im.
            Logger.logError("aquireResource", e, "Can't acquire camera resource");
        }
    }

    public final synchronized void activate()
    {
        try
        {
            if (lastReleaseTime != -1)
            {
                long time = System.currentTimeMillis();
                // enforce the configured pause between two uses of the camera
                if (time - lastReleaseTime + 500 < Settings.getInstance().getInt(accountIndex, "CameraUsageDelay", 30 * 1000))
                {
                    throw new Exception("CAMERA_USAGE_DELAY");
                }
            }
            // Stamped right after the check passes, so a second activate within the delay window
            // is refused.
            lastReleaseTime = System.currentTimeMillis();
            if (im.getPlayer() == null || im.getVideoControl() == null)
            {
                // Needed after release, which nulls both references.
                acquireResource();
            }
            lastStartTime = System.currentTimeMillis();
            im.reset();
            im.setHasImage(false);
            active = true;
            // startCapture reports its own errors in an alert. startPreview's MediaException, for
            // instance after a failed acquire left no player, propagates out of activate through
            // rethrow.
            if (Settings.getInstance().getBoolean("activateVideoOnFirstRun", false))
            {
                startCapture();
            }
            else
            {
                startPreview();
            }
            AccountManager am = AccountManager.getInstance();
            // The image screen becomes current only after the start succeeded, so a failed start
            // leaves the previous screen showing.
            AccountManager.setScreen(im);
            AccountManager.getInstance().refresh();
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Errors from stopping and closing are swallowed, so the references are always cleared and
     * waiters always woken; waiting_ptimg is not read.
     */
    public final synchronized void release(boolean waiting_ptimg)
    {
        lastReleaseTime = System.currentTimeMillis();
        active = false;
        try
        {
            stopPreview();
        }
        catch (Exception e)
        {
        }
        try
        {
            closePlayer();
        }
        catch (Exception e)
        {
        }

        im.setPlayer(null);
        im.setVideoControl(null);
        // getInstance only ever hands out this one object, so this synchronized method holds
        // instance's lock; notifyAll wakes any thread waiting on it.
        instance.notifyAll();
    }

    public final synchronized boolean isActive()
    {
        return active;
    }

    private synchronized void startPreview() throws MediaException
    {
        lastReleaseTime = System.currentTimeMillis();
        // Refusing while playing keeps start from being issued twice; a null player is what a
        // failed acquireResource leaves behind.
        if (im.getPlayer() == null || playing)
        {
            String body= ResourceStrings.get(accountIndex, ResourceStrings.CAMERA_UNAVAILABLE);
            throw new MediaException(body);
        }
        im.setStatus(ResourceStrings.get(accountIndex, ResourceStrings.CAMERA_ACTIVE));
        im.getPlayer().start();
        im.getVideoControl().setVisible(true);
        im.setPaused(false);
        playing = true;
    }

    private synchronized void stopPreview() throws MediaException
    {
        lastReleaseTime = System.currentTimeMillis();
        im.getVideoControl().setVisible(false);
        im.setStatus(ResourceStrings.get(accountIndex, ResourceStrings.CAMERA_IDLE));
        im.getPlayer().stop();
        playing = false;
        // Marks the cache paused, the counterpart of startPreview's setPaused(false).
        im.setPaused(true);
        MainCanvas mc = MainCanvas.getInstance();
        mc.setFullScreenMode(false);
        mc.setFullScreenMode(true);
    }

    private void closePlayer()
    {
        if (im.getPlayer() != null)
        {
            im.getPlayer().close();
            im.setPlayer(null);
        }
        im.setVideoControl(null);
        Runtime.getRuntime().gc();
    }

    /**
     * Builds the alert parameters (title, text and a single OK command) for the account in the
     * static accountIndex and posts them through AlertManager.
     */
    private static void showError(String bodyText)
    {
        Hashtable h = new Hashtable();
        h.put("title", ResourceStrings.get(accountIndex,ResourceStrings.ERROR_TITLE));
        h.put("text", bodyText);

        h.put("cmdLine", new SoftKeyBar(null,
            new Command(ResourceStrings.get(accountIndex,ResourceStrings.OK),
                        new ActionTarget(accountIndex, 21))
            ));

        AlertManager am = AlertManager.getInstance();
        am.postAlertWithOptions(accountIndex, 16, true, h);
    }

    /**
     * Works only while the preview is playing. It blanks the soft keys and disables input before
     * the capture; with captureEncoding "jpeg&width=160" the pending name is "Captured.jpeg".
     */
    public final void takeSnapshot()
    {
        if(!playing) return;
        String body = null;
        ImageCache.getInstance(accountIndex);
        body = "Captured." + getEncoding();
        ImageCache.setPendingName(body);
        ImageCache.getInstance(accountIndex);
        ImageCache.setPendingName("Captured." + getEncoding());
        AlertManager.getInstance().markShown(accountIndex);
        im.softKeys = new SoftKeyBar(null, null);
        im.setStatus(ResourceStrings.get(accountIndex, ResourceStrings.CAMERA_ACTIVE));
        im.setInputEnabled(false);
        takeSnapshotInnerCall();
    }

    /**
     * captureInitiated, checked and set under the lock on im, lets only one capture run at a time.
     * The inner call clears it when the capture ends, and so does a failure or a missing player.
     */
    private void takeSnapshotInnerCall()
    {
        Logger.log("Camera takeSnapshot", 5);
        synchronized (im)
        {
            if (captureInitiated)
            {
                return;
            }
            captureInitiated = true;
        }
        // started becomes true only in open.
        if (started)
        {
            Runtime.getRuntime().gc();
        }

        if (im.getPlayer() != null)
        {
            try
            {
                // The current display geometry is read back into x and y; acquireResource uses x
                // as the preview location next time.
                x = im.getVideoControl().getDisplayX();
                y = im.getVideoControl().getDisplayY();
                int width = im.getVideoControl().getDisplayWidth();
                int height = im.getVideoControl().getDisplayHeight();
                if (width <= 0 || height <= 0)
                {
                    im.getPreviewHeight();
                }

                takeSnapshotInnerCall(this);
            }
            catch (Exception e)
            {
                // The failure path clears the flag, resets the cache, shows idle status, stops the
                // preview and posts the snapshot-failed alert, the same steps as in the overload.
                Logger.log(e.toString(), 6);
                captureInitiated = false;
                im.reset();
                String errMessage = ResourceStrings.get(accountIndex,ResourceStrings.CAMERA_IDLE);
                im.setStatus(errMessage);
                try
                {
                    stopPreview();
                }
                catch (MediaException me)
                {}
                String title = ResourceStrings.get(accountIndex, ResourceStrings.SNAPSHOT_ERROR);
                showError(ResourceStrings.get(accountIndex, ResourceStrings.SNAPSHOT_FAILED));
            }
        }
        else
        {
            // With no player the flag is cleared at once, so a later snapshot can start.
            captureInitiated = false;
        }
    }

    private void takeSnapshotInnerCall(final CameraManager snapshot)
    {
        try
        {
            Logger.log("Camera getSnapshotInnerCall", 5);

            byte[] data = null;
            // With useDeviceDefaultEncoding, the null argument asks the VideoControl for the
            // device's default image format. Otherwise the whole captureEncoding string is sent,
            // options included, for example "encoding=jpeg&width=160".
            if (Settings.getInstance().getBoolean("useDeviceDefaultEncoding", false))
            {
                data = im.getVideoControl().getSnapshot(null);
            }
            else
            {
                data = im.getVideoControl().getSnapshot("encoding=" + encoding);
            }

            onSnapshotTaken(data);

            // Cleared under im's lock, the same lock the check-and-set in the no-argument
            // takeSnapshotInnerCall uses.
            synchronized(im)
            {
                snapshot.captureInitiated = false;
            }
        }
        catch (Exception e)
        {
            Logger.log(e.toString(), 6);
            snapshot.captureInitiated = false;
            im.reset();
            String errMessage = ResourceStrings.get(accountIndex,ResourceStrings.CAMERA_IDLE);
            im.setStatus(errMessage);
            try
            {
                stopPreview();
            }
            catch (MediaException me)
            {}
            String title = ResourceStrings.get(accountIndex, ResourceStrings.SNAPSHOT_ERROR);
            showError(ResourceStrings.get(accountIndex, ResourceStrings.SNAPSHOT_FAILED));
        }
    }

    private void onSnapshotTaken(byte[] data)
    {
        try
        {
            // Stop errors are ignored, so the image data is stored even when the preview could not
            // be stopped.
            stopPreview();
        }
        catch (Exception e)
        {
        }
        // Set first because setCaption's text is built from im.getEncoding just below.
        im.setEncoding(getEncoding());
        playing = false;
        im.getVideoControl().setVisible(false);
        im.setImageData(data, 3);
        String body = "Captured." + im.getEncoding();
        im.setCaption(body);
    }

    /**
     * Settles the account's alert, sets the pending name, and restarts the preview unless a
     * capture is in flight.
     */
    public final void startCapture()
    {
        AlertManager am = AlertManager.getInstance();
        am.acknowledgeAlert(accountIndex);
        am.markShown(accountIndex);
        String body = null;
        ImageCache.getInstance(accountIndex);
        body = "Captured." + getEncoding();
        ImageCache.setPendingName(body);

        try
        {
            // The check and reset share im's lock with the snapshot path, so the cache is not
            // reset under a running capture.
            synchronized (im)
            {
                if (captureInitiated)
                {
                    return;
                }
                im.reset();
            }
            active = true;
            startPreview();
            im.setStatus(ResourceStrings.get(accountIndex, ResourceStrings.CAMERA_ACTIVE));
        }
        catch (Exception e)
        {
            // On failure active returns to false, and the alert shows the exception's message,
            // such as startPreview's localized unavailable text.
            try
            {
                active = false;
                stopPreview();
            }
            catch (Exception me)
            {}
            String bodyText = ResourceStrings.get(accountIndex, ResourceStrings.CAMERA_UNAVAILABLE);
            showError(e.getMessage());
        }
    }

    /**
     * Cuts captureEncoding at the first '&': "jpeg&width=160" gives "jpeg", while "png" stays
     * "png".
     */
    public final String getEncoding()
    {
        int n = encoding.indexOf("&");
        String theEncoding = encoding;
        if (n != -1)
        {
            theEncoding = encoding.substring(0, n);
        }
        return theEncoding;
    }

    public final long getLastStartTime()
    {
        return lastStartTime;
    }

    /**
     * Clears only the flag; the player stays open and waiting_ptimg is not read.
     */
    public final void markInactive(boolean waiting_ptimg)
    {
        active = false;
    }
    /**
     * Milliseconds since the last camera action, floored at 1001: 200 ms after a release reports
     * 1001, and 5000 ms reports 5000.
     */
    public final long getIdleTime()
    {
        if (lastReleaseTime == -1)
        {
            return Long.MAX_VALUE;
        }
        long idleTime = System.currentTimeMillis() - lastReleaseTime;
        if (idleTime <= 1001)
        {
            return 1001;
        }

        return idleTime;
    }

    // lets checked exceptions pass through methods that do not declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
