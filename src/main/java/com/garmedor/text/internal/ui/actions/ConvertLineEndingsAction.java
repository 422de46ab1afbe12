/*
 * Menu action that sets the line ending of the document in the focused side of a DeltaView to one
 * fixed ending. The constructor turns the raw ending into a command and action id, and also keeps
 * the name derived from that ending for run. getText uses the id to choose a platform label, and
 * dispose drops the view reference.
 */
package com.garmedor.text.internal.ui.actions;

import com.garmedor.LineEndingUtil;
import com.garmedor.text.ITextDoc;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.IDisposable;
import com.norvabex.util.OS;

import org.eclipse.jface.action.Action;

public class ConvertLineEndingsAction extends Action implements IDisposable {
    /**
     * Holds the name from LineEndingUtil.nameFromEnding, not the raw characters; this name is what
     * run hands to setLineEnding.
     */
    private final String ending;
    private DeltaView view;

    public ConvertLineEndingsAction(String ending, DeltaView view) {
        this.ending = LineEndingUtil.nameFromEnding(ending);

        // The raw ending picks the id, so "\n" gives convertLineEndingsToUnix; any other string
        // trips the assertion and, with assertions off, leaves the id unset.
        if ("\r\n".equals(ending)) {
            setId("convertLineEndingsToWindows");
            setActionDefinitionId("com.garmedor.text.ui.file.convertLineEndingsToWindows");
        } else if ("\n".equals(ending)) {
            setId("convertLineEndingsToUnix");
            setActionDefinitionId("com.garmedor.text.ui.file.convertLineEndingsToUnix");
        } else if ("\r".equals(ending)) {
            setId("convertLineEndingsToMacOS9");
            setActionDefinitionId("com.garmedor.text.ui.file.convertLineEndingsToMacOS9");
        } else {
            assert false;
        }

        this.view = view;
    }

    @Override
    public void dispose() {
        this.view = null;
    }

    @Override
    public String getText() {
        // Only one label is customised per platform, the Windows action on Windows and the Unix
        // action elsewhere. Because the Unix check sits in the else branch, the Unix action on
        // Windows falls back to super.getText.
        if (OS.WIN) {
            if (getId().equals("convertLineEndingsToWindows"))
                return TextMsg.ConvertLineEndingsAction_menuItem_label_windows + " " + TextMsg.ConvertLineEndingsAction_menuItem_label_suffix;
        } else if (getId().equals("convertLineEndingsToUnix")) {
            return TextMsg.ConvertLineEndingsAction_menuItem_label_unix + " " + TextMsg.ConvertLineEndingsAction_menuItem_label_suffix;
        }

        return super.getText();
    }

    @Override
    public void run() {
        // Looks up the document of whichever role has focus when run is called; view must still be
        // set, so run has to come before dispose.
        ITextDoc textDoc = (ITextDoc) view.doc(view.getFocusRole());
        textDoc.setLineEnding(ending);
    }
}
