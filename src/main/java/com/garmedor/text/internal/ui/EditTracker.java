/*
 * Records where text has been edited in each role's source viewer and lets the user step through
 * those edits. trackViewer attaches one InternalListener per role to a viewer and its document.
 * Each recorded change becomes an EditInfo, is shifted and merged with overlapping edits of the
 * same role, then kept in editCache, grouped by role and sorted by offset. A snapshot is pushed to
 * history after each merge, and an edit that brings the cache back to an earlier snapshot restores
 * it. nextEdit and previousEdit choose a target relative to the caret of the focused viewer and
 * select it in its widget.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.script.Role;
import com.garmedor.ui.IEditIterator;
import com.norvabex.eclipse.util.Goto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.custom.StyledText;

@SuppressWarnings("restriction")
public final class EditTracker implements IEditIterator {
    /**
     * Two lists match when they have the same size and pairwise-equal items, and EditInfo equality
     * compares only offset and length, so role and type are ignored.
     */
    private static boolean listEquals(List<EditInfo> l1, List<EditInfo> l2) {
        int edc1 = l1.size();
        int edc2 = l2.size();
        if (edc1 != edc2) return false;

        for (int i = 0; i != edc1; ++i) {
            if (!l1.get(i).equals(l2.get(i))) return false;
        }
        return true;
    }

    /**
     * One edited range in a single role's document: offset and length mark the range the cache
     * reports, selectionLength keeps the length of the text that was replaced and insertionLength
     * the length of the text put in.
     */
    private static final class EditInfo {
        public static final int ADDITION = 1;
        public static final int SUBTRACTION = -1;
        public EditInfo(EditInfo ei, int type) {
            this(ei.offset, ei.length, ei.insertionLength, ei.role, type);
        }
        public EditInfo(int offset, int length, int insertionLength, Role role) {
            this(offset, length, insertionLength, role, 0);
        }
        /**
         * With a type, length is recomputed from the two lengths: replacing 3 characters with 5 as
         * an ADDITION gives length 5, replacing 5 with 2 as a SUBTRACTION gives 2, and a pure
         * deletion gives 0, while selectionLength keeps 3 or 5; type 0 keeps the raw length.
         */
        private EditInfo(int offset, int length, int insertionLength, Role role, int type) {
            this.offset = offset;
            this.length = length;
            this.selectionLength = length;
            this.insertionLength = insertionLength;
            this.role = role;
            this.type = type;
        
            switch (this.type) {
                case ADDITION:
                    this.length = length >= insertionLength 
                                     ? length : insertionLength;
                    break;
                case SUBTRACTION:
                    this.length = length <= insertionLength 
                                     ? length : insertionLength;
                    this.length = insertionLength == 0  ? 0 : this.length;
                    break; 
                case 0:
                    break; 
                default: 
                    assert false : 
                        "The mask of edit is not specified or has incorrect value";
            }
        }
        public int offset;
        public int length;
        public int insertionLength;
        public int selectionLength;
        public final Role role;
        public final int type;

        /**
         * Role, type and the other lengths take no part, so edits from different viewers with the
         * same range are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof EditInfo)) return false;

            EditInfo arg = (EditInfo)obj;
            if (this.length == arg.length && this.offset == arg.offset) 
                return true;
            return false;
        }
    }

    private static final class EditsBlock {
        public final int startIndex;
        public final int endIndex;

        /**
         * Returns the first and last index whose role matches, or null when there is none; the
         * span holds only that role's edits because addEditToCacheSortWay keeps each role's edits
         * next to each other.
         */
        public static EditsBlock getEditsBlock(Role role, 
                List<EditInfo> editList) {
            int startIndex = -1;
            int endIndex = -1;
            int editListCount = editList.size();
            for (int i = 0; i != editListCount; ++i) {
                EditInfo item = editList.get(i);
                if (item.role == role) {
                    if (startIndex == -1)
                        startIndex = i;
                    endIndex = i;
                }
            }
            return startIndex == -1 ? null : new EditsBlock(startIndex, endIndex);
        }

        private EditsBlock(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
    }

    /**
     * Acts as document listener on the role's tracked document and text listener on its viewer;
     * oldDocument is a full copy of the text taken before every change, so setDocument can compare
     * the lengths before and after it.
     */
    private class InternalListener implements ITextListener, IDocumentListener {
        private IDocument oldDocument = new Document();
        private final Role role;
        private boolean firstEditHandled;
        private boolean preventDuplicationEdit;
        
        public InternalListener(Role role) {
            this.role = role;
        }

        @Override
        public void documentAboutToBeChanged(DocumentEvent event) {
            oldDocument = new Document(event.getDocument().get());
        }

        @Override
        public void documentChanged(DocumentEvent event) {
        /*
         * Only the first change is handled here, unless textChanged came first; the matching
         * textChanged call is then skipped.
         */
            if (!firstEditHandled) {
                // The values come straight from the event; e.g. typing two characters over one
                // selected character at 4 gives offset 4, length 1 and insertion length 2.
                EditTracker.EditInfo editInfo = new EditTracker.EditInfo(
                        event.fOffset, event.fLength, event.fText.length(), role);
                EditTracker.this.setDocument(event.getDocument(), oldDocument, 
                        role, editInfo);
                preventDuplicationEdit = true;
                firstEditHandled = true;
            }
        }

        @Override
        public void textChanged(TextEvent event) {
            // Folding, unfolding and repainting send text events with no document event too, for
            // the same document, whose edits stay.
            if (event.getDocumentEvent() == null && EditTracker.this.documents[role.toInt()]
                    == EditTracker.this.viewers[role.toInt()].getDocument()) {
                return;
            }
            // A text event without a document event, for a document other than the tracked one,
            // means the viewer now shows a new document: the role's edits are dropped and the
            // listener moves to it, with null info so nothing is recorded.
            if (event.getDocumentEvent() == null) {
                EditTracker.this.removeEditsBlock(role);
                EditTracker.this.setDocument(
                        EditTracker.this.viewers[role.toInt()].getDocument(), 
                        null, role, null);
            } else if (!preventDuplicationEdit) {
                // The viewer may hear of the first change before documentChanged does, which must
                // then not record it again (and swallow the next edit).
                firstEditHandled = true;
                // The document's offsets, not the pane's, which differ under a fold.
                EditTracker.EditInfo editInfo = new EditTracker.EditInfo(
                        event.getDocumentEvent().fOffset, event.getDocumentEvent().fLength, 
                        event.getDocumentEvent().fText.length(), role);
                EditTracker.this.setDocument(event.getDocumentEvent().fDocument, 
                        oldDocument, role, editInfo);
            } else {
                preventDuplicationEdit = false;
            }
        }
    }

    /**
     * These three arrays are indexed by Role.toInt() and filled by trackViewer; documents holds
     * the document each listener is currently attached to.
     */
    private final ISourceViewer[] viewers;
    private final IDocument[] documents;
    private final InternalListener[] listeners;
    /**
     * Edits grouped by role in the order REF, ONE, then the other role, each group ascending by
     * offset; navigation indices point into this list, which is replaced wholesale when a history
     * snapshot is restored.
     */
    private List<EditInfo> editCache = new ArrayList<>();
    /**
     * Snapshots of editCache taken after each merge; a snapshot is removed from here once it is
     * restored.
     */
    private final List<List<EditInfo>> history = new ArrayList<>();
    /**
     * Index in editCache of the selected edit, -1 while none has been chosen.
     */
    private int selEditIndex = -1;
    /**
     * Used only while the cache holds a single edit: set to true after moving to it forward, so
     * hasNextEdit then answers false and hasPreviousEdit true, and the reverse after moving
     * backward.
     */
    private boolean nextEditRequired;

    /**
     * Each array gets one slot per role; slots stay null until trackViewer runs for that role.
     */
    public EditTracker() {
        final int vwrCount = Role.count();
        viewers = new SourceViewer[vwrCount];
        documents = new Document[vwrCount];
        listeners = new InternalListener[vwrCount];
    }

    /**
     * The change in document length picks the type: growth or no change is an ADDITION, shrinkage
     * a SUBTRACTION, and margin becomes the shift for later edits; e.g. old length 10 and new
     * length 11 give margin 1 and an ADDITION.
     */
    private void addEditToCache(int newDocLength, int oldDocLength,
            EditInfo newEditInfo) {
        int margin = newDocLength - oldDocLength;
        if (margin >= 0) {
            manageCache(margin, new EditInfo(newEditInfo, EditInfo.ADDITION));
        } else {
            manageCache(margin, new EditInfo(newEditInfo, EditInfo.SUBTRACTION));
        }
    }

    /**
     * Inserts the edit into its role's group, keeping the groups in REF, ONE, other order and each
     * group ascending by offset. Indices come from editArray, copied before the insert, so they
     * match the list as it was. For a group at offsets 5 and 9, offset 7 goes between them, 3
     * before the 5 and 9 after the existing 9.
     */
    private void addEditToCacheSortWay(EditInfo ei) {
        int editElemCount = editCache.size();
        if (editElemCount == 0) {
            editCache.add(ei);
        } else {
            Object[] editArray = editCache.toArray();
            EditsBlock ancBlock = EditsBlock.getEditsBlock(Role.REF, editCache);
            EditsBlock lBlock = EditsBlock.getEditsBlock(Role.ONE, editCache);
            EditsBlock rBlock = EditsBlock.getEditsBlock(Role.TWO, editCache);

            if (ei.role == Role.REF) {
                if (ancBlock != null) {
                    for (int i = ancBlock.startIndex; i != ancBlock.endIndex + 1; ++i) {
                      if (ei.offset < ((EditInfo)editArray[i]).offset) {
                          int p = i-1;
                          if (p < ancBlock.startIndex) {
                              editCache.add(i, ei);
                              break;
                          }
                          if (ei.offset > ((EditInfo)editArray[p]).offset) {
                              editCache.add(i, ei);
                              break;
                          }
                      } else {
                          int n = i + 1;
                          if (n > ancBlock.endIndex) {
                              editCache.add(n, ei);
                              break;
                          }
                          if (ei.offset < ((EditInfo)editArray[n]).offset) {
                              editCache.add(n, ei);
                              break;
                          }
                      }
                    }
                } else if (lBlock != null) {
                    // With no REF group yet, the edit becomes the first group, ahead of ONE or
                    // else of the other role.
                    editCache.add(lBlock.startIndex, ei);
                } else {
                    editCache.add(rBlock.startIndex, ei);
                }
            } else if (ei.role == Role.ONE) {
                if (lBlock != null) {
                    for (int i = lBlock.startIndex; i != lBlock.endIndex + 1; ++i) {
                        if (ei.offset < ((EditInfo)editArray[i]).offset) {
                            int p = i-1;
                            if (p < lBlock.startIndex) {
                                editCache.add(i, ei);
                                break;
                            }
                            if (ei.offset > ((EditInfo)editArray[p]).offset) {
                                editCache.add(i, ei);
                                break;
                            }
                        } else {
                            int n = i + 1;
                            if (n > lBlock.endIndex) {
                                editCache.add(n, ei);
                                break;
                            }
                            if (ei.offset < ((EditInfo)editArray[n]).offset) {
                                editCache.add(n, ei);
                                break;
                            }
                        }
                    }
                } else if (rBlock != null) {
                    // A first ONE edit goes between the REF group and the other role's group.
                    editCache.add(rBlock.startIndex, ei);
                } else {
                    editCache.add(ancBlock.endIndex + 1, ei);
                }
            } else {
                if (rBlock != null) {
                    for (int i = rBlock.startIndex; i != rBlock.endIndex + 1; ++i) {
                        if (ei.offset < ((EditInfo)editArray[i]).offset) {
                            int p = i-1;
                            if (p < rBlock.startIndex) {
                                editCache.add(i, ei);
                                break;
                            }
                            if (ei.offset > ((EditInfo)editArray[p]).offset) {
                                editCache.add(i, ei);
                                break;
                            }
                        } else {
                            int n = i + 1;
                            if (n > rBlock.endIndex) {
                                editCache.add(n, ei);
                                break;
                            }
                            if (ei.offset < ((EditInfo)editArray[n]).offset) {
                                editCache.add(n, ei);
                                break;
                            }
                        }
                    }
                } else if (lBlock != null) {
                    // A first edit of the other role goes after ONE, or after REF when ONE is
                    // empty.
                    editCache.add(lBlock.endIndex + 1, ei);
                } else {
                    editCache.add(ancBlock.endIndex + 1, ei);
                }
            }
        }
    }

    /**
     * Detaches every listener from its viewer and document and clears all slots, so a role must be
     * tracked again before its edits are recorded.
     */
    public void dispose() {
        for (int i = 0; i < viewers.length; ++i) {
            if (documents[i] != null) {
                documents[i].removeDocumentListener(listeners[i]);
                documents[i] = null;
            }
            if (viewers[i] != null) {
                viewers[i].removeTextListener(listeners[i]);
                viewers[i] = null;
            }
            listeners[i] = null;
        }
        editCache.clear();
        history.clear();
    }
    
    /**
     * Returns the first tracked viewer whose undisposed widget holds keyboard focus, or null.
     */
    private ISourceViewer getFocusedViewer() {
        for (int i = 0; i != viewers.length; ++i) {
            ISourceViewer viewer = viewers[i];
            if (viewers[i] != null) {
                StyledText stText = viewer.getTextWidget();
                if (stText != null && !stText.isDisposed() 
                        && stText.isFocusControl()) {
                    return viewer;
                }
            }
        }
        return null;
    }
    
    /**
     * Steps one role index up for NEXT or down for PREVIOUS; e.g. index 0 with PREVIOUS gives -1
     * and so null, as does stepping past Role.count() - 1.
     */
    private Role getNextRole(Role role, Goto direction) {
        int nextRoleIx = role.toInt() + (direction == Goto.NEXT ? 1 : -1);
        if (nextRoleIx < 0 || nextRoleIx >= Role.count()) return null;
        return Role.fromInt(nextRoleIx);
    }

    /**
     * Finds the first snapshot equal to the given list, compared by offsets and lengths, and
     * removes it from history before returning it.
     */
    private List<EditInfo> getPreviousStateFromHistory(List<EditInfo> editCache) {
        for (Iterator<List<EditInfo>> iter = history.iterator(); iter.hasNext();) {
            List<EditInfo> item = iter.next();
            if (listEquals(item, editCache)) {
                iter.remove();
                return item;
            }
        }
        return null;
    }

    public boolean hasNextEdit() {
        return hasNextEdit(Goto.NEXT);
    }

    /**
     * With a single edit, nextEditRequired decides, so before any move hasNextEdit is true and
     * hasPreviousEdit false; otherwise an edit exists when synchronizeWithCaret finds a target,
     * and an empty cache gives false.
     */
    private boolean hasNextEdit(Goto direction) {
        if (editCache.size() == 1) {
            return direction == Goto.PREVIOUS ? nextEditRequired : !nextEditRequired;
        } else if (synchronizeWithCaret(direction) != -1) {
            return true;
        }

        return false;
    }

    public boolean hasPreviousEdit() {
        return hasNextEdit(Goto.PREVIOUS);
    }

    /**
     * Shifts each same-role edit that starts beyond the end of the replaced text by the length
     * change, then merges; e.g. replacing 2 characters at 10 with 5 moves an edit at 50 to 53,
     * while one starting exactly at 12 stays.
     */
    private void manageCache(int value, EditInfo newEditInfo) {
        for (Iterator<EditInfo> iter = editCache.iterator(); iter.hasNext();) {
            EditInfo item = iter.next();
            if (item.offset > newEditInfo.offset + newEditInfo.selectionLength 
                    && item.role == newEditInfo.role) {
                item.offset += value;
            }
        }
        mergeEditsInCache(newEditInfo);
    }

    /**
     * Folds the new edit into each overlapping edit of its role, removes those from the cache and
     * inserts the result once. The flags compare the replaced range with a cached edit: addVsSub
     * when it overlaps its start, subVsAdd when it overlaps its end, addVsAdd when it lies inside
     * it and subVsSub when it contains it; several can hold, and the if-chains below decide which
     * wins.
     */
    private void mergeEditsInCache(EditInfo newEditInfo) {
        for (Iterator<EditInfo> i = editCache.iterator(); i.hasNext();) {
            EditInfo ei = i.next();
            if (ei.role != newEditInfo.role) {
                continue;
            }
            boolean addVsSub = newEditInfo.offset < ei.offset 
                && newEditInfo.offset + newEditInfo.selectionLength < ei.offset + ei.length
                && ei.offset < newEditInfo.offset + newEditInfo.length;
            boolean subVsAdd = ei.offset < newEditInfo.offset 
                    && ei.offset + ei.length < newEditInfo.offset + newEditInfo.selectionLength
                    && newEditInfo.offset < ei.offset + ei.length;
            boolean addVsAdd = newEditInfo.offset >= ei.offset 
                    && ei.offset + ei.length >= newEditInfo.offset + newEditInfo.selectionLength;
            boolean subVsSub = ei.offset >= newEditInfo.offset 
                    && newEditInfo.offset + newEditInfo.selectionLength >= ei.offset + ei.length;
            if (!addVsSub && !subVsAdd 
                    && !addVsAdd && !subVsSub) {
                continue;
            }

            // gotoCache true keeps the new edit's own range, swallowing the cached one; false
            // makes it take the cached edit's start and adjusted length. E.g. a cached edit at 10
            // with length 2 and one character typed at 12 is addVsAdd, so the cached length
            // becomes 3 and the new edit becomes offset 10, length 3.
            boolean gotoCache = false;
            switch (newEditInfo.type) {
                case EditInfo.ADDITION:
                    if (newEditInfo.insertionLength != 0) {
                        if (addVsSub) {
                            ei.length -= newEditInfo.offset 
                                            + newEditInfo.selectionLength - ei.offset;
                            newEditInfo.length += ei.length;
                            gotoCache = true;
                        } else if (subVsSub) {
                            gotoCache = true;
                        } else if (subVsAdd) {
                            ei.length -= ei.offset + ei.length - newEditInfo.offset;
                            ei.length += newEditInfo.length;
                        } else if (addVsAdd) {
                            ei.length -= newEditInfo.selectionLength;
                            ei.length += newEditInfo.length;
                        }
                    } else {
                        if (subVsSub) {
                            newEditInfo.length += ei.length;
                            gotoCache = true;
                        } else if (addVsAdd) {
                            ei.length += newEditInfo.length;
                        }
                    }
                    break;
                case EditInfo.SUBTRACTION:
                    if (newEditInfo.insertionLength != 0) {
                        if (addVsSub) {
                            ei.length -= newEditInfo.offset 
                                            + newEditInfo.selectionLength - ei.offset;
                            newEditInfo.length += ei.length;
                            gotoCache = true;
                        } else if (subVsSub) {
                            gotoCache = true;
                        } else if (subVsAdd) {
                            ei.length -= ei.offset + ei.length - newEditInfo.offset;
                            ei.length += newEditInfo.length;
                        } else if (addVsAdd) {
                            ei.length -= newEditInfo.selectionLength;
                            ei.length += newEditInfo.length;
                        }
                    } else {
                        if (subVsSub) {
                            gotoCache = true;
                        } else if (addVsAdd) {
                            ei.length -= newEditInfo.selectionLength;
                        }
                    }
                    break;
                default:
                    assert false : "The type of edit is not specified or has incorrect value";
            }

            if (!gotoCache) {
                newEditInfo.offset = ei.offset;
                newEditInfo.length = ei.length;
            }

            // The cached edit is dropped in every overlapping case; its range now lives in
            // newEditInfo, which is still compared with the remaining entries.
            i.remove();

            // When the merged edit starts where the cached one does and its start plus
            // selectionLength equals the cached edit's end, the cache without that edit is looked
            // up in history; a match becomes the cache, and nothing is inserted or recorded.
            boolean mightTakeFromHistory = newEditInfo.offset == ei.offset 
                && newEditInfo.offset + newEditInfo.selectionLength == ei.offset + ei.length;
            if (mightTakeFromHistory) {
                List<EditInfo> histItem = getPreviousStateFromHistory(editCache);
                if (histItem != null) {
                    this.editCache = histItem;
                    return;
                }
            }
        }

        // Reached only when no snapshot was restored; the snapshot is a new list holding the same
        // EditInfo objects as the cache.
        addEditToCacheSortWay(newEditInfo);
        history.add(new ArrayList<>(editCache));
    }

    public void nextEdit() {
        nextEdit(Goto.NEXT);
    }

    /**
     * A caret-based target wins; otherwise the index steps back by one, held within the cache,
     * which may have shrunk since the index was set. setFocusToCurrentEdit needs selEditIndex
     * within the cache.
     */
    private void nextEdit(Goto direction) {
        // An empty cache leaves the selection and focus untouched.
        if (editCache.size() == 0) return;

        final int nextIndex = synchronizeWithCaret(direction);
        if (nextIndex != -1) {
            selEditIndex = nextIndex;
        } else if (--selEditIndex < 0) {
            selEditIndex = 0;
        } else if (selEditIndex >= editCache.size()) {
            selEditIndex = editCache.size() - 1;
        }

        // Moving focus to the edit's viewer also makes that viewer the starting point of the next
        // caret lookup.
        setFocusToCurrentEdit();

        if (editCache.size() == 1) {
            nextEditRequired = direction == Goto.NEXT;
        }
    }

    @Override
    public void previousEdit() {
        nextEdit(Goto.PREVIOUS);
    }

    /**
     * Deletes the role's contiguous group at its start index once per member, because each removal
     * shifts the rest left; e.g. a group at 2..4 takes three removals at index 2. The selection is
     * reset since later indices have moved.
     */
    private void removeEditsBlock(Role role) {
        EditsBlock es = EditsBlock.getEditsBlock(role, editCache);
        if (es != null) {
            for (int i = es.startIndex; i <= es.endIndex ; ++i) {
                editCache.remove(es.startIndex);
            }
        }
        selEditIndex = -1;
        nextEditRequired = false;
    }

    /**
     * Requires trackViewer to have run for the role. The listener moves from the tracked document
     * to the given one, which may be the same document. An edit is recorded only when info is
     * non-null and the document was not empty both before and after, comparing the tracked
     * document's current length with oldValue's.
     */
    private void setDocument(IDocument document, IDocument oldValue, 
            Role role, EditInfo info) {
        int viewerIndex = role.toInt();
        documents[viewerIndex].removeDocumentListener(listeners[viewerIndex]);
        boolean validDocument = oldValue == null 
                                    ? documents[viewerIndex].getLength() != 0
                                    : documents[viewerIndex].getLength() != 0 
                                    || oldValue.getLength() != 0;
        if (validDocument) {
            if (info != null) {
                addEditToCache(documents[viewerIndex].getLength(), 
                        oldValue.getLength(), info);
            }
        }
        documents[viewerIndex] = document;
        documents[viewerIndex].addDocumentListener(listeners[viewerIndex]);
    }

    /**
     * Requires a valid selEditIndex and a tracked viewer for the edit's role; the stored document
     * offsets are converted to widget offsets before selecting.
     */
    private void setFocusToCurrentEdit() {
        EditInfo edit = editCache.get(selEditIndex);
        Role role = edit.role;
        ISourceViewer viewer = viewers[role.toInt()];
        StyledText widgetText = viewer.getTextWidget();
        widgetText.setFocus();
        int wStart = ViewerCoords.toWidgetOffset(viewer, edit.offset);
        int wEnd = ViewerCoords.toWidgetOffset(viewer, edit.offset + edit.length);
        widgetText.setSelection(wEnd, wStart);
    }

    /**
     * Searches the focused viewer's own role group first; failing that, it takes the first (NEXT)
     * or last (PREVIOUS) edit of the adjacent role only, so a role without edits ends the search.
     * Returns -1 when no viewer is focused or nothing is found.
     */
    private int synchronizeWithCaret(Goto direction) {
        ISourceViewer fViewer = getFocusedViewer();
        if (fViewer == null && !(fViewer instanceof DeltaSourceViewer)) return -1;
        Role fRole = ((DeltaSourceViewer)fViewer).role();

        EditsBlock editBlock = EditsBlock.getEditsBlock(fRole, editCache);
        int ix = synchronizeWithCaretInBlock(direction, editBlock, fViewer);
        if (ix != -1) return ix;

        Role nextRole =  getNextRole(fRole, direction);
        if (nextRole == null) return -1;

        editBlock = EditsBlock.getEditsBlock(nextRole, editCache);
        if (editBlock == null) return -1;

        return direction == Goto.NEXT ? editBlock.startIndex : editBlock.endIndex;
    }

    private int synchronizeWithCaretInBlock(Goto direction, EditsBlock editBlock, 
            ISourceViewer fViewer) {
        if (editBlock != null) {
            StyledText widgetText = fViewer.getTextWidget();
            IDocument doc = fViewer.getDocument();
            try {
                int masterCaret = ViewerCoords
                        .toModelOffset(fViewer, widgetText.getCaretOffset());
                int caretLine = doc.getLineOfOffset(masterCaret);
                if (direction == Goto.NEXT) {
                    for (int i = editBlock.startIndex; i <= editBlock.endIndex; ++i) {
                        EditInfo ei = editCache.get(i);
                        int offset = ei.offset;
                        offset = offset <= doc.getLength() ? offset : doc.getLength();
                        int line = doc.getLineOfOffset(offset);
                        if (caretLine < line) {
                            return i;
                        }
                    }
                    return -1;
                } else {
                    for (int i = editBlock.endIndex; i >= editBlock.startIndex; --i) {
                        EditInfo ei = editCache.get(i); 
                        int offset = ei.offset + ei.length;
                        offset = offset <= doc.getLength() ? offset : doc.getLength();
                        int line = doc.getLineOfOffset(offset);
                        if (caretLine > line) {
                            return i;
                        }
                    }
                    return -1;
                }
            } catch (BadLocationException ignored) {}
        }
        return -1;
    }

    /**
     * Only DeltaSourceViewer instances are tracked, each in its role's slot, replacing what the
     * slot held; one new listener is registered as text listener on the viewer and as document
     * listener on its current document.
     */
    public void trackViewer(ISourceViewer viewer) {
        if (!(viewer instanceof DeltaSourceViewer)) return;
        Role role = ((DeltaSourceViewer)viewer).role();
        int roleIx = role.toInt();

        viewers[roleIx] = viewer;
        listeners[roleIx] = new InternalListener(role);
        viewers[roleIx].addTextListener(listeners[roleIx]);
        documents[roleIx] = viewers[roleIx].getDocument();
        documents[roleIx].addDocumentListener(listeners[roleIx]);
    }
}
