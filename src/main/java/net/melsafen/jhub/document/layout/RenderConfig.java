package net.melsafen.jhub.document.layout;

import java.util.HashMap;

/**
 * Style values of a block by attribute name (p-t, t-s, c, …) and the page settings that the reader
 * puts on the root (cell_width, cell_height, jarfile, rc).
 */
public class RenderConfig extends HashMap<String, Object> {
}
