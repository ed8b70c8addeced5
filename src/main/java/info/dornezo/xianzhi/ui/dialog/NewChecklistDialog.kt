/*
 * Shows a dialog for creating a checklist either from typed-in fields or by choosing an existing
 * checklist as a template. Input is held in remembered Compose state, and the dialog's confirm
 * button sends it to exactly one of two callbacks. The confirm step routes by tabIndex: onConfirm
 * gets a name and an optional description, and onSelect gets a checklist id. Template candidates
 * come from the view model's templatesFlow, which starts as an empty list. They are requested only
 * when isTemplate is false. When isTemplate is true, or no candidates have arrived, the tabs are
 * hidden, tabIndex stays 0, and only the name and description form is shown.
 */
package info.dornezo.xianzhi.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.ui.components.XianzhiDialog
import app.ui.components.XianzhiTab

import info.dornezo.xianzhi.ui.viewmodel.ChecklistViewModel

/**
 * 新建清单对话框
 *
 * 支持两种创建方式：
 * 1. 空白清单：输入名称/简介创建
 * 2. 从模板创建：选择已有清单作为模板
 *
 * @param onDismiss 对话框关闭回调
 * @param onConfirm 确认创建空白清单回调 (name, description)
 * @param onSelect 从模板创建回调 (checklistId)
 * @param isTemplate 是否通过这个清单，创建模板
 * @param model 查询清单实例
 */
