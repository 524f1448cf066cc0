/*
 * Keeps map entries in list order, and this constructor does not reject duplicate keys.
 */
package xdcl.data.ast

data class MapValue(val entries: List<MapEntry>, override val loc: Int, override val endLoc: Int, override val docComment: DocComment? = null) : Value
