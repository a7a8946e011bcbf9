package com.solvalio.render.core;

/**
 * What forms and annotations may consult about their document while they are built.
 */
public class RenderOptions {
}
