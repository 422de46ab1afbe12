/*
 * Hands out SWT colors for one device: getInstance builds a new instance on each call, and
 * getColor builds a new Color from the given RGB on each call.
 */
package com.garmedor.text.internal.ui;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;

public final class SharedTextColors implements ISharedTextColors {

	public static SharedTextColors getInstance(Device device) {
		return new SharedTextColors(device);
	}

	private Device device;

	private SharedTextColors(Device device) {
		this.device = device;
	}

	@Override
	public void dispose() {
	}

	@Override
	public Color getColor(RGB rgb) {
		return new Color(device, rgb);
	}
}
