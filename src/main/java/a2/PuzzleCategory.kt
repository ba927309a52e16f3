package a2

/** Each category names its puzzle names and images arrays, which loadPuzzles looks up by name. */
enum class PuzzleCategory {
    CATEGORY1, CATEGORY2;

    /**
     * CATEGORY1 gives "category1_names". Renaming a constant changes which arrays load.
     */
    fun namesArrayName() = "${name.lowercase()}_names"

    fun imagesArrayName() = "${name.lowercase()}_images"
}
