/*
 * Declares one callback that receives a new integer index value.
 */
package com.allaren.hairball.base.callback;

public interface IndexCallback {
    void onIndexChanged(int newIndex);
}
