package info.dornezo.xianzhi.ui.screen

// Content type of a template list item: always null.
object TemplateNullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so every template item gets the same null type.
     */
    override fun invoke(value: Any?): Any? = null
}
