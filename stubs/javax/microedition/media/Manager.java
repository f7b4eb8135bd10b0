/*
 * Stand-in for the phone's camera. MicroEmulator's own javax.microedition.media.Manager answers
 * createPlayer(String) with null, so this class takes its place on the class path (stubs/ is
 * compiled into the program's classes, which come before the emulator's jars) and answers
 * "capture://..." locators with a camera player. While started and visible, the player draws its
 * live frame (a colour gradient with the time) over the canvas at the display location and size,
 * in the emulator's window; getSnapshot renders that frame and encodes it in the encoding asked
 * for (png, jpeg, gif or bmp).
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayComponent;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        if (!locator.startsWith("capture://")) {
            throw new MediaException("no player for " + locator);
        }
        return new Camera();
    }

    static final class Camera implements Player, VideoControl, DisplayRepaintListener, Runnable {
        private int state = UNREALIZED;
        private int x, y, width = 160, height = 120;
        private boolean visible;
        private Canvas canvas;
        private DisplayComponent display;

        /** Live preview: asks the canvas for a repaint five times a second while started. */
        public void run() {
            while (state == STARTED) {
                if (visible) {
                    canvas.repaint();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** Draws the live frame over each repainted picture of the canvas. */
        public void repaintInvoked(MutableImage screen) {
            if (state == STARTED && visible && screen instanceof J2SEMutableImage) {
                java.awt.Graphics g = ((J2SEMutableImage) screen).getImage().getGraphics();
                g.drawImage(frame(), x, y, null);
                g.dispose();
            }
        }

        private BufferedImage frame() {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, new Color(0x3060C0), width, height, new Color(0xF0C040)));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.drawString(new Date().toString(), 4, height / 2);
            g.dispose();
            return img;
        }

        private void check(int needed) {
            if (state == CLOSED || state < needed) {
                throw new IllegalStateException("camera state " + state);
            }
        }

        public void realize() {
            check(UNREALIZED);
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            prefetch();
            boolean running = state == STARTED;
            state = STARTED;
            if (!running && canvas != null) {
                new Thread(this, "camera preview").start();
            }
        }

        public void stop() {
            check(UNREALIZED);
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        /**
         * A closed player is left as it is here, whereas MMAPI's deallocate throws
         * IllegalStateException in the CLOSED state.
         */
        public void deallocate() {
            if (state == PREFETCHED || state == STARTED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
            visible = false;
            if (display != null) {
                display.removeDisplayRepaintListener(this);
            }
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/raw";
        }

        /**
         * The count is ignored, so 0 or a started player raise nothing, unlike MMAPI's
         * IllegalArgumentException and IllegalStateException.
         */
        public void setLoopCount(int count) {
        }

        /**
         * Listeners are dropped, so events such as STARTED or CLOSED are never delivered, unlike
         * MMAPI.
         */
        public void addPlayerListener(PlayerListener l) {
        }

        public void removePlayerListener(PlayerListener l) {
        }

        /**
         * No state check here, while MMAPI throws IllegalStateException for an unrealized or
         * closed player.
         */
        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            check(REALIZED);
            // A null type returns null here, where MMAPI throws IllegalArgumentException.
            return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            check(REALIZED);
            // USE_GUI_PRIMITIVE, which MMAPI defines to return a GUI item, is rejected here.
            if (mode != USE_DIRECT_VIDEO) {
                throw new IllegalArgumentException("mode " + mode);
            }
            canvas = (Canvas) arg;
            display = DeviceImpl.getEmulatorContext() == null ? null : DeviceImpl.getEmulatorContext().getDisplayComponent();
            if (display != null) {
                display.addDisplayRepaintListener(this);
            }
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException(width + "x" + height);
            }
            this.width = width;
            this.height = height;
        }

        public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
            if (fullScreen) {
                throw new MediaException("full screen preview not supported");
            }
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public int getDisplayX() {
            return x;
        }

        public int getDisplayY() {
            return y;
        }

        public int getDisplayWidth() {
            return width;
        }

        public int getDisplayHeight() {
            return height;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            check(REALIZED);
            String enc = "png";
            if (imageType != null) {
                int i = imageType.indexOf("encoding=");
                if (i < 0) {
                    throw new MediaException("bad image type " + imageType);
                }
                enc = imageType.substring(i + 9);
                int amp = enc.indexOf('&');
                if (amp >= 0) {
                    enc = enc.substring(0, amp);
                }
                enc = enc.toLowerCase();
                if (enc.equals("jpg")) {
                    enc = "jpeg";
                }
            }
            BufferedImage img = frame();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(img, enc, out)) {
                    throw new MediaException("unsupported encoding " + enc);
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }
    }
}
