package com.brivolor.imaging;

import java.io.Serializable;

/**
 * A static enumerated data type that represents the potential image formats. Used during
 * batch processing to establish the output format of files.
 */

public final class ImageFormat implements Serializable {

   /**
    * Both lookups compare instances by reference, since equals is not overridden here. Only these
    * constants map to a MIME type or extension; any other instance, such as a deserialized copy,
    * yields null.
    */
   public static final transient ImageFormat TIFF = new ImageFormat("TIFF");
   public static final transient ImageFormat MULTI_PAGE_TIFF = new ImageFormat("Multi-Page TIFF");

   public static final transient ImageFormat BMP = new ImageFormat("BMP");

   public static final transient ImageFormat PDF = new ImageFormat("PDF");

   public static final transient ImageFormat JPEG = new ImageFormat("JPEG");

   public static final transient ImageFormat JPEG2000 = new ImageFormat("JPEG2000");

   public static final transient ImageFormat PNG = new ImageFormat("PNG");

   public static final transient ImageFormat GIF = new ImageFormat("GIF");
   public static final transient ImageFormat FPX = new ImageFormat("FPX");
   public static final transient ImageFormat PNM = new ImageFormat("PNM");
   public static final transient ImageFormat ANIMATED_GIF = new ImageFormat("Animated GIF");

   private String stringRep = null;

   /**
    * Construct a new ImageFormat ojbect.
    *
    * @param value a string representation of this instance
    */

   protected ImageFormat( String value ) {

      stringRep = value;

   } //end constructor

   /**
    * {@inheritDoc}
    */

   public String toString() {

      return stringRep;

   } //end method

   /**
    * TIFF and multi-page TIFF share image/tiff, and GIF and animated GIF share image/gif.
    * getImageFormat maps those back to TIFF and GIF only. Unlisted formats give null.
    */
   public String getMimeType() {

      if ( this == ImageFormat.TIFF ) {

         return "image/tiff";

      }
      else if ( this == ImageFormat.MULTI_PAGE_TIFF ) {

         return "image/tiff";

      }
      else if ( this == ImageFormat.BMP ) {

         return "image/bmp";

      } //end if

      else if ( this == ImageFormat.PDF ) {

         return "application/pdf";

      } //end if

      else if ( this == ImageFormat.PNG ) {

         return "image/png";

      }
      else if ( this == ImageFormat.GIF ) {

         return "image/gif";

      }
      else if ( this == ImageFormat.ANIMATED_GIF ) {

         return "image/gif";

      }
      else if ( this == ImageFormat.FPX ) {

         return "image/fpx";

      }
      else if ( this == ImageFormat.PNM ) {

         return "image/x-portable-anymap";

      }
      else if ( this == ImageFormat.JPEG2000 ) {

         return "image/jp2";

      }
      else if ( this == ImageFormat.JPEG ) {

         return "image/jpeg";

      }
      else {

         return null;

      } //end if

   } //end method

   /**
    * Returns the extension without a dot, or null for an unlisted instance.
    */
   public String getFileExtension() {

      String fileName = null;

      // choose the file extension for this format

      if ( equals(ImageFormat.ANIMATED_GIF) || equals(ImageFormat.GIF) ) {

         fileName = "gif";

      }
      else if ( equals(ImageFormat.JPEG) ) {

         fileName = "jpg";

      }
      else if ( equals(ImageFormat.PNG) ) {

         fileName = "png";

      }
      else if ( equals(ImageFormat.PDF) ) {

         fileName = "pdf";

      }
      else if ( equals(ImageFormat.BMP) ) {

         fileName = "bmp";

      }
      else if ( equals(ImageFormat.MULTI_PAGE_TIFF) || equals(ImageFormat.TIFF) ) {

         fileName = "tif";

      }
      else if ( equals(ImageFormat.FPX) ) {

         fileName = "fpx";

      }
      else if ( equals(ImageFormat.JPEG2000) ) {

         fileName = "jp2";

      }
      else if ( equals(ImageFormat.PNM) ) {

         fileName = "pnm";

      } //end if

      return fileName;

   } //end method
   /**
    * Returns an array containing all the defined image formats.
    *
    * @return an array containing all the defined image formats
    */

   public static final ImageFormat[] getFormats() {

      // The size 11 must match the number of constants. Each call builds a new array, so callers
      // may change it freely.
      ImageFormat[] imageFormats = new ImageFormat[11];

      imageFormats[0] = ImageFormat.TIFF;
      imageFormats[1] = ImageFormat.BMP;
      imageFormats[2] = ImageFormat.PDF;
      imageFormats[3] = ImageFormat.JPEG;
      imageFormats[4] = ImageFormat.PNG;
      imageFormats[5] = ImageFormat.GIF;
      imageFormats[6] = ImageFormat.FPX;
      imageFormats[7] = ImageFormat.PNM;
      imageFormats[8] = ImageFormat.JPEG2000;
      imageFormats[9] = ImageFormat.MULTI_PAGE_TIFF;
      imageFormats[10] = ImageFormat.ANIMATED_GIF;

      return imageFormats;

   } //end method

   /**
    * Returns the enumeration representation of the specified image type, where image types
    * usually represent mime type values.
    *
    * @param imageType the type of image
    * @return the enumeration representation of the specified image type
    */

   public static final ImageFormat getImageFormat( String imageType ) {

      // imageType must not be null. Matching ignores case and also accepts image/pnm and
      // image/jpeg2000. The strings image/x-portable-anymap and image/fpx, which getMimeType
      // returns, give null here.
      ImageFormat format = null;

      if ( imageType.equalsIgnoreCase("image/jpeg") ) {

         format = ImageFormat.JPEG;

      }
      else if ( imageType.equalsIgnoreCase("image/png") ) {

         format = ImageFormat.PNG;

      }
      else if ( imageType.equalsIgnoreCase("image/pnm") ) {

         format = ImageFormat.PNM;

      }
      else if ( imageType.equalsIgnoreCase("image/jpeg2000") || imageType.equalsIgnoreCase("image/jp2") ) {

         format = ImageFormat.JPEG2000;

      }
      else if ( imageType.equalsIgnoreCase("image/tiff") ) {

         format = ImageFormat.TIFF;

      }
      else if ( imageType.equalsIgnoreCase("image/bmp") ) {

         format = ImageFormat.BMP;

      }
      else if ( imageType.equalsIgnoreCase("image/gif") ) {

         format = ImageFormat.GIF;

      }
      else if ( imageType.equalsIgnoreCase("application/pdf") ) {

         format = ImageFormat.PDF;

      } //end if

      return format;

   } //end method

} //end type
