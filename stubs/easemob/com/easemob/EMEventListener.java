// Replacement for the Easemob chat SDK interface EMEventListener: small in-memory working version for running the app under Robolectric.
package com.easemob;

public interface EMEventListener {
    void onEvent(EMNotifierEvent event);
}
