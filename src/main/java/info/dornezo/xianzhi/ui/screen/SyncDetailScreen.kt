/*
 * Shows a page where the user can force a full sync in either direction and inspect sync queue
 * entries whose status is failed. Failed entries are read from LitePal into one Compose state
 * list, which is loaded on entry, after each button action, and again whenever SyncPoller's event
 * flow emits. Each overwrite button opens a confirmation dialog. Confirming closes the dialog,
 * reads the token through AuthRepository and, if the token is not blank, hands a conflict strategy
 * to SyncPoller. Each failed entry is drawn by a private card that turns its action and resource
 * type codes into readable labels.
 */
package info.dornezo.xianzhi.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import info.dornezo.xianzhi.data.model.SyncQueue
import info.dornezo.xianzhi.data.repository.AuthRepository
import info.dornezo.xianzhi.data.sync.SyncManager
import info.dornezo.xianzhi.data.sync.SyncPoller
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.litepal.LitePal
import app.ui.components.XianzhiDialog
import info.dornezo.xianzhi.ui.navigation.AppNavigator

/**
 * 同步状态页 —— 全量强制同步 + 同步队列详情（含失败详情）
 *
 * 功能：
 * 1. 云端覆盖本地：清除本地数据库后从云端全量拉取
 * 2. 本地覆盖云端：上传所有本地数据到云端，云端数据被覆盖
 * 3. 同步队列详情：显示失败子项，手动操作
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncDetailScreen() {
    val context = LocalContext.current
    // The coroutine scope is tied to this composition, so any launched clear, retry or overwrite
    // job is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts as an empty list, so the first frame shows the "no failed items" placeholder until
    // the first effect's query assigns the real rows.
    var failedItems by remember { mutableStateOf(emptyList<SyncQueue>()) }
    // While the syncing flow is true, both overwrite buttons are disabled and the in-progress line
    // is shown; the Clear and Retry buttons do not read this value.
    val isSyncing by SyncManager.syncingFlow().collectAsState()

    // Each flag controls exactly one of the two confirmation dialogs drawn after the Scaffold.
    var showCloudOverwriteDialog by remember { mutableStateOf(false) }
    var showLocalOverwriteDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the failed list loads once when the screen enters composition. After that
    // it changes when one of the actions below reloads it or when a sync reports its end.
    LaunchedEffect(Unit) {
        // STATUS_FAILED is the status this screen lists. Every action on the page repeats
        // this same query and newest-first order, so a change to it has to be made in all six
        // places.
        failedItems = LitePal.where("status = ${SyncManager.STATUS_FAILED}").order("createdAt DESC")
            .find(SyncQueue::class.java)
    }
    // The overwrite actions only start a sync in SyncPoller's scope, so their own reload runs
    // before the sync ends; the list is read again when SyncPoller reports the end.
    LaunchedEffect(Unit) {
        // The emitted value is ignored; any event simply triggers a fresh query. The collect runs
        // until the effect is cancelled when the screen leaves composition.
        SyncPoller.syncEventFlow.collect {
            failedItems = LitePal.where("status = ${SyncManager.STATUS_FAILED}").order("createdAt DESC")
                .find(SyncQueue::class.java)
        }
    }
    // Sends the system back gesture to AppNavigator instead of the default back handling.
    BackHandler { AppNavigator.goBack() }

    // Only the top system-bar inset is given to the Scaffold content. The bottom navigation-bar
    // inset is added to the list's content padding instead, so the list draws behind the bar while
    // its last row can still scroll clear of it. For example, with a 48dp bar the bottom padding
    // is 48 + 12 = 60dp.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { TopAppBar(title = { Text("同步详情") }) },
        contentWindowInsets = WindowInsets.systemBars.only(WindowInsetsSides.Top),
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 12.dp,
                end = 16.dp,
                bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 12.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // ── 全量同步操作 ──
            item {
                // This item holds the section header, hint text, both overwrite buttons and the
                // optional in-progress line, so they scroll together as one row.
                Text(
                    text = "全量同步",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                Text(
                    text = "当数据不一致时，可选择全量同步方式修复",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // This button only sets the dialog flag; no sync starts until the user
                    // confirms in the dialog.
                    OutlinedButton(
                        onClick = { showCloudOverwriteDialog = true },
                        enabled = !isSyncing,
                        modifier = Modifier.weight(1f),
                        content = { Text("云端覆盖本地") },
                    )
                    OutlinedButton(
                        onClick = { showLocalOverwriteDialog = true },
                        enabled = !isSyncing,
                        modifier = Modifier.weight(1f),
                        content = { Text("本地覆盖云端") },
                    )
                }
                // Appears and disappears with the syncing flow, so the item's height changes while
                // a sync runs.
                if (isSyncing) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "正在同步中...",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // ── 同步队列详情 ──
            item {
                // The 16dp spacer adds to the list's 8dp item spacing to separate this section
                // from the one above.
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "同步队列详情",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }

            item {
                Text(
                    text = "查看同步失败的子项，手动处理",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // With an empty list only the placeholder is shown, so the Clear and Retry row below
            // exists only when at least one failed entry is listed.
            if (failedItems.isEmpty()) {
                item {
                    Text(
                        text = "暂无失败的同步项",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // Rows are keyed by database id so each card keeps its identity across reloads.
                // LazyColumn requires these keys to be unique within the list.
                items(
                    items = failedItems,
                    key = { it.id },
                ) { queue ->
                    SyncQueueItemCard(queue = queue)
                }
                item {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // The list is queried again only after resetLocal returns, so
                                    // the page reflects whatever status changes that call made.
                                    SyncManager.resetLocal()
                                    failedItems = LitePal.where("status = ${SyncManager.STATUS_FAILED}")
                                        .order("createdAt DESC")
                                        .find(SyncQueue::class.java)
                                }
                            },
                            content = { Text("清除") },
                        )
                        FilledTonalButton(
                            onClick = {
                                scope.launch {
                                    // If the token is blank, the pull is skipped but the list is
                                    // still reloaded. If pullFromCloud throws, the reload after it
                                    // does not run.
                                    val token = AuthRepository(context).getToken()
                                    if (token.isNotBlank()) {
                                        // Only the pull is moved to the IO dispatcher; the query
                                        // that follows runs back on the scope's own dispatcher.
                                        withContext(Dispatchers.IO) {
                                            SyncManager.pullFromCloud(token)
                                        }
                                    }
                                    failedItems = LitePal.where("status = ${SyncManager.STATUS_FAILED}")
                                        .order("createdAt DESC")
                                        .find(SyncQueue::class.java)
                                }
                            },
                            content = { Text("重试") },
                        )
                    }
                }
            }
        }
    }

    // ── 云端覆盖本地 确认对话框 ──
    if (showCloudOverwriteDialog) {
        XianzhiDialog(
            onDismissRequest = { showCloudOverwriteDialog = false },
            title = "云端覆盖本地",
            content = {
                Column {
                    Text(
                        text = "此操作将清除所有本地数据，然后从云端重新拉取全部数据。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "⚠️ 本地未同步的数据将会丢失",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(20.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(
                            onClick = { showCloudOverwriteDialog = false },
                            content = { Text("取消") },
                        )
                        Spacer(Modifier.width(8.dp))
                        FilledTonalButton(
                            onClick = {
                                showCloudOverwriteDialog = false
                                scope.launch {
                                    val token = AuthRepository(context).getToken()
                                    if (token.isNotBlank()) {
                                        // SERVER_WINS is the only thing that differs from the
                                        // local-overwrite action further down.
                                        SyncPoller.syncWithStrategyAndNotify(
                                            token,
                                            SyncManager.ConflictStrategy.SERVER_WINS,
                                        )
                                    }
                                    failedItems = LitePal.where("status = ${SyncManager.STATUS_FAILED}")
                                        .order("createdAt DESC")
                                        .find(SyncQueue::class.java)
                                }
                            },
                            content = { Text("确定") },
                        )
                    }
                }
            },
        )
    }

    // ── 本地覆盖云端 确认对话框 ──
    if (showLocalOverwriteDialog) {
        XianzhiDialog(
            onDismissRequest = { showLocalOverwriteDialog = false },
            title = "本地覆盖云端",
            content = {
                Column {
                    Text(
                        text = "此操作将把所有本地数据重新上传到云端，云端数据将被本地数据覆盖。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "⚠️ 云端独有的数据可能会丢失",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(20.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(
                            onClick = { showLocalOverwriteDialog = false },
                            content = { Text("取消") },
                        )
                        Spacer(Modifier.width(8.dp))
                        FilledTonalButton(
                            onClick = {
                                showLocalOverwriteDialog = false
                                scope.launch {
                                    val token = AuthRepository(context).getToken()
                                    if (token.isNotBlank()) {
                                        // LOCAL_WINS is passed here; the token check and the
                                        // reload that follows match the cloud-overwrite action
                                        // exactly.
                                        SyncPoller.syncWithStrategyAndNotify(
                                            token,
                                            SyncManager.ConflictStrategy.LOCAL_WINS,
                                        )
                                    }
                                    failedItems = LitePal.where("status = ${SyncManager.STATUS_FAILED}")
                                        .order("createdAt DESC")
                                        .find(SyncQueue::class.java)
                                }
                            },
                            content = { Text("确定") },
                        )
                    }
                }
            },
        )
    }
}

/**
 * Draws one failed queue entry as three lines: an action and type heading with its time, the error
 * text when there is one, and the retry count.
 */
