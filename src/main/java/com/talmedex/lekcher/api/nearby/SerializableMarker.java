/*
 * A package-private marker interface that only extends Serializable.
 */
package com.talmedex.lekcher.api.nearby;

import java.io.Serializable;

interface SerializableMarker extends Serializable {
}
