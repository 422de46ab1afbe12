/*
 * Guesses, normalises and wraps line delimiters in text, and as an auto-edit strategy rewrites the
 * delimiters in typed or pasted text to the one named by a preference. The static blocks first
 * sort the delimiter list so a delimiter containing another comes first, then build one
 * alternation regex from that order. Both replaceAll and guessLineDelimiter depend on that order.
 * Each instance registers a preference listener in its constructor and removes it in dispose.
 */
package com.garmedor.text.internal;

import com.garmedor.DelimiterHelper;
import com.garmedor.PrefKey;
import com.norvabex.StringUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

@SuppressWarnings( "nls" )
public class LineDelimiterStrategy implements IAutoEditStrategy
{
  private static final String[] DELIMITERS =
      DefaultLineTracker.DELIMITERS.clone();

  static
  {
    // A delimiter goes before any delimiter it contains, so "\r\n" sorts ahead of "\r" and "\n";
    // otherwise guessLineDelimiter would report "\r" for CRLF text and the regex would turn each
    // CRLF into two delimiters.
    Arrays.sort( DELIMITERS, new Comparator<String>()
    {
      public int compare( String s1, String s2 )
      {
        if( s1.indexOf( s2 ) != -1 )
          return -1;
        if( s2.indexOf( s1 ) != -1 )
          return 1;

        return s1.compareTo( s2 );
      }
    } );
  }

  public static LineDelimiterStrategy createInstance(
      final IPreferenceStore prefs )
  {
    return new LineDelimiterStrategy( prefs );
  }

  /**
   * Returns the first delimiter, in sorted order, found anywhere in content, not the most frequent
   * one; e.g. text holding both "\n" and "\r\n" yields "\r\n". Content with no delimiter yields
   * the OS delimiter.
   */
  public static String guessLineDelimiter( String content )
  {
    for( int i = 0; i < DELIMITERS.length; ++i )
    {
      String delimiter = DELIMITERS[ i ];
      if( content.indexOf( delimiter ) != -1 )
        return delimiter;
    }
    return DelimiterHelper.OS_DELIMITER;
  }

  /**
   * Converts every delimiter to the OS delimiter, then breaks each line longer than wrapCount at
   * the last space in the window, or cuts it hard when the window has no space past the line
   * start. Null or empty content is returned as is.
   */
  public static String insertLineDelimiters( String content,
      int wrapCount )
  {
    if( content == null || content.length() == 0 )
    {
      return content;
    }

    final String delimiter = DelimiterHelper.OS_DELIMITER;
    content = replaceAll( content, delimiter );
    final int delimiterLength = delimiter.length();

    int charLength = content.length();
    StringBuilder newContent = new StringBuilder( charLength * 11 / 10 );

    int spaceChars = wrapCount;
    boolean newDelimiter = false;
    for( int markIx = 0; markIx < charLength; )
    {
      int markDelimiter = content.indexOf( delimiter, markIx );
      // A last line without a delimiter ends with the content.
      if( markDelimiter == -1 )
      {
        // With the mark one delimiter-length before the end, markDelimiter + delimiterLength
        // equals charLength, so the tail is copied whole.
        markDelimiter = charLength - delimiterLength;
      }
      if( markDelimiter > markIx + spaceChars )
      {
        int maxOffset = markIx + spaceChars > charLength - 1
            ? charLength - 1
            : markIx + spaceChars;
        int spacePos = content.lastIndexOf( " ", maxOffset );
        // No usable space inside the window (none found, or none past markIx) means the line is
        // cut hard, just before maxOffset.
        if( spacePos <= markIx )
        {
          spacePos = maxOffset - 1;
        }
        // Trace with delimiter "\n", content "aaa bbb ccc" and wrapCount 5: the window ends at 5,
        // the space at 3 gives "aaa " plus a delimiter and markIx 3; the space at 7 then gives
        // "bbb " and markIx 7; the rest, "ccc", fits.
        newContent.append( content.substring(
            markIx + (newDelimiter ? 1 : 0), spacePos + 1 ) );
        newContent.append( delimiter );

        // Leaves markIx on the last character written (the space or the cut character), which
        // newDelimiter makes the next copy skip.
        markIx += spaceChars - (maxOffset - spacePos);
        newDelimiter = true;
      }
      else
      {
        newContent.append( content.substring(
            markIx + (newDelimiter ? 1 : 0),
            markDelimiter + delimiterLength ) );

        markIx = markDelimiter + delimiterLength;
        newDelimiter = false;
      }
    }

    return newContent.toString();
  }

