/*
 * Stand-in for the GPU step of GPUImageView, for Robolectric, which has no GPU: capture() returns
 * the view's picture with its filter applied, computed on the CPU by ShadowGPUImage (at the
 * picture's own size). The view's save, file and callback steps stay the library's. Registered in
 * src/test/resources/robolectric.properties.
 */
package gpustandin;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(GPUImageView.class)
public class ShadowGPUImageView extends ShadowViewGroup {

    @RealObject
    private GPUImageView realView;

    @Implementation
    protected Bitmap capture() {
        GPUImage image = realView.getGPUImage();
        return ShadowGPUImage.apply((GPUImageFilter) ShadowGPUImage.field(GPUImage.class, image, "mFilter"),
                (Bitmap) ShadowGPUImage.field(GPUImage.class, image, "mCurrentBitmap"));
    }
}
