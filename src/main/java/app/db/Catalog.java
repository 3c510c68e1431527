/*
 * Declares an empty interface parameterized by an Entity subtype, with no methods.
 */
package app.db;

import app.db.model.Entity;

public interface Catalog<T extends Entity> {
}
