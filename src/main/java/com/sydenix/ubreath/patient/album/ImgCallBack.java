package com.sydenix.ubreath.patient.album;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Receives a bitmap paired with the ImageView it was produced for.
 */
public interface ImgCallBack {
	void resultImgCall(ImageView imageview_, Bitmap bitmap);
}
