package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.microemu.cldc.file.FileSystemFileConnection;

/** Test helper: a fresh folder under MicroEmulator's JSR-75 root c/, made the app's image folder (savedImageLocation). */
final class PhotoFolder {
    final File dir;
    final String url;

    PhotoFolder() throws Exception {
        dir = new File(FileSystemFileConnection.getRoot(null), "c/test" + System.nanoTime());
        dir.mkdirs();
        url = "file:///c/" + dir.getName() + "/";
        Emulator.setting("savedImageLocation", url);
        Field cached = FileStore.class.getDeclaredField("imageFolder"); // read once by the app
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /** A one-colour image of w x h in the format of the name's extension. */
    void image(String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(img, name.substring(name.indexOf('.') + 1), new File(dir, name));
    }

    void delete() {
        delete(dir);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
