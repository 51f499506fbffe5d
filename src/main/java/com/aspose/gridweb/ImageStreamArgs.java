package com.aspose.gridweb;

import java.io.OutputStream;

// One picture handed to the image stream adapter.
class ImageStreamArgs {
    String defaultPath;
    // Set by the adapter when the picture is referenced under another path.
    String customPath;
    OutputStream stream;
}
