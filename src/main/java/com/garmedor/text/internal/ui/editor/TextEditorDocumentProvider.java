/*
 * Supplies Eclipse text editors with documents and metadata taken straight from the edited element
 * instead of from files. The editor framework calls these overrides per element: the document
 * comes from the element itself, and encoding, modifiability and read-only state are read from it
 * when it has the matching type. The default encoding is worked out from the preferences of the
 * TextDiffView given at construction. Saving through this provider is refused.
 */
package com.garmedor.text.internal.ui.editor;

import com.garmedor.CharsetUtil;
import com.garmedor.IDoc;
import com.garmedor.text.ITextDoc;
import com.garmedor.text.ui.TextDiffView;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.editors.text.IStorageDocumentProvider;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

public class TextEditorDocumentProvider extends AbstractDocumentProvider
implements IStorageDocumentProvider {
  private final TextDiffView tdView;

  public TextEditorDocumentProvider(TextDiffView tdView) {
    this.tdView = tdView;
  }

  @Override
  protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
    return new AnnotationModel();
  }

  @Override
  protected IDocument createDocument(Object element) throws CoreException {
    // Elements must be ITextDoc; any other type fails with ClassCastException, unlike the encoding
    // methods, which check the type first.
    return ((ITextDoc) element).getDocument();
  }

  @Override
  protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document,
      boolean overwrite) throws CoreException {
    // Any save request throws, so edits are never written through this provider.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDefaultEncoding() {
    // Worked out again on each call from the view's current preferences rather than cached.
    return CharsetUtil.getCharset(tdView.getSessionOrGlobalPrefs());
  }

  @Override
  public String getEncoding(Object element) {
    String charset = "";
    if (element instanceof ITextDoc) {
      charset = ((ITextDoc) element).getCharset();
    }
    return charset;
  }

  @Override
  protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
    return null;
  }

  @Override
  public boolean isModifiable(Object element) {
    // Elements that are not IDoc count as modifiable here and as not read-only below.
    if (element instanceof IDoc) {
      return ((IDoc) element).isModifiable();
    }
    return true;
  }

  @Override
  public boolean isReadOnly(Object element) {
    if (element instanceof IDoc) {
      return ((IDoc) element).isReadOnly();
    }
    return false;
  }

  @Override
  public void setEncoding(Object element, String encoding) {
    if (element instanceof ITextDoc) {
      ((ITextDoc) element).setCharset(encoding, false);
    }
  }


}
