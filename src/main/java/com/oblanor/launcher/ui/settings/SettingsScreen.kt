package com.oblanor.launcher.ui.settings

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblanor.launcher.ui.components.PrimaryButton
import com.oblanor.launcher.ui.components.SectionCard
import com.oblanor.launcher.util.ModsFolderResolver

@Composable
fun SettingsScreen(viewModel: SettingsViewModel = viewModel()) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { viewModel.load() }
    // 从系统设置页返回时重新读取「所有文件访问」状态
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.checkAllFilesAccess() }
    val treePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            viewModel.saveModsTreeUri(uri.toString())
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("设置", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        SectionCard("服务器地址") {
            UrlField(viewModel.serverBaseUrl) { viewModel.serverBaseUrl = it }
            PrimaryButton(text = "保存服务器地址", onClick = viewModel::saveServerBaseUrl, modifier = Modifier.fillMaxWidth())
        }
        SectionCard("游戏 APK 下载地址") {
            UrlField(viewModel.apkUrl) { viewModel.apkUrl = it }
            PrimaryButton(text = "保存 APK 地址", onClick = viewModel::saveApkUrl, modifier = Modifier.fillMaxWidth())
        }
        SectionCard("演示模式") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("使用模拟数据", modifier = Modifier.weight(1f))
                Switch(checked = viewModel.mockMode, onCheckedChange = viewModel::toggleMock)
            }
        }
        SectionCard("模组目录") {
            Text(viewModel.modsDirDescription, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = viewModel::refreshModsDir, shape = RoundedCornerShape(4.dp)) { Text("重新检测") }
                OutlinedButton(onClick = { treePicker.launch(ModsFolderResolver.safInitialUri()) }, shape = RoundedCornerShape(4.dp)) { Text("选择目录") }
                OutlinedButton(onClick = { viewModel.saveModsTreeUri("") }, shape = RoundedCornerShape(4.dp)) { Text("清除") }
            }
        }
        SectionCard("所有文件访问") {
            Text(if (viewModel.allFilesAccess) "已开启" else "未开启", style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = { viewModel.openAllFilesAccessSettings(context) }, shape = RoundedCornerShape(4.dp)) { Text("前往设置") }
        }
    }
}

@Composable
private fun UrlField(value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        shape = RoundedCornerShape(4.dp),
        modifier = Modifier.fillMaxWidth(),
    )
}
