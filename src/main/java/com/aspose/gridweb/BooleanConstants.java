/*
 * Boxed TRUE and FALSE held as Object constants.
 */
package com.aspose.gridweb;

class BooleanConstants {
    static final Object TRUE = Boolean.TRUE;
    static final Object FALSE = Boolean.FALSE;
}