@Composable
fun NewChecklistDialog(
    onDismiss: () -> Unit,
    onConfirm: (String, String?) -> Unit,
    onSelect: (Long) -> Unit = {},
    isTemplate: Boolean = false,
    model: ChecklistViewModel = viewModel()
) {
    // 表单状态
    var name by remember { mutableStateOf("") }
    // Description is optional; onConfirmClick turns a blank value into null.
    var description by remember { mutableStateOf("") }
    // Starts false so no error shows before the user types; after that it is recomputed on every
    // name edit.
    var nameError by remember { mutableStateOf(false) }

    // Tab 切换状态：0=空白清单，1=从模板创建
    var tabIndex by remember { mutableStateOf(0) }

    // 加载可用清单（模板候选）
    val templates by model.templatesFlow.collectAsState(emptyList())

    // 当前选中的清单ID（用于模板创建）
    var selectedId by remember { mutableStateOf<Long?>(null) }

    // 加载模板清单
    LaunchedEffect(isTemplate) {
        // Keyed on isTemplate, so this runs once when the dialog first composes and again only if
        // that flag changes, not on every recomposition.
        if (!isTemplate) {
            // Fills templatesFlow; until results arrive the collected list is empty, and the tab
            // row stays hidden.
            model.loadTemplates()
        }
    }

    // 对话框标题
    val title = if (isTemplate) "新建模板" else "新建清单"

    /**
     * 处理名称变化
     */
    fun onNameChanged(newName: String) {
        // The name is stored untrimmed, so onConfirm receives surrounding spaces as typed.
        name = newName

        // 验证非空
        nameError = newName.trim().isEmpty()
    }

    /**
     * 处理描述变化
     */
    fun onDescriptionChanged(newDescription: String) {
        // The description has no validation here; blankness is handled only at confirm time.
        description = newDescription
    }

    /**
     * 处理确认按钮点击
     */
     fun onConfirmClick() {
        // 根据当前 Tab 执行不同逻辑
        when (tabIndex) {
            // Blank-form path, which is also the only path when isTemplate is true, because the
            // tabs that change tabIndex are then hidden.
            0 -> {
                // Second guard behind the disabled button: for example, a name of "   " is blank,
                // so the error is shown and neither callback runs.
                if (name.isBlank()) {
                    nameError = true

                    // Returns from onConfirmClick only, leaving the dialog open.
                    return
                }

                // For example, a description of "  " becomes null, while "a" is passed through
                // unchanged.
                onConfirm(name, description.ifBlank { null })
            }
            // Any tabIndex other than 0 or 1 matches neither branch, so nothing happens.
            1 -> {
                // 清单模式
                if (selectedId == null) {
                    // With no card picked, the click is ignored.
                    return
                }

                // The !! is needed because selectedId is a delegated local property, and Kotlin
                // does not smart-cast those after a null check.
                onSelect(selectedId!!)
            }
        }
    }

    // 使用 XianzhiDialog
    XianzhiDialog(
        onDismissRequest = onDismiss,
        title = title
    ) {
        // Stacks the optional tabs, the active panel, and the button row top to bottom.
        Column {
            // Tab 切换：空白 / 清单
            if (!isTemplate && templates.isNotEmpty()) {
                // Appears only when both choices make sense: not creating a template, and at least
                // one candidate is loaded.
                TabRow(
                    selectedTabIndex = tabIndex,
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    tabs = {
                        XianzhiTab(
                            selected = tabIndex == 0,
                            onClick = { tabIndex = 0 },
                            text = { Text(LocalizedStrings.NewChecklistDialogContent.blankTabLabel()) }
                        )

                        XianzhiTab(
                            selected = tabIndex == 1,
                            onClick = { tabIndex = 1 },
                            text = { Text(LocalizedStrings.NewChecklistDialogContent.fromTemplateTabLabel()) }
                        )
                    }
                )

                // This gap belongs to the tab row, so it disappears together with the tabs.
                Spacer(modifier = Modifier.height(16.dp))
            }

            // 根据 Tab 显示不同内容
            when {
                // The form wins whenever the tabs are absent, so an empty templates list shows the
                // form even if tabIndex is 1.
                tabIndex == 0 || isTemplate || templates.isEmpty() -> {
                    // 空白清单：显示文本输入框
                    // 名称输入框
                    OutlinedTextField(
                        value = name,
                        onValueChange = { onNameChanged(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(LocalizedStrings.NewChecklistDialogContent.nameLabel()) },
                        isError = nameError,
                        singleLine = true
                    )

                    // 错误提示
                    if (nameError) {
                        // Tied only to nameError, so it disappears as soon as a non-blank name is
                        // typed.
                        Text(
                            text = "名称不能为空",
                            modifier = Modifier.padding(start = 16.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    // Separates the name block from the description field, whether or not the
                    // error text is shown.
                    Spacer(modifier = Modifier.height(16.dp))

                    // 简介输入框
                    OutlinedTextField(
                        value = description,
                        onValueChange = { onDescriptionChanged(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(LocalizedStrings.NewChecklistDialogContent.descriptionLabel()) },
                        maxLines = 3
                    )
                }
                else -> {
                    // 清单模式：显示模板选择列表
                    if (!isTemplate) {
                        // 模板选择列表
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(300.dp)
                        ) {
                            // Each template becomes one selectable card; selectedId keeps its
                            // value when the user switches tabs.
                            items(templates) { checklist ->
                                val isSelected = selectedId == checklist.id

                                // selectable makes the whole card a single radio-style target that
                                // sets the same id as the inner RadioButton.
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp)
                                        .selectable(
                                            selected = isSelected,
                                            onClick = { selectedId = checklist.id },
                                            role = Role.RadioButton
                                        ),
                                    colors = if (selectedId == checklist.id) {
                                        // The selected card is highlighted with primaryContainer,
                                        // so only the card whose id equals selectedId changes
                                        // colour.
                                        CardDefaults.cardColors(
                                            containerColor = MaterialTheme.colorScheme.primaryContainer
                                        )
                                    } else {
                                        // Unselected cards use the default card colours.
                                        CardDefaults.cardColors()
                                    }
                                ) {
                                    // Puts the radio mark beside the text, centred vertically.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // 选中标记
                                        RadioButton(
                                            selected = selectedId == checklist.id,
                                            onClick = { selectedId = checklist.id }
                                        )

                                        // weight(1f) lets the text take the row width left after
                                        // the RadioButton.
                                        Column(
                                            modifier = Modifier
                                                .padding(start = 8.dp)
                                                .weight(1f)
                                        ) {
                                            // The checklist name is always shown as the title
                                            // line.
                                            Text(
                                                text = checklist.name,
                                                style = MaterialTheme.typography.titleMedium
                                            )

                                            // A null description adds no line, while an empty
                                            // string still renders an empty Text.
                                            checklist.description?.let {
                                                Text(
                                                    text = it,
                                                    style = MaterialTheme.typography.bodyMedium
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Fixed gap above the buttons on both panels.
            Spacer(modifier = Modifier.height(24.dp))

            // 按钮行（取消 + 创建）
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // Cancel reuses onDismiss, so it behaves the same as dismissing the dialog from
                // outside.
                TextButton(
                    onClick = onDismiss
                ) {
                    // The label text comes from LocalizedStrings rather than a literal.
                    Text(LocalizedStrings.NewChecklistDialogContent.cancelLabel())
                }

                // Enablement depends on tabIndex alone; on tab 0 the button stays disabled until
                // the name has a non-blank character.
                Button(
                    onClick = { onConfirmClick() },
                    enabled = when (tabIndex) {
                        // 空白模式需要填写名称
                        0 -> name.isNotBlank()
                        // 模板模式需要选中模板
                        1 -> selectedId != null
                        else -> false
                    }
                ) {
                    // Pressing this runs onConfirmClick, which routes to onConfirm or onSelect.
                    Text(LocalizedStrings.NewChecklistDialogContent.confirmLabel())
                }
            }
        }
    }
}
