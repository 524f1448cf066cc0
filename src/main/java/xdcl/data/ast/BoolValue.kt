/*
 * Holds a parsed true or false literal with its span and optional doc comment.
 */
package xdcl.data.ast

public data class BoolValue(
    public val value: Boolean,
    override val loc: Int,
    override val endLoc: Int,
    override val docComment: DocComment? = null,
) : Value
