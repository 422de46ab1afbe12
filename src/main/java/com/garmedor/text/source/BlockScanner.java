package com.garmedor.text.source;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;

/**
 * Partition scanner that cuts a document into blocks (comments, strings) by the given rules; the
 * rest is the default content type. A scanner keeps state while it scans, so each partitioner gets
 * its own (see {@link SourceConfig#blockScanner(String)}).
 */
public class BlockScanner extends RuleBasedPartitionScanner {

    public BlockScanner(IPredicateRule... rules) {
        // The rules are tried in this order at each position; the first that matches makes the
        // block.
        setPredicateRules(rules);
    }
}
