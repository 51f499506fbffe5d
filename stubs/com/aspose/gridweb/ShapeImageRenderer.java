// Stand-in for rendering a shape to a picture (DrawingShape.toImage): it draws a PNG of the
// shape's pixel size, a light box with a border, with the JDK's ImageIO, whatever format the
// options ask for.
package com.aspose.gridweb;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import javax.imageio.ImageIO;

class ShapeImageRenderer {
    static void render(DrawingShape shape, OutputStream stream, ImageRenderOptions options) throws Exception {
        int width = Math.max(1, shape.getWidthPixels());
        int height = Math.max(1, shape.getHeightPixels());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0xDCE6F2));
        g.fillRect(0, 0, width, height);
        g.setColor(new java.awt.Color(0x4F81BD));
        g.drawRect(0, 0, width - 1, height - 1);
        g.drawLine(0, 0, width - 1, height - 1);
        g.drawLine(0, height - 1, width - 1, 0);
        g.dispose();
        ImageIO.write(image, "png", stream);
    }
}
