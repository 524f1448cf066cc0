package xdcl.data.ast

/**
 * A block whose [head] is a `&`-separated chain of `QualifiedName`s.
 */
data class NamedBlock(val head: List<QualifiedName>, override val properties: List<PropertyAssignment>, override val loc: Int, override val endLoc: Int, override val docComment: DocComment? = null) : Block, Value {
    /** The only part of the sole `QualifiedName` in [head], or null when there are several names or parts. */
    val simpleName: Identifier? get() = head.singleOrNull()?.parts?.singleOrNull()

    /** The single `QualifiedName` in [head], when there is no `&` chain, or null. */
    val soleName: QualifiedName? get() = head.singleOrNull()
}
