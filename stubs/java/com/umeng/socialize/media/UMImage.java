// Stand-in for the umeng social SDK's share picture: nothing is fetched or kept.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public UMImage(Context context, String imageUrl) {
	}
}
