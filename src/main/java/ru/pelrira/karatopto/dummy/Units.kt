package ru.pelrira.karatopto.dummy

/**
 * Holds unit data by unit name.
 */
object Units {

    /**
     * A map of unit data, by unit name.
     */
    private val mutableUnitsMap: MutableMap<String, String> = HashMap()

    /**
     * Adding an existing name replaces its data. UNITS_MAP shows later additions because it
     * returns the backing map.
     */
    fun addUnitData(unitName: String, unitData: String) {
        mutableUnitsMap.put(unitName, unitData)
    }

    val UNITS_MAP: Map<String, String>
        get() = mutableUnitsMap
}
