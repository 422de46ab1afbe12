package com.garmedor.ui;

/**
 * Told when the user applies the choice of an {@link EncodingChooser} without closing its dialog.
 */
public interface IApplyListener {

    /**
     * The user applied the choice now selected in {@code encodingChooser}.
     */
    void applyPressed(EncodingChooser encodingChooser);
}
