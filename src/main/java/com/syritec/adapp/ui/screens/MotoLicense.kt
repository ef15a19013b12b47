package com.syritec.adapp.ui.screens

/**
 * Private value holder; equality compares code, name and scope together.
 */
private data class MotoLicense(val code: String, val name: String, val scope: String)
