/*
 * Stands in for a Graphics during one paint and records what the watch face draws. Texts are kept
 * in drawing order, and each image is kept as its "x,y" position. All other drawing calls fall
 * through to Graphics.
 */
package uk.co.zenleza.midp.watch;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Test helper: paints the watch face and keeps the texts it draws and where it draws images. */
class Face extends Graphics {

    private final List<String> texts = new ArrayList<>();

    /**
     * Only positions are kept, so a change of place shows even when the image is the same.
     */
    private final List<String> images = new ArrayList<>();

    public void drawString(String text, int x, int y, int anchor) {
        texts.add(text);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        images.add(x + "," + y);
    }

    static List<String> texts(WatchFaceCanvas canvas) {
        return paint(canvas).texts;
    }

    static List<String> images(WatchFaceCanvas canvas) {
        return paint(canvas).images;
    }

    /**
     * A new Face for each call, so every list holds a single paint.
     */
    private static Face paint(WatchFaceCanvas canvas) {
        Face face = new Face();
        canvas.paint(face);
        return face;
    }
}
