/*
 * Empty serializable type; Accessor.getPropertyValue returns instances of it.
 */
package app.util.errors;

import java.io.Serializable;

public class ValueHolder implements Serializable{
}
