package com.garmedor.ui;

import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * A section of a delta view that the user can fold. Its expansion state is kept in the
 * preference {@link #expandPrefKey()} of the view's input.
 */
public class BaseExpandable extends ExpandableComposite {

    /** The view the section belongs to. */
    public final DeltaView view;
    /** The preferences of the view's input while connected, else null. */
    public IPreferenceStore prefs;
    /**
     * This is outer itself when useInnerClient is false.
     */
    private final Composite client;

    public BaseExpandable(Composite parent, int style, DeltaView view) {
        // style goes to the composite; the section always folds with a twistie.
        super(parent, style, ExpandableComposite.TWISTIE);
        this.view = view;
        // outer is always the section's client; its GridLayout gives the margins.
        Composite outer = new Composite(this, SWT.NONE);
        outer.setLayout(new GridLayout(1, false));
        if (useInnerClient()) {
            client = new Composite(outer, SWT.NONE);
            GridLayout layout = new GridLayout(1, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            client.setLayout(layout);
            client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        } else {
            client = outer;
        }
        setClient(outer);
        // Full width, own height: the section takes no extra vertical space.
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        addExpansionListener(new ExpansionAdapter() {
            @Override
            public void expansionStateChanged(ExpansionEvent e) {
                String key = expandPrefKey();
                // While disconnected, folding is not saved.
                if (prefs != null && key != null) {
                    prefs.setValue(key, e.getState());
                }
                // The section's height changed, so the whole view is laid out again with its
                // caches flushed.
                view.rootComposite().layout(true, true);
            }
        });
    }

    /**
     * The composite that subclasses fill; it has a one-column {@link GridLayout}.
     */
    public Composite client() {
        return client;
    }

    /**
     * Whether {@link #client()} is a composite inside the section's client (with the client's
     * margins around it) rather than the client itself.
     */
    protected boolean useInnerClient() {
        return true;
    }

    /**
     * The boolean preference that keeps whether the section is expanded, or null.
     */
    protected String expandPrefKey() {
        return null;
    }

    /**
     * Ties the section to the preferences of the view's input and restores its expansion state.
     */
    public void connect(IMvcModel model, IMvcController controller) {
        // Must not be null when expandPrefKey gives a key.
        prefs = view.preferences();
        String key = expandPrefKey();
        if (key != null) {
            // An unset key reads as the store's default, which is false unless one is set.
            setExpanded(prefs.getBoolean(key));
        }
    }

    public void disconnect() {
        prefs = null;
    }
}
