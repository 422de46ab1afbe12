/*
 * Supplies alerts for text views, using the text view's intro message in place of the inherited
 * one.
 */
package com.garmedor.text.ui;

import com.garmedor.text.internal.TextMsg;
import com.garmedor.ui.Alerts;
import com.garmedor.ui.DeltaActionController;

/**
 * Alert messages for text models.
 */
public class TextAlerts extends Alerts {

	public TextAlerts(DeltaActionController controller) {
		super(controller);
	}

	protected String getIntroText() {
		return TextMsg.TextView_introMsg;
	}
}
