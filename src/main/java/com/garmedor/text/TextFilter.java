package com.garmedor.text;

import com.garmedor.interfaces.ITextFilter;
import com.garmedor.script.Filter;

import java.util.Objects;

/**
 * Takes the text that a regular expression matches out of a text comparison: either the matched
 * characters, or every line holding a match.
 */
public class TextFilter extends Filter implements ITextFilter {

    /**
     * What a match takes out of the comparison.
     */
    public enum Target {
        /** The matched characters. */
        CHARS,
        /** The whole line holding the match. */
        LINES
    }

    private final String regex;
    private final Target target;
    private final boolean visible;

    public TextFilter(String regex, Target target, String description) {
        this(regex, target, description, true);
    }

    /**
     * @param visible false for a built-in filter that the filter list does not show
     */
    public TextFilter(String regex, Target target, String description, boolean visible) {
        super(description);
        // A null regex or target fails here, with the field's name in the message.
        this.regex = Objects.requireNonNull(regex, "regex");
        this.target = Objects.requireNonNull(target, "target");
        this.visible = visible;
    }

    @Override
    public String getExpression() {
        return regex;
    }

    @Override
    public Target target() {
        return target;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * The regular expression of a display string. The display form writes tabs and line breaks as
     * {@code \t}, {@code \r} and {@code \n}, which a regular expression reads alike, so the string
     * is taken as it is.
     */
    public static String displayStringToRegex(String display) {
        // Round trip: a tab becomes the two characters \t in the display form, which still match a
        // tab.
        return display;
    }

    /**
     * The display form of a regular expression: tabs and line breaks written as {@code \t},
     * {@code \r} and {@code \n}.
     */
    public static String regexToDisplayString(String regex) {
        // Example: "a", a tab, "b" becomes a\tb, four characters.
        return regex.replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TextFilter)) {
            return false;
        }
        TextFilter other = (TextFilter) obj;
        // Description and visibility count: the same regex with another description is another
        // filter. hashCode uses the same fields.
        return regex.equals(other.regex) && target == other.target && visible == other.visible
                && getDescription().equals(other.getDescription());
    }

    @Override
    public int hashCode() {
        return Objects.hash(regex, target, visible, getDescription());
    }

    @Override
    public String toString() {
        return getDescription() + " [" + regex + ", " + target + "]";
    }
}
