package com.garmedor.ui;

/**
 * The part of a delta's drawing that a colour is asked for.
 */
public enum DeltaPart {
    /** The fill behind the delta's text. */
    BG,
    /** Lines and inline highlights drawn for the delta. */
    FG,
    /** The frame around the delta's bars and connections. */
    BORDER
}
