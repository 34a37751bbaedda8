package uk.co.zenleza.midp.watch;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

/** Test helper: paints the watch face and keeps the texts it draws. */
class Face extends Graphics {

    private final List<String> texts = new ArrayList<>();

    public void drawString(String text, int x, int y, int anchor) {
        texts.add(text);
    }

    static List<String> texts(WatchCanvas canvas) {
        Face face = new Face();
        canvas.paint(face);
        return face.texts;
    }
}
