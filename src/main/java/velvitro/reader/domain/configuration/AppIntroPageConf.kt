package velvitro.reader.domain.configuration

import java.io.Serializable

/** The introduction page shown after login (or as the malfunction notice), and when it is shown. */
data class AppIntroPageConf(
    val title: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val linkText: String = "",
    val linkUrl: String = "",
    val autoCloseSeconds: Long = 0,
    val alwaysShown: Boolean = false,
) : Serializable
