/*
 * Stand-in for the root shell library's exception, which no registry here serves: thrown when the
 * root shell does not run as user id 0.
 */
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {

    public RootDeniedException(String message) {
        super(message);
    }
}
