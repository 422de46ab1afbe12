// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.interfaces;

/**
 * The model part of a model-view-controller triad. Declares no members: it types the arguments of the
 * {@code connect} methods that tie the three parts together.
 */
public interface IMvcModel {
}
