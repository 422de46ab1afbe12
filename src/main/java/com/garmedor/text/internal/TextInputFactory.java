/*
 * Builds text inputs for a composite parent, making sure the params handed to TextInput are always
 * FileIOParams.
 */
package com.garmedor.text.internal;

import com.garmedor.FileIOParams;
import com.garmedor.ICompositeInput;
import com.garmedor.IInput;
import com.garmedor.IOParams;
import com.garmedor.InputFactory;
import com.garmedor.Role;
import com.garmedor.resources.IResource;

public class TextInputFactory extends InputFactory
{
	@Override
	public IInput createInput( final ICompositeInput parent,
		final Role role, final IOParams params, final IResource temp )
	{
		IOParams newParams = params;
		// Other IOParams kinds are rebuilt from their URI and exception, so the cast below holds
		// either way.
		if ( ! ( params instanceof FileIOParams ) )
		{
			newParams = new FileIOParams( params.getUri(), params.getException() );
		}
		return new TextInput( parent, role, (FileIOParams) newParams, temp );
	}
}
