package ru.pelrira.karatopto.dummy

/**
 * Helper class for providing sample content for user interfaces created by
 * Android template wizards.
 */
object DummyContent {

    /**
     * A list of sample (dummy) items.
     */
    private val mutableItems: MutableList<DummyItem> = ArrayList()

    /**
     * A map of sample (dummy) items, by ID.
     */
    private val mutableItemMap: MutableMap<String, DummyItem> = HashMap()

    private val COUNT = 25

    /**
     * Ids run from "1" to "25", and ITEM_MAP is keyed by these strings.
     */
    init {
        // Add some sample items.
        for (i in 1..COUNT) {
            addItem(createDummyItem(i))
        }
    }

    private fun addItem(item: DummyItem) {
        mutableItems.add(item)
        mutableItemMap.put(item.id, item)
    }

    private fun createDummyItem(position: Int): DummyItem {
        return DummyItem(position.toString(), "Item $position", makeDetails(position))
    }

    private fun makeDetails(position: Int): String {
        val builder = StringBuilder()
        builder.append("Details about Item: ").append(position)
        // The loop runs position times, so item 3 gets three extra lines after its header line.
        for (i in 0..position - 1) {
            builder.append("\nMore details information here.")
        }
        return builder.toString()
    }

    val ITEMS: List<DummyItem>
        get() = mutableItems

    val ITEM_MAP: Map<String, DummyItem>
        get() = mutableItemMap
    /**
     * A dummy item representing a piece of content.
     */
    data class DummyItem(val id: String, val content: String, val details: String) {
        /**
         * Views that display an item through toString show its content, such as "Item 3".
         */
        override fun toString(): String = content
    }

}
