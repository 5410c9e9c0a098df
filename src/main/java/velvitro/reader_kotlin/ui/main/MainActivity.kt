package velvitro.reader_kotlin.ui.main

import core.BaseActivity

/** The main screen; its callers only name its class (intents that open it). Nothing starts it in this build. */
class MainActivity : BaseActivity()
