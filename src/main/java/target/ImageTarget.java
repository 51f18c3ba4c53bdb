/*
 * Coil Target subtype with no extra members, used as the target type of the request callbacks.
 */
package target;

import coil.target.Target;

public interface ImageTarget extends Target {
}
