/*
 * Exposes Bouncy Castle's Base64 encoder in this package and adds nothing to it.
 */
package com.soltato.jcaos.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
