package com.garmedor.text.internal.ui;

import org.eclipse.swt.custom.LineBackgroundEvent;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.graphics.Color;

/** Composite <code>LineBackgroundListener</code> which short circuits as
 * soon as any sub-listener returns a line background with a different value
 * from a user specified value.
 * <p>
 * E.g., You can specify the <code>nullColor</code> as a default background
 * color, maybe even one which is never used, to have a single listener tell
 * the styled text to use the current default widget background color for
 * these lines: no other listener will get called after it.
 */
public final class ShortCircuitingLineBackgroundListener
implements LineBackgroundListener
{
	/** Array of line background listener instances.*/
	private LineBackgroundListener[] listeners =
		new LineBackgroundListener[16];
	/** Current count of the number of listeners.*/
	private int listenerCount = 0;
	
	/** Listeners may return a <code>null</code> line background, meaning
	* that they prefer the current default widget background color for the
	* line. We don't want to short circuit on that, nor on this
	* <code>nullColor</code>: we short circuit only if the returned color
	* isn't <code>null</code> and isn't equal to <code>nullColor</code>.*/
	private Color nullColor;
	
	/** Adds the specified <code>LineBackgroundListener</code> to the 
	* receiver. 
	* If the listener is <code>null</code> or has already been registered 
	* then no action occurs. 
	*
	* @param listener the listener
	*
	* @see LineBackgroundListener
	* @see #removeLineBackgroundListener
	*/
	public void addLineBackgroundListener(LineBackgroundListener listener)
	{
		// A null listener is ignored, so the array never holds null below listenerCount.
		if (listener == null) return;
		int index = indexOf(listener);
		// Listeners are compared by identity, so a second add of the same instance changes nothing
		// and it is called at most once per event.
		if (index >= 0) return;
		
		// When full, capacity doubles, e.g. 16 to 32, so adding n listeners copies the array only
		// about log2(n/16) times.
		if (listeners.length == listenerCount)
		{
			LineBackgroundListener[] newListeners =
				new LineBackgroundListener[2 * listeners.length];
			System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
			listeners = newListeners;
		}
		// Listeners are called in the order they were added, which decides which one can short
		// circuit the rest.
		listeners[listenerCount++] = listener;
		return;
	}
	
	/**
	 * Returns the number of line background listeners.
	 * 
	 * @return the number of line background listeners
	 */
	public int getLineBackgroundListenerCount()
	{
		return listenerCount;
	}
	
	public Color getNullColor()
	{
		return nullColor;
	}
	
	private int indexOf(LineBackgroundListener listener)
	{
		int result = -1;
		for (int i = 0; i < listenerCount; i++)
		{
			if (listener == listeners[i])
			{
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Iterates through the registered LineBackgroundListeners and only
	 * continues while the line background is <code>null</code> or equal to
	 * <code>nullColor</code>. As soon as a listener sets any other color,
	 * the remaining listeners are skipped.
	 */
	public void lineGetBackground(LineBackgroundEvent event)
	{
		int i = 0;
		// The condition is checked before each call, so a color set by an earlier listener in the
		// event stops the loop before any listener runs; with no listeners the event is left
		// untouched.
		while ((event.lineBackground == null ||
				event.lineBackground.equals(nullColor)) && i < listenerCount)
		{
			listeners[i++].lineGetBackground(event);
		}
		return;
	}
	
	/** Removes the specified <code>LineBackgroundListener</code> from the 
	* receiver. 
	* If the listener is not registered 
	* then no action occurs.
	*
	* @param listener the listener
	*
	* @see LineBackgroundListener
	* @see #addLineBackgroundListener
	*/
	public void removeLineBackgroundListener(LineBackgroundListener listener)
	{
		// Lookup is by identity, so an equal but different instance is not removed.
		int index = indexOf(listener);
		if (index < 0) return;
		// Shifts later listeners down one slot to keep call order; removing index 2 of 5 moves 2
		// entries.
		System.arraycopy(listeners, index + 1, listeners, index,
				listenerCount - index - 1);
		listenerCount--;
		// Clearing the freed slot drops the reference to the removed listener.
		listeners[listenerCount] = null;
		return;
	}
	
	/** Sets the <code>nullColor</code> to use when short circuiting in our
	* listeners.
	* @param nullColor
	*/
	public void setNullColor(Color nullColor)
	{
		this.nullColor = nullColor;
	}
}
