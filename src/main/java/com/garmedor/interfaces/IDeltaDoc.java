package com.garmedor.interfaces;

import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.io.ContentType;

import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * A comparison: the documents of its roles, what is known of their files, its preferences and
 * filters, and the model of its deltas. The documents of a comparison form a triad; a delta doc
 * holds one, of index 0.
 */
public interface IDeltaDoc extends IMvcModel {

    /**
     * The model of the deltas between the documents of triad {@code triadIx}.
     */
    IDeltaModel diffModel(int triadIx);

    /**
     * The document of {@code role} in triad {@code triadIx}; every role has one, also TWO in a
     * two-way comparison (an empty one).
     */
    IDoc doc(int triadIx, Role role);

    /**
     * The URI info of every role; a role without a file has an empty one.
     */
    Map<Role, UriInfo> uriInfos();

    /**
     * The file name extension of every role's URI, without the dot; empty when there is none.
     */
    Map<Role, String> fileExtensions();

    /**
     * A line naming the compared files, for the history of comparisons.
     */
    String getHistoryEntry();

    /**
     * Changes one field of the URI info of {@code role}, to {@code value}: a TextEncoding, a line
     * ending String, a Locale, or for {@link UriInfo.Field#ALL} the whole UriInfo.
     */
    void updateUriInfo(Role role, UriInfo.Field field, Object value);

    /**
     * True when TWO has a file, so ONE and TWO are compared against their ancestor REF.
     */
    boolean isThreeWay();

    /**
     * There is one type for the whole comparison, although fileExtensions gives one extension per
     * role.
     */
    DocType docType();

    ContentType contentType();

    /**
     * The preferences of this comparison.
     */
    IPreferenceStore preferences();

    /**
     * The filters of this comparison.
     */
    IFilters filters();

    /**
     * Adds a listener told of changes of the documents: property "URI_INFO" (new value "ERROR",
     * "URI", "LINE_ENDING" ...), "MODIFIED" and "CONTENT".
     */
    void addPropertyChangeListener(IPropertyChangeListener listener);

    /**
     * A removed listener is no longer told of URI_INFO, MODIFIED or CONTENT changes.
     */
    void removePropertyChangeListener(IPropertyChangeListener listener);

    /**
     * Tells the listeners that {@code property} changed.
     */
    void firePropertyChange(String property, Object oldValue, Object newValue);

    /**
     * Releases the documents.
     */
    void dispose();
}
