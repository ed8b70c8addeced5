/*
 * Holds the new-checklist dialog's fixed texts as functions, grouped under one nested object.
 */
package info.dornezo.xianzhi.ui.dialog

/** The dialogs' fixed texts. */
object LocalizedStrings {
    object NewChecklistDialogContent {
        fun blankTabLabel() = "空白清单"
        fun fromTemplateTabLabel() = "从模板创建"
        fun nameLabel() = "名称"
        fun descriptionLabel() = "简介"
        fun cancelLabel() = "取消"
        fun confirmLabel() = "创建"
    }
}
