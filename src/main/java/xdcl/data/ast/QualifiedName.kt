/*
 * Dotted name built from identifier parts, with helpers for its text and final part.
 */
package xdcl.data.ast

data class QualifiedName(val parts: List<Identifier>, override val loc: Int, override val endLoc: Int) : ConfigNode {
    /**
     * A single part skips joining; otherwise parts join with dots, so a and b give a.b.
     */
    val text: String get() = if (parts.size == 1) parts[0].name else parts.joinToString(".") { it.name }
    val isQualified: Boolean get() = parts.size > 1
    /**
     * Throws when parts is empty, because index -1 is out of range.
     */
    val last: Identifier get() = parts[parts.size - 1]
}
