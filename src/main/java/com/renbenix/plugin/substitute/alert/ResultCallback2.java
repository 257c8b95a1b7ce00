/*
 * Callback that hands one result of any type to onResult.
 */
package com.renbenix.plugin.substitute.alert;

public interface ResultCallback2 {
    void onResult(Object o);
}
