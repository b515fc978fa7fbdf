/*
 * Loads a whole app resource, found by name and type, into a byte array. It gives null when the
 * name is unknown or a read fails.
 */
package ltd.pte.wavea.littleheros;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class AssetReader {

    /**
     * Shorthand for the raw type, so read(context, "x") reads the raw resource named x.
     */
    static byte[] read(final Context context, final String name) {
        return read(context, name, "raw");
    }

    /**
     * The bytes of resource "name" of the given type, or null when there is none.
     */
    static byte[] read(final Context context, final String name, final String type) {
        final int resourceId = context.getResources().getIdentifier(name, type, context.getPackageName());
        // getIdentifier returns 0 for a name with no resource, so nothing is opened.
        if (resourceId == 0) {
            return null;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        try {
            final InputStream in = context.getResources().openRawResource(resourceId);
            try {
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream; the
                // finally closes the stream even when a read throws.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failed read gives null, as a missing resource does, rather than the bytes read so
            // far.
            return null;
        }
        return bytes.toByteArray();
    }
}
