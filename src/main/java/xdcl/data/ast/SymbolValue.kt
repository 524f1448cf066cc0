package xdcl.data.ast

/** Represents a symbolic value. */
data class SymbolValue(val value: String, override val loc: Int, override val endLoc: Int, override val docComment: DocComment? = null) : Value
