/*
 * Holds a parsed floating-point literal as a Double, with its span and optional doc comment.
 */
package xdcl.data.ast

public data class FloatValue(
    public val value: Double,
    override val loc: Int,
    override val endLoc: Int,
    override val docComment: DocComment? = null,
) : Value
