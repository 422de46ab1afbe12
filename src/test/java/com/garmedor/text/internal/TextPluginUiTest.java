/*
 * Checks, inside a running workbench, that the plugin singleton exists, reports its identifier,
 * has its bundle in the ACTIVE state, and that a workbench window is open.
 */
package com.garmedor.text.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class TextPluginUiTest {

    @Test
    public void theBundleIsActiveInTheRunningWorkbench() {
        assertNotNull(TextPlugin.getDefault());
        assertEquals("com.garmedor.text", TextPlugin.getPluginId());
        assertEquals(Bundle.ACTIVE, TextPlugin.getDefault().getBundle().getState());
        assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
    }
}
