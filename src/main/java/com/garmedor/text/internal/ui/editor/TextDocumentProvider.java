/*
 * Supplies editor documents from ITextDoc elements rather than reading files: createDocument takes
 * the document the element already holds and, when SourceConfig knows the resource's file
 * extension, attaches a FastPartitioner built from that extension's block scanner and block ids.
 * Encoding, modifiable and read-only queries are answered from the element, with fixed fallbacks
 * for other element types. The default encoding comes from the preference store given to the
 * constructor.
 */
package com.garmedor.text.internal.ui.editor;

import com.garmedor.EncodingUtil;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.text.ITextDoc;
import com.garmedor.text.source.BlockScanner;
import com.garmedor.text.source.SourceConfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.editors.text.IStorageDocumentProvider;

public class TextDocumentProvider extends FileDocumentProvider implements IStorageDocumentProvider {
	/**
	 * Used only to derive the default encoding.
	 */
	private final IPreferenceStore prefs;
	/**
	 * Holds the extension of the last element that had a resource; an element without a resource
	 * reuses whatever an earlier call stored, or "" if none did.
	 */
	private String fileExt = "";
	
	public TextDocumentProvider(IPreferenceStore prefs) {
		this.prefs = prefs;
	}
	
	/**
	 * Creates and returns a plain {@link IAnnotationModel}.
	 * @param element the element 
	 */
	@Override
	protected IAnnotationModel createAnnotationModel(Object element) 
			throws CoreException {
		return new AnnotationModel();
	}
	
	@Override
	protected IDocument createDocument(Object element) throws CoreException {	
		// The element must be an ITextDoc, or the cast throws ClassCastException; its document is
		// returned as it is, not re-read from storage.
		ITextDoc doc = (ITextDoc) element;
		IDocument document = doc.document();
		IResource r = doc.resource();
		if (r != null) {
			fileExt = r.getExtension();
		}
		// A partitioner is attached only when the extension is known and a scanner exists;
		// otherwise the document is returned with no partitioner set here.
		if (SourceConfig.isKnownFileExtension(fileExt)) {
			BlockScanner bs = SourceConfig.blockScanner(fileExt);
			if (bs != null) {
				IDocumentPartitioner partitioner = new FastPartitioner(bs, 
						SourceConfig.blockIds(fileExt));
				// The partitioner is connected first and then set on the document, so the
				// document's partitioning listeners find it ready.
				partitioner.connect(document);
				document.setDocumentPartitioner(partitioner);
			}
		}
		return document;
	}
	
	@Override
	protected void doSaveDocument(
			final IProgressMonitor monitor, 
			final Object element, 
			final IDocument document, 
			final boolean overwrite) throws CoreException {
		// Saving through this provider is not supported: every call throws, whatever the
		// arguments.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getDefaultEncoding() {
		return EncodingUtil.getEncoding(prefs);
	}
	
	@Override
	public String getEncoding(Object element) {
		// Elements that are not ITextDoc report an empty encoding name, not null.
		String enc = "";	
		if (element instanceof ITextDoc) {
			enc = ((ITextDoc) element).getEncoding().charset();
		}

		return enc;
	}
	
	@Override
	protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
		// With no runner, the base provider runs its operations directly instead of inside a
		// runnable context.
		return null;
	}
	
	@Override
	public boolean isModifiable(Object element) {
		// Elements that are not IDoc always count as modifiable.
		if (element instanceof IDoc) {
			return ((IDoc) element).isModifiable();
		} else {
			return true;
		}
	}
	
	@Override
	public boolean isReadOnly(Object element) {
		if (element instanceof IDoc) {
			// Read-only is the inverse of the element's writable flag; elements that are not IDoc
			// are never read-only.
			return !((IDoc) element).isWritable();
		}
		return false;
	}
	
	@Override
	public void setEncoding(Object element, String encoding) {
		// Encodings for elements that are not ITextDoc are silently ignored.
		if (element instanceof ITextDoc) {
			((ITextDoc) element).setEncoding(encoding, false);
		}
	}
}
