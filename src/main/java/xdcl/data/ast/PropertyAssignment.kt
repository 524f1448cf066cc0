/*
 * Holds one name-to-value assignment with its source span and optional doc comment.
 */
package xdcl.data.ast

data class PropertyAssignment(val name: Identifier, val value: Value, override val loc: Int, override val endLoc: Int, val docComment: DocComment? = null) : ConfigNode
