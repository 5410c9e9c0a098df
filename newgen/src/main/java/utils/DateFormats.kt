package utils

import java.text.DateFormat

/** The date format of the account and notification screens (the device's medium date). */
fun dateFormat(): DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
