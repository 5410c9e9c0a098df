package velvitro.reader_kotlin.ui.main

import core.BaseActivity

/** The app's main screen (the players' notifications open it). */
class MainActivity : BaseActivity()
