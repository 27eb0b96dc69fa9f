/*
 * Stand-in for AndroidAutoSize (not served): a plain holder of the unit settings the app makes.
 */
package me.jessyan.autosize

import me.jessyan.autosize.unit.Subunits

/**
 * Only stores the unit settings, unlike AndroidAutoSize, whose screen adaptation applies them to
 * density.
 */
class AutoSizeConfig private constructor() {
    companion object {
        private val instance = AutoSizeConfig()
        fun getInstance() = instance
    }

    val unitsManager = UnitsManager()

    class UnitsManager {
        var isSupportDP = true
            private set
        var isSupportSP = true
            private set
        var supportSubunits = Subunits.NONE
            private set

        fun setSupportDP(support: Boolean): UnitsManager {
            isSupportDP = support
            return this
        }

        fun setSupportSP(support: Boolean): UnitsManager {
            isSupportSP = support
            return this
        }

        fun setSupportSubunits(subunits: Subunits): UnitsManager {
            supportSubunits = subunits
            return this
        }
    }
}
