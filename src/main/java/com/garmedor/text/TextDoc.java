/*
 * Keeps one side of a delta document as a JFace IDocument: the text is read from the resource,
 * decoded with a detected or preferred encoding, and written back with a BOM and line ending on
 * save. The modified flag comes from comparing the live text with a stored baseline,
 * initialContent. document() creates the IDocument lazily and chooses how to fill it. It either
 * loads synchronously through doLoad, loadTextContentCore and initialize, or shows a placeholder
 * while a background job loads remote content and a UI timer swaps in a still-loading hint. Saving
 * runs through save, then prepareForSaving (dialogs and resource swap), then doSave(UriInfo, ...),
 * then setUriInfo and initialize. The volatile flags are shared between the UI thread, the timer
 * and the load job, and dispose clears them so late callbacks do nothing.
 */
package com.garmedor.text;

import com.garmedor.App;
import com.garmedor.DeltaDoc;
import com.garmedor.Doc;
import com.garmedor.DocReaderFactory;
import com.garmedor.DocType;
import com.garmedor.EncodingUtil;
import com.garmedor.IPersistable;
import com.garmedor.IStreamContentAccessor;
import com.garmedor.InputStreamUtil;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.SaveAs;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocReaderFactory;
import com.garmedor.interfaces.IEncodedStreamContentAccessor;
import com.garmedor.interfaces.TextExtractionException;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IRemoteStreamContent;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.garmedor.text.internal.TextMsg;
import com.garmedor.text.source.LineEndingStrategy;
import com.garmedor.ui.FileFilterUtil;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.FileDialogEx;
import com.garmedor.ui.dialogs.ILocalResourceDialog;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.io.BomHeader;
import com.norvabex.io.ByteBuffer;
import com.norvabex.io.ByteSequenceInputStream;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileUtil;
import com.norvabex.io.IByteSequence;
import com.norvabex.io.StreamUtil;
import com.norvabex.io.TextEncoding;
import com.norvabex.io.UriInfoKey;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * As an editor input it reports no persistable element, no tooltip and the missing image. As a
 * stream content accessor it hands out the current editor text rather than the file bytes.
 */
