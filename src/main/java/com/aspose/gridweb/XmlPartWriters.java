package com.aspose.gridweb;

import java.util.zip.ZipOutputStream;

class XmlPartWriters {
    static XmlPartWriter create(String partName, ZipOutputStream pkg, boolean standalone) {
        // zip entry names have no leading slash
        if (partName.startsWith("/")) {
            partName = partName.substring(1);
        }
        return new XmlPartWriter(partName, pkg);
    }
}
