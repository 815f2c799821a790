/*
 * Holds one question as Gson builds it from JSON: the image Glide loads, box points in
 * source-image pixels, the options, and the isLine and repeat mode flags.
 */
package com.loper7.drag_question;

import java.util.List;

public class StaffData {
    public String image;
    public boolean isLine;
    public List<BoxPoint> boxs;
    public List<Options> options;
    public boolean repeat;

    public static class Options {
        public String prefix, image;
    }

    public static class BoxPoint {
        public int x;
        public int y;

        public BoxPoint() {
        }

        public BoxPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
