package ru.pelrira.karatopto.constant

class ArchType {
    companion object {
        /**
         * Codes run 5 to 9 and 14 to 16; 10 to 13 are not defined here.
         */
        const val ARCH_CURRENT = 5
        const val ARCH_HOUR = 6 // РАСЧ ЧАС
        const val ARCH_DAY = 7 // РАСЧ СУТ
        const val ARCH_MONTH = 8 // РАСЧ МЕС
        const val ARCH_INTEGRAL = 9 // РАСЧ ИНТ
        const val ARCH_HOUR_INTEGRAL = 14 // АРХ ГЕН, часовые
        const val ARCH_DAY_INTEGRAL = 15 // АРХ ГЕН, дневные
        const val ARCH_MIN = 16
    }
}