public class TextDoc extends Doc
      implements ITextDoc, IPersistable, IEditorInput, IEncodedStreamContentAccessor {

   private static final Logger LOG = LoggerFactory.getLogger(TextDoc.class);
   /**
    * 10 * 1024 * 1024 = 10,485,760 bytes; shouldCacheInitialContent refuses to update the baseline
    * for resources of this size or larger.
    */
   private static long MAX_SIZE_FOR_UNDO = 10 * (1024 * 1024);

   /**
    * Created only by document() or primeEmptyEditorPlaceholder, each time with onDocument
    * attached; dispose detaches the listener and drops the reference.
    */
   private IDocument document;
   /**
    * Baseline the live text is compared with; the doc counts as modified exactly when its text
    * differs from this string.
    */
   private String initialContent = "";
   /**
    * Normally written through setModified so a MODIFIED event is fired; clear() writes it
    * directly.
    */
   private boolean modified;

   /** Set when the doc is disposed. Async UI work (still-loading timer, deferred remote load
    *  completion) checks this so a late result doesn't touch the content after disposal. */
   private volatile boolean disposed;

   /** True while the still-loading hint / deferred full load is pending for this doc. */
   private volatile boolean remoteContentLoadActive;

   /** True once a deferred remote-content load has been kicked off for this doc. Guards against
    *  re-triggering it when the lazily-created {@link #document()} is accessed more than once. */
   private volatile boolean deferredRemoteContentLoadStarted;

   /** True when {@link #primeEmptyEditorPlaceholder(String)} already set placeholder text for a lazy editor. */
   private volatile boolean editorPlaceholderPrimed;

   /**
    * Re-derives the modified flag after every change by comparing the whole text with the
    * baseline, so typing the original text back clears the flag again; each change costs time
    * proportional to the document length.
    */
   private final IDocumentListener onDocument = new IDocumentListener() {
      @Override
      public void documentAboutToBeChanged(DocumentEvent event) {}

      @Override
      public void documentChanged(DocumentEvent event) {
         setModified(!document().get().equals(initialContent));
      }
   };

   // Button indexes of the save prompt in doLoad()
   private static final int LOAD_PROMPT_SAVE = 0;
   /**
    * Index 1 is the Cancel label and has no constant; doLoad treats any return value other than 0
    * or 2 as cancelling the reload.
    */
   private static final int LOAD_PROMPT_DONT_SAVE = 2;

   /**
    * Text content that fits the compare size limit is loaded right away; anything else gets its
    * document on the first document() call.
    */
   public TextDoc(IDeltaDoc dDoc, Role role, IResource resource, ContentType cType) {
      super(dDoc, role, resource, cType);

      // A null resource makes this false, so no document is created here.
      boolean compareAsText = resource != null && resource.getSize() <= App.instance().contentTypeBoss()
            .textCompareMaxFileSize();

      if (!cType.isBinary() && compareAsText) {
         // Load eagerly unless the content is remote and loaded lazily.
         IResource r = resource();
         // Remote resources that qualify for deferral skip this call so the constructor never
         // blocks on network reads; their first document() call starts the background job instead.
         if (r == null || !deferRemoteContentLoad(r)) {
            document();
         }
      }
   }

   /**
    * document.set("") runs onDocument against the old baseline before the baseline and flag are
    * reset below.
    */
   @Override
   public void clear() {
      if (document != null) {
         document.set("");
      }
      initialContent = "";
      modified = false;
      super.clear();
   }

   /**
    * Without forcePrompt a modifiable doc is confirmed silently; otherwise a Yes/No box asks on
    * the active shell, and any answer but Yes returns false.
    */
   private boolean confirmFileOverwrite(String fileName, boolean forcePrompt) {
      if (!forcePrompt && isModifiable()) {
         return true;
      }

      Shell shell = UiUtil.getActiveWindowShell();
      MessageBox msgBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
      msgBox.setText(UIMsg.DiffView_ResourceAttrDlgBox_title);
      msgBox.setMessage(NLS.bind(UIMsg.DiffView_ResourceAttrDlgBox_msg, fileName));
      if (msgBox.open() == SWT.YES) {
         return true;
      }

      return false;
   }

   /**
    * The flags are cleared before the document is detached so that a pending timer or load
    * callback sees disposed and returns; the finally block makes sure super.dispose() runs even if
    * detaching throws.
    */
   @Override
   public void dispose() {
      if (LOG.isInfoEnabled()) {
         LOG.info("TextDoc.dispose(): " + role());
      }

      disposed = true;
      remoteContentLoadActive = false;
      deferredRemoteContentLoadStarted = false;
      editorPlaceholderPrimed = false;
      try {
         if (document != null) {
            document.removeDocumentListener(onDocument);
            document = null;
         }
      } finally {
         super.dispose();
      }
   }

   @Override
   public DocType docType() {
      return DocType.TEXT;
   }

   /**
    * Lazily builds the document. Without a resource, or for binary content, it stays empty. Remote
    * content that qualifies for deferral gets a placeholder and a background load. Anything else
    * is loaded synchronously on the calling thread through doLoad.
    */
   @Override
   public IDocument document() {
      if (document == null) {
         document = new Document();
         document.addDocumentListener(onDocument);
         IResource res = resource();
         if (res != null && !contentType().isBinary()) {
            if (deferRemoteContentLoad(res)) {
               // Put a placeholder in the doc that a viewer shows instantly while a job
               // thread (never the UI thread) loads the body and re-initializes it.
               String loadingMsg = TextMsg.TextDoc_loadingRemote;
               // Setting the text runs onDocument against the old baseline, so the baseline and
               // the flag are reset right afterwards to make the placeholder read as unmodified.
               document.set(loadingMsg);
               initialContent = loadingMsg;
               setModified(false);
               // The load is scheduled first because it sets remoteContentLoadActive, which the
               // timer callback checks. If the load cannot start (no DeltaDoc), that flag stays
               // false and the hint never replaces the placeholder.
               scheduleDeferredRemoteContentLoad();
               scheduleStillLoadingHint();
            } else {
               // A null URI means the main resource; load failures end up in the URI info error
               // rather than being thrown.
               doLoad(null, null);
            }
         }
      } else {
         // An existing document may hold a primed placeholder while a remote resource has since
         // been set; this starts its load at most once.
         ensureDeferredRemoteContentLoadAfterPrime();
      }

      return document;
   }

   /**
    * Fills an empty, resource-less document with a message that counts as the baseline, so it does
    * not show as a modification. The flag set at the end lets a later remote resource trigger the
    * deferred load from document().
    */
   @Override
   public void primeEmptyEditorPlaceholder(String message) {
      if (message == null || message.isEmpty()) {
         return;
      }
      // Only docs without a resource get the placeholder.
      if (resource() != null) {
         return;
      }
      if (document == null) {
         document = new Document();
         document.addDocumentListener(onDocument);
      } else {
         if (document.getLength() > 0) {
            return;
         }
      }
      document.set(message);
      initialContent = message;
      setModified(false);
      editorPlaceholderPrimed = true;
   }

   /**
    * Starts the deferred remote load for a doc that showed a primed placeholder and now has a
    * remote resource whose load hasn't begun yet.
    */
   private void ensureDeferredRemoteContentLoadAfterPrime() {
      // Four conditions must all hold: a primed placeholder, a resource, non-binary content that
      // qualifies for deferral, and no load started yet.
      if (!editorPlaceholderPrimed) {
         return;
      }

      IResource res = resource();
      if (res == null || contentType().isBinary() || !deferRemoteContentLoad(res)) {
         return;
      }
      if (deferredRemoteContentLoadStarted) {
         return;
      }

      // The primed flag is cleared first so later document() calls return early without repeating
      // these checks.
      editorPlaceholderPrimed = false;
      String loadingMsg = TextMsg.TextDoc_loadingRemote;
      // Here the baseline is set before the text, so onDocument already sees the placeholder as
      // equal to the baseline.
      initialContent = loadingMsg;
      document.set(loadingMsg);
      setModified(false);
      scheduleDeferredRemoteContentLoad();
      scheduleStillLoadingHint();
   }

   /**
    * True when the resource's content is remote and small enough to compare, so the body is
    * loaded by a background job instead of eagerly in {@link #document()}. Compound docs
    * without a parent are not deferred.
    */
   private boolean deferRemoteContentLoad(IResource r) {
      // Example: with a compare limit of 5 MB, a remote 4 MB file with a parent is deferred, while
      // a remote 6 MB file is not.
      if (!(r instanceof IRemoteStreamContent)) {
         return false;
      }
      // Respect the size gate: a remote file too large to compare is never loaded.
      if (r.getSize() > App.instance().contentTypeBoss().textCompareMaxFileSize()) {
         return false;
      }
      // A compound doc without a parent is extracted synchronously.
      if (r.getParent() == null) {
         // This class's own docType() always returns TEXT, so the superclass value is used to see
         // whether the underlying type is compound.
         DocType docType = super.docType();
         if (docType.isCompoundDoc()) {
            return false;
         }
      }
      return true;
   }

   /** Replaces the loading placeholder with a still-loading hint if the deferred load takes over three seconds. */
   private void scheduleStillLoadingHint() {
      // May be called from any thread; SWT timers must be armed on the display thread, so
      // off-thread callers post the arming through the UI executor.
      final String loadingMsg = TextMsg.TextDoc_loadingRemote;
      final Display d = UiUtil.display();
      if (d.isDisposed()) {
         return;
      }

      Runnable armTimer = () -> {
         if (disposed || d.isDisposed()) {
            return;
         }

         // One-shot timer of 3,000 ms; it fires once and is not rearmed.
         d.timerExec(
               3_000,
               () -> {
                  // Does nothing once the doc is disposed, the load has finished, or the document
                  // is gone.
                  if (disposed || !remoteContentLoadActive || document == null) {
                     return;
                  }

                  try {
                     // Only exact placeholder text is replaced, so loaded content or text the user
                     // has typed is kept.
                     if (loadingMsg.equals(document.get())) {
                        document.set(TextMsg.TextDoc_stillLoadingRemote);
                     }
                  } catch (RuntimeException e) {
                     // Document already disposed.
                  }
               });
      };

      if (Thread.currentThread() == d.getThread()) {
         armTimer.run();
      } else {
         UiExecutor.instance().asyncExec(d, armTimer);
      }
   }

   /**
    * Loads the body of a remote resource in a background job (never on the UI thread),
    * hands the string to {@link #initialize(String)} on the UI thread, and ends the
    * diff doc's remote load when finished.
    */
   private void scheduleDeferredRemoteContentLoad() {
      // Returns early when a load was already started, so document() and
      // ensureDeferredRemoteContentLoadAfterPrime cannot queue a second job.
      if (deferredRemoteContentLoadStarted) {
         return;
      }

      final IDeltaDoc dd = deltaDoc();
      // The begin/end bracketing needs the concrete DeltaDoc; with any other delta doc no load is
      // started and the placeholder stays.
      if (!(dd instanceof DeltaDoc)) {
         return;
      }

      // Set before the job is scheduled so that a call racing in from another path sees the load
      // as already started.
      deferredRemoteContentLoadStarted = true;
      final DeltaDoc diffDoc = (DeltaDoc) dd;
      // The UI callbacks below end this remote load in their finally blocks, whether content
      // arrived, failed or was dropped.
      diffDoc.beginRemoteTextContentLoad();
      remoteContentLoadActive = true;

      Job job = new Job(TextMsg.TextDoc_loadingRemoteJobName) {
         @Override
         protected IStatus run(IProgressMonitor monitor) {
            try {
               // Runs on the job thread with the job's monitor; a null URI reads the main
               // resource.
               final String content = loadTextContentCore(null, monitor);
               // initialize touches the document, so the result is handed back to the UI thread.
               UiExecutor.instance().asyncExec(UiUtil.display(), () -> {
                  try {
                     remoteContentLoadActive = false;
                     // A disposed doc drops the loaded text; the finally block still ends the
                     // remote load.
                     if (disposed || document == null) {
                        return;
                     }
                     initialize(content);
                  } finally {
                     diffDoc.endRemoteTextContentLoad();
                  }
               });
            } catch (IOException e) {
               // On failure the placeholder is replaced by empty text and the exception is
               // recorded as the URI info error, unless the doc is disposed.
               UiExecutor.instance().asyncExec(UiUtil.display(), () -> {
                  try {
                     remoteContentLoadActive = false;
                     if (!disposed) {
                        initialize("");
                        setUriInfoError(e);
                     }
                  } finally {
                     diffDoc.endRemoteTextContentLoad();
                  }
               });
            }
            // The job reports OK even after an IOException, because the error is surfaced through
            // the URI info.
            return Status.OK_STATUS;
         }
      };
      // A system job that is not a user job does not show up prominently in the progress UI.
      job.setSystem(true);
      job.setUser(false);
      job.schedule();
   }

   static boolean isSave(int retVal) {
      if (retVal == LOAD_PROMPT_SAVE) {
         return true;
      }
      return false;
   }

   static boolean isDontSave(int retVal) {
      if (retVal == LOAD_PROMPT_DONT_SAVE) {
         return true;
      }
      return false;
   }

   /**
    * Example: a modified doc with a resource prompts first. Save (0) saves, then reloads. Don't
    * Save (2) reloads and drops the edits. Cancel (1) returns with the text untouched. An
    * IOException from saving or loading is stored as the URI info error instead of being thrown.
    */
   @Override
   public void doLoad(String uri, IProgressMonitor pm) {
      try {
         IResource resource = resource();
         if (isModified() && resource != null) {
            // Offer to save pending changes before reloading.
            String[] btnLabels = new String[] { "Save", IDialogConstants.CANCEL_LABEL, "Don't Save" };
            int retVal = UiUtil.showConfirmActionPrompt(
                  /* title */null, NLS.bind("''{0}'' has changed.\n\nDo you want to save your changes before continuing?",
                        resource.getUri()),
                  btnLabels);

            if (!isSave(retVal) && !isDontSave(retVal)) {
               return;
            }
            if (isSave(retVal)) {
               doSave(/* progress monitor */null);
            }
         }

         String content = loadTextContentCore(uri, pm);
         initialize(content);
      } catch (IOException ex) {
         setUriInfoError(ex);
      }
   }

   /**
    * Reads the resource body on the caller's thread (must not be the UI thread for remote docs).
    *
    * @param uri override URI; null for the main resource.
    * @param pm progress monitor for persistable resources
    */
   private String loadTextContentCore(String uri, IProgressMonitor pm) throws IOException {
      // Picks a source in this order: an override URI on a persistable resource; the stream of a
      // stream accessor; the default load of a persistable resource; otherwise an IOException. A
      // null resource matches no branch, so it fails before resource.getParent() is reached.
      InputStream is = null;
      IByteSequence bytes;
      String content = null;

      try {
         IResource resource = resource();

         if (uri != null && resource instanceof IPersistableResource) {
            bytes = ((IPersistableResource) resource).load(uri, pm);
         } else if (resource instanceof IStreamContentAccessor) {
            is = ((IStreamContentAccessor) resource).getContents();
            // A byte-sequence stream already holds its bytes, so its sequence is reused rather
            // than read into a new buffer.
            if (is instanceof ByteSequenceInputStream) {
               bytes = ((ByteSequenceInputStream) is).getSequence();
            } else {
               bytes = InputStreamUtil.readStream(is, new ByteBuffer());
            }
         } else if (uri == null && resource instanceof IPersistableResource) {
            bytes = ((IPersistableResource) resource).load(uri, pm);
         } else {
            throw new IOException("Cannot acquire file content");
         }

         IResource parent = resource.getParent();
         if (parent == null) {
            // A compound doc without a parent is extracted to text by a doc reader.
            DocType docType = super.docType();
            if (docType.isCompoundDoc()) {
               // Returns null when no compound reader factory is registered, and the bytes are
               // then decoded as plain text below.
               content = loadCompoundDoc(bytes);
            }
         }

         if (content == null) {
            UriInfo uriInfo = uriInfo();
            TextEncoding encoding = uriInfo.textEncoding();
            if (encoding == null) {
               // getEncoding may detect the encoding from the resource or fall back to
               // preferences.
               encoding = getEncoding();
            }
            long size = resource.getSize();

            // The BOM length is measured on the bytes read, whether they came from a stream or
            // from load().
            int bomLength = App.instance().contentTypeBoss().getBOMLength(new ByteSequenceInputStream(bytes), size);

            try {
               content = bytes.toString(encoding.charset(), bomLength);
               // Remember the encoding used, without reloading.
               setEncoding(encoding, false);
            } catch (UnsupportedEncodingException ex) {
               LOG.warn("Couldn't convert bytes to String: " + encoding + ex.getMessage());
               // Falls back to decoding without the chosen charset, keeping the BOM skip.
               content = bytes.toString(bomLength);
            }
         }

         return content;
      } finally {
         StreamUtil.closeSilently(is);
      }
   }

   /**
    * A plain save keeps the resource's own factory when a save dialog turns out to be needed.
    */
   @Override
   public boolean doSave(IProgressMonitor pm) throws IOException {
      return save(pm, /* saveAs */false, SaveAs.PRESERVE);
   }

   /**
    * Refuses to save while any application job is running by throwing
    * ConcurrentModificationException with the job's name. A different target URI first rebinds the
    * doc to a resource created for it, even if the file does not exist yet. After writing, the
    * baseline is reset to the saved text, including any converted line endings, so the doc reads
    * as unmodified.
    */
   @Override
   public boolean doSave(UriInfo uriInfo, IProgressMonitor pm) throws IOException {

      Job job = App.instance().jobBoss().runningJob();
      if (job != null) {
         String jobName = job.getName();
         throw new ConcurrentModificationException(
               NLS.bind("A ''{0}'' operation is underway. Wait for it to end before saving this file.", jobName));
      }

      if (!ObjectUtil.areEqual(uriInfo.uri(), uriInfo().uri())) {
         setResource(ResourceFactory.staticCreateResource(uriInfo, /* createMissing */true, /* cmdLine */false));
      }

      IProgressMonitor rootPm = pm != null ? pm : new NullProgressMonitor();
      // One unit of work covers the whole save.
      SubMonitor sub = toSaveSubMonitor(rootPm, 1);
      try {
         String content = document().get();
         if (!StringUtil.isEmpty(uriInfo.lineEnding())) {
            content = LineEndingStrategy.replaceAllByName(content, uriInfo.lineEnding());
         }

         TextEncoding inEncoding = uriInfo.textEncoding();
         TextEncoding encoding = inEncoding;
         if (encoding == null) {
            // getEncoding considers an existing resource
            encoding = getEncoding();
         }
         byte[] bytes = null;

         try {
            bytes = content.getBytes(encoding.charset());
            if (encoding != null) {
               BomHeader bomHeader = encoding.bom();
               if (bomHeader != null) {
                  // Sized exactly for the BOM plus the encoded text, so the buffer never grows.
                  ByteArrayOutputStream os = new ByteArrayOutputStream(bomHeader.length() + bytes.length);
                  bomHeader.writeTo(os);
                  os.write(bytes);
                  bytes = os.toByteArray();
               }
            }
         } catch (UnsupportedEncodingException e) {
            encoding = null;
            // Falls back to the platform default charset without a BOM; the null encoding is what
            // gets stored below when the caller gave none.
            bytes = content.getBytes();
         }

         IResource resource = saveByteResourceOpt(uriInfo, bytes, sub);

         if (inEncoding == null) {
            // When the caller gave no encoding, the one actually used is recorded so later loads
            // and saves reuse it.
            uriInfo = uriInfo.cloneUpdateEncoding(encoding);
         }
         // A null result from saveByteResourceOpt is treated as a new file, which makes setUriInfo
         // skip the line-ending comparison.
         boolean newFile = resource == null;
         setUriInfo(uriInfo, newFile);
         initialize(content);
         getName();

      } finally {
         sub.done();
      }

      return true;
   }

   @Override
   public boolean doSaveAs(SaveAs where) throws IOException {
      return save(new NullProgressMonitor(), /* saveAs */true, where);
   }

   @Override
   public boolean exists() {
      return false;
   }

   /**
    * Only IDocument is adapted, and asking for it creates the document if needed.
    */
   @Override
   public <T> T getAdapter(Class<T> adapter) {
      if (IDocument.class.equals(adapter)) {
         return (T) document();
      }
      return null;
   }

   /**
    * Encodes the current editor text, not the file, in the doc's encoding with no BOM, unlike
    * doSave. Empty text skips getEncoding and its possible encoding detection.
    */
   @Override
   public InputStream getContents() throws IOException {
      String content = document().get();
      byte[] bytes = content.isEmpty() ? content.getBytes() : content.getBytes(getEncoding().charset());
      return new ByteArrayInputStream(bytes);
   }

   @Override
   public TextEncoding getEncoding() {
      TextEncoding encoding = uriInfo().textEncoding();

      if (hasResource()) {
         IResource resource = resource();
         long fileSize = resource.getSize();

         if (encoding == null && fileSize > 0) {
            try {
               encoding = App.instance().contentTypeBoss().detectEncoding(resource);
               if (encoding != null) {
                  setEncoding(encoding, /* initiate reload */false);
               }
            } catch (IOException ex) {
               LOG.info("Couldn't detect encoding. " + ex.getMessage());
            }
         }
      }

      if (encoding == null) {
         // preferences may be absent
         IPreferenceStore prefs = preferences();
         if (prefs == null) {
            prefs = PrefUtil.getGlobalPrefs();
         }
         encoding = EncodingUtil.getTextEncoding(prefs);
      }

      return encoding;
   }

   @Override
   public ImageDescriptor getImageDescriptor() {
      return ImageDescriptor.getMissingImageDescriptor();
   }

   @Override
   public Locale getLocale() {
      return uriInfo().locale();
   }

   @Override
   public IPersistableElement getPersistable() {
      return null;
   }

   @Override
   public String getToolTipText() {
      return null;
   }

   /**
    * The cheap length check runs before the full comparison, and the document is only replaced
    * when the text differs, so no change event fires for identical content. The baseline moves
    * only when shouldCacheInitialContent allows it, while the modified flag is cleared in every
    * case, including null content.
    */
   @Override
   public void initialize(String content) {
      if (document() != null && content != null) {
         if (document.getLength() != content.length() || (!document.get().equals(content))) {
            document.set(content);
         }
      }
      if (shouldCacheInitialContent()) {
         if (content != null && !content.equals(initialContent)) {
            initialContent = content;
         }
      }
      setModified(false);
   }

   @Override
   public boolean isModified() {
      return modified;
   }

   /**
    * Runs on the calling thread under a busy cursor; the one-element array carries the result out
    * of the anonymous Runnable. With no reader factory the result stays null. On any Throwable the
    * error is recorded and its message becomes the text, so the viewer shows the failure instead
    * of an empty document.
    */
   private String loadCompoundDoc(IByteSequence bytes) {
      // preferences may be absent, as in getEncoding
      IPreferenceStore prefs = preferences() != null ? preferences() : PrefUtil.getGlobalPrefs();
      String[] content = new String[1];
      final InputStream bsis = new ByteSequenceInputStream(bytes);
      final DocType docType = super.docType();

      BusyIndicator.showWhile(/* shell */null, new Runnable() {
         @Override
         public void run() {
            try {
               if (docType.isCompoundDoc()) {
                  IDocReaderFactory readerFactory = DocReaderFactory.getFactory("com.garmedor.vfs.compoundDocReaderFactory");
                  if (readerFactory != null) {
                     content[0] = readerFactory.createReader().extractText(bsis, contentType());

                     // Only a leftover extraction error is cleared after a successful extraction;
                     // errors of other kinds stay.
                     if (uriInfo().error() instanceof TextExtractionException) {
                        setUriInfoError(null);
                     }

                     if (docType != DocType.PDF) {
                        // Text extracted from compound docs other than PDF is wrapped at the
                        // configured column when line breaking is switched on in the preferences.
                        boolean breakLines = prefs.getBoolean(PrefKey.T_BREAK_AT_POSITION_ON.toString());
                        if (breakLines && content[0] != null) {
                           content[0] = LineEndingStrategy.insertLineDelimiters(content[0],
                                 prefs.getInt(PrefKey.T_BREAK_AT_POSITION.toString()));
                        }
                     }
                  }
               }
            } catch (Throwable t) {
               // Prefer the resource's name for the user-facing message but fall back to the URI.
               String name = resource() != null ? resource().getName() : null;
               TextExtractionException ex = TextExtractionException.of(t)
                     .forDocument(!StringUtil.isEmpty(name) ? name : uriInfo().uri());
               LOG.error(NLS.bind("Couldn''t parse ''{0}'': {1}", uriInfo().uri(), ex), ex);
               setUriInfoError(ex);
               content[0] = ex.getLocalizedMessage();
            }
         }
      });

      return content[0];
   }

   /**
    * Returns the URI info to save to, or null when the user cancels. A non-empty merged URI info
    * wins outright. A missing resource, or one that can never be written, turns the save into
    * save-as. In-place saves of a non-modifiable doc need confirmation first.
    */
   private UriInfo prepareForSaving(boolean saveAs, SaveAs where) throws IOException {
      UriInfo mergedUI = getMergedUriInfo();

      if (mergedUI != null && !mergedUI.isEmpty()) {
         // Save to the merged URI info when there is one.
         setResource(ResourceFactory.staticCreateResource(mergedUI, /* createMissing */true, /* cmdLine */false));
         return mergedUI;
      }

      if (hasResource()) {
         IResource resource = resource();
         if (!resource.factory().resourceExists(uriInfo()) || !resource.canEverWrite()) {
            saveAs = true;
         }
      }

      if (!saveAs && !confirmFileOverwrite(getName(), /* force prompt */false)) {
         return null;
      }

      resource();
      UriInfo uriInfo;

      if (hasResource() && !saveAs) {
         uriInfo = uriInfo();
      } else {
         UriInfo currentUriInfo = uriInfo();
         String uri = currentUriInfo.uri();
         if (hasResource() && resource().contentType().isCompoundDoc()) {
            // The text of a compound doc is what gets saved, so the suggested name gets a .txt
            // extension.
            uri = FileUtil.replaceExtension(uri, "txt");
         }

         uriInfo = showSaveDialog(currentUriInfo.cloneUpdateUri(uri, false), where);
         if (uriInfo == null) {
            return null;
         }

         IResource oldResource = hasResource() ? resource() : null;
         IResource newResource = null;

         try {
            // The doc has no resource while the new one is built; the finally block then installs
            // either the new resource or, if it could not be created or was declined, the old one.
            setResource(null);
            try {
               newResource = ResourceFactory.staticCreateResource(uriInfo, /* createMissing */true, /* cmdLine */false);
            } catch (IOException ex) {
               // Keep the error with the chosen URI info.
               uriInfo = uriInfo.cloneUpdateError(ex);
            }

            if (newResource != null && !newResource.isWritable()) {
               // Read-only target: ask before overwriting.
               if (!confirmFileOverwrite(newResource.getName(), /* force prompt */true)) {
                  // Declining the read-only target leaves newResource null, so the finally block
                  // restores the old resource before null is returned.
                  newResource = null;
                  return null;
               }
            }

         } finally {
            if (newResource == null) {
               newResource = oldResource;
            }
            setResource(newResource);
         }
      }
      return uriInfo;
   }

   /**
    * A null from prepareForSaving means the user cancelled, which is reported as an unsaved false.
    */
   private boolean save(IProgressMonitor pm, boolean saveAs, SaveAs where) throws IOException {
      UriInfo uriInfo = prepareForSaving(saveAs, where);
      if (uriInfo == null) {
         return false;
      }
      return doSave(uriInfo, pm);
   }

   @Override
   public void setEncoding(String encoding, boolean reload) {
      // The charset name is converted here; the overload below rejects a null result.
      setEncoding(TextEncoding.fromCharset(encoding), reload);
   }

   @Override
   public void setEncoding(TextEncoding encoding, boolean reload) {
      // Without a delta doc the encoding is not recorded and no reload happens. An unchanged
      // encoding is a no-op. A reload goes through doLoad, which may prompt to save pending edits.
      Checker.notNull(encoding, "encoding");
      IDeltaDoc doc = deltaDoc();
      if (doc == null) {
         // No delta doc to update.
         return;
      }

      UriInfo ui = uriInfo();
      if (!Objects.equals(encoding, ui.textEncoding())) {
         doc.updateUriInfo(role(), UriInfo.Field.ENCODING, encoding);
         if (reload) {
            doLoad(null, null);
         }
      }
   }

   @Override
   public void setLineEnding(String lineEnding) {
      if (StringUtil.isEmpty(lineEnding)) {
         throw new IllegalArgumentException("lineEnding");
      }

      UriInfo ui = uriInfo();
      if (!ObjectUtil.areEqual(ui.lineEnding(), lineEnding)) {
         String content = document().get();
         if (!content.isEmpty()) {
            content = LineEndingStrategy.replaceAllByName(content, lineEnding);
            document.set(content);
         }
         deltaDoc().updateUriInfo( //
               role(), UriInfo.Field.LINE_ENDING, lineEnding);
         fireUriInfoChanged("LINE_ENDING");
      }
   }

   @Override
   public void setLocale(Locale locale, boolean reload) {
      UriInfo ui = uriInfo();
      if (!ObjectUtil.areEqual(ui.locale(), locale)) {
         deltaDoc().updateUriInfo(role(), UriInfo.Field.LOCALE, locale);
         if (reload) {
            doLoad(null, null);
         }
      }
   }

   @Override
   public void setModified(boolean modified) {
      boolean oldValue = this.modified;
      this.modified = modified;
      firePropertyChanged("MODIFIED", oldValue, modified);
   }

   /**
    * URI comparison follows the resource factory's case sensitivity, and defaults to
    * case-sensitive without a resource. Example: on a case-insensitive factory, a save that only
    * changes a name's letter case with the same ending causes no update and no event. A changed
    * URI fires "URI"; otherwise a changed ending fires "LINE_ENDING". A new file never compares
    * endings.
    */
   private void setUriInfo(UriInfo uriInfo, boolean newFile) {
      UriInfo newValue = uriInfo;
      UriInfo oldValue = uriInfo();

      boolean caseSensitive = hasResource() ? resource().factory().isCaseSensitive() : true;

      boolean sameUri = caseSensitive ? oldValue.uri().equals(newValue.uri())
            : oldValue.uri().equalsIgnoreCase(newValue.uri());
      boolean sameEnding = newFile ? true : ObjectUtil.areEqual(oldValue.lineEnding(), newValue.lineEnding());

      if (!sameUri || !sameEnding) {
         deltaDoc().updateUriInfo(role(), UriInfo.Field.ALL, uriInfo);
      }

      if (sameUri && sameEnding) {
         return;
      }

      String changed = "";
      if (newFile || !sameUri) {
         changed = "URI";
      } else if (!sameEnding) {
         changed = "LINE_ENDING";
      }

      if (!StringUtil.isEmpty(changed)) {
         fireUriInfoChanged(changed);
      }
   }

   /**
    * No delta doc means no baseline update. A resource-less doc always updates it. Example: a 12
    * MiB text resource is over the limit and returns false, so its baseline keeps its earlier
    * value.
    */
   private boolean shouldCacheInitialContent() {
      if (deltaDoc() == null) {
         return false;
      }

      IResource resource = resource();
      if (resource != null) {
         long fileSize = resource.getSize();

         if (!contentType().isBinary() && fileSize < MAX_SIZE_FOR_UNDO) {
            return true;
         }

         return false;
      }
      return true;
   }

   /**
    * Returns the URI info chosen in the dialog, or null when cancelled. PRESERVE with a resource
    * reuses that resource's factory, REMOTE uses the vfs factory, and any other case uses the
    * local factory.
    */
   private UriInfo showSaveDialog(UriInfo uriInfo, SaveAs where) {
      final String factoryId;
      IResourceFactory factory;
      if (where == SaveAs.PRESERVE && hasResource()) {
         factory = resource().factory();
      } else {
         factoryId = where == SaveAs.REMOTE ? "com.garmedor.vfs.vfsResourceFactory"
               : "com.garmedor.localResourceFactory";
         factory = ResourceFactory.getFactory(factoryId);
      }

      IPreferenceStore prefs = preferences();
      String roleName = role().getDisplayName(deltaDoc().isThreeWay());
      IResourceDialog dlg = factory.createResourceWindow(role(), /*load*/true, /*multi*/false, roleName, prefs, uriInfo);
      if (factory.isLocal()) {
         // Local factories are expected to return a local dialog; it is preset from the doc's
         // current URI info rather than from the suggested one.
         ILocalResourceDialog dlgLocal = (ILocalResourceDialog) dlg;
         dlgLocal.setFilterPath(FileDialogEx.chooseFilterPath(uriInfo, role().toString(), prefs));
         dlgLocal.setFilterNames(FileFilterUtil.getDefaultFilterNames());
         dlgLocal.setFilterExtensions(FileFilterUtil.getDefaultFilterExtensions());

         UriInfo fileUri = uriInfo();

         // A stored locale is preselected in place of the encoding; only without a locale does the
         // dialog show the doc's encoding.
         Locale locale = (Locale) fileUri.property(UriInfoKey.LOCALE, null);
         if (locale != null) {
            dlgLocal.setSelectedLocale(locale);
         } else {
            dlgLocal.setSelectedEncoding(getEncoding());
         }

         String ending = (String) fileUri.property(UriInfoKey.LINE_ENDING, null);
         dlgLocal.setSelectedLineEnding(ending);
      }

      return dlg.show();
   }

   /**
    * A SubMonitor parent gets a child. A null monitor is converted directly. Any other caller
    * monitor is wrapped so that convert neither begins a task on it nor marks it done.
    */
   private static SubMonitor toSaveSubMonitor(IProgressMonitor rootPm, int work) {
      if (rootPm instanceof SubMonitor) {
         return ((SubMonitor) rootPm).newChild(work);
      }
      if (rootPm instanceof NullProgressMonitor) {
         return SubMonitor.convert(rootPm, work);
      }
      return SubMonitor.convert(new PreBegunProgressMonitor(rootPm), work);
   }

   /**
    * Wraps a caller's monitor so that {@link SubMonitor#convert(IProgressMonitor, int)} neither
    * begins a task on it nor marks it done.
    */
   private static final class PreBegunProgressMonitor
         extends ProgressMonitorWrapper {

      PreBegunProgressMonitor(IProgressMonitor parent) {
         super(parent);
      }

      /**
       * Swallowed here; work, task-name and cancellation calls still reach the wrapped monitor
       * through ProgressMonitorWrapper.
       */
      @Override
      public void beginTask(String name, int totalWork) {}

      @Override
      public void done() {}
   }
}
