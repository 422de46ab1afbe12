/*
 * Reports triad index 0 as a text document and leaves every other index to DiffDoc.
 */
package com.garmedor.text.internal;

import com.garmedor.DiffDoc;
import com.garmedor.DocType;

public class TextDiffDoc extends DiffDoc
{

  public TextDiffDoc( Builder builder )
  {
    super( builder );
  }

  public DocType triadType( int ix )
  {
    if( ix == 0 )
    {
      return DocType.TEXT;
    }
    return super.triadType( ix );
  }
}
