/*
 * Wraps a name as a Value, with an optional DocComment defaulting to null.
 */
package xdcl.data.ast

data class IdentifierValue(val name: String, override val loc: Int, override val endLoc: Int, override val docComment: DocComment? = null) : Value
