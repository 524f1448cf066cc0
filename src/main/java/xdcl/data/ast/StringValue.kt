/*
 * String value node carrying its source span and optional doc comment.
 */
package xdcl.data.ast

data class StringValue(val value: String, override val loc: Int, override val endLoc: Int, override val docComment: DocComment? = null) : Value
