package xdcl.data.ast

/** A block without a name, usable as a value. */
public data class AnonymousBlock(
    override val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
    override val docComment: DocComment? = null,
) : Block, Value
