/*
 * Abstract conversions between double world coordinates and int real coordinates, one pair per
 * axis.
 */
package com.brivolor.imaging;

public abstract class View
{
  public abstract int worldToRealX(double world);

  public abstract int worldToRealY(double world);
  
  public abstract double realToWorldX(int real);
  
  public abstract double realToWorldY(int real);
}
