/*
 * Stand-in for the GPU step of GPUImage, for Robolectric, which has no GPU: the filter's output
 * bitmap is computed on the CPU. A plain GPUImageFilter passes the picture through; the chroma-key
 * blend filter puts the backdrop where the picture's colour is near the key colour (the library's
 * chroma-key formula: distance in the CrCb plane against the threshold sensitivity, smoothed); a
 * filter group applies its filters in turn. The app's GPUImage calls, filter, colour, sensitivity
 * and backdrop stay as written. Registered in src/test/resources/robolectric.properties.
 */
package gpustandin;

import android.graphics.Bitmap;

import java.lang.reflect.Field;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GPUImage.class)
public class ShadowGPUImage {

    @RealObject
    private GPUImage realGPUImage;

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return apply((GPUImageFilter) field(GPUImage.class, realGPUImage, "mFilter"), bitmap);
    }

    static Bitmap apply(GPUImageFilter filter, Bitmap bitmap) {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (filter instanceof GPUImageFilterGroup) {
            for (GPUImageFilter each : ((GPUImageFilterGroup) filter).getFilters()) {
                out = apply(each, out);
            }
        } else if (filter instanceof GPUImageChromaKeyBlendFilter) {
            Bitmap backdrop = (Bitmap) field(GPUImageTwoInputFilter.class, filter, "mBitmap");
            if (backdrop != null) {
                key(out, Bitmap.createScaledBitmap(backdrop, out.getWidth(), out.getHeight(), true),
                        (float[]) field(GPUImageChromaKeyBlendFilter.class, filter, "mColorToReplace"),
                        (Float) field(GPUImageChromaKeyBlendFilter.class, filter, "mThresholdSensitivity"),
                        (Float) field(GPUImageChromaKeyBlendFilter.class, filter, "mSmoothing"));
            }
        }
        return out;
    }

    private static void key(Bitmap picture, Bitmap backdrop, float[] key, float threshold, float smoothing) {
        float[] keyCrCb = crCb(key[0], key[1], key[2]);
        int width = picture.getWidth();
        int[] row = new int[width];
        int[] back = new int[width];
        for (int y = 0; y < picture.getHeight(); y++) {
            picture.getPixels(row, 0, width, 0, y, width, 1);
            backdrop.getPixels(back, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                float[] crCb = crCb(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f);
                float distance = (float) Math.hypot(crCb[0] - keyCrCb[0], crCb[1] - keyCrCb[1]);
                float t = Math.max(0f, Math.min(1f, (distance - threshold) / smoothing));
                float blend = t * t * (3f - 2f * t);
                row[x] = mix(back[x], c, blend);
            }
            picture.setPixels(row, 0, width, 0, y, width, 1);
        }
    }

    private static float[] crCb(float r, float g, float b) {
        float luma = 0.2989f * r + 0.5866f * g + 0.1145f * b;
        return new float[]{0.7132f * (r - luma), 0.5647f * (b - luma)};
    }

    private static int mix(int a, int b, float amount) {
        int out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            float value = ((a >> shift) & 255) * (1f - amount) + ((b >> shift) & 255) * amount;
            out |= Math.round(value) << shift;
        }
        return out;
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
