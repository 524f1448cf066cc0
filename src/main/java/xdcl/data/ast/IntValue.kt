/*
 * Holds a Long literal as a Value, with positions and an optional DocComment.
 */
package xdcl.data.ast

data class IntValue(val value: Long, override val loc: Int, override val endLoc: Int, override val docComment: DocComment? = null) : Value
