package com.garmedor.text.internal.ui;

import java.util.EventListener;

/**
 * Fills in DiffStyleEvent ranges and styles for a diff's inline changes.
 */
public interface IDiffStyleListener extends EventListener
{
  /**
   * Fills in the styles and ranges of the event.
   */
  public void diffGetStyle( DiffStyleEvent e );
}
