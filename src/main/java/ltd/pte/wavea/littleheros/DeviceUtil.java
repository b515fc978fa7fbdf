/*
 * Tells whether the device's Build.MODEL exactly equals the given model string.
 */
package ltd.pte.wavea.littleheros;

import android.os.Build;

final class DeviceUtil {

    static boolean isModel(final String model) {
        return Build.MODEL.equals(model);
    }
}
