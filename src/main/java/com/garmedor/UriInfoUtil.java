package com.garmedor;

import com.garmedor.script.Role;
import com.norvabex.io.FileType;

import java.util.Map;

/**
 * Helpers for the URI infos of the roles of a comparison.
 */
public final class UriInfoUtil {

    private UriInfoUtil() {
    }

    /**
     * Gives every role of {@code uriInfos} that has no URI info an empty one (no file).
     *
     * @param fileType the kind of entry the URI infos name
     */
    public static void makeUriInfosSafe(Map<Role, UriInfo> uriInfos, FileType fileType) {
        for (Role role : Role.values()) {
            // Existing URI infos are kept, so the map must allow changes. Every role is filled,
            // even TWO in a two-way comparison.
            uriInfos.putIfAbsent(role, new UriInfo(""));
        }
    }
}
