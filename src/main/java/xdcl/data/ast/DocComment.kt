package xdcl.data.ast

/** A documentation comment; [text] is its content. */
public data class DocComment(
    public val text: String,
    override val loc: Int,
    override val endLoc: Int,
) : ConfigNode
