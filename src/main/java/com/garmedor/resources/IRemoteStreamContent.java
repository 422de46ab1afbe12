package com.garmedor.resources;

/**
 * Marks resources whose content comes over the network, so a document loads it in the background.
 */
public interface IRemoteStreamContent {
}
