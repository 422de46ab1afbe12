package com.garmedor.differencer.range;

import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.garmedor.text.TextFilter;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Position;

/**
 * The comparison of a delta doc's sides, run as a job of the family {@link #JOB_FAMILY}. The texts
 * are compared line by line, two-way (REF with ONE) or three-way (ONE and TWO against their common
 * ancestor REF); the resulting ranges cover the texts. The differences within the lines of a range
 * are found by {@link #findInlineDeltas}, word by word.
 */
public class RangeDifferencerJob extends Job {

    /** The family of every range differencing job, so that they can be cancelled together. */
    public static final Object JOB_FAMILY = RangeDifferencerJob.class;

    private static final Logger LOG = LoggerFactory.getLogger(RangeDifferencerJob.class);

    /** Runs of white space within a line. */
    private static final Pattern WHITESPACE = Pattern.compile("[^\\S\\r\\n]+");
    /** The tokens of inline differences: line endings, words, white space runs, other characters. */
    private static final Pattern TOKEN = Pattern.compile("\\r\\n|\\r|\\n|\\w+|[^\\S\\r\\n]+|.");

    /**
     * What a comparison ignores.
     */
    public static final class Options {

        /**
         * These fields are read once, in the constructor. A changed preference or filter takes
         * effect only through new Options.
         */
        final boolean ignoreWhitespace;
        final boolean ignoreCase;
        final boolean ignoreLineEndings;
        final boolean showPseudoConflicts;
        final List<Pattern> charFilters = new ArrayList<>();
        final List<Pattern> lineFilters = new ArrayList<>();

        /**
         * Takes the ignore preferences of {@code prefs}, and the enabled filters of {@code filters}
         * that the user made (the built-in ones follow the preferences).
         */
        public Options(IPreferenceStore prefs, IFilters filters) {
            ignoreWhitespace = prefs.getBoolean(PrefKey.C_IGNORE_WHITESPACE.toString());
            ignoreCase = prefs.getBoolean(PrefKey.C_IGNORE_CHAR_CASE.toString());
            ignoreLineEndings = prefs.getBoolean(PrefKey.C_IGNORE_LINE_ENDINGS.toString());
            showPseudoConflicts = prefs.getBoolean(PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString());
            for (IFilter filter : filters.filters()) {
                // Only visible, enabled text filters are used; all other filters are ignored.
                if (filter instanceof ITextFilter && ((ITextFilter) filter).isVisible() && filters.isEnabled(filter)) {
                    ITextFilter textFilter = (ITextFilter) filter;
                    try {
                        // An invalid expression drops that filter alone, with a warning, and the
                        // comparison still runs.
                        Pattern pattern = Pattern.compile(textFilter.getExpression());
                        (textFilter.target() == TextFilter.Target.LINES ? lineFilters : charFilters).add(pattern);
                    } catch (PatternSyntaxException ex) {
                        LOG.warn("Filter skipped: " + ex.getMessage());
                    }
                }
            }
        }

        /**
         * A match anywhere in the line (find, not matches) takes the whole line out of the
         * comparison.
         */
        boolean ignoresLine(String line) {
            for (Pattern pattern : lineFilters) {
                if (pattern.matcher(line).find()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Character filters run first, then white space is removed, then case is folded. For
         * example, with white space and case ignored, "  Foo Bar" with ending "\r\n" gives
         * "foobar\r\n".
         */
        String lineKey(String line, String lineEnding) {
            for (Pattern pattern : charFilters) {
                line = pattern.matcher(line).replaceAll("");
            }
            if (ignoreWhitespace) {
                line = WHITESPACE.matcher(line).replaceAll("");
            }
            if (ignoreCase) {
                line = line.toLowerCase(Locale.ROOT);
            }
            // The key keeps the line ending unless endings are ignored. A last line without an
            // ending then differs from the same line ending in \n.
            return ignoreLineEndings ? line : line + lineEnding;
        }
    }

    /**
     * The tokens of one role's text that take part in the comparison, each with its offset. The
     * text between tokens that is ignored belongs to the range of the token before it.
     */
    private static final class Tokens implements IRangeComparator {

        final List<String> keys = new ArrayList<>();
        final List<Integer> starts = new ArrayList<>();
        final int begin;
        final int end;

        Tokens(int begin, int end) {
            this.begin = begin;
            this.end = end;
        }

        /** The text offset where token {@code ix} starts its range. */
        int boundary(int ix) {
            // Token 0 starts at begin rather than at its own offset, so text ignored before it
            // joins the first range. An index at or past the count maps to end. For example,
            // "x\na\n" with line x filtered gives keys [a] and starts [2], so boundary(0) is 0 and
            // boundary(1) is 4. With no tokens, every position is empty, at end.
            return ix >= keys.size() ? end : ix == 0 ? begin : starts.get(ix);
        }

        Position position(int start, int length) {
            int from = boundary(start);
            // A range runs up to the next kept token, so ignored text after a token stays in that
            // token's range.
            return new Position(from, boundary(start + length) - from);
        }

        @Override
        public int getRangeCount() {
            return keys.size();
        }

        @Override
        public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
            // The other comparator must also be a Tokens; any other type fails the cast.
            return keys.get(thisIndex).equals(((Tokens) other).keys.get(otherIndex));
        }

        @Override
        public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
            // Comparison is never cut short, however long the inputs are.
            return false;
        }
    }

