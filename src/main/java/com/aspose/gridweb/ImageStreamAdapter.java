package com.aspose.gridweb;

import java.io.File;
import java.io.FileOutputStream;

// Writes each picture to the file named by its default path, creating the folder on first use.
class ImageStreamAdapter {
    void initStream(ImageStreamArgs args) throws Exception {
        File file = new File(args.defaultPath);
        file.getParentFile().mkdirs();
        args.stream = new FileOutputStream(file);
    }

    void closeStream(ImageStreamArgs args) throws Exception {
        args.stream.close();
    }
}
