// Plain stand-in for Fabric's Kit (not served): the common type of the kits Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