    private final Map<Role, String> texts;
    private final boolean threeWay;
    private final Options options;
    /**
     * This starts empty, so deltas() never returns null.
     */
    private volatile List<DiffRange> deltas = Collections.emptyList();

    /**
     * @param texts the text of each compared role
     */
    public RangeDifferencerJob(Map<Role, String> texts, boolean threeWay, Options options) {
        super("Compare");
        this.texts = new EnumMap<>(texts);
        this.threeWay = threeWay;
        this.options = options;
    }

    @Override
    public boolean belongsTo(Object family) {
        return family == JOB_FAMILY;
    }

    /**
     * The ranges found, in text order; empty until the job has run.
     */
    public List<DiffRange> deltas() {
        return deltas;
    }

    @Override
    protected IStatus run(IProgressMonitor pm) {
        List<DiffRange> found = findDeltas(texts, threeWay, options, pm);
        // A cancelled run drops its result and leaves the previous deltas in place.
        if (pm.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        deltas = found;
        return Status.OK_STATUS;
    }

    /**
     * Compares {@code texts} line by line.
     *
     * @return ranges that cover the texts, in text order
     */
    public static List<DiffRange> findDeltas(Map<Role, String> texts, boolean threeWay, Options options,
            IProgressMonitor pm) {
        Map<Role, Tokens> tokens = new EnumMap<>(Role.class);
        // texts must hold a string for every role compared, or lines fails on null.
        for (Role role : Relation.roles(threeWay)) {
            tokens.put(role, lines(texts.get(role), options));
        }
        // findRanges, unlike findDifferences, also returns the unchanged ranges, so the result
        // covers the texts.
        RangeDifference[] differences = threeWay
                ? RangeDifferencer.findRanges(pm, tokens.get(Role.REF), tokens.get(Role.ONE), tokens.get(Role.TWO))
                : RangeDifferencer.findRanges(pm, tokens.get(Role.REF), tokens.get(Role.ONE));
        List<DiffRange> deltas = new ArrayList<>(differences.length);
        for (RangeDifference difference : differences) {
            deltas.add(toDiffRange(difference, tokens, threeWay, options));
        }
        return deltas;
    }

    /**
     * Finds the differences within the lines of {@code delta}, word by word, and makes them its
     * children.
     *
     * @param texts the text of {@code delta} in each compared role
     */
    public static void findInlineDeltas(DiffRange delta, Map<Role, String> texts, Options options) {
        // Three-way is inferred from the presence of TWO, so a two-way caller must leave TWO out
        // of texts.
        boolean threeWay = texts.containsKey(Role.TWO);
        Map<Role, Tokens> tokens = new EnumMap<>(Role.class);
        for (Map.Entry<Role, String> entry : texts.entrySet()) {
            // Token starts are shifted by the delta's offset, so children have whole-text offsets.
            // For example, a word at 3 in a delta at 100 starts at 103.
            tokens.put(entry.getKey(), words(entry.getValue(), delta.offset(entry.getKey()), options));
        }
        // findDifferences returns only changed ranges. The isSame check below also drops those
        // that toDiffRange marks SAME, such as pseudo-conflicts when they are not shown.
        RangeDifference[] differences = threeWay
                ? RangeDifferencer.findDifferences(tokens.get(Role.REF), tokens.get(Role.ONE), tokens.get(Role.TWO))
                : RangeDifferencer.findDifferences(tokens.get(Role.REF), tokens.get(Role.ONE));
        Set<DiffRange> children = new LinkedHashSet<>();
        for (RangeDifference difference : differences) {
            DiffRange child = toDiffRange(difference, tokens, threeWay, options);
            if (!child.isSame()) {
                children.add(child);
            }
        }
        // The set is stored even when empty, so an empty set means no inline differences, while
        // null means they are not found yet.
        delta.setChildren(children);
    }

    /**
     * Each line's range includes its ending. For example, "a\r\nb" gives "a" at 0 and "b" at 3.
     */
    private static Tokens lines(String text, Options options) {
        Tokens tokens = new Tokens(0, text.length());
        int pos = 0;
        // An empty text gives no tokens, and a text ending in a line ending gives no empty last
        // line.
        while (pos < text.length()) {
            int eol = pos;
            while (eol < text.length() && text.charAt(eol) != '\n' && text.charAt(eol) != '\r') {
                eol++;
            }
            int next = eol;
            if (next < text.length()) {
                // \r\n is one ending, not a line end followed by an empty line.
                next += text.startsWith("\r\n", next) ? 2 : 1;
            }
            String line = text.substring(pos, eol);
            // Line filters see the line without its ending.
            if (!options.ignoresLine(line)) {
                tokens.keys.add(options.lineKey(line, text.substring(eol, next)));
                tokens.starts.add(pos);
            }
            pos = next;
        }
        return tokens;
    }

    private static Tokens words(String text, int offset, Options options) {
        Tokens tokens = new Tokens(offset, offset + text.length());
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            String token = matcher.group();
            // TOKEN keeps line endings in tokens of their own, so the first character is enough to
            // tell them apart.
            boolean lineEnding = token.charAt(0) == '\n' || token.charAt(0) == '\r';
            // Line endings are skipped only when endings are ignored, and other blank tokens only
            // when white space is ignored. Character and line filters do not apply here.
            if (lineEnding ? options.ignoreLineEndings : options.ignoreWhitespace && token.isBlank()) {
                continue;
            }
            tokens.keys.add(options.ignoreCase ? token.toLowerCase(Locale.ROOT) : token);
            tokens.starts.add(offset + matcher.start());
        }
        return tokens;
    }

