package mappers

import bookmodel.BookRecord
import downloadusecases.FreeBookInfo
import records.Record

/** The record screen's record as the catalogue's record. */
fun BookRecord.toRecordEntity() = Record(id, title, author, cover, format, description, url, isbn)

/** The catalogue record's downloadable file (the last part of its address). */
fun Record.toBookInfo() = FreeBookInfo(id, url.substringAfterLast('/'))
