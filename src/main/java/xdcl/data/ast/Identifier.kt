/*
 * Holds a bare name as a ConfigNode, with loc and endLoc positions.
 */
package xdcl.data.ast

data class Identifier(val name: String, override val loc: Int, override val endLoc: Int) : ConfigNode
