package velvitro.reader_kotlin.ui.commons.viewmodel

import androidx.lifecycle.ViewModel

/** The base of the app's view models that keep their own state flows (their work runs in viewModelScope). */
abstract class BaseViewModel : ViewModel()
