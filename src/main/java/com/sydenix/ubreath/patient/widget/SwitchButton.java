/*
 * Draws a CheckBox as one of two bitmaps, open or closed, chosen by the checked state. Each
 * constructor calls init, which decodes both images once. onDraw then stretches the chosen image
 * over the view's whole bounds instead of drawing the standard box and label.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.sydenix.ubreath.patient.R;

public class SwitchButton extends CheckBox {

	/**
	 * 选中状态图片
	 */
    private Bitmap bmp_checked;
    /**
     * 未选中状态图片
     */
    private Bitmap bmp_unchecked;

    /**
     * 初始化自定义组件相关参数
     */
    private void init()
    {
    	bmp_checked = BitmapFactory.decodeResource( getResources(), R.drawable.open_icon );
    	
    	bmp_unchecked = BitmapFactory.decodeResource( getResources(), R.drawable.close_icon );
    	
        // Makes the view accept taps, so tapping toggles the checked state through CheckBox's own
        // click handling.
        setClickable( true );
    }

    public SwitchButton(Context context)
    {
        super( context );
        
        init();
    }

    public SwitchButton(Context context, AttributeSet attrs) 
    {
        super( context, attrs );
        
        init();
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) 
    {
        super( context, attrs, defStyle );
        
        init();
    }
    
    /** 绘制组件 */
	@Override
	protected void onDraw( Canvas canvas ) 
	{
		// super.onDraw is not called, so only the bitmap appears; the whole image is scaled into
		// the view, e.g. a 100x50 image fills a 200x60 view.
		if ( isChecked() )
         {
			Rect src = new Rect( 0, 0, bmp_checked.getWidth(), bmp_checked.getHeight() );
	        // 指定图片在屏幕上显示的区域(包括平移，缩放)
	        Rect dst = new Rect( 0, 0, getWidth(), getHeight() );
	        
	        // 将bitmap画到canvas上面指定的区域
	        canvas.drawBitmap( bmp_checked, src, dst, new Paint() );
         }
		else
		{
			// 截取整张图片区域
			Rect src = new Rect( 0, 0, bmp_unchecked.getWidth(), bmp_unchecked.getHeight() );
	        // 指定图片在屏幕上显示的区域(包括平移，缩放)
	        Rect dst = new Rect( 0, 0, getWidth(), getHeight() );
	        
	        // 将bitmap画到canvas上面指定的区域
	        canvas.drawBitmap( bmp_unchecked, src, dst, new Paint() );
		}
	};
}
