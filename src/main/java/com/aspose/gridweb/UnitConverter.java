package com.aspose.gridweb;

// Conversions between pixels at the screen DPI, points and EMU.
class UnitConverter {
    static double pixelsToPoints(double pixels, int dpi) {
        return pixels * 72 / dpi;
    }

    static int pixelsToEmu(int pixels) {
        return (int) ((long) pixels * 914400 / ScreenMetrics.getDpi());
    }

    static int toEmu(int pixels) {
        return pixelsToEmu(pixels);
    }
}
