// Stand-in for android-gif-drawable's GifImageView: the served one decodes through native code no JVM here has, so this one shows the picture through ImageView's own decoding (a gif shows its first frame).
package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

/** An ImageView under the gif view's name; setImageURI, setImageBitmap and the rest are ImageView's. */
public class GifImageView extends ImageView {

	/**
	 * Only the Context constructor exists in this stub, while the library's GifImageView also has
	 * constructors that take an AttributeSet, which are the ones layout inflation calls.
	 */
	public GifImageView(Context context) {
		super(context);
	}
}
