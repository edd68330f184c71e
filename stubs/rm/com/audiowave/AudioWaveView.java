// Stand-in for the AudioWave library's AudioWaveView (not served on Maven Central): a plain View,
// which is all the movie editor uses of it (it only hides it).
package rm.com.audiowave;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AudioWaveView extends View {
    public AudioWaveView(Context context) {
        super(context);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
