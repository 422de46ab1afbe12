package com.garmedor.ui;

import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The middle of the view's dashboard, the strip above the panes. Subclasses put their controls
 * in it; while connected it passes changes of the view's preferences to
 * {@link #prefChanged(IPreferenceStore, String)}.
 */
public class DashboardCenter extends Composite {

    private final DeltaView view;
    private IPreferenceStore prefs;

    /** Passes preference changes on to {@link #prefChanged(IPreferenceStore, String)}. */
    public final IPropertyChangeListener onProp = e -> {
        // Events can still arrive after disposal, and only changes whose source is a preference
        // store are passed on.
        if (!isDisposed() && e.getSource() instanceof IPreferenceStore) {
            prefChanged((IPreferenceStore) e.getSource(), e.getProperty());
        }
    };

    public DashboardCenter(Composite parent, int style, DeltaView view) {
        super(parent, style);
        this.view = view;
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
    }

    public DeltaView deltaView() {
        return view;
    }

    /**
     * Starts following the preferences of the view's input.
     */
    public void connect(IMvcModel model, IMvcController controller) {
        // Leaving the previous store first means a reconnect neither listens twice nor keeps
        // following the old input.
        if (prefs != null) {
            prefs.removePropertyChangeListener(onProp);
        }
        // The listener is added straight away, so preferences() must not be null here.
        prefs = view.preferences();
        prefs.addPropertyChangeListener(onProp);
    }

    public void disconnect() {
        if (prefs != null) {
            prefs.removePropertyChangeListener(onProp);
            // Clearing prefs makes a second disconnect do nothing.
            prefs = null;
        }
    }

    /**
     * Handles a change of the preference {@code key}.
     *
     * @return true if the change was handled
     */
    protected boolean prefChanged(IPreferenceStore prefs, String key) {
        // By default no key is handled.
        return false;
    }
}
