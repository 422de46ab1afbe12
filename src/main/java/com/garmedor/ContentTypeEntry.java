package com.garmedor;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;

/**
 * Says that files with an extension are compared as a document type.
 */
public final class ContentTypeEntry {

    private final String extension;
    private final DocType docType;
    private final String programName;

    /**
     * @param extension the file extension, without the dot
     * @param programName the program that opens such files; empty to ask the system
     */
    public ContentTypeEntry(String extension, DocType docType, String programName) {
        this.extension = extension;
        this.docType = docType;
        // Null is stored as empty, so programName() can rely on isEmpty().
        this.programName = programName == null ? "" : programName;
    }

    public String extension() {
        return extension;
    }

    public DocType docType() {
        return docType;
    }

    /**
     * The program that opens files with the extension: the one given, else the one the system
     * associates with the extension, else empty.
     */
    public String programName() {
        if (!programName.isEmpty()) {
            return programName;
        }
        // Looked up on every call; the result is not kept.
        Program program = Program.findProgram(extension);
        return program != null ? program.getName() : "";
    }

    /**
     * The icon of the system's program for the extension, or null when it has none.
     */
    public Image image() {
        ImageRegistry registry = JFaceResources.getImageRegistry();
        // The class name keeps these keys apart from others in the shared image registry.
        String key = ContentTypeEntry.class.getName() + "." + extension;
        if (registry.getDescriptor(key) == null) {
            Program program = Program.findProgram(extension);
            // Probing at zoom 100 keeps programs without an icon out of the registry. Nothing is
            // stored for them, so they are probed again on each call.
            if (program == null || program.getImageData(100) == null) {
                return null;
            }
            // The provider lets the registry ask for image data at whatever zoom the display
            // needs.
            registry.put(key, ImageDescriptor.createFromImageDataProvider(program::getImageData));
        }
        return registry.get(key);
    }
}
