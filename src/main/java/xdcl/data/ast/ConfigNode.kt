/*
 * Sealed base of all syntax nodes, which take their loc and endLoc from Located.
 */
package xdcl.data.ast

import xdcl.text.Located

public sealed interface ConfigNode : Located
