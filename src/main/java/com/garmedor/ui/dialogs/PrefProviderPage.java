package com.garmedor.ui.dialogs;

import com.garmedor.PrefUtil;
import com.garmedor.ui.DeltaView;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A preference page that acts on the global preferences, or, as a session page, on the own
 * preferences of an open comparison, which take the global values for the keys they do not set.
 * A page that {@link #canBeSessionPage() can be a session page} becomes one when the preference
 * dialog gives it the comparison's view, or what adapts to it (its editor), as its data.
 */
public abstract class PrefProviderPage extends PreferencePage {

    /** The view of the comparison whose preferences the page acts on, or null. */
    private DeltaView sessionView;

    /**
     * Whether the page can act on the preferences of a single comparison; false by default.
     */
    protected boolean canBeSessionPage() {
        return false;
    }

    @Override
    public void applyData(Object data) {
        if (canBeSessionPage()) {
            // adapt returns null for data that is not a view and does not adapt to one. The page
            // then stays on the global preferences.
            sessionView = Adapters.adapt(data, DeltaView.class);
            // The dialog gives the page it opens on its data only after building it on the global
            // preferences: it is built again on those of the comparison.
            Control control = getControl();
            // When the page has not been built yet, createControl later reads doGetPreferenceStore
            // and builds it on the comparison's preferences directly.
            if (sessionView != null && control != null) {
                Composite parent = control.getParent();
                dispose();
                control.dispose();
                // PreferencePage keeps the store it got first. Clearing it makes the rebuild ask
                // doGetPreferenceStore again and get the comparison's preferences.
                setPreferenceStore(null);
                createControl(parent);
                // The parent has to lay out the new control that replaces the disposed one.
                parent.layout(true, true);
            }
        }
    }

    /**
     * The view of the comparison whose preferences the page acts on, or null when it acts on the
     * global preferences.
     */
    public DeltaView sessionView() {
        return sessionView;
    }

    /**
     * The preferences of the {@link #sessionView()}, or the global ones.
     */
    @Override
    protected IPreferenceStore doGetPreferenceStore() {
        return sessionView != null ? sessionView.preferences() : PrefUtil.getGlobalPrefs();
    }
}
