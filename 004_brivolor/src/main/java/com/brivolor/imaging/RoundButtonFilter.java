package com.brivolor.imaging;

public class RoundButtonFilter extends ButtonFilter
{
  /**
   * xC and yC are the centre; yr is the squared half-height. For example, height=20 gives yC=10 and
   * yr=100.
   */
  int xC;
  int yC;
  int yr;
  int iW;
  int iH;
  int y2;
  
  public RoundButtonFilter(boolean press, int percent, int border, int width, int height)
  {
    super(press, percent, border, width, height);

    xC = width / 2;
    yC = height / 2;
    yr = height*height / 4;
    
    // iW, iH and y2 describe the same ellipse shrunk by 2*border in each dimension.
    iW = width - 2*border;
    iH = height - 2*border;
    y2 = iH*iH/4;

  }
  
  public boolean inside(int x, int y)
  {
    int yrel = Math.abs(yC-y);
    // xrel is the half-width of the ellipse in this row, scaled by width/height.
    int xrel = (int)(Math.sqrt(yr-yrel*yrel)*width/height);
    return ((x >= xC-xrel) && (x < xC+xrel));
  }
  
  /**
   * Fills ranges[0..7] with column boundaries for row y; segment i runs from ranges[i] up to
   * ranges[i+1]. ranges[8] and ranges[9] record the row.
   */
  public void buttonRanges(int y, int[] ranges)
  {
    int yrel = Math.abs(yC-y);
    int xrel = (int)(Math.sqrt(yr-yrel*yrel)*width/height);
    
    ranges[0] = 0;
    ranges[1] = xC - xrel;
    ranges[6] = xC + xrel;
    ranges[7] = width;
    ranges[8] = ranges[9] = y;
    
    // In rows within border of the top or bottom edge there is no inner ellipse, so the middle segments
    // collapse to the centre.
    if (y < border) 
    {
      ranges[2] = ranges[3] = ranges[4] = xC;
      ranges[5] = ranges[6];
      
    } 
    else if (y + border >= height) 
    {
      ranges[3] = ranges[4] = ranges[5] = xC;
      ranges[2] = ranges[1];
      
    } 
    else 
    {
      int xrel2 = (int)(Math.sqrt(y2-yrel*yrel)*iW/iH);
      ranges[4] = xC + xrel2;
      ranges[3] = xC - xrel2;
      
      if (y < yC) 
      {
        ranges[2] = ranges[3];
        ranges[5] = ranges[6];
        
      } 
      else 
      {
        ranges[2] = ranges[1];
        ranges[5] = ranges[4];
      }
    }
  }
  
  public int filterRGB(int x, int y, int rgb)
  {
    int x2, px;
    boolean neg;
    
    int[] ranges = getRanges(y);
    
    int i;
    // If x falls in no segment, i ends at 7 and the pixel is made transparent by the default case.
    for (i=0 ; i < 7 ; i++)
      if ((x >= ranges[i]) && (x < ranges[i+1])) break;
    
    switch (i) 
    {
      case 1:		/* left */
        neg = !pressed;
        px = percent;
        break;
      case 2:
      {		/* top left */
        int y2 = y - yC;
        x2 = xC - x;
        px = (int)(y2*percent*2/Math.sqrt(y2*y2+x2*x2)) - percent;
        neg = !pressed;
        
        if (neg) px = -px;
        
        if (px == 0) 
        {
          return rgb;
        } 
        else if (px < 0) 
        {
          neg = false;
          px = -px;
        } 
        else 
        {
          neg = true;
        }
        
        break;
      }
      case 3:		/* top middle */
        if (!pressed) 
        {
          neg = false;
          rgb &= 0x00ffffff;		/* completely transparent */
          return rgb;
        }
        
        neg = false;
        px = percent;
        break;
      case 4:
      { 	/* top right */
        int y2 = yC - y;
        x2 = x - xC;
        px = (int)(y2*percent*2/Math.sqrt(y2*y2+x2*x2)) - percent;
        neg = pressed;
        
        if (neg) px = -px;
        
        if (px == 0) 
        {
          return rgb;
        } 
        else if (px < 0) 
        {
          neg = false;
          px = -px;
        } 
        else 
        {
          neg = true;
        }
        
        break;
      }
      case 5:		/* right */
        neg = pressed;
        px = percent;
        break;
      // Covers the corners outside the ellipse (segments 0 and 6) and the inside area.
      default:
        rgb &= 0x00ffffff;		/* completely transparent */
        return rgb;
    }
    
    return filterRGB(rgb, neg, px);
  }
}
