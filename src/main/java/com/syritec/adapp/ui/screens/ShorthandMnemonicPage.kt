/*
 * Holds one fixed web address for the shorthand mnemonic page.
 */
package com.syritec.adapp.ui.screens

/**
 * 速记口诀页面地址。
 */
object ShorthandMnemonicPage {
    fun shorthandUrl(): String = "https://pic.example/h5/drivingTest/jkmft/sjkj/index.html"
}
