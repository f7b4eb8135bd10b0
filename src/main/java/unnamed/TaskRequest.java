package unnamed;

/**
 * A request to the screen handling, run as a Task. Code 3 (CLOSE_ALERT) closes the alert popup
 * on top, so that acknowledging an alert removes it before the next one is raised.
 */
final public class TaskRequest extends Task
{
    public static final int CLOSE_ALERT = 3;

    private final int code;

    public TaskRequest(int code)
    {
        super(false);
        this.code = code;
    }

    public final void run()
    {
        Event top = MainCanvas.getInstance().getCurrentScreen();
        if (code == CLOSE_ALERT && top instanceof AlertEvent)
        {
            MainCanvas.getInstance().clearLayer(((AlertEvent) top).getLayerIndex());
        }
    }
}
