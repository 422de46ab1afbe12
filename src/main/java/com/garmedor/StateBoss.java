/*
 * Saves the global preferences, the user's content type entries and the default text filters to
 * three properties files, and reads them back. The folder comes from stateDir, which PrefUtil also
 * uses to place the preferences file. saveState and loadState share the two bosses given to the
 * constructor: they read entries and filters from them on save, and replace them on load. Both
 * methods catch IOException and RuntimeException and log them, so a failure stops the rest of the
 * pass without reaching the caller.
 */
package com.garmedor;

import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.text.Filters;
import com.garmedor.text.TextFilter;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.FrameworkUtil;

/**
 * Saves and loads the application's state: the global preferences, the content type entries and
 * the default filters. The files lie in the folder of the system property
 * {@code com.garmedor.stateDir}, else in the plug-in's state location, else in
 * {@code ~/.garmedor}.
 */
public class StateBoss {

    private static final Logger LOG = LoggerFactory.getLogger(StateBoss.class);

    static final String PREFS_FILE = "preferences.properties";
    private static final String CONTENT_TYPES_FILE = "contentTypes.properties";
    private static final String FILTERS_FILE = "filters.properties";

    private final ContentTypeBoss contentTypeBoss;
    private final FilterBoss filterBoss;

    StateBoss(ContentTypeBoss contentTypeBoss, FilterBoss filterBoss) {
        this.contentTypeBoss = contentTypeBoss;
        this.filterBoss = filterBoss;
    }

    /**
     * Writes the state to its files; a failure is logged.
     */
    public void saveState() {
        try {
            // Files.newOutputStream in store does not create parent folders, so the folder must
            // exist before the content type and filter files are written.
            Path dir = Files.createDirectories(stateDir());
            ((PreferenceStore) PrefUtil.getGlobalPrefs()).save();

            Properties contentTypes = new Properties();
            List<ContentTypeEntry> entries = contentTypeBoss.userContentTypeEntries();
            // Each entry becomes an indexed pair of keys, e.g. two entries give 0.extension,
            // 0.docType, 1.extension and 1.docType. loadState reads from index 0 until the first
            // missing extension key, so the numbering must have no gaps.
            for (int i = 0; i < entries.size(); i++) {
                contentTypes.setProperty(i + ".extension", entries.get(i).extension());
                contentTypes.setProperty(i + ".docType", entries.get(i).docType().name());
            }
            store(contentTypes, dir.resolve(CONTENT_TYPES_FILE));

            Properties filters = new Properties();
            for (DocType docType : DocType.values()) {
                IFilters docFilters = filterBoss.getDefaultFilters(docType);
                // The index counts only TextFilter instances, so skipping any other filter leaves
                // no gap. Keys have the form NAME.0.regex, where NAME is the DocType name.
                int i = 0;
                for (IFilter filter : docFilters.filters()) {
                    if (filter instanceof TextFilter) {
                        TextFilter textFilter = (TextFilter) filter;
                        String prefix = docType.name() + "." + i++ + ".";
                        filters.setProperty(prefix + "regex", textFilter.getExpression());
                        filters.setProperty(prefix + "target", textFilter.target().name());
                        filters.setProperty(prefix + "description", textFilter.getDescription());
                        filters.setProperty(prefix + "visible", String.valueOf(textFilter.isVisible()));
                        // Whether a filter is enabled is read from the set holding it, not from
                        // the filter.
                        filters.setProperty(prefix + "enabled", String.valueOf(docFilters.isEnabled(filter)));
                    }
                }
            }
            store(filters, dir.resolve(FILTERS_FILE));
        } catch (IOException | RuntimeException ex) {
            // Files written before a failure keep their new content, and the later files are left
            // as they were.
            LOG.error("Couldn't save the state", ex);
        }
    }

    /**
     * Reads the state from its files, replacing the content type entries and default filters; what
     * has no file keeps its value. A failure is logged.
     *
     * @param window the window asking, or null
     */
    public void loadState(Object window) {
        try {
            Path dir = stateDir();
            // Without the file, the store keeps the PrefKey defaults that PrefUtil set.
            if (Files.exists(dir.resolve(PREFS_FILE))) {
                ((PreferenceStore) PrefUtil.getGlobalPrefs()).load();
            }

            Properties contentTypes = load(dir.resolve(CONTENT_TYPES_FILE));
            if (contentTypes != null) {
                List<ContentTypeEntry> entries = new ArrayList<>();
                // An unknown docType name makes DocType.valueOf throw. That exception is logged
                // below, so the entries stay unchanged and the filters are not loaded either.
                for (int i = 0; contentTypes.containsKey(i + ".extension"); i++) {
                    entries.add(new ContentTypeEntry(contentTypes.getProperty(i + ".extension"),
                            DocType.valueOf(contentTypes.getProperty(i + ".docType")), ""));
                }
                contentTypeBoss.setEntries(entries);
            }

            Properties filters = load(dir.resolve(FILTERS_FILE));
            if (filters != null) {
                // When the filters file exists, every DocType gets a new set, which is empty if
                // the file has no keys for that type.
                for (DocType docType : DocType.values()) {
                    IFilters docFilters = new Filters();
                    for (int i = 0; filters.containsKey(docType.name() + "." + i + ".regex"); i++) {
                        String prefix = docType.name() + "." + i + ".";
                        TextFilter filter = new TextFilter(filters.getProperty(prefix + "regex"),
                                TextFilter.Target.valueOf(filters.getProperty(prefix + "target")),
                                filters.getProperty(prefix + "description"),
                                Boolean.parseBoolean(filters.getProperty(prefix + "visible")));
                        docFilters.add(filter);
                        docFilters.updateEnabled(filter, Boolean.parseBoolean(filters.getProperty(prefix + "enabled")));
                    }
                    filterBoss.setDefaultFilters(docType, docFilters);
                }
            }
        } catch (IOException | RuntimeException ex) {
            LOG.error("Couldn't load the state", ex);
        }
    }

    private static void store(Properties properties, Path file) throws IOException {
        try (OutputStream os = Files.newOutputStream(file)) {
            properties.store(os, null);
        }
    }

    private static Properties load(Path file) throws IOException {
        // Null tells loadState to keep the current values.
        if (!Files.exists(file)) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream is = Files.newInputStream(file)) {
            properties.load(is);
        }
        return properties;
    }

    static Path stateDir() {
        // The system property takes precedence over the other two locations.
        String dir = System.getProperty("com.garmedor.stateDir");
        if (dir != null) {
            return Path.of(dir);
        }
        // The plug-in's state location is used only while the OSGi platform runs and this class
        // was loaded from a bundle. Otherwise the home folder is used.
        if (Platform.isRunning() && FrameworkUtil.getBundle(StateBoss.class) != null) {
            return Platform.getStateLocation(FrameworkUtil.getBundle(StateBoss.class)).toFile().toPath();
        }
        return Path.of(System.getProperty("user.home"), ".garmedor");
    }
}
