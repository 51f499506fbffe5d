/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.aspose.gridweb;

class EvaluationException extends RuntimeException {
    EvaluationException(String message) {
        super(message);
    }
}