    /**
     * The range of {@code difference}: REF is the ancestor, ONE the left and TWO the right side
     * three-way; REF the left and ONE the right side two-way.
     */
    private static DiffRange toDiffRange(RangeDifference difference, Map<Role, Tokens> tokens, boolean threeWay,
            Options options) {
        Map<Role, Position> positions = new EnumMap<>(Role.class);
        Map<Relation, Kind> kinds = new EnumMap<>(Relation.class);
        Kind overall;
        int kind = difference.kind();
        // For example, an empty ancestor, two lines on the left and none on the right becomes
        // LEFT.
        if (threeWay && kind == RangeDifference.CONFLICT && difference.ancestorLength() == 0
                && (difference.leftLength() == 0) != (difference.rightLength() == 0)) {
            // The differencer takes an empty ancestor and an empty side for a change of that side:
            // an addition on one side alone is no conflict.
            kind = difference.leftLength() == 0 ? RangeDifference.RIGHT : RangeDifference.LEFT;
        }
        if (threeWay) {
            positions.put(Role.REF, tokens.get(Role.REF).position(difference.ancestorStart(), difference.ancestorLength()));
            positions.put(Role.ONE, tokens.get(Role.ONE).position(difference.leftStart(), difference.leftLength()));
            positions.put(Role.TWO, tokens.get(Role.TWO).position(difference.rightStart(), difference.rightLength()));
            // ANCESTOR means both sides made the same change to the ancestor. Such a range is a
            // change of each side only when pseudo-conflicts are shown.
            boolean pseudo = kind == RangeDifference.ANCESTOR;
            boolean oneChanged = kind == RangeDifference.LEFT || kind == RangeDifference.CONFLICT
                    || pseudo && options.showPseudoConflicts;
            boolean twoChanged = kind == RangeDifference.RIGHT || kind == RangeDifference.CONFLICT
                    || pseudo && options.showPseudoConflicts;
            Kind oneKind = oneChanged ? kind(difference.ancestorLength(), difference.leftLength()) : Kind.SAME;
            Kind twoKind = twoChanged ? kind(difference.ancestorLength(), difference.rightLength()) : Kind.SAME;
            kinds.put(Relation.ONE_REF, oneKind);
            kinds.put(Relation.REF_TWO, twoKind);
            // ONE and TWO agree both for unchanged ranges and for pseudo-conflicts.
            kinds.put(Relation.ONE_TWO, kind == RangeDifference.NOCHANGE || pseudo ? Kind.SAME
                    : kind(difference.leftLength(), difference.rightLength()));
            // CONFLICT takes precedence; otherwise the kind of the changed side is used. When
            // neither side changed, twoKind is SAME.
            overall = kind == RangeDifference.CONFLICT ? Kind.CONFLICT : oneChanged ? oneKind : twoKind;
        } else {
            // Two-way, the differencer's left is REF and its right is ONE.
            positions.put(Role.REF, tokens.get(Role.REF).position(difference.leftStart(), difference.leftLength()));
            positions.put(Role.ONE, tokens.get(Role.ONE).position(difference.rightStart(), difference.rightLength()));
            overall = kind == RangeDifference.NOCHANGE ? Kind.SAME
                    : kind(difference.leftLength(), difference.rightLength());
            kinds.put(Relation.REF_ONE, overall);
        }
        return new DiffRange(positions, kinds, overall);
    }

    /**
     * How the other side differs from the base side, given their lengths in tokens.
     */
    private static Kind kind(int baseLength, int otherLength) {
        // For example, base 0 and other 3 gives ADDITION, and base 2 and other 0 gives DELETION.
        // Both 0 gives ADDITION, as the base is checked first.
        return baseLength == 0 ? Kind.ADDITION : otherLength == 0 ? Kind.DELETION : Kind.CHANGE;
    }
}
