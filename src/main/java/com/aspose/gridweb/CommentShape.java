package com.aspose.gridweb;

// The box of a cell comment (shape type 25, never exported as a picture).
class CommentShape extends DrawingShape {
    CommentShape() {
        super(25);
    }
}
