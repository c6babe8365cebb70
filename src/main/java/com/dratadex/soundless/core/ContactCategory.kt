/*
 * Enum of three contact importance levels, each mapped to a localized label through string
 * resources.
 */
package com.dratadex.soundless.core

import android.content.Context

import com.dratadex.soundless.R

enum class ContactCategory {
    MostImportant,
    Important,
    LeastImportant;

    fun toString(context: Context) =
            when (this)
            {
                MostImportant -> context.getString(R.string.categoryMostImportant)
                Important -> context.getString(R.string.categoryImportant)
                LeastImportant -> context.getString(R.string.categoryLeastImportant)
            }

    companion object {
        /**
         * Scans values() for Important, so with the current declaration order this returns 1. The
         * -1 result occurs only if Important is not among the values.
         */
        val defaultCategoryIndex: Int
            get() {
                val categories = ContactCategory.values()
                for (i in categories.indices)
                    if (categories[i] == ContactCategory.Important)
                        return i
                return -1
            }
    }
}
