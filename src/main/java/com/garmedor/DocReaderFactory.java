package com.garmedor;

import com.garmedor.interfaces.IDocReaderFactory;
import com.garmedor.vfs.PdfReaderFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the factories of compound document readers by id.
 */
public final class DocReaderFactory {

    /**
     * Concurrent, so register and getFactory may run on different threads. Map.of is immutable,
     * hence the copy; the PDF factory is there from the start.
     */
    private static final Map<String, IDocReaderFactory> FACTORIES = new ConcurrentHashMap<>(
            Map.of(PdfReaderFactory.ID, new PdfReaderFactory()));

    private DocReaderFactory() {
    }

    /**
     * The factory registered under {@code id}, or null when there is none.
     */
    public static IDocReaderFactory getFactory(String id) {
        return FACTORIES.get(id);
    }

    /**
     * Registers {@code factory} under {@code id}, replacing any factory registered before.
     */
    public static void register(String id, IDocReaderFactory factory) {
        // A null id or factory throws NullPointerException.
        FACTORIES.put(id, factory);
    }
}
