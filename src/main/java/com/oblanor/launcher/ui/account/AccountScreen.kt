package com.oblanor.launcher.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblanor.launcher.ui.components.InfoRow
import com.oblanor.launcher.ui.components.PrimaryButton
import com.oblanor.launcher.ui.components.SectionCard

@Composable
fun AccountScreen(viewModel: AccountViewModel = viewModel()) {
    LaunchedEffect(Unit) { viewModel.initState() }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("账号", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        if (viewModel.loggedIn) AccountCard(viewModel) else LoginCard(viewModel)
        if (viewModel.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun LoginCard(viewModel: AccountViewModel) {
    val register = viewModel.mode == "register"
    SectionCard(if (register) "注册" else "登录") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !register, onClick = { viewModel.changeMode("login") }, label = { Text("登录") })
            FilterChip(selected = register, onClick = { viewModel.changeMode("register") }, label = { Text("注册") })
        }
        Field("用户名", viewModel.username) { viewModel.username = it }
        Field("密码", viewModel.password, secret = true) { viewModel.password = it }
        if (register) {
            Field("确认密码", viewModel.confirm, secret = true) { viewModel.confirm = it }
            Field("手机号", viewModel.phone) { viewModel.phone = it }
            Field("邮箱", viewModel.email) { viewModel.email = it }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("验证码：${viewModel.captchaPrompt}", modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::loadCaptcha) { Text("换一个") }
        }
        Field("验证码答案", viewModel.captcha) { viewModel.captcha = it }
        PrimaryButton(
            text = if (register) "注册" else "登录",
            onClick = if (register) viewModel::register else viewModel::login,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(4.dp),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun AccountCard(viewModel: AccountViewModel) {
    SectionCard("已登录：${viewModel.accountName}") {
        viewModel.backupStatus?.let { b ->
            InfoRow("备份模式", b.mode)
            InfoRow("云端模组", b.backupMods.toString())
            InfoRow("已装模组", b.installedMods.toString())
            InfoRow("已装地图", b.installedMaps.toString())
            InfoRow("上次备份", b.lastBackupAt.ifEmpty { "—" })
        }
        PrimaryButton(text = "立即备份", onClick = viewModel::backup, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::restore, shape = RoundedCornerShape(4.dp)) { Text("恢复") }
            OutlinedButton(onClick = viewModel::refreshBackupStatus, shape = RoundedCornerShape(4.dp)) { Text("刷新") }
            OutlinedButton(onClick = viewModel::logout, shape = RoundedCornerShape(4.dp)) { Text("退出登录") }
        }
    }
}
