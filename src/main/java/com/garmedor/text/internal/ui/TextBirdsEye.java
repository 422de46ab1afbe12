/*
 * Draws the overview strip of the text delta view. It lays each delta's height end to end on a
 * virtual axis, scales that axis to the strip, and makes a marker for every delta that is not
 * identical, merging it into the previous marker when the base class allows. Colors, selection
 * state and tooltips come from the TextDeltaView and its delta model, and a click selects the
 * delta in the model.
 */
package com.garmedor.text.internal.ui;

import com.garmedor.Delta;
import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.text.ui.TextDeltaView;
import com.garmedor.ui.BirdsEye;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.UIMsg;
import com.norvabex.StringUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.Const;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class TextBirdsEye extends BirdsEye {

	/**
	 * The most characters read from one side's document for a tooltip.
	 */
	static final int TOOLTIP_ROLE_LINE_MAX_LENGTH = 1024;

	/**
	 * A marker that may cover several merged deltas: the set answers containment, while the
	 * inherited delta field holds the last delta merged.
	 */
	private class TextMarker extends BirdsEye.Marker {

		private Set<DiffRange> deltas = new HashSet<>();

		public TextMarker(DiffRange delta, int y, int height) {
			super(y, height);
			// NOTE: 'super()' needs to be the first statement in the constructor.
			if (delta==null) throw new NullPointerException("delta");
			deltas.add(delta);
			this.delta = delta;
		}

		@Override
		public boolean containsDelta(Delta delta) {
			return deltas.contains(delta);
		}

		@Override
		public DiffRange delta() {
			return (DiffRange)super.delta();
		}

		@Override
		public void dispose() {
			deltas.clear();
		}

		@Override
		public boolean isUpToDate() {
			// True only while isOverallKind holds for every merged delta against the marker's
			// current delta.
			for (DiffRange _delta : deltas) {
				if (!_delta.isOverallKind(delta)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void mergeWith(Marker marker) {
			super.mergeWith(marker);
			DiffRange delta = (DiffRange)marker.delta();
			deltas.add(delta);
			this.delta = delta;
		}
	}

	public TextBirdsEye(Composite parent, TextDeltaView tdView) {
		super(parent, tdView);
	}

	@Override
	protected void cacheHeight() {
		super.cacheHeight();
		// Takes 3 pixels off the strip height and keeps at least 1. Scale is pixels per virtual
		// line, capped at the real line height. A 300 px strip with 50 delta lines of 16 px gives
		// 300/50 = 6, while 10 lines give 160/10 = 16. With no delta lines, scale keeps its last
		// value.
		height -= 3;
		height = Math.max(1, height);

		TextDeltaView tdView = view();
		boolean syncVScroll = tdView.isSyncedVScrolling();
		// With synced scrolling, the no-argument total is used; otherwise the total counts only
		// the REF side's heights.
		int hVirtual = syncVScroll ? tdView.computeTotalDeltaHeight() : tdView.computeTotalDeltaHeight(Role.REF);
		int hVirtualTotal = hVirtual * tdView.viewer(Role.REF).getTextWidget().getLineHeight();
		if (hVirtual>0) {
			scale = (float)(height<hVirtualTotal ? height : hVirtualTotal) / hVirtual;
		}
	}

	@Override
	protected List<BirdsEye.Marker> createMarkers() {
		TextDeltaView tdView = view();
		List<DiffRange> deltas = tdView.getDeltas();
		// No deltas gives a fresh empty list and leaves the cached markers alone; when recreation
		// is not needed, the cached list is returned.
		if (deltas.isEmpty()) {
			return Collections.emptyList();
		}
		if (!shouldRecreateMarkers()) {
			return markers;
		}
		clearMarkers();
		boolean syncVScroll = tdView.isSyncedVScrolling();
		int virtualY = 0;
		List<Marker> markers = new ArrayList<>();
		// The same side as the height that cacheHeight scales by.
		Role role = Role.REF;
		for (DiffRange delta : deltas) {
			// The one-element array carries the height out of the runnable run through UiExecutor;
			// it stays 0 when the view is disposed.
			final int[] hDelta = new int[1];
			UiExecutor.instance().execute(new Runnable() {
				@Override
				public void run() {
					if (!isDisposed()) {
						hDelta[0] = syncVScroll ? tdView.getMaxDeltaHeight(delta) : tdView.getDeltaHeight(role, delta);
					}
				}
			});
			int hMarker = (int)Math.floor(hDelta[0]*scale);
			// Identical deltas get no marker but still advance virtualY, which leaves a gap in the
			// strip.
			if (!delta.isSame()) {
				Marker marker = new TextMarker(delta, (int)Math.floor(virtualY*scale), hMarker);
				boolean merged = false;
				int markerCount = markers.size();
				if (markerCount>0) {
					Marker lastMarker = markers.get(markerCount-1);
					if (lastMarker.canMergeWith(marker)) {
						lastMarker.mergeWith(marker);
						merged = true;
					}
				}
				if (!merged) {
					markers.add(marker);
				}
			}
			virtualY += hDelta[0];
		}
		// The new markers go into the cache cleared above, and that cache is also the list
		// returned.
		this.markers.addAll(markers);
		return this.markers;
	}

	@Override
	public Color getColor(Marker marker, DeltaPart dPart, boolean selected) {
		DiffRange selDelta = view().deltaModel().getSelected();
		// A selected marker takes the color of the model's selected delta, not that of its own
		// last delta.
		DiffRange delta = selected ? selDelta :((TextMarker)marker).delta();
		return view().getColor(delta, dPart);
	}

	@Override
	protected TextDeltaView view() {
		return (TextDeltaView)super.view();
	}

	@Override
	protected String getToolTipText(Event e, Color[] clrBg) {
		ITextDeltaDoc tdDoc = view().getInput();
		Marker marker = hitTest(e.y);
		if (null!=marker) {
			TextMarker _marker = (TextMarker)marker;
			// The background follows the marker's delta. The text gives, for each role, the
			// 1-based start line and the delta's text, shortened by the length of the delimiter of
			// the delta's first line.
			clrBg[0] = view().getColor(marker.delta(), DeltaPart.BG);
			DiffRange delta = _marker.delta();
			StringBuilder sb = new StringBuilder();
			Set<Role> roles = Relation.roles(tdDoc.isThreeWay());
			for (Iterator<Role> it = roles.iterator(); it.hasNext();) {
				Role role = it.next();
				try {
					IDocument doc = tdDoc.document(role);
					int offset = delta.offset(role);
					int lnNum = doc.getLineOfOffset(offset);
					// The delimiter is that of the delta's first line; then the number becomes
					// 1-based for display.
					String lnEnding = doc.getLineDelimiter(lnNum);
					lnNum += 1;
					int length = delta.length(role) - StringUtil.makeSafe(lnEnding).length();
					String text;
					// Longer text is read only up to the cap and cut back to its last delimiter,
					// with an ellipsis added; if no delimiter lies past index 0, the whole capped
					// text is kept.
					if (length>TOOLTIP_ROLE_LINE_MAX_LENGTH) {
						text = doc.get(offset, TOOLTIP_ROLE_LINE_MAX_LENGTH);
						// Truncate partly visible lines
						int lastLnEndingIx = text.lastIndexOf(lnEnding);
						if (lastLnEndingIx>0) {
							text = text.substring(0, lastLnEndingIx);
							text += Const.LINE_ENDING + "...";
						}
					}
					else {
						text = doc.get(offset, length);
					}
					sb.append(lnNum+": ");
					sb.append(text);
					if (it.hasNext()) {
						sb.append(Const.LINE_ENDING);
					}
				}
				catch (BadLocationException e1) {}
			}
			return sb.toString();
		}
		// Outside any marker, the generic tooltip is shown.
		return UIMsg.BirdsEye_toolTip;
	}

	@Override
	public boolean isMarkerSelected(Marker marker) {
		DiffRange selDelta = view().deltaModel().getSelected();
		// Selection is tested against every delta merged into the marker.
		return marker.containsDelta(selDelta);
	}

	@Override
	protected void select(Delta delta) {
		// Selects the clicked delta in the model, passing true for both flags, and then repaints
		// the strip.
		view().deltaModel().selectDelta((DiffRange)delta, true, true);
		redraw();
	}
}
