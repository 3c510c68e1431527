package app.db.model;

import java.io.Serializable;

/**
 * Marker of the rows that the catalogs store and of the items that the list screens show and hand
 * on in intents.
 */
public interface Entity extends Serializable {
}
