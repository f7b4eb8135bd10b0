/*
 * Acts as the single full-screen canvas that decides what is on screen: a root Screen plus up to
 * six ContentEvent layers, painted bottom to top. showScreenWithTransition sets the current event,
 * updates the root and the layer stack, calls onHide and onShow, and may start a sliding
 * transition that paint then advances frame by frame. A key goes first to the current screen, then
 * to the root form's navigable, then to a command popup overlay. Besides drawing, paint fires due
 * component repaints and arms RepaintTask timers in three slots. Most methods synchronize on the
 * canvas.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Main;

public final class MainCanvas extends Canvas {
	private static MainCanvas instance;
	/**
	 * The event last passed to showScreenWithTransition, which is either the root form or a layer.
	 * It gets keys first.
	 */
	Event currentScreen;
	/**
	 * The last Screen shown. Layers are painted above it, and it is shown when no layer is left.
	 */
	private Screen rootForm;
	/**
	 * The root form that was in place before the last switch to a different Screen.
	 */
	private Screen previousForm;
	/**
	 * What this class last handed to the Display. It lets repeated requests for the same
	 * displayable skip setCurrent.
	 */
	private Displayable displayable;
	/**
	 * Set whenever this class switches the Display itself, so the next showNotify or hideNotify is
	 * taken as a result of that switch and not as a pause or resume of the app.
	 */
	private boolean ignoreNextShow;
	private boolean paused;
	/**
	 * When true, which is the settings default, a pause or resume leaves the audio alone.
	 */
	private static boolean idleIgnoresPauseState;
	/**
	 * Layer slots indexed by ContentEvent.getLayerIndex(). The highest non-null slot is the top
	 * layer.
	 */
	private ContentEvent[] screenStack;
	/**
	 * The three flags below are read and cleared by paint. Pending redraws only the current
	 * screen, all redraws the root and every layer, and overlays redraws only the scheduled
	 * components that came due.
	 */
	private boolean repaintPending;
	private boolean repaintAll;
	private boolean repaintOverlays;
	/**
	 * False while paintScreen draws a screen that is not the active one. scheduleRepaint ignores
	 * requests made in that time.
	 */
	private boolean active;
	/**
	 * True while the command popup is open over the screen; popupForm then holds it.
	 */
	private boolean pausedOverlay;
	private CarouselView popupForm;
	/**
	 * The last key pressed. keyRepeated ignores repeats of any other key.
	 */
	private int lastKey;
	public static boolean alwaysRepaint;
	/** True while a screen transition runs. */
	public static boolean animating;
	/**
	 * Time of the last repeat that a screen consumed, used by the device-specific throttle in
	 * keyRepeated.
	 */
	private long lastKeyTime;
	
	static {
		// Read once, when the class loads.
		idleIgnoresPauseState = Settings.getInstance().getBoolean("idleIgnoresPauseState", true);
	}
	
	/**
	 * Transition durations in ms: types 1 to 4 take transitionTimeMs, and the type 5 layer push
	 * takes pushTimeMs. Each transition frame asks for its next repaint repaintExtendMs later.
	 */
	private static int transitionTimeMs = 500;
	private static int pushTimeMs = 250;
	private static int repaintExtendMs = 50;
	/**
	 * When set, the old root is drawn once into an image and that image slides, instead of the old
	 * screen being repainted every frame.
	 */
	private static boolean useOffscreenBuffer = true;
	private boolean transitioning;
	/**
	 * Pixels the transition has moved so far.
	 */
	private int transitionPos;
	private int transitionFrame;
	private int transitionType;
	private Image transitionImage;
	private Event fromScreen;
	private Event toScreen;
	private boolean pushing;
	private Timer timer;
	/**
	 * Three slots: 0 for the repaint deadline, 1 for the next timed event and 2 for the command
	 * overlay.
	 */
	protected RepaintTask[] timerTasks;
	/**
	 * frameStart is set by the first paint after a screen switch, and frameTime is the number of
	 * ms since then. Due times and repaintDeadline are measured on this clock.
	 */
	private long frameStart;
	private long frameNow;
	private int frameCount;
	private int frameTime;
	/**
	 * Frame-clock ms at which a repaint is wanted. MAX_VALUE means none.
	 */
	private int repaintDeadline;
	/**
	 * The earliest due time among timedEvents, or MAX_VALUE.
	 */
	private int nextTimedEvent;
	/**
	 * Pending ScheduledRepaint entries; expiredEvents holds the ones that came due during the
	 * current paint.
	 */
	private Vector timedEvents;
	private Vector expiredEvents;
	/**
	 * While set, paint covers the screen in black, draws resizeOverlay when there is one, and
	 * keyPressed and keyRepeated do nothing.
	 */
	private boolean resizing;
	private int resizeWidth;
	private int resizeHeight;
	private RichTextField resizeOverlay;
	
	static {
		alwaysRepaint = true;
	}
	
	/**
	 * Creates the shared canvas on first use and then keeps returning it.
	 */
	public static MainCanvas getInstance() {
		MainCanvas canvas = MainCanvas.instance;
		if (canvas == null) {
			canvas = (MainCanvas.instance = new MainCanvas());
		}
		return canvas;
	}
	
	public MainCanvas() {
		super();
		this.screenStack = new ContentEvent[6];
		this.active = true;
		this.lastKeyTime = 0L;
		this.timerTasks = new RepaintTask[3];
		this.repaintDeadline = Integer.MAX_VALUE;
		this.nextTimedEvent = Integer.MAX_VALUE;
		this.timedEvents = new Vector();
		this.expiredEvents = new Vector();
	}
	
	/**
	 * Called by the platform when the canvas becomes visible. It unpauses only after a recorded
	 * pause with a screen shown; it then requests a full repaint and, unless
	 * idleIgnoresPauseState, resumes the audio.
	 */
	public final synchronized void showNotify() {
		if (!this.ignoreNextShow) {
			Logger.log("*** MIDLET RESUMED [2] ***", 5);
			if (this.paused && this.currentScreen != null) {
				this.paused = false;
				this.requestFullRepaint();
				if (!MainCanvas.idleIgnoresPauseState) {
					AudioController.resume();
				}
			}
		}
		else {
			// ignoreNextShow is shared with hideNotify, so whichever notification arrives first
			// after a setCurrent clears it.
			this.ignoreNextShow = false;
		}
	}
	
	public final synchronized void hideNotify() {
		if (!this.ignoreNextShow) {
			Logger.log("*** MIDLET PAUSED [2] ***", 5);
			if (!this.paused && this.currentScreen != null) {
				this.paused = true;
				// Timer slots 0 and 1 are cancelled so that no deadline or timed-event repaint
				// fires while the app is hidden. Slot 2 stays.
				this.cancelTimer(0);
				this.cancelTimer(1);
				if (!MainCanvas.idleIgnoresPauseState) {
					AudioController.pause();
				}
			}
		}
		else {
			this.ignoreNextShow = false;
		}
	}
	
	/**
	 * DialogState is marked active whenever the target is anything other than this canvas.
	 */
	public final synchronized void setDisplayable(final Displayable next) {
		if (this.displayable != next) {
			this.displayable = next;
			this.ignoreNextShow = true;
			DialogState.setActive(next != this);
			Display.getDisplay(Main.midlet).setCurrent(next);
		}
	}
	
	/**
	 * Switching back to the canvas also restores full-screen mode and redraws everything.
	 */
	public final synchronized void showAsCurrent() {
		if (this.displayable != this) {
			this.displayable = this;
			this.ignoreNextShow = true;
			DialogState.setActive(false);
			Display.getDisplay(Main.midlet).setCurrent(this);
			this.setFullScreenMode(true);
			this.requestFullRepaint();
		}
	}
	
	/**
	 * With the stopCameraFlickering option, keys other than -5, -6 and -7 are dropped while an
	 * ImageCache screen is both the root and the current screen and is not loading.
	 */
	public final synchronized void keyPressed(final int key) {
		if (Settings.getInstance().getBoolean("stopCameraFlickering", false)) {
			if (this.rootForm instanceof ImageCache && this.currentScreen instanceof ImageCache &&
					!ImageCache.getInstance().isLoading() && key != -7 && key != -6 && key != -5) {
				return;
			}
		}
		// Recorded before the resizing check, so keyRepeated compares against it even for presses
		// that were otherwise ignored.
		this.lastKey = key;
		if (!this.resizing) {
			AudioController.reset();
			if (this.currentScreen != null && !this.transitioning) {
				if ((this.currentScreen.softKeys != null && this.currentScreen.softKeys.canMoveUp(key)) || this.currentScreen.onKey(key)) {
					// The screen consumed the key while the overlay was open, so the overlay
					// closes and closeOverlay does the repaint.
					if (this.pausedOverlay) {
						this.closeOverlay();
						return;
					}
					this.requestRepaint();
					return;
				}
			}
			Navigable navigable;
			if (this.rootForm != null && (navigable = this.rootForm.getNavigable()) != null && navigable.canMoveUp(key)) {
				return;
			}
			// This is popupForm when the overlay is already open; otherwise it is the root form's
			// menu.
			final CarouselView popup = this.activeCommands();
			if (popup != null && popup.isShowing()) {
				if (!this.pausedOverlay) {
					popup.setActive(true);
				}
				if (!AccountManager.getInstance().isBusy() && (key == -3 || key == -4)) {
					// an unhandled key on an already open overlay needs no repaint
					final boolean skipRepaint = !popup.handleKey(key) && this.pausedOverlay;
					// The first such key opens the overlay. The popup gets the full screen width
					// and sits 3 px above the soft key bar: with barTop 300 and a popup height of
					// 60, y is 237.
					if (!this.pausedOverlay) {
						this.pausedOverlay = true;
						this.popupForm = popup;
						popup.setWidth(StyleManager.screenWidth);
						popup.setPosition(0, SoftKeyBar.barTop - popup.getHeight() - 3);
						popup.layoutChildren();
					}
					if (!skipRepaint) {
						this.requestFullRepaint();
						// Each such key restarts the 2000 ms task in slot 2.
						this.startTimer(2, 2000, true);
					}
				}
			}
		}
	}
	
	public final synchronized void keyRepeated(final int key) {
		final long currentTimeMillis = System.currentTimeMillis();
		// On one specific vendor and model, while a PopupMenu is current, a repeat arriving within
		// 100 ms of the last consumed repeat is dropped.
		if (Settings.getVendor() == "Samsung" && Settings.getModel() == "SGH-F510" && this.currentScreen instanceof PopupMenu
				&& currentTimeMillis - this.lastKeyTime <= 100L) {
			Logger.log("return from keyPressed", 6);
			return;
		}
		if (key != this.lastKey) {
			Logger.log("Possible keyRepeated bug", 5);
			return;
		}
		if (!this.resizing) {
			AudioController.reset();
			if (this.currentScreen != null && !this.transitioning) {
				// Repeats go through canMoveDown and onKeyRight, not through the handlers used for
				// presses.
				if ((this.currentScreen.softKeys != null && this.currentScreen.softKeys.canMoveDown(key)) || this.currentScreen.onKeyRight(key)) {
					this.requestRepaint();
					this.lastKeyTime = System.currentTimeMillis();
				}
			}
		}
	}
	
	public final Event getCurrentScreen() {
		return this.currentScreen;
	}
	
	public final Screen getRootForm() {
		return this.rootForm;
	}
	
	public final Screen getPreviousForm() {
		return this.previousForm;
	}
	
	public final synchronized void showScreen(final Event event) {
		this.showScreenWithTransition(event, 0);
	}
	
	/**
	 * The event must not be null. transition selects the transition: 1 to 4 apply only to a Screen target,
	 * 5 only to a ContentEvent, and any other value means no transition. No transition runs when
	 * nothing is shown yet.
	 */
	public final synchronized void showScreenWithTransition(final Event event, final int transition) {
		boolean animate = false;
		final Event shown = this.currentScreen;
		if (shown != null) {
			switch (transition) {
				case 1:
				case 2:
				case 3:
				case 4: {
					if (event instanceof Screen) {
						animate = true;
						break;
					}
					break;
				}
				case 5: {
					if (event instanceof ContentEvent) {
						animate = true;
						break;
					}
					break;
				}
			}
		}
		if (animate) {
			// This must run before rootForm changes below, because beginTransition paints the root
			// that is in place at this point into the snapshot image.
			this.beginTransition(transition, this.currentScreen, event);
		}
		final Event previous = this.currentScreen;
		this.currentScreen = event;
		// True only when a Screen other than the current root is shown. Example: with root A,
		// showing B pushes and sets previousForm to A; showing B again does not push.
		boolean pushed = false;
		if (event instanceof Screen) {
			if (event != this.rootForm) {
				pushed = true;
				this.previousForm = this.rootForm;
			}
			this.rootForm = (Screen)event;
		}
		if (previous != null) {
			// onHide runs before the layer stack changes.
			previous.onHide(event, pushed);
		}
		if (event instanceof Screen) {
			// Showing a Screen removes every layer.
			for (int i = 0; i < this.screenStack.length; ++i) {
				this.screenStack[i] = null;
			}
		}
		else {
			// A layer clears its own slot and every higher slot, and layers 0, 4 and 5 also clear
			// slots 2 and 3. Example: with layers at 1 and 3, showing layer 4 leaves layers 1 and
			// 4.
			final int layerIndex = ((ContentEvent)event).getLayerIndex();
			for (int j = layerIndex; j < this.screenStack.length; ++j) {
				this.screenStack[j] = null;
			}
			if (layerIndex == 0 || layerIndex == 4 || layerIndex == 5) {
				this.clearBottomLayers();
			}
			this.screenStack[layerIndex] = (ContentEvent)event;
		}
		if (event.root != null) {
			event.root.relinkChildren();
		}
		// The third onShow argument is 1 when an animation starts and 0 otherwise.
		// finishTransition later passes 2, and closeOverlay passes 3.
		event.onShow(previous, pushed, animate ? 1 : 0);
		if (animate) {
			this.startTransition(pushed);
		}
		// The frame clock restarts at the next paint, so scheduled events and the timers for slots
		// 0 and 1 are discarded, since their due times belong to the old clock.
		this.frameCount = 0;
		this.cancelTimer(1);
		this.repaintOverlays = false;
		this.nextTimedEvent = Integer.MAX_VALUE;
		this.timedEvents.removeAllElements();
		this.cancelTimer(0);
		this.showAsCurrent();
		this.requestFullRepaint();
	}
	
	public final void showRootForm() {
		this.showScreen(this.rootForm);
	}
	
	/**
	 * layer must be 0 to 5. The top remaining layer, or the root form, is then shown again.
	 */
	public final void clearLayer(final int layer) {
		this.screenStack[layer] = null;
		this.refreshScreen();
	}
	
	/**
	 * Drops the top layer and shows the layer or root form beneath it. Nothing happens while no
	 * layer is open.
	 */
	public final synchronized void goBack() {
		final ContentEvent top = this.topLayer();
		if (top != null) {
			this.clearLayer(top.getLayerIndex());
		}
	}
	
	/**
	 * Drops layers 2 and 3, then shows the top remaining layer or the root.
	 */
	public final void clearBottomLayersAndRefresh() {
		this.clearBottomLayers();
		this.refreshScreen();
	}
	
	private void clearBottomLayers() {
		this.screenStack[2] = null;
		this.screenStack[3] = null;
	}
	
	/**
	 * Shows the top layer, or the root when no layer is left, again without a transition. This
	 * reruns onHide and onShow and resets the frame clock and any scheduled repaints.
	 */
	private void refreshScreen() {
		final Event activeScreen = this.activeScreen();
		if (activeScreen != null) {
			this.showScreen(activeScreen);
		}
	}
	
	/**
	 * Each of these three methods sets one flag and asks the platform for a paint; paint decides
	 * from the flags how much to draw.
	 */
	public final synchronized void requestRepaint() {
		this.repaintPending = true;
		this.repaint();
	}
	
	public final synchronized void requestFullRepaint() {
		this.repaintAll = true;
		this.repaint();
	}
	
	public final synchronized void requestOverlayRepaint() {
		this.repaintOverlays = true;
		this.repaint();
	}
	
	/**
	 * One frame: update the frame clock, collect the scheduled repaints that came due, paint the
	 * transition, the whole stack or only the current screen, then the due components, the command
	 * popup, the corner pieces and the resize cover, and finally arm one timer for the next
	 * deadline or timed event.
	 */
	public final synchronized void paint(final Graphics graphics) {
		this.frameNow = System.currentTimeMillis();
		// Example: the first paint after a switch, at wall time 10000, gives frameTime 0; a paint
		// at 10120 gives frameTime 120.
		if (this.frameCount == 0) {
			this.frameStart = this.frameNow;
			this.frameTime = 0;
		}
		else {
			this.frameTime = (int)(this.frameNow - this.frameStart);
		}
		++this.frameCount;
		if (MainCanvas.alwaysRepaint) {
			this.repaintAll = true;
		}
		// Both markers are cleared at the start of each frame. Code that runs during the frame,
		// such as paintTransition through extendRepaintDeadline, sets them again.
		this.repaintDeadline = Integer.MAX_VALUE;
		this.nextTimedEvent = Integer.MAX_VALUE;
		this.expiredEvents.removeAllElements();
		// The loop runs backwards so that removeElementAt does not skip entries. A due entry is
		// removed even when no overlay repaint is pending, so it is then dropped without being
		// painted on its own.
		for (int i = this.timedEvents.size() - 1; i >= 0; --i) {
			final ScheduledRepaint scheduled = (ScheduledRepaint)this.timedEvents.elementAt(i);
			if (scheduled.dueTime <= this.frameTime) {
				this.timedEvents.removeElementAt(i);
				if (this.repaintOverlays) {
					this.expiredEvents.addElement(scheduled);
					scheduled.target.setZOrder(scheduled.priority);
				}
			}
		}
		// nextTimedEvent is recomputed from the entries that are still pending.
		for (int size = this.timedEvents.size(), j = 0; j < size; ++j) {
			final int dueTime = ((ScheduledRepaint)this.timedEvents.elementAt(j)).dueTime;
			if (dueTime < this.nextTimedEvent) {
				this.nextTimedEvent = dueTime;
			}
		}
		if (this.transitioning) {
			this.paintTransition(graphics);
		}
		else if (this.repaintAll || (!this.repaintOverlays && !this.repaintPending)) {
			if (this.rootForm != null) {
				this.paintScreen(graphics, this.rootForm, this.rootForm == this.activeScreen());
			}
			final ContentEvent contentEvent = this.topLayer();
			for (int k = 0; k < this.screenStack.length; ++k) {
				if (this.screenStack[k] != null) {
					if (this.screenStack[k] == contentEvent) {
						ArrowPainter.reset(graphics);
					}
					// Only the top layer is painted as active.
					this.paintScreen(graphics, this.screenStack[k], this.screenStack[k] == contentEvent);
				}
			}
			// Clearing this flag stops the loop below from drawing due components a second time
			// over a screen that was just redrawn in full; they only get their z-order reset.
			this.repaintOverlays = false;
		}
		else if (this.repaintPending) {
			if (this.currentScreen != null) {
				this.paintScreen(graphics, this.currentScreen, this.currentScreen == this.activeScreen());
			}
			this.repaintOverlays = false;
		}
		for (int l = 0; l < this.expiredEvents.size(); ++l) {
			final ScheduledRepaint expired = (ScheduledRepaint)this.expiredEvents.elementAt(l);
			final UiComponent target = expired.target;
			UiComponent ancestor = null;
			if (this.repaintOverlays) {
				resetClip(graphics);
				// restrict drawing to the visible area of every ancestor
				for (UiComponent child = target; (ancestor = child.getParent()) != null; child = ancestor) {
					graphics.clipRect(ancestor.getPosX(), ancestor.getPosY(), ancestor.getWidth(), ancestor.getHeight());
				}
				// The component is drawn in the z-order of its priority and reset to 0 afterwards.
				target.paintWithOffset(graphics, expired.priority);
			}
			target.setZOrder(0);
		}
		this.expiredEvents.removeAllElements();
		this.repaintAll = false;
		this.repaintPending = false;
		this.repaintOverlays = false;
		// The popup is painted after all screens, so it stays on top.
		if (this.pausedOverlay) {
			resetClip(graphics);
			this.activeCommands().paint(graphics);
		}
		// In style mode 0, a black piece is drawn at each of the four screen corners, each inset
		// by StyleManager.frameCount.
		if (StyleManager.styleMode == 0) {
			resetClip(graphics);
			graphics.setColor(0);
			ArrowPainter.draw(graphics, 0, 0, StyleManager.frameSizes);
			ArrowPainter.draw(graphics, StyleManager.screenWidth - StyleManager.frameCount, 0, StyleManager.frameOffsets);
			ArrowPainter.draw(graphics, 0, StyleManager.screenHeight - StyleManager.frameCount, StyleManager.stepSizes);
			ArrowPainter.draw(graphics, StyleManager.screenWidth - StyleManager.frameCount, StyleManager.screenHeight - StyleManager.frameCount, StyleManager.stepOffsets);
		}
		// Measured after painting, so the delays below include the time the paint took.
		final int elapsed = (int)(System.currentTimeMillis() - this.frameStart);
		int deadlineDelay = Integer.MAX_VALUE;
		int eventDelay = Integer.MAX_VALUE;
		boolean timerNeeded = false;
		if (this.repaintDeadline != Integer.MAX_VALUE) {
			// Example: a deadline of 170 with 140 elapsed gives 30, which rounds up to 50, so the
			// deadline becomes 190. A deadline already passed gives a delay of 0.
			deadlineDelay = roundUpToStep(Math.max(0, this.repaintDeadline - elapsed));
			this.repaintDeadline = elapsed + deadlineDelay;
			timerNeeded = true;
		}
		if (this.nextTimedEvent != Integer.MAX_VALUE) {
			eventDelay = roundUpToStep(Math.max(0, this.nextTimedEvent - elapsed));
			this.nextTimedEvent = elapsed + eventDelay;
			timerNeeded = true;
		}
		// Only one slot is armed per frame. Slot 0 is used when the deadline comes first or at the
		// same time as the event, and slot 1 otherwise. Example: delays of 50 and 100 arm slot 0
		// with 50, and the event is reconsidered at the next paint.
		if (timerNeeded) {
			if (deadlineDelay == eventDelay) {
				this.startTimer(0, deadlineDelay, true);
			}
			else if (deadlineDelay != Integer.MAX_VALUE && deadlineDelay < eventDelay) {
				this.startTimer(0, deadlineDelay, true);
			}
			else if (eventDelay != Integer.MAX_VALUE) {
				this.startTimer(1, eventDelay, true);
			}
		}
		// The resize cover is drawn last, over everything.
		if (this.resizing) {
			graphics.setClip(0, 0, this.resizeWidth, this.resizeHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.resizeWidth, this.resizeHeight);
			if (this.resizeOverlay != null) {
				this.resizeOverlay.paint(graphics);
			}
			resetClip(graphics);
		}
	}
	
	/**
	 * Holds the active flag for the time this event paints. Soft keys are drawn only for the
	 * current screen, or for the outgoing screen during a transition when the offscreen buffer is
	 * turned off.
	 */
	private synchronized void paintScreen(final Graphics graphics, final Event event, final boolean active) {
		this.active = active;
		resetClip(graphics);
		event.paint(graphics);
		if (event.softKeys != null && (event.equals(getInstance().currentScreen) || (getInstance().transitioning && !useOffscreenBuffer && event.equals(getInstance().fromScreen)))) {
			resetClip(graphics);
			event.softKeys.paint(graphics);
		}
		this.active = true;
	}
	
	public static void resetClip(final Graphics graphics) {
		graphics.setClip(0, 0, StyleManager.screenWidth, StyleManager.screenHeight);
	}
	
	/**
	 * Returns x, y, width, height in that order, which is the order restoreClip expects.
	 */
	public static int[] saveClip(final Graphics graphics) {
		final int[] array = new int[4];
		array[0] = graphics.getClipX();
		array[1] = graphics.getClipY();
		array[2] = graphics.getClipWidth();
		array[3] = graphics.getClipHeight();
		return array;
	}
	
	public static void restoreClip(final Graphics graphics, final int[] array) {
		graphics.setClip(array[0], array[1], array[2], array[3]);
	}
	
	/**
	 * The non-null slot with the highest index, or null when there is no layer.
	 */
	private ContentEvent topLayer() {
		for (int i = this.screenStack.length - 1; i > -1; --i) {
			if (this.screenStack[i] != null) {
				return this.screenStack[i];
			}
		}
		return null;
	}
	
	private Event activeScreen() {
		final ContentEvent topLayer = this.topLayer();
		if (topLayer != null) {
			return topLayer;
		}
		return this.rootForm;
	}
	
	/**
	 * For types other than 5, a screen-sized image is created and the root that is in place is
	 * painted into it. A failed createImage is ignored, and the slide then repaints fromScreen on
	 * every frame.
	 */
	private synchronized void beginTransition(final int transitionType, final Event fromScreen, final Event toScreen) {
		this.transitionType = transitionType;
		this.fromScreen = fromScreen;
		this.toScreen = toScreen;
		if (this.transitionType != 5) {
			if (MainCanvas.useOffscreenBuffer && this.transitionImage == null) {
				try {
					this.transitionImage = Image.createImage(StyleManager.screenWidth, StyleManager.screenHeight);
				}
				catch (Exception ex) {}
			}
			if (MainCanvas.useOffscreenBuffer && this.transitionImage != null) {
				this.paintScreen(this.transitionImage.getGraphics(), this.rootForm, false);
			}
		}
	}
	
	private synchronized void startTransition(final boolean pushing) {
		// The pushed flag is kept so that finishTransition can pass it on to onShow.
		this.pushing = pushing;
		this.transitioning = true;
		MainCanvas.animating = true;
		this.transitionFrame = 0;
	}
	
	// Types 1 and 2 slide horizontally, 3 and 4 vertically; type 5 slides a layer up from the bottom.
	private synchronized void paintTransition(final Graphics graphics) {
		if (this.transitionType == 5) {
			if (this.transitionFrame == 0) {
				ArrowPainter.reset(graphics);
			}
			final int height = ((ContentEvent)this.toScreen).getHeight();
			// Once the position reaches the full height, the layer is painted in place and the
			// transition ends.
			this.transitionPos = DateFormatter.easeProgress(height * this.frameTime, MainCanvas.pushTimeMs);
			if (this.transitionPos >= height) {
				this.paintScreen(graphics, this.toScreen, true);
				this.finishTransition();
			}
			else {
				// The layer is drawn height minus position below its place, so it rises: with a
				// height of 100 and a position of 40 it sits 60 px low.
				graphics.translate(0, height - this.transitionPos);
				this.paintScreen(graphics, this.toScreen, false);
				graphics.translate(0, -(height - this.transitionPos));
			}
			// Each frame asks for a repaint 50 ms later, which keeps the animation going until
			// finishTransition.
			this.extendRepaintDeadline(MainCanvas.repaintExtendMs);
		}
		else {
			// Type 1 with a width of 240 and a position of 60 draws the old screen at x -60 and
			// the new one at 180, so both move left. Type 2 moves right, type 3 moves down and
			// type 4 moves up.
			final int direction = (this.transitionType == 1 || this.transitionType == 4) ? -1 : 1;
			final int horizontal = (this.transitionType == 1 || this.transitionType == 2) ? 1 : 0;
			final int vertical = (this.transitionType == 3 || this.transitionType == 4) ? 1 : 0;
			final int distance = (this.transitionType == 1 || this.transitionType == 2) ? StyleManager.screenWidth : StyleManager.screenHeight;
			this.transitionPos = DateFormatter.easeProgress(distance * this.frameTime, MainCanvas.transitionTimeMs);
			if (this.transitionPos >= distance) {
				this.paintScreen(graphics, this.toScreen, true);
				this.finishTransition();
			}
			else {
				graphics.translate(direction * this.transitionPos * horizontal, direction * this.transitionPos * vertical);
				if (MainCanvas.useOffscreenBuffer && this.transitionImage != null) {
					graphics.drawImage(this.transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				else {
					this.paintScreen(graphics, this.fromScreen, false);
				}
				graphics.translate(-direction * distance * horizontal, -direction * distance * vertical);
				this.paintScreen(graphics, this.toScreen, false);
				// Brings the total translation back to zero.
				graphics.translate(-direction * (this.transitionPos - distance) * horizontal, -direction * (this.transitionPos - distance) * vertical);
			}
			this.extendRepaintDeadline(MainCanvas.repaintExtendMs);
		}
		++this.transitionFrame;
	}
	
	/**
	 * Drops the snapshot image, so the next transition creates a new one. The reason code 2 tells
	 * the target that the animation has ended.
	 */
	private synchronized void finishTransition() {
		this.transitioning = false;
		MainCanvas.animating = false;
		this.transitionImage = null;
		this.toScreen.onShow(this.fromScreen, this.pushing, 2);
		this.fromScreen = null;
		this.toScreen = null;
	}
	
	private CarouselView activeCommands() {
		if (this.pausedOverlay) {
			return this.popupForm;
		}
		if (this.rootForm != null) {
			return this.rootForm.getMenu();
		}
		return null;
	}
	
	public final synchronized void closeOverlay() {
		if (this.pausedOverlay) {
			this.pausedOverlay = false;
			this.popupForm.setActive(false);
			this.popupForm = null;
			if (this.rootForm != null) {
				// The root form is told with reason 3 that the overlay has closed.
				this.rootForm.onShow(this.rootForm, false, 3);
			}
			this.requestFullRepaint();
		}
	}
	
	public final boolean isPausedOverlay() {
		return this.pausedOverlay;
	}
	
	/**
	 * Any pending task in the slot is cancelled first, so each slot has at most one pending task.
	 * Always returns true.
	 */
	private synchronized boolean startTimer(final int slot, final int delay, final boolean b) {
		if (this.timerTasks[slot] != null) {
			this.timerTasks[slot].cancel();
			this.timerTasks[slot] = null;
		}
		if (this.timer == null) {
			this.timer = new Timer();
		}
		this.timerTasks[slot] = new RepaintTask(this, slot);
		this.timer.schedule(this.timerTasks[slot], delay);
		return true;
	}
	
	private synchronized void cancelTimer(final int slot) {
		if (this.timerTasks[slot] != null) {
			this.timerTasks[slot].cancel();
			this.timerTasks[slot] = null;
		}
	}
	
	public final int getFrameTime() {
		return this.frameTime;
	}
	
	// rounds up to the next multiple of 50 ms
	private static int roundUpToStep(final int delay) {
		final int step = 50;
		int extra;
		// Example: 120 gives 150, 100 stays 100, and 0 stays 0.
		if (delay % step > 0) {
			extra = step;
		}
		else {
			extra = 0;
		}
		return delay / step * step + extra;
	}
	
	/**
	 * Keeps the earliest requested time. A non-positive delay is ignored.
	 */
	public final synchronized void extendRepaintDeadline(final int delay) {
		int due;
		// Example: with a frameTime of 300 and a delay of 50, the deadline becomes 350 unless an
		// earlier deadline is already set.
		if (delay > 0 && (due = this.frameTime + delay) < this.repaintDeadline) {
			this.repaintDeadline = due;
		}
	}
	
	/**
	 * Uses priority 1.
	 */
	public final synchronized void scheduleRepaintAfter(final int delay, final UiComponent uiComponent) {
		this.scheduleRepaint(delay, uiComponent, 1);
	}
	
	/**
	 * Requests are ignored while a non-active screen paints or when delay is not positive. A request
	 * for the same target and priority as a pending entry is dropped, so the earlier due time
	 * wins. Always returns true.
	 */
	public final synchronized boolean scheduleRepaint(final int delay, final UiComponent uiComponent, final int priority) {
		if (!this.active || delay <= 0) {
			return true;
		}
		final int due = this.frameTime + delay;
		final ScheduledRepaint request = new ScheduledRepaint(this, uiComponent, due, priority);
		final int size = this.timedEvents.size();
		boolean isNew = true;
		for (int i = 0; i < size; ++i) {
			final ScheduledRepaint pending = (ScheduledRepaint)this.timedEvents.elementAt(i);
			if (pending.target.equals(request.target) && pending.priority == request.priority) {
				isNew = false;
				break;
			}
		}
		if (isNew) {
			this.timedEvents.addElement(request);
			// nextTimedEvent is lowered only when the new entry also comes before the repaint
			// deadline. paint recomputes it from the list on every frame anyway.
			if (due <= this.nextTimedEvent && due < this.repaintDeadline) {
				this.nextTimedEvent = due;
			}
		}
		return true;
	}
	
	/**
	 * Not synchronized. It removes every entry for the component whatever its priority, walking
	 * backwards so that no entry is skipped.
	 */
	public final void cancelScheduled(final UiComponent uiComponent) {
		for (int i = this.timedEvents.size() - 1; i >= 0; --i) {
			if (((ScheduledRepaint)this.timedEvents.elementAt(i)).target.equals(uiComponent)) {
				this.timedEvents.removeElementAt(i);
			}
		}
	}
	
	/**
	 * Acts only while this canvas is current and StyleManager.isDisabled(w) holds.
	 * StyleManager.skipAnimation then turns the black resize cover on or off, and each change
	 * forces a full repaint.
	 */
	public final synchronized void sizeChanged(final int w, final int h) {
		if (this.displayable != this || !StyleManager.isDisabled(w)) {
			return;
		}
		if (StyleManager.skipAnimation) {
			if (!this.resizing) {
				this.resizing = true;
				this.requestFullRepaint();
			}
		}
		else {
			if (this.resizing) {
				this.resizing = false;
				this.requestFullRepaint();
			}
		}
	}
}
