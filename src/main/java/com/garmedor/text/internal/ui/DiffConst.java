/*
 * Holds shared numeric constants for the text diff UI; it cannot be instantiated.
 */
package com.garmedor.text.internal.ui;

@SuppressWarnings( "nls" )
public final class DiffConst
{
  public static final int PRECALC_PAGE_COUNT = 3;

  public static final int MARKER_LINE_WIDTH = 1;

  private DiffConst()
  {
  }
}
