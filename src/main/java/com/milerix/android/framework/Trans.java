package com.milerix.android.framework;

/**
 * Marks Graphics as the engine's transform-capable draw queue (drawImageEx passes rotation and
 * mirror codes through to the renderer). No member of it is used in the tree.
 */
public interface Trans {
}
