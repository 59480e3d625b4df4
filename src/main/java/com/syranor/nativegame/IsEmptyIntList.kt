/*
 * A predicate that matches empty integer lists, used with removeAll to drop empty columns.
 */
package com.syranor.nativegame

internal object IsEmptyIntList : Function1<List<Int>, Boolean> {
    override fun invoke(column: List<Int>): Boolean = column.isEmpty()
}
