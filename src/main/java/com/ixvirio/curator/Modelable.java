/*
 * Declares a single update hook that takes an integer index.
 */
package com.ixvirio.curator;

public interface Modelable {
    public void update(int index);
}
