/*
 * Implements the kotlin one-argument function interface as a shared singleton that decodes
 * response bytes as UTF-8, so an empty body gives an empty string.
 */
package app.network;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.text.Charsets;

/* Decodes the body as a UTF-8 string. */
final class StringBodyConverter extends Lambda<String> implements Function1<byte[], String> {
    public static final StringBodyConverter INSTANCE = new StringBodyConverter();

    StringBodyConverter() {
        super(1);
    }

    @Override
    public final String invoke(byte[] it) {
        return new String(it, Charsets.UTF_8);
    }
}
