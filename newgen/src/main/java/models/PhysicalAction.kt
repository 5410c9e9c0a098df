package models

/** What can be done with a physical copy (hold it, cancel its hold), under the record panel's name. */
typealias PhysicalAction = holds.ItemAction
