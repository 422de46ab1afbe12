package com.garmedor;

/**
 * Paths of the icons, relative to the bundle's icons folder, as {@link ImageCache} takes them.
 * "Right" arrows merge from the left pane into the right one, "left" arrows the other way; the
 * "hot" variants are shown while the pointer is over the arrow.
 */
public final class ImageConst {

    /**
     * Both folder prefixes end in a slash, so a file name is just appended to them.
     */
    private static final String OVR = "full/ovr16/"; //$NON-NLS-1$
    private static final String OBJ = "full/obj16/"; //$NON-NLS-1$

    private ImageConst() {}

    /**
     * The file name is the source pane, then the target pane. AppendLeftRight adds the left text
     * into the right pane, so it is the "right" icon.
     */
    public static String PLAIN_TEXT() {
        return OBJ + "PlainText.png"; //$NON-NLS-1$
    }

    /**
     * Each merge kind has four icons: both directions, each plain and hot. A new kind needs all
     * four files under ovr16.
     */
    public static String ADD_RIGHT_OVR() {
        return OVR + "AppendLeftRight.png"; //$NON-NLS-1$
    }

    public static String ADD_RIGHT_OVR_HOT() {
        return OVR + "AppendLeftRightHot.png"; //$NON-NLS-1$
    }

    public static String ADD_LEFT_OVR() {
        return OVR + "AppendRightLeft.png"; //$NON-NLS-1$
    }

    public static String ADD_LEFT_OVR_HOT() {
        return OVR + "AppendRightLeftHot.png"; //$NON-NLS-1$
    }

    public static String DELETE_RIGHT_OVR() {
        return OVR + "DeleteLeftRight.png"; //$NON-NLS-1$
    }

    public static String DELETE_RIGHT_OVR_HOT() {
        return OVR + "DeleteLeftRightHot.png"; //$NON-NLS-1$
    }

    public static String DELETE_LEFT_OVR() {
        return OVR + "DeleteRightLeft.png"; //$NON-NLS-1$
    }

    public static String DELETE_LEFT_OVR_HOT() {
        return OVR + "DeleteRightLeftHot.png"; //$NON-NLS-1$
    }

    public static String REPLACE_RIGHT_OVR() {
        return OVR + "ReplaceLeftRight.png"; //$NON-NLS-1$
    }

    public static String REPLACE_RIGHT_OVR_HOT() {
        return OVR + "ReplaceLeftRightHot.png"; //$NON-NLS-1$
    }

    public static String REPLACE_LEFT_OVR() {
        return OVR + "ReplaceRightLeft.png"; //$NON-NLS-1$
    }

    public static String REPLACE_LEFT_OVR_HOT() {
        return OVR + "ReplaceRightLeftHot.png"; //$NON-NLS-1$
    }
}
