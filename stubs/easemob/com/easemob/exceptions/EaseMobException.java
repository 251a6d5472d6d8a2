// Replacement for the Easemob chat SDK class EaseMobException: small in-memory working version for running the app under Robolectric.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    public EaseMobException(String message) {
        super(message);
    }
}
