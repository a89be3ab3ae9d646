// Plain stand-in for Facebook Audience Network 5.1.0 (its classes fail the JVM's bytecode verifier,
// so they can't load under Robolectric; see README): an ad the listener callbacks name.
package com.facebook.ads;

public interface Ad {
}
