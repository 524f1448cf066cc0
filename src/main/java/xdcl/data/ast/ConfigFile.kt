package xdcl.data.ast

/** The parsed whole of one file: a sequence of sibling named blocks. */
public data class ConfigFile(
    public val bodies: List<NamedBlock>,
    override val loc: Int,
    override val endLoc: Int,
) : ConfigNode
