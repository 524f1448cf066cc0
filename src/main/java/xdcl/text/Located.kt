package xdcl.text

/** Something with a source span `[loc, endLoc)`, in String indices of its source. */
public interface Located {
    /** Offset of the first character. */
    public val loc: Int

    /** Offset just past the last character. */
    public val endLoc: Int
}
