/*
 * Looks up and caches the overlay arrow image for a merge operation and direction, loaded through
 * the plugin's image lookup.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.text.internal.TextPlugin;
import com.garmedor.ui.actions.MergeOperation;

import java.util.HashMap;

import org.eclipse.swt.graphics.Image;

@SuppressWarnings( "nls" )
public class DiffImage
{

  private static final String DELETE = "full/ovr16/DeleteLeftRight.gif";

  private static final String DELETE_FLIPPED = "full/ovr16/DeleteRightLeft.gif";

  private static final String REPLACE = "full/ovr16/ReplaceLeftRight.gif";

  private static final String REPLACE_FLIPPED =
      "full/ovr16/ReplaceRightLeft.gif";

  private static final String APPEND = "full/ovr16/AppendLeftRight.gif";

  private static final String APPEND_FLIPPED =
      "full/ovr16/AppendRightLeft.gif";

  static private HashMap<Integer, Image> images;

  public static Image getImage( int triadIx, MergeOperation op, boolean lr )
  {
    Integer key = 0;
    // The key packs the triad index from bit 5 up, the direction in bit 4 and the operation id
    // below; e.g. triad 2, left-to-right, id 3 gives 64 + 16 + 3 = 83. Distinct keys need ids
    // below 16.
    key |= triadIx << 5;
    key |= lr ? 16 : 0;
    key |= op.getId();

    if( images != null )
    {
      Image cached = images.get( key );
      if( cached != null )
        return cached;
    }
    else
    {
      images = new HashMap<Integer, Image>();
    }

    Image img = null;
    String imgName = null;
    // ADD and DELETE have their own images; every other operation uses the replace image. The
    // triad index affects only the cache key.
    if( op == MergeOperation.ADD )
    {
      imgName = lr ? APPEND : APPEND_FLIPPED;
    }
    else if( op == MergeOperation.DELETE )
    {
      imgName = lr ? DELETE : DELETE_FLIPPED;
    }
    else
    {
      imgName = lr ? REPLACE : REPLACE_FLIPPED;
    }

    if( imgName != null )
    {
      img = TextPlugin.getImage( imgName );
    }

    // A null image is not cached, so a missing image is looked up again on each call.
    if( img != null )
    {
      images.put( key, img );
    }
    return img;
  }

  private DiffImage()
  {

  }
}
