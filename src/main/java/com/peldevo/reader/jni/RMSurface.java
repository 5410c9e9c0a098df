package com.peldevo.reader.jni;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * RMSurface is a 32-bit color support object for the Data Logics ePub reader,
 * for use as a render target.
 */
public class RMSurface
{
  /** Number of bytes per pixel is 4 for a bitmap (32-bit color). **/
  public static final int BYTES_PER_PIXEL = 4;
  // Data members.
  public String m_pageTagID = "";
  public int m_orientation = 0;
  private Bitmap m_bitmapSurface;

  /**
   * Constructor. The caller is responsible for providing a valid bitmap.
   *
   * @param bm the bitmap to use for the surface
   * @param pageTagId  the page tag id
   * @param orientation   the orientation
   */
  public RMSurface(Bitmap bm, String pageTagId, int orientation)
      throws IOException
  {
    if (bm == null) {
      throw new IOException("No bitmap available when constructing RMSurface");
    }

    // A null pageTagId throws NullPointerException here, after the bitmap check.
    m_pageTagID = new String(pageTagId);
    m_orientation = orientation;
    m_bitmapSurface = bm;

    // Checked after the fields are assigned, so a bitmap in another format still throws and no
    // object is created.
    if (m_bitmapSurface.getConfig().compareTo(Bitmap.Config.ARGB_8888) != 0) {
      throw new IOException("Incompatible bitmap format when constructing RMSurface");
    }
  }

  /**
   * Constructor with an empty page tag id and orientation 0.
   * The caller is responsible for providing a valid bitmap.
   *
   * @param bm the bitmap to use for the surface
   */
  public RMSurface(Bitmap bm)
      throws IOException
  {
    this(bm, "", 0);
  }

  /**
   * Get the bitmap for this surface.
   *
   * @return the bitmap surface
   */
  public Bitmap getBitmap()
  {
    return m_bitmapSurface;
  }

}
