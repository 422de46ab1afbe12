/*
 * Reacts to diff-model events for a text comparison view and moves each event onto the view's SWT
 * display thread before handling it. When a compare begins it sets a one-shot flag, redraws the
 * centre areas and notifies scripts. When the compare ends it clears background styles, selects
 * the first differing delta while the flag is still set, redraws the gutters and fires change and
 * script notifications. Inline-diff changes are redrawn delta by delta.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.App;
import com.garmedor.DiffModelEvent;
import com.garmedor.ScriptBoss;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDiffModel;
import com.garmedor.text.ui.TextDiffView;
import com.garmedor.ui.DiffModelListener;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextDiffModelListener extends DiffModelListener {
   private static final Logger LOG = LoggerFactory.getLogger(TextDiffModelListener.class);
   /**
    * Null until the first compare begins. It is false once a delta has been auto-selected, so
    * later compares keep the user's selection.
    */
   private Boolean selectFirstDelta;

   public TextDiffModelListener(TextDiffView deltaView) {
      super(deltaView);
   }

   public void handleEvent(final DiffModelEvent event) {
      final Control view = dView.getControl();
      if (view.isDisposed()) {
         return;
      }

      Display display = view.getDisplay();

      final long start = System.currentTimeMillis();
      // syncExec blocks the caller until the UI thread runs the runnable, so the disposal check is
      // repeated inside it.
      if (!Thread.currentThread().equals(display.getThread())) {
         display.syncExec(new Runnable() {
            @Override
            public void run() {
               // The elapsed time is how long the call waited for the UI thread to pick up the
               // runnable.
               if (LOG.isDebugEnabled())
                  LOG.debug("Something running on the UI thread took: "
                        + (System.currentTimeMillis() - start));
               if (!view.isDisposed())
                  uiHandleEvent(event);
            }
         });
      } else {
         uiHandleEvent(event);
      }
   }

   @Override
   protected void onBeginCompare(Job job) {
      super.onBeginCompare(job);

      if (selectFirstDelta == null)
         selectFirstDelta = true;

      dView.redrawCenters();
      App.instance().scriptBoss().fireEvent(ScriptBoss.Event.COMPARE_STARTED, null, dView.getInput());
   }

   @Override
   protected void onEndCompare() {
      super.onEndCompare();
      TextDiffView view = textView();
      ITextDiffModel deltaModel = view.deltaModel();

      // ** Clear all style ranges
      view.clearStyleBackground();

      // ** Select the first delta until one has been selected
      List<DiffRange> deltas;
      // The null check avoids an unboxing exception if a compare ends without having begun.
      if (selectFirstDelta != null && selectFirstDelta) {
         deltas = deltaModel.getDeltas(true);
         for (DiffRange range : deltas) {
            // If every range is the same on both sides, the flag stays true and the next compare
            // tries again.
            if (!range.isSame()) {
               deltaModel.selectDelta(range, true, true);
               selectFirstDelta = false;
               break;
            }
         }
      }

      // ** Now refresh the left and right gutters
      view.redrawControls(true);
      dView.fireDeltasChanged();
      App.instance().scriptBoss().fireEvent(ScriptBoss.Event.COMPARE_ENDED, null, dView.getInput());
   }

   private TextDiffView textView() {
      return (TextDiffView) dView;
   }

   @Override
   protected boolean uiHandleEvent(DiffModelEvent event) {
      if (super.uiHandleEvent(event)) {
         return true;
      } // Else continue below

      // build is always false, so redrawDeltas always receives false.
      boolean build = false;
      boolean handled = false;
      DiffModelEvent.Type type = event.getType();
      switch (type) {
         case INLINE_DIFFS_CHANGED:
            // Redraw the deltas whose inline diffs changed
            @SuppressWarnings("unchecked")
            List<DiffRange> inlineList = (List<DiffRange>) event.getDetail();
            handled = true;
            textView().redrawDeltas(inlineList, build);
            break;
         default:
            // Other types are expected to be consumed by the superclass; with assertions off,
            // false is returned.
            assert (false);
            break;
      }
      return handled;
   }
}
