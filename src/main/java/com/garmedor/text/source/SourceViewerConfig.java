package com.garmedor.text.source;

import com.garmedor.theme.ThemeBoss;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * Source viewer configuration of a comparison pane: for a file extension that {@link SourceConfig}
 * knows, it colours the blocks that the document's partitioner (set by the document provider)
 * finds; other files are shown plainly. Settings such as the tab width come from the editors'
 * preferences; spell checking is off.
 */
public class SourceViewerConfig extends TextSourceViewerConfiguration {

    /**
     * Static, so shared by every viewer of every comparison.
     */
    private static final Color COMMENT_LIGHT = new Color(63, 127, 95);
    private static final Color COMMENT_DARK = new Color(120, 180, 140);
    private static final Color STRING_LIGHT = new Color(42, 0, 255);
    private static final Color STRING_DARK = new Color(230, 170, 100);

    /**
     * Not final: setFileExtension changes it for later configurations.
     */
    private String fileExtension;

    public SourceViewerConfig(String fileExtension) {
        super(EditorsUI.getPreferenceStore());
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Takes effect when a viewer is next configured with this configuration.
     */
    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    @Override
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
        if (!SourceConfig.isKnownFileExtension(fileExtension)) {
            return super.getConfiguredContentTypes(sourceViewer);
        }
        String[] blockIds = SourceConfig.blockIds(fileExtension);
        String[] types = new String[blockIds.length + 1];
        // The default type first, then the block types in SourceConfig's order.
        types[0] = IDocument.DEFAULT_CONTENT_TYPE;
        System.arraycopy(blockIds, 0, types, 1, blockIds.length);
        return types;
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        if (!SourceConfig.isKnownFileExtension(fileExtension)) {
            return super.getPresentationReconciler(sourceViewer);
        }
        // Read once, when the reconciler is made: a later theme change takes effect only with a
        // new reconciler.
        boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
        PresentationReconciler reconciler = new PresentationReconciler();
        // Must be the partitioning that the document provider's partitioner is set for, or no
        // block is coloured.
        reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
        // Plain text keeps the widget's foreground.
        addDamagerRepairer(reconciler, IDocument.DEFAULT_CONTENT_TYPE, null);
        addDamagerRepairer(reconciler, SourceConfig.COMMENT, dark ? COMMENT_DARK : COMMENT_LIGHT);
        addDamagerRepairer(reconciler, SourceConfig.STRING, dark ? STRING_DARK : STRING_LIGHT);
        return reconciler;
    }

    /**
     * No spelling reconciler: misspelling marks would only add noise to a comparison.
     */
    @Override
    public IReconciler getReconciler(ISourceViewer sourceViewer) {
        return null;
    }

    /**
     * Paints every partition of {@code contentType} in {@code foreground} (null: the widget's).
     */
    private static void addDamagerRepairer(PresentationReconciler reconciler, String contentType, Color foreground) {
        RuleBasedScanner scanner = new RuleBasedScanner();
        // A scanner without rules returns this token for every character, so a whole partition
        // gets one colour.
        scanner.setDefaultReturnToken(new Token(new TextAttribute(foreground)));
        DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
        // The same object damages and repairs.
        reconciler.setDamager(dr, contentType);
        reconciler.setRepairer(dr, contentType);
    }
}