  /**
   * Because alternatives are tried in sorted order, each "\r\n" is replaced as a single delimiter.
   * Null content or an empty delimiter throws IllegalArgumentException.
   */
  public static String replaceAll( String content,
      String replacementLineDelimiter )
  {
    if( content == null )
    {
      throw new IllegalArgumentException( "content" );
    }
    if( StringUtil.isEmpty( replacementLineDelimiter ) )
    {
      throw new IllegalArgumentException( "replacementLineDelimiter" );
    }

    return REGEX.matcher( content ).replaceAll(
        replacementLineDelimiter );

  }

  /**
   * A name that DelimiterHelper does not resolve leaves content unchanged.
   */
  public static String replaceAllByName( String content,
      String replacementLineDelimiterName )
  {
    String replacementLineDelimiter =
        DelimiterHelper.getDelimiter( replacementLineDelimiterName );
    return replacementLineDelimiter == null
        ? content
        : replaceAll( content, replacementLineDelimiter );
  }

  private static final Pattern REGEX;
  /**
   * Static initializers run in textual order, so this block sees the already sorted array; moving
   * it above the sorting block would change the alternation order. substring(1) drops the leading
   * '|'.
   */
  static
  {
    StringBuffer sbRegex = new StringBuffer();
    for( String delimiter : DELIMITERS )
    {
      sbRegex.append( '|' );
      sbRegex.append( '(' );
      sbRegex.append( delimiter );
      sbRegex.append( ')' );
    }

    if( sbRegex.length() <= 0 )
    {
      throw new IllegalStateException();
    }

    REGEX = Pattern.compile( sbRegex.substring( 1 ) );
  }

  private boolean enabled = false;
  private String delimiter;
  private final IPreferenceStore prefs;

  private final IPropertyChangeListener propertyLnr =
      new IPropertyChangeListener()
      {
        @Override
        public void propertyChange( PropertyChangeEvent evt )
        {
          LineDelimiterStrategy.this.propertyChange( evt );
        }
      };
  /**
   * The property listener is removed once dispose brings this count to zero or below; the
   * constructor supplies the first count, so one dispose detaches it.
   */
  private int retainCount;

  protected LineDelimiterStrategy( final IPreferenceStore prefs )
  {
    if( prefs == null )
    {
      throw new IllegalArgumentException( "preferences" );
    }

    this.prefs = prefs;
    delimiter = this.prefs.getString( PrefKey.T_LINE_DELIMITER.toString() );
    this.prefs.addPropertyChangeListener( propertyLnr );
    retain();
  }

  @Override
  public void customizeDocumentCommand( IDocument document,
      DocumentCommand command )
  {
    if( enabled )
    {
      command.text = replaceAllByName( command.text, delimiter );
    }
  }

  public void dispose()
  {
    synchronized( this )
    {
      retainCount--;

      if( retainCount <= 0 )
      {
        prefs.removePropertyChangeListener( propertyLnr );
      }
    }
  }

  /**
   * Only the T_LINE_DELIMITER key refreshes the delimiter name; other keys are ignored.
   */
  protected void propertyChange( final PropertyChangeEvent event )
  {
    String property = event.getProperty();

    if( PrefKey.T_LINE_DELIMITER.toString().equals( property ) )
    {
      delimiter = prefs.getString( property );
    }
  }

  private void retain()
  {
    synchronized( this )
    {
      retainCount++;
    }
  }
}
