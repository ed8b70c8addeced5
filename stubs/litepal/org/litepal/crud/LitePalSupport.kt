// Stand-in for LitePal's model base class (LitePal is served by no registry here): see LitePal.kt.
package org.litepal.crud

import org.litepal.LitePal

/**
 * Only save and saveOrUpdate exist here; LitePal's class also has delete and isSaved.
 */
open class LitePalSupport {

    /** Inserts the row when its id is 0 or not stored yet (the id is assigned), else updates it. */
    fun save(): Boolean = LitePal.saveModel(this)

    /** Updates every row matching the conditions with this object's values; saves it when none match. */
    fun saveOrUpdate(vararg conditions: String): Boolean {
        if (conditions.isEmpty()) return save()
        val matches = LitePal.where(*conditions).find(javaClass)
        if (matches.isEmpty()) return save()
        LitePal.setId(this, LitePal.idOf(matches.first()))
        val values = LitePal.valuesOf(this, withId = false)
        LitePal.database().update(LitePal.tableOf(javaClass), values, conditions[0], conditions.drop(1).toTypedArray())
        return true
    }
}
