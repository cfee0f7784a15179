/*
 * Declares an empty final class whose only member is a public no-argument constructor.
 */
package com.ZALBEZA;

public final class FingerprintHelper {  
    public FingerprintHelper() {
    }   
}
