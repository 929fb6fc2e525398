package com.brivolor.imaging;

public class RoundButtonFilter extends ButtonFilter
{
  /**
   * xC and yC are the centre; yr is the squared half-height. For example, h=20 gives yC=10 and
   * yr=100.
   */
  int xC;
  int yC;
  int yr;
  int iW;
  int iH;
  int y2;
  
  public RoundButtonFilter(boolean press, int p, int b, int w, int h)
  {
    super(press, p, b, w, h);

    xC = w / 2;
    yC = h / 2;
    yr = h*h / 4;
    
    // iW, iH and y2 describe the same ellipse shrunk by 2*b in each dimension.
    iW = w - 2*b;
    iH = h - 2*b;
    y2 = iH*iH/4;

  }
  
  public boolean inside(int x, int y)
  {
    int yrel = Math.abs(yC-y);
    // xrel is the half-width of the ellipse in this row, scaled by wd/hi.
    int xrel = (int)(Math.sqrt(yr-yrel*yrel)*wd/hi);
    return ((x >= xC-xrel) && (x < xC+xrel));
  }
  
  /**
   * Fills ranges[0..7] with column boundaries for row y; segment i runs from ranges[i] up to
   * ranges[i+1]. ranges[8] and ranges[9] record the row.
   */
  public void buttonRanges(int y, int[] ranges)
  {
    int yrel = Math.abs(yC-y);
    int xrel = (int)(Math.sqrt(yr-yrel*yrel)*wd/hi);
    
    ranges[0] = 0;
    ranges[1] = xC - xrel;
    ranges[6] = xC + xrel;
    ranges[7] = wd;
    ranges[8] = ranges[9] = y;
    
    // In rows within b of the top or bottom edge there is no inner ellipse, so the middle segments
    // collapse to the centre.
    if (y < b) 
    {
      ranges[2] = ranges[3] = ranges[4] = xC;
      ranges[5] = ranges[6];
      
    } 
    else if (y + b >= hi) 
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
        neg = !p;
        px = dp;
        break;
      case 2:
      {		/* top left */
        int y2 = y - yC;
        x2 = xC - x;
        px = (int)(y2*dp*2/Math.sqrt(y2*y2+x2*x2)) - dp;
        neg = !p;
        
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
        if (!p) 
        {
          neg = false;
          rgb &= 0x00ffffff;		/* completely transparent */
          return rgb;
        }
        
        neg = false;
        px = dp;
        break;
      case 4:
      { 	/* top right */
        int y2 = yC - y;
        x2 = x - xC;
        px = (int)(y2*dp*2/Math.sqrt(y2*y2+x2*x2)) - dp;
        neg = p;
        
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
        neg = p;
        px = dp;
        break;
      // Covers the corners outside the ellipse (segments 0 and 6) and the inside area.
      default:
        rgb &= 0x00ffffff;		/* completely transparent */
        return rgb;
    }
    
    return filterRGB(rgb, neg, px);
  }
}
