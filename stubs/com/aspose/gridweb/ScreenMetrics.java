// Stand-in for the host's screen metrics: a fixed 96 DPI, so no display is needed.
package com.aspose.gridweb;

class ScreenMetrics {
    static int getDpi() {
        return 96;
    }
}
