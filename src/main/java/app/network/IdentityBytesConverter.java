/*
 * Implements the kotlin one-argument function interface as a shared singleton that returns the
 * response bytes unchanged, letting a request's result type be the raw byte array.
 */
package app.network;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

/* Hands back the body bytes unchanged. */
final class IdentityBytesConverter extends Lambda<byte[]> implements Function1<byte[], byte[]> {
    public static final IdentityBytesConverter INSTANCE = new IdentityBytesConverter();

    IdentityBytesConverter() {
        super(1);
    }

    @Override
    public final byte[] invoke(byte[] it) {
        return it;
    }
}
