package com.syritec.adapp.ui.screens

/**
 * Private value holder; equality compares both icon and label.
 */
private data class NavItem(val icon: Int, val label: String)
