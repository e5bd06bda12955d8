/*
 * Holds an AWT Image together with an integer counter that starts at zero; destroy resets the
 * counter and drops the image reference.
 */
package com.torbeto.ezuc.client.util;

import java.awt.Image;

public class ExImage {

	private Image mImage;
	private int	mCount;
	
	public ExImage(Image bitmap)
	{
		mImage = bitmap;
		mCount = 0;
	}
	public Image getImage() { return mImage; }
	public void setImage(Image bitmap) { mImage = bitmap; }
	
	public int getCount() { return mCount; }
	public void setCount(int count) { mCount = count; }
	public void destroy()
	{
		mCount = 0;
		if(mImage != null)
			mImage = null;
	}
}
