/*
 * Pairs a key Value with a value Value, and either side may be any Value.
 */
package xdcl.data.ast

data class MapEntry(val key: Value, val value: Value, override val loc: Int, override val endLoc: Int, val docComment: DocComment? = null) : ConfigNode
