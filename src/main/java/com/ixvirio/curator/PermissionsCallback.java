/*
 * A single hook that PermissionsHelper runs once a permission request finishes.
 */
package com.ixvirio.curator;

public abstract class PermissionsCallback {
    public abstract void completed();
}
