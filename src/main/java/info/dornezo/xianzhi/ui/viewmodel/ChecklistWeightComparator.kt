/*
 * Defines the ordering used to sort checklists so that the heaviest ones come first.
 */
package info.dornezo.xianzhi.ui.viewmodel

import info.dornezo.xianzhi.data.model.Checklist
import kotlin.comparisons.compareValues

// Orders checklists by descending sort weight.
class ChecklistWeightComparator : Comparator<Checklist> {
    override fun compare(c1: Checklist, c2: Checklist): Int {
        // The arguments are swapped: for weights 5 and 2, compareValues(2, 5) is negative, so 5
        // comes first.
        return compareValues(c2.sortWeight, c1.sortWeight)
    }
}
