/*
 * Turns every pixel whose full ARGB value equals the given colour fully transparent by clearing
 * its alpha byte; all other pixels pass through unchanged.
 */
package com.brivolor.imaging;

import java.awt.image.RGBImageFilter;

public final class TransparentFilter extends RGBImageFilter 
{
  private int transparentRgb;

  public TransparentFilter(int rgb) 
  {
    this.transparentRgb = rgb;
    canFilterIndexColorModel = false;
  }

  public int filterRGB(int x, int y, int rgb) 
  {
    if (rgb == transparentRgb) 
    {
      rgb &= 0x00ffffff;		/* completely transparent */
    }

    return rgb;
  }
}
