package info.dornezo.xianzhi.ui.screen

// Content type of a tag list item: always null.
object NullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so every tag item gets the same null type.
     */
    override fun invoke(value: Any?): Any? = null
}
