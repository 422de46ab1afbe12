/*
 * Relays delta-model events to a text delta view on its SWT display thread and reacts to the start
 * and end of a compare. On start it arms first-delta selection and fires COMPARE_STARTED. On end
 * it logs the input, clears background styling, selects the first differing delta if still armed,
 * redraws and fires COMPARE_ENDED. Inline-diff events redraw only the deltas they carry.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.App;
import com.garmedor.DeltaModelEvent;
import com.garmedor.ScriptBoss;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.DeltaModelListener;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class TextDeltaModelListener extends DeltaModelListener {
	/**
	 * Null before any compare, true once one starts, false after a differing delta is selected; it
	 * is never set back to true, so auto-selection happens at most once per listener.
	 */
	private Boolean selectFirstDelta;

	private static final Logger LOG = LoggerFactory.getLogger(TextDeltaModelListener.class);

	public TextDeltaModelListener(TextDeltaView viewer) {
		super(viewer);
	}

	public void handleEvent(final DeltaModelEvent event) {
		Control ctlView = dView.getControl();
		if (ctlView.isDisposed())
			return;

		Display display = ctlView.getDisplay();
		// Off the display thread the event is queued asynchronously, and disposal is checked again
		// because the control may be gone by the time the task runs.
		if (Thread.currentThread().equals(display.getThread())) {
			uiHandleEvent(event);
		} else {
			UiExecutor.instance().asyncExec(display, () -> {
				if (!ctlView.isDisposed())
					uiHandleEvent(event);
			});
		}
	}

	@Override
	protected void onBeginCompare(Job job) {
		super.onBeginCompare(job);

		if (selectFirstDelta == null)
			selectFirstDelta = true;

		dView.redrawCenters();

		App.instance().scriptBoss().fireEvent(ScriptBoss.Event.COMPARE_STARTED,
				null, dView.getInput());
	}

	@Override
	protected void onEndCompare(Object resultDetail) {
		super.onEndCompare(resultDetail);

		IDeltaDoc cmpDoc = dView.getInput();
		LOG.info(new StringBuilder()
		        .append("[cmp-op] text-engine-complete")
		        .append(" dDoc=")
		        .append(cmpDoc)
		        .append(" historyEntry=")
		        .append(cmpDoc != null ? cmpDoc.getHistoryEntry() : "no-input")
		        .append(" thread=")
		        .append(Thread.currentThread().getName())
		        .toString());

		TextDeltaView tdView = textView();
		ITextDeltaModel tdModel = tdView.deltaModel();
		tdView.clearStyleBackground();

		/*
		 * First time after compare, we select the first delta, if any
		 */
		if (selectFirstDelta != null && selectFirstDelta) {
			// If every delta is the same, the flag stays true and the next completed compare tries
			// again.
			List<DiffRange> deltas = tdModel.getDeltas(true);
			for (DiffRange delta : deltas) {
				if (!delta.isSame()) {
					tdModel.selectDelta(delta, true, true);
					selectFirstDelta = false;
					break;
				}
			}
		}

		tdView.redrawControls(true);
		dView.fireDeltasChanged();

		App.instance().scriptBoss().fireEvent(ScriptBoss.Event.COMPARE_ENDED,
				null, dView.getInput());
	}

	private TextDeltaView textView() {
		return (TextDeltaView) dView;
	}

	@Override
	protected boolean uiHandleEvent(DeltaModelEvent event) {
		if (super.uiHandleEvent(event)) {
			return true;
		}
		boolean handled = false;
		DeltaModelEvent.Type eventType = event.getType();
		// Event types the superclass did not handle and that are not INLINE_DIFFS_CHANGED return
		// false and fail the assertion when assertions are enabled.
		if (eventType == DeltaModelEvent.Type.INLINE_DIFFS_CHANGED) {
			@SuppressWarnings("unchecked")
			List<DiffRange> deltas = (List<DiffRange>) event.getDetail();
			TextDeltaView tdView = textView();
			tdView.redrawDeltas(deltas, false);
			handled = true;
		} else {
			assert false;
		}

		return handled;
	}
}
