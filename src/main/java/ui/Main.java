package ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountManager;
import unnamed.Logger;
import unnamed.MainCanvas;
import unnamed.ProgressScreen;
import unnamed.ResourceStrings;
import unnamed.Screen;
import unnamed.Settings;
import unnamed.SoftKeyBar;
import unnamed.StyleManager;

/**
 * The MIDlet: runs the start order, shows the waiting screen and then the current account's
 * contact list, and stops the network and saves the data when destroyed.
 */
public class Main extends MIDlet {
	public static MIDlet midlet;
	private boolean started;

	public Main() {
		midlet = this;
	}

	protected void startApp() {
		Logger.log("*** MIDLET RESUMED [1] ***", 5);
		if (started)
			return;
		started = true;
		Screen.useScreenMenu = Settings.getInstance().getBoolean("useScreenMenu", Screen.useScreenMenu);
		Screen.hasFooter = Settings.getInstance().getBoolean("hasFooter", Screen.hasFooter);
		StyleManager.initStyles();
		StyleManager.reloadColors();
		AccountManager.getInstance();
		MainCanvas.getInstance().showScreen(new ProgressScreen(-1, ResourceStrings.get(-1, ResourceStrings.CONNECTING), 0, SoftKeyBar.empty));
		// Runs after the waiting screen has been painted.
		Display.getDisplay(this).callSerially(new Runnable() {
			public void run() {
				AccountManager.getInstance().refresh();
				for (int i = 0; i < AccountManager.communityCount; i++)
					AccountManager.getSession(i).login();
			}
		});
	}

	protected void pauseApp() {
		Logger.log("*** MIDLET PAUSED [1] ***", 5);
	}

	protected void destroyApp(boolean unconditional) {
		AccountManager.getInstance().shutdown();
	}
}