@Composable
private fun SyncQueueItemCard(queue: SyncQueue) {
    // The formatter is remembered per card, so it is not rebuilt on every recomposition. Its
    // locale is read once, at first composition. The pattern omits the year, so an entry created
    // on 5 March at 14:07 shows as "03-05 14:07".
    val dateFormat = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${actionLabel(queue.action)} · ${resourceTypeLabel(queue.resourceType)}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // createdAt is passed to Date as milliseconds since the epoch.
            Text(
                text = dateFormat.format(Date(queue.createdAt)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
        // An empty or whitespace-only message adds neither the spacer nor the text. When
        // isNullOrBlank is false the value is non-null, which the !! below relies on.
        if (!queue.errorMsg.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            // Long messages are cut to two lines and end with an ellipsis; the full text is not
            // shown anywhere on this page.
            Text(
                text = queue.errorMsg!!,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(2.dp))
        // The count is printed exactly as stored, so an entry that has not been retried shows a
        // count of 0.
        Text(
            text = "已重试 ${queue.retryCount} 次",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}

/**
 * Matching is exact and case-sensitive. Any code not listed, such as "create" or "MOVE", is shown
 * unchanged.
 */
private fun actionLabel(action: String): String = when (action) {
    "CREATE" -> "创建"
    "UPDATE" -> "更新"
    "DELETE" -> "删除"
    "TOGGLE" -> "切换状态"
    "SORT" -> "排序"
    else -> action
}

/**
 * Falls back to the raw type string just as actionLabel does; "habit_record" must match exactly,
 * including the underscore.
 */
private fun resourceTypeLabel(type: String): String = when (type) {
    "todo" -> "待办"
    "tag" -> "标签"
    "habit" -> "习惯"
    "habit_record" -> "打卡记录"
    "inbox" -> "收集箱"
    "checklist" -> "清单"
    else -> type
}
