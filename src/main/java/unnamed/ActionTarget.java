package unnamed;

import java.util.Hashtable;

import ui.Main;

/**
 * Account action by code: 98 closes the account's alert (then runs the wrapped task), 99 goes
 * back, 10 shows a contact, 20 opens the camera, 21 restarts it after its error, 23 opens the
 * photo gallery, 24 opens a link.
 */
public final class ActionTarget extends Task {
	private int accountId;
	private int code;
	private Object param;

	public ActionTarget(int accountId, int code) {
		this(accountId, code, null);
	}

	public ActionTarget(int accountId, int code, Object param) {
		super(false);
		this.accountId = accountId;
		this.code = code;
		this.param = param;
	}

	public final void run() {
		switch (code) {
		case 98:
			AccountManager.getAccount(accountId).clearShownError();
			AlertManager.getInstance().acknowledgeAlert(accountId);
			if (param != null)
				Task.execute((Task) param);
			break;
		case 99:
			AccountManager.getInstance().closeScreen(accountId);
			break;
		case 10:
			AccountManager.show(accountId, new RosterEvent(accountId, (ContactEntry) param), 0);
			break;
		case 20:
			try {
				CameraManager.getInstance().open(accountId, false);
				CameraManager.getInstance().activate();
			} catch (Throwable t) {
				Hashtable data = new Hashtable();
				data.put("title", ResourceStrings.get(accountId, ResourceStrings.ERROR_TITLE));
				data.put("text", "CAMERA_USAGE_DELAY".equals(t.getMessage()) ? ResourceStrings.get(accountId, ResourceStrings.CAMERA_USAGE_DELAY) : String.valueOf(t.getMessage()));
				AlertManager.getInstance().postAlertWithOptions(accountId, 32, true, data);
			}
			break;
		case 21:
			CameraManager.getInstance().startCapture();
			break;
		case 23:
			TaskQueue.getInstance().open(accountId);
			break;
		case 24:
			try {
				Main.midlet.platformRequest((String) param);
			} catch (Exception e) {
				Logger.log("platformRequest " + param + ": " + e, 4);
			}
			break;
		}
	}

	/**
	 * Makes a waiting screen the current account's screen; the caller shows it. dismissable lets a
	 * repeated right soft key close it.
	 */
	public static void showWaitScreen(int accountId, String text, int type, SoftKeyBar keys, boolean dismissable) {
		keys.dismissable = dismissable;
		AccountManager.setScreen(new ProgressScreen(accountId, text, type, keys));
	}
}
