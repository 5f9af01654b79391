package com.oblanor.launcher

import org.junit.Test

class AccountTest : AppTest() {
    private fun openLogin() {
        launch()
        click("账号")
        waitText("验证码：3 + 1 = ?")
    }

    private fun loggedIn(name: String) {
        launch { setAccount(name, "mock-token-$name") }
        click("账号")
        waitText("已登录：$name")
    }

    @Test
    fun loginWithCaptchaShowsAccountAndBackupStatus() {
        openLogin()
        type("用户名", "alice"); type("密码", "secret"); type("验证码答案", "4")
        press("登录")
        waitToast("登录成功，欢迎回来 alice")
        waitText("已登录：alice")
        waitText("2026-08-07 22:10:00")
    }

    @Test
    fun loginMistakesToastAndKeepForm() {
        openLogin()
        type("密码", "secret"); type("验证码答案", "4")
        press("登录")
        waitToast("用户名与密码不能为空")
        type("用户名", "alice"); type("验证码答案", "5")
        press("登录")
        waitToast("验证码错误（演示模式下请输入 4）")
        waitText("验证码：3 + 1 = ?")
    }

    @Test
    fun registerChecksPasswordsThenLogsIn() {
        openLogin()
        click("注册")
        type("用户名", "carol"); type("密码", "secret1"); type("确认密码", "secret2")
        type("手机号", "13800000000"); type("验证码答案", "4")
        press("注册")
        waitToast("两次输入的密码不一致")
        type("确认密码", "secret1")
        press("注册")
        waitToast("注册成功，已自动登录")
        waitText("已登录：carol")
    }

    @Test
    fun logoutReturnsToLoginForm() {
        loggedIn("bob")
        press("退出登录")
        waitToast("已退出登录")
        waitText("验证码答案")
        waitText("验证码：3 + 1 = ?")
    }

    @Test
    fun backupThenRestore() {
        loggedIn("bob")
        waitText("local")
        press("立即备份")
        waitToast("备份成功（云端 0 个模组）")
        press("恢复")
        waitToast("恢复成功")
    }
}
